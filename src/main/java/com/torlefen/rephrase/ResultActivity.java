/*
 * Shows the server's rephrasing of a text in one of three modes, and lets the user switch mode,
 * copy the result, save it as a PDF or Word file under Downloads, or leave, sometimes through an
 * interstitial ad. onCreate starts the ads, binds the views, then reads the intent extras
 * "result", "mode" and "language". The mode picks a tab, and each tab method recolours the tabs
 * and posts the original text with that tab's mode code. The HTML-decoded reply then replaces the
 * shown text. Copying and both save paths read that shown text, not the original input. Back
 * presses raise a persisted counter in UtilModel, and past three a loaded interstitial closes the
 * screen when it is dismissed.
 */
package com.torlefen.rephrase;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Handles its own clicks: every listener set in onCreate is this activity, and onClick routes by
 * view id.
 */
public class ResultActivity extends AppCompatActivity implements View.OnClickListener {
    // The rephrase.baseurl system property points the app at another server, such as the stand-in in stubs/.
    private static final String BASEURL = System.getProperty("rephrase.baseurl", "http://203.0.113.7/rephraser_info/index.php");
    private ImageView backArrowImg;
    private TextView inputTextTvResult;
    private TextView downloadTv;
    private RelativeLayout fluencyRlResult;
    private RelativeLayout standardRlResult;
    private RelativeLayout creativeRlResult;
    private TextView tvFluencyTabResult;
    private TextView standardTabTvResult;
    private TextView creativeTvTabResult;
    private View viewFluencyTab;
    private View standardTabView;
    private View creativeViewTab;
    private ProgressBar loaderResult;
    private TextView copyTextTv;
    /**
     * Original input from the "result" extra; sent unchanged as the "text" parameter of every
     * request, whichever tab is chosen.
     */
    private String text;
    /**
     * Used only at start to pick the first tab: "1" fluency, "2" standard, "3" creative; any other
     * value selects no tab and sends no request.
     */
    private String modeType;
    private UtilModel utilModel;
    /**
     * Set anew each time the save dialog opens; both save methods read the file name from it, so
     * they only work after showSaveFileDialog has run.
     */
    private EditText getFileNameEt;
    private AdView adView;
    private FrameLayout adContainerResult;
    /**
     * Null until a load succeeds, and set back to null once shown or when loading fails;
     * onBackPressed only shows it while non-null.
     */
    InterstitialAd mInterstitialAd;
    String language;
    /**
     * Created on the first request and reused; onDestroy stops it.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        initBannerAd();
        initInterstitial();
        // Must run before getValues, because the tab methods it triggers recolour these views, use
        // loaderResult and toast through utilModel.
        initialization();
        getValues();
        backArrowImg.setOnClickListener(this);
        downloadTv.setOnClickListener(this);
        fluencyRlResult.setOnClickListener(this);
        standardRlResult.setOnClickListener(this);
        creativeRlResult.setOnClickListener(this);
        copyTextTv.setOnClickListener(this);
    }

    /**
     * The three checks are separate, but the values are distinct, so at most one tab is chosen;
     * for example mode "2" calls selectStandard, which sends a request with mode "2".
     */
    private void getValues() {
        text = getIntent().getStringExtra("result");
        modeType = getIntent().getStringExtra("mode");
        language = getIntent().getStringExtra("language");

        if(modeType.equals("1")){
            selectFluency();
        }
        if(modeType.equals("2")){
            selectStandard();
        }
        if(modeType.equals("3")){
            selectCreative();
        }
    }
    private void initialization() {
        utilModel = new UtilModel(ResultActivity.this);
        backArrowImg = findViewById(R.id.backArrowImg);
        inputTextTvResult = findViewById(R.id.inputTextTvResult);
        downloadTv = findViewById(R.id.downloadTv);
        fluencyRlResult = findViewById(R.id.fluencyRlResult);
        standardRlResult = findViewById(R.id.standardRlResult);
        creativeRlResult = findViewById(R.id.creativeRlResult);
        tvFluencyTabResult = findViewById(R.id.tvFluencyTabResult);
        standardTabTvResult = findViewById(R.id.standardTabTvResult);
        creativeTvTabResult = findViewById(R.id.creativeTvTabResult);
        viewFluencyTab = findViewById(R.id.viewFluencyTab);
        standardTabView = findViewById(R.id.standardTabView);
        creativeViewTab = findViewById(R.id.creativeViewTab);
        loaderResult = findViewById(R.id.loaderResult);
        copyTextTv = findViewById(R.id.copyTextTv);
    }

