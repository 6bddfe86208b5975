/*
 * Lets the user type or import text, pick a rewrite mode and a language, and hand the text to
 * ResultActivity. onCreate sets up a banner ad, binds the views and starts a live word count.
 * Picking a PDF or Word file sets mFileType before the document picker opens, and the shared
 * resultLauncher callback uses that field to choose an extractor. Each extractor reads the file on
 * a background thread and posts the text back to the input field on the UI thread. The Rephrase
 * tap sends the text, modeType and a language code to ResultActivity, but only when the text is
 * long enough and a Wi-Fi or mobile network is active.
 */
package com.torlefen.rephrase;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView deleteTextImg;
    /**
     * Holds "1", "2" or "3" for the fluency, standard and creative tabs, set in onClick. It is
     * sent unchanged as the "mode" extra to ResultActivity.
     */
    private String modeType = "";

    private ProgressBar loaderMain;
    private RelativeLayout fluencyRl, standardRl, creativeRl;
    private EditText inputTextEt;
    /**
     * Holds "pdf" or "word", set by the chooser methods just before the picker opens and read by
     * resultLauncher when the answer arrives. It stays null until a file is chosen or restored
     * from saved state.
     */
    private String mFileType;
    private TextView uploadFilesTv, rephraseTV, tvFluencyTab, standardTabTv, creativeTvTab, totalWordsTv;
    private View viewFluencyTab, standardTabView, creativeViewTab;
    private Spinner languageSpinner;

    /**
     * These labels feed the spinner, and getLangCode matches them exactly, so renaming one here
     * needs the same change there.
     */
    private String[] languageType = {"English", "Espanol"};

    /**
     * Replaced on every text change; only its length is used, for the word-count label.
     */
    private String[] textArray;

    private AdView adView;
    private FrameLayout adContainerMain;

    private UtilModel utilModel;

    static {
        // Points POI's XML stream factory lookup at the Aalto StAX classes. A static block runs
        // once at class load, so these properties are set before any XWPFDocument is built in
        // extractWordFile.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending picker type so that a result arriving after the activity is
        // recreated still reaches the right extractor.
        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getString("fileType");
        }
        setContentView(R.layout.activity_main);
        initBannerAd();
        // init must run before clickListener, wordsCounter and setSpinner, which use the views it
        // assigns.
        init();
        clickListener();
        wordsCounter();
        setSpinner();
    }

    private void initBannerAd() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
        });
        adContainerMain = findViewById(R.id.ad_container_main);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.adaptive_banner_id));
        adContainerMain.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The size must be set on the AdView before loadAd is called.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.

        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts pixels to density-independent units, the width the adaptive size expects. For
        // example, 1080 px at density 2.75 gives 392.7, which the cast cuts to 392.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    private void wordsCounter() {
        inputTextEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the field's whole current text rather than the changed range the callback
                // passes, then turns newlines into spaces so that line breaks separate words.
                String mText = inputTextEt.getText().toString();
                mText = mText.replace("\n", " ").trim();
                // Runs of whitespace count as one separator, e.g. "a  b c" gives 3; blank text gives 0.
                textArray = mText.isEmpty() ? new String[0] : mText.split("\\s+");
                totalWordsTv.setText("Total Words: " + textArray.length);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void init() {
        utilModel = new UtilModel(this);

        // Matches the fluency tab, so Rephrase works before any tab is tapped.
        modeType = "1";

        viewFluencyTab = findViewById(R.id.viewFluencyTab);
        standardTabView = findViewById(R.id.standardTabView);
        creativeViewTab = findViewById(R.id.creativeViewTab);

        tvFluencyTab = findViewById(R.id.tvFluencyTab);
        standardTabTv = findViewById(R.id.standardTabTv);
        creativeTvTab = findViewById(R.id.creativeTvTab);
        fluencyRl = findViewById(R.id.fluencyRl);
        standardRl = findViewById(R.id.standardRl);
        creativeRl = findViewById(R.id.creativeRl);
        uploadFilesTv = findViewById(R.id.uploadFilesTv);
        inputTextEt = findViewById(R.id.inputTextEt);
        rephraseTV = findViewById(R.id.rephraseTV);
        totalWordsTv = findViewById(R.id.totalWordsTv);
        loaderMain = findViewById(R.id.loaderMain);
        deleteTextImg = findViewById(R.id.deleteTextImg);
        languageSpinner = findViewById(R.id.languageSpinner);
    }

    private void clickListener() {
        fluencyRl.setOnClickListener(this);
        standardRl.setOnClickListener(this);
        creativeRl.setOnClickListener(this);
        uploadFilesTv.setOnClickListener(this);
        rephraseTV.setOnClickListener(this);
        deleteTextImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tab case colours its own label dark and its underline indigo, greys the other two,
        // and stores that tab's mode code. The upload case builds the file-type dialog, Rephrase
        // validates and launches the result screen, and delete asks before clearing.
        switch (view.getId()) {
            case R.id.fluencyRl:
                tvFluencyTab.setTextColor(Color.parseColor("#2C3E4F"));
                standardTabTv.setTextColor(Color.parseColor("#B1B1B1"));
                creativeTvTab.setTextColor(Color.parseColor("#B1B1B1"));

                viewFluencyTab.setBackgroundColor(Color.parseColor("#4242A8"));
                standardTabView.setBackgroundColor(Color.parseColor("#B1B1B1"));
                creativeViewTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
                modeType = "1";
                loaderMain.setVisibility(View.GONE);
                break;
            case R.id.standardRl:
                tvFluencyTab.setTextColor(Color.parseColor("#B1B1B1"));
                standardTabTv.setTextColor(Color.parseColor("#2C3E4F"));
                creativeTvTab.setTextColor(Color.parseColor("#B1B1B1"));

                viewFluencyTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
                standardTabView.setBackgroundColor(Color.parseColor("#4242A8"));
                creativeViewTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
                modeType = "2";
                loaderMain.setVisibility(View.GONE);
                break;
            case R.id.creativeRl:
                tvFluencyTab.setTextColor(Color.parseColor("#B1B1B1"));
                standardTabTv.setTextColor(Color.parseColor("#B1B1B1"));
                creativeTvTab.setTextColor(Color.parseColor("#2C3E4F"));

                viewFluencyTab.setBackgroundColor(Color.parseColor("#B1B1B1"));
                standardTabView.setBackgroundColor(Color.parseColor("#B1B1B1"));
                creativeViewTab.setBackgroundColor(Color.parseColor("#4242A8"));
                modeType = "3";
                loaderMain.setVisibility(View.GONE);
                break;
            case R.id.uploadFilesTv:
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_layout);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView wordFileImg = dialog.findViewById(R.id.wordFileImg);
                ImageView pdfFileImg = dialog.findViewById(R.id.pdfFileImg);


                pdfFileImg.setOnClickListener(view1 -> {
                    // The runtime permission check exists only from API 23 on, so the code is
                    // gated on that version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getApplication().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            //Permission Granted
                            choosePdfFile();
                            // The dialog closes only on the granted path. If permission is
                            // requested instead, the dialog stays open and
                            // onRequestPermissionsResult opens the picker once the user grants
                            // access.
                            dialog.dismiss();
                        } else {
                            //Show Permission Dialog
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                        }
                    }
                });

                wordFileImg.setOnClickListener(view12 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getApplication().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            //Permission Granted
                            chooseWordFile();
                            dialog.dismiss();
                        } else {
                            //Show Permission Dialog
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.rephraseTV:
                // length() counts characters, not words, so a 20-character text is refused and a
                // 21-character text goes through.
                if (inputTextEt.length() <= 20) {
                    utilModel.callToast("Text is too small to paraphrase");
                } else if (internetConnectivity()) {
                    Intent intent = new Intent(MainActivity.this, ResultActivity.class);
                    intent.putExtra("result", inputTextEt.getText().toString());
                    intent.putExtra("mode", modeType);
                    // The spinner's label is turned into a short code, for example "Espanol"
                    // becomes "es".
                    String langType = languageSpinner.getSelectedItem().toString();
                    intent.putExtra("language", getLangCode(langType));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.deleteTextImg:
                clearEditTextDialog();
                break;
        }
    }

    private void clearEditTextDialog() {
        // An empty field returns at once, so no confirmation dialog is shown.
        if (inputTextEt.getText().toString().isEmpty())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear Edit text");
        builder.setMessage("Do you really wants to clear?");

        builder.setPositiveButton("Yes",
                (dialog, which) -> {
                    inputTextEt.setText("");
                    dialog.dismiss();
                });

        builder.setNegativeButton("Cancel",
                (dialog, which) -> {
                    dialog.dismiss();
                });

        builder.create().show();
    }

    private void setSpinner() {
        // The adapter shows the languageType labels, so getSelectedItem returns one of those same
        // strings.
        ArrayAdapter adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                languageType);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
    }

    private String getLangCode(String value) {
        // Only the two spinner labels are mapped; any other value gives an empty string.
        if (value.equals("English"))
            return "en";
        else if (value.equals("Espanol"))
            return "es";
        else
            return "";
    }

    private void choosePdfFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // Must be set before launch because the shared result callback reads it to pick an
        // extractor.
        mFileType = "pdf";
        resultLauncher.launch(intent);
    }


    private void chooseWordFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type is narrowed by EXTRA_MIME_TYPES to the .docx and .doc types listed
        // below.
        intent.setType("*/*");

        String[] mimeTypes = new String[]{
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/msword",
        };

        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        mFileType = "word";
        resultLauncher.launch(intent);
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed; the activity result API requires this before the activity is started. If the
     * picker is cancelled it returns no data Intent, and the null checks then skip extraction.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result != null && result.getData() != null) {

                    if (mFileType.equals("word")) {
                        extractWordFile(result.getData().getData());
                    }
                    if (mFileType.equals("pdf")) {
                        extractPdfFile(result.getData().getData());
                    }
                }
            });

    private void extractPdfFile(Uri data) {
        loaderMain.setVisibility(View.VISIBLE);
        // Parsing runs on a worker thread to keep the UI thread free. Every view change is posted
        // back through runOnUiThread, because views may only be touched on the UI thread.
        new Thread(() -> {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(data);

                StringBuilder extractedPdfTextBuilder = new StringBuilder();
                PdfReader pdfReader = new PdfReader(inputStream);

                int totalPage = pdfReader.getNumberOfPages();
                for (int i = 0; i < totalPage; i++) {
                    // PdfTextExtractor page numbers start at 1
                    extractedPdfTextBuilder.append(PdfTextExtractor.getTextFromPage(pdfReader, i + 1).trim()).append("\n");

                    // Takes a snapshot of the text so far for the posted runnable. Because one
                    // update is posted per page, the field fills in page by page; for a three-page
                    // file it is set three times, each time longer.
                    String extractedText = extractedPdfTextBuilder.toString();

                    MainActivity.this.runOnUiThread(() -> {
                        inputTextEt.setText(extractedText);
                        loaderMain.setVisibility(View.GONE);
                    });
                }
                Log.d(ContentValues.TAG, "createMyPDF: extracted text: " + extractedPdfTextBuilder);
                pdfReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(() -> {
                    loaderMain.setVisibility(View.GONE);
                    utilModel.callToast("Could not read this file");
                });
            }
        }).start();

    }

    private void extractWordFile(Uri data) {
        loaderMain.setVisibility(View.VISIBLE);
        new Thread(() -> {
            InputStream input = null;
            try {
                input = getContentResolver().openInputStream(data);
                // openInputStream may return null for a URI, which counts as a file that can't be read.
                if (input == null) {
                    throw new FileNotFoundException("No stream for " + data);
                }
                // The document is parsed from the stream here, on the worker thread; a parse
                // failure lands in the catch below.
                XWPFDocument xwpfDocument = new XWPFDocument(input);
                XWPFWordExtractor extractor = new XWPFWordExtractor(xwpfDocument);

                // The text is read and the extractor closed inside the UI runnable. The finally
                // block below runs on the worker and may close input before this runnable
                // executes, so the runnable uses only the parsed document, not the stream.
                MainActivity.this.runOnUiThread(() -> {
                    inputTextEt.setText(extractor.getText());
                    IOUtils.closeQuietly(extractor);
                    loaderMain.setVisibility(View.GONE);
                });
            } catch (IOException | UnsupportedFileFormatException e) {
                // A legacy .doc file, which the picker also offers, is not the .docx format read here.
                e.printStackTrace();
                MainActivity.this.runOnUiThread(() -> {
                    loaderMain.setVisibility(View.GONE);
                    utilModel.callToast("Could not read this file");
                });
            } finally {
                // Runs whether parsing succeeded or failed, so the stream from the content
                // resolver is closed on both paths; a null input is tolerated.
                IOUtils.closeQuietly(input);
            }
        }).start();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a picker answer reaching a rebuilt screen still finds its extractor.
        outState.putString("fileType", mFileType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The codes match those passed to requestPermissions in onClick: 1 reopens the Word picker
        // and 2 the PDF picker.
        if (requestCode == 1) {
            // Checking the array length guards against an empty result, which can come back when
            // the request is interrupted, before grantResults[0] is read.
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseWordFile();
            } else {
                utilModel.callToast("Permission denied");
            }
        }
        if (requestCode == 2) {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePdfFile();
            } else {
                utilModel.callToast("Permission denied");
            }
        }
    }

    public boolean internetConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active Wi-Fi or mobile network counts as online; no active network, or any other
        // type such as Ethernet, returns false and Rephrase shows the no-connection toast.
        return networkInfo != null &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }


}
