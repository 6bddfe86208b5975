// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. No ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; the stand-in never fills a banner, so no size is kept. */
public class AdSize {
    public static final AdSize BANNER = new AdSize();

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return BANNER;
    }
}