    private void initBannerAd() {
        adContainerResult = findViewById(R.id.ad_container_result);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.adaptive_banner_id));
        adContainerResult.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, truncating: 1080 px at
     * density 2.75 gives 392.7, so adWidth is 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads one interstitial per screen; nothing here loads another after it is shown or fails.
     */
    private void initInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.inter_ad_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The counter goes back to 0 before the screen closes, so the next three
                        // back presses finish directly and only the fourth can show an ad again.
                        utilModel.interAdsReset();
                        finish();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as it is shown so a later back press cannot show it
                        // twice; the dismiss callback still closes the screen.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("TAG", loadAdError.getMessage());
                // With no ad, onBackPressed falls through to finish even when the counter is past
                // three.
                mInterstitialAd = null;
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Back and download are exclusive branches; the remaining checks are separate ifs, but
        // each id matches at most one of them.
        int id = view.getId();
        if (id == R.id.backArrowImg) {
            onBackPressed();
        } else if (id == R.id.downloadTv) {
            showSaveFileDialog();
        }
        if (id == R.id.fluencyRlResult) {
            selectFluency();
        }
        if (id == R.id.standardRlResult) {
            selectStandard();
        }
        if (id == R.id.creativeRlResult) {
        selectCreative();
        }
        if(id == R.id.copyTextTv) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the displayed rephrased text, with an empty clip label.
            ClipData clipData = ClipData.newPlainText("",inputTextTvResult.getText().toString());
            clipboardManager.setPrimaryClip(clipData);
            utilModel.callToast("Your text copy on text board");
        }

    }

    /**
     * Greys the other two tabs, highlights creative, and fetches again even if creative is already
     * selected.
     */
    private void selectCreative() {
        tvFluencyTabResult.setTextColor(Color.parseColor("#B1B1B1"));
        viewFluencyTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
        standardTabTvResult.setTextColor(Color.parseColor("#B1B1B1"));
        standardTabView.setBackgroundColor(Color.parseColor("#B1B1B1"));
        creativeTvTabResult.setTextColor(Color.parseColor("#2C3E4F"));
        creativeViewTab.setBackgroundColor(Color.parseColor("#4242A8"));
        getApiResult("3");
    }

    /**
     * Same pattern for fluency, with mode code "1".
     */
    private void selectFluency() {
        tvFluencyTabResult.setTextColor(Color.parseColor("#2C3E4F"));
        viewFluencyTab.setBackgroundColor(Color.parseColor("#4242A8"));
        standardTabTvResult.setTextColor(Color.parseColor("#B1B1B1"));
        standardTabView.setBackgroundColor(Color.parseColor("#B1B1B1"));
        creativeTvTabResult.setTextColor(Color.parseColor("#B1B1B1"));
        creativeViewTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
        getApiResult("1");
    }

    /**
     * Same pattern for standard, with mode code "2".
     */
    private void selectStandard() {
        tvFluencyTabResult.setTextColor(Color.parseColor("#B1B1B1"));
        viewFluencyTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
        standardTabTvResult.setTextColor(Color.parseColor("#2C3E4F"));
        standardTabView.setBackgroundColor(Color.parseColor("#4242A8"));
        creativeTvTabResult.setTextColor(Color.parseColor("#B1B1B1"));
        creativeViewTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
        getApiResult("2");
    }

    /**
     * Shows the loader, then posts the stored input, this mode and the language; either callback
     * hides the loader again. Each reply overwrites the text view, so with several requests in
     * flight the one that completes last is shown.
     */
    private void getApiResult(String mode) {
        loaderResult.setVisibility(View.VISIBLE);
        // One queue serves every request of this screen and stops with it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ResultActivity.this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASEURL, response -> {
            // Every backslash is removed before HTML parsing, so a reply like <b>Hi<\/b> becomes
            // <b>Hi</b> and shows Hi in bold.
            String removeBackSlashChar = response.replace("\\", "");
            inputTextTvResult.setText(Html.fromHtml(removeBackSlashChar));
            loaderResult.setVisibility(View.GONE);
        }, error -> {
            utilModel.callToast("Check internet connection");
            loaderResult.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields, matching the Content-Type header below; text and language
                // come from the intent, mode from the tab.
                Map<String, String> params = new HashMap<>();
                params.put("text", text);
                params.put("mode", mode);
                params.put("dlang", language);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a new dialog on every call. An empty result shows a toast and closes the dialog. An
     * empty file name keeps it open so the name can be typed. Otherwise the dialog closes after
     * the chosen save.
     */
    private void showSaveFileDialog() {
        //Open Dialog
        Dialog dialogGetFileName = new Dialog(ResultActivity.this);
        dialogGetFileName.setContentView(R.layout.dialog_save_file);
        dialogGetFileName.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getFileNameEt = dialogGetFileName.findViewById(R.id.getFileNameEt);
        TextView saveFilesPdfTv = dialogGetFileName.findViewById(R.id.saveFilesPdfTv);
        TextView saveTextFilesTv = dialogGetFileName.findViewById(R.id.saveTextFilesTv);
        saveFilesPdfTv.setOnClickListener(view -> {
            if (inputTextTvResult.length() == 0) {
                utilModel.callToast("Text is empty");
                dialogGetFileName.dismiss();
            } else if (getFileNameEt.length() == 0) {
                utilModel.callToast("Enter file name");
            } else {
                savePdfFile();
                dialogGetFileName.dismiss();
            }
        });
        saveTextFilesTv.setOnClickListener(view -> {
            if (inputTextTvResult.length() == 0) {
                utilModel.callToast("Text is empty");
                dialogGetFileName.dismiss();
            } else if (getFileNameEt.length() == 0) {
                utilModel.callToast("Enter file name");
            } else {
                saveWordFile();
                dialogGetFileName.dismiss();
            }
        });
        dialogGetFileName.show();
    }

    /**
     * On Android 10 and later it inserts a Downloads entry named after the typed name plus ".docx"
     * in a "Check Rephrase tool" folder, then writes the shown text as one paragraph. A successful
     * write shows no toast.
     */
    private void saveWordFile() {
        final String wordFileName = getFileNameEt.getText().toString() + ".docx";
        ContentResolver contentResolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri uri = null;
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, wordFileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS
                    + "/Check Rephrase tool/");
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        }
        XWPFDocument doc = new XWPFDocument();
        try {
            if (uri != null) {
                // The stream opens in write-append mode on the newly inserted entry and is closed
                // by the try-with-resources block, even if writing fails.
                try (OutputStream outputStream = contentResolver.openOutputStream(uri, "wa")) {
                    XWPFParagraph paragraph = doc.createParagraph();
                    XWPFRun paragraphRun =  paragraph.createRun();
                    paragraphRun.setText(inputTextTvResult.getText().toString());
                    doc.write(outputStream);
                }
            } else {
                // Below Android 10 there is no Downloads collection to insert into.
                utilModel.callToast("File not saved");
            }
        } catch (IOException e) {
            e.printStackTrace();
            utilModel.callToast("File not saved");
        }
    }


    /**
     * Creates the Downloads entry the same way as saveWordFile, with a ".pdf" name, and writes the
     * shown text as a single paragraph. "File saved" appears only after the document closes
     * without an exception.
     */
    private void savePdfFile() {
        Document document = new Document();
        final String pdfFileName = getFileNameEt.getText().toString() + ".pdf";
        ContentResolver contentResolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        OutputStream outputStream = null;
        Uri uri = null;
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS
                    + "/Check Rephrase tool/");
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        }
        try {
            if (uri != null) {
                // If opening the stream fails, the exception is only printed and outputStream
                // stays null for the step below.
                outputStream = contentResolver.openOutputStream(uri, "wa");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            PdfWriter.getInstance(document, outputStream);
            document.open();
            String text = inputTextTvResult.getText().toString();
            // Sets a fixed author string in the PDF metadata.
            document.addAuthor("Check_Dash_Pagiarism");
            Paragraph para = new Paragraph(text);
            document.add(para);
            document.close();
            utilModel.callToast("File saved");
        } catch (Exception e) {
            // Also reached below Android 10, where no Downloads entry gives a stream to write to.
            utilModel.callToast("File not saved");
        }
    }

    @Override
    public void onBackPressed() {
        // Each branch below closes the screen itself, or leaves it open under the interstitial.
        int count = utilModel.interAdsCount(1);
        // interAdsCount returns the value after adding one, so a stored 3 becomes 4 and passes
        // this check; a stored 0 becomes 1 and the screen just closes.
        if (count > 3) {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(ResultActivity.this);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Stops the shared queue when the screen is destroyed, so requests still queued are not
     * dispatched.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
