/*
 * Keeps a context and the private preferences file "sp_rephrase" to show centred long toasts and
 * to persist a counter of back presses that paces interstitial ads.
 */
package com.torlefen.rephrase;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

public class UtilModel {
    private Context context;
    public final String SP_NAME = "sp_rephrase";
    public static final String SP_INTER_ADS = "inter_ads_count_rephrase";
    private final SharedPreferences sp_Rephrase;
    public UtilModel(Context context) {
        this.context = context;
        sp_Rephrase = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void callToast(String toastMessage) {
        Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads the stored count (0 if absent), adds incrementBy, saves it asynchronously with apply
     * and returns the new value; from 0, interAdsCount(1) returns 1.
     */
    public int interAdsCount(int incrementBy) {
        int interAdsCount = sp_Rephrase.getInt(SP_INTER_ADS, 0);
        interAdsCount = interAdsCount + incrementBy;
        sp_Rephrase.edit().putInt(SP_INTER_ADS, interAdsCount).apply();
        return interAdsCount;
    }

    /**
     * Sets the stored counter back to 0.
     */
    public void interAdsReset() {
        sp_Rephrase.edit().putInt(SP_INTER_ADS, 0).apply();
    }
}
