/*
 * Runs ResultActivity against the local RephraseServer, which is started once for the whole class
 * and reached through a system property. It checks the rephrasing shown on open and for each
 * tapped mode tab, the toast when the call fails, copying, saving as PDF and Word into Downloads
 * through MediaStore, and the back button's visit count and interstitial. open builds the activity
 * from an intent with result, mode and language extras and waits until the loader hides. Expected
 * strings follow from the server's synonym table, e.g. for TEXT mode 1 changes big and happy, mode
 * 2 also help, and mode 3 also very.
 */
package com.torlefen.rephrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rephrase.RephraseServer;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * The loopback port shared by the property and the server; both must use the same number.
     */
    private static final int PORT = 18473;
    /**
     * TEXT holds words from every mode level of the English table, so each mode gives a different
     * answer.
     */
    private static final String TEXT = "The big dog is very happy to help";
    private static HttpServer server;

    private ResultActivity activity;
    private TextView shown;

    @BeforeClass
    public static void startServer() throws Exception {
        // Read once into ResultActivity's BASEURL, so the same loopback address serves every test.
        System.setProperty("rephrase.baseurl", "http://127.0.0.1:" + PORT + "/rephraser_info/index.php");
        // One server instance serves every test; it is stopped only after the last test.
        server = RephraseServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void showsServersRephrasingOnOpenAndForEachTappedTab() throws Exception {
        // Builds the main screen so that the tested intent is the one MainActivity really starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.inputTextEt)).setText("Es muy grande y rápido");
        ((Spinner) main.findViewById(R.id.languageSpinner)).setSelection(1);
        // Standard is mode 2: grande and rápido change at level 1, while muy needs level 3, which
        // gives "Es muy enorme y veloz".
        main.findViewById(R.id.standardRl).performClick();
        main.findViewById(R.id.rephraseTV).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("Es muy enorme y veloz", shown.getText().toString());

        // Creative is mode 3, which also turns muy into bastante.
        activity.findViewById(R.id.creativeRlResult).performClick();
        waitForAnswer();
        assertEquals("Es bastante enorme y veloz", shown.getText().toString());
    }

    @Test
    public void failedCallToastsCheckInternet() throws Exception {
        // Empty text makes the server reply 400, so nothing is shown and the failure toast
        // appears.
        open(intent("", "1"));
        assertEquals("", shown.getText().toString());
        assertEquals("Check internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPutsShownTextOnClipboard() throws Exception {
        open(intent(TEXT, "1"));
        activity.findViewById(R.id.copyTextTv).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Mode 1 changes big to large and happy to glad. The clipboard gets the shown text without
        // the <b> tags the server puts around changed words.
        assertEquals("The large dog is very glad to help", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Your text copy on text board", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesPdfUnderDownloadsAndAsksForAName() throws Exception {
        // An empty result cannot be saved, and the refusal comes before any name is asked for.
        open(intent("", "2"));
        saveDialog().findViewById(R.id.saveFilesPdfTv).performClick();
        assertEquals("Text is empty", ShadowToast.getTextOfLatestToast());

        open(intent(TEXT, "2"));
        assertEquals("The large dog is very glad to assist", shown.getText().toString());
        Dialog dialog = saveDialog();
        dialog.findViewById(R.id.saveFilesPdfTv).performClick();
        // Without a typed name the save is refused and the dialog stays open for another try.
        assertEquals("Enter file name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        try (InputStream saved = save(dialog, R.id.saveFilesPdfTv, "notes.pdf")) {
            assertEquals("File saved", ShadowToast.getTextOfLatestToast());
            assertEquals("The large dog is very glad to assist", PdfTextExtractor.getTextFromPage(new PdfReader(saved), 1));
        }

        // A write that fails is told, not passed off as saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/2"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        dialog = saveDialog();
        ((EditText) dialog.findViewById(R.id.getFileNameEt)).setText("full");
        dialog.findViewById(R.id.saveFilesPdfTv).performClick();
        assertEquals("File not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesWordUnderDownloads() throws Exception {
        open(intent(TEXT, "3"));
        try (InputStream saved = save(saveDialog(), R.id.saveTextFilesTv, "notes.docx")) {
            // Mode 3 changes four words, and the single paragraph comes back followed by one
            // newline.
            assertEquals("The large dog is really glad to assist\n",
                    new XWPFWordExtractor(new XWPFDocument(saved)).getText());
        }
    }

    @Test
    public void backClosesAndCountsVisitsThenShowsALoadedAd() throws Exception {
        // Each of the four visits must finish on back, because no interstitial is loaded.
        for (int visit = 1; visit <= 4; visit++) {
            open(intent(TEXT, "1"));
            activity.findViewById(R.id.backArrowImg).performClick();
            assertTrue(activity.isFinishing());
        }
        // The shared-preferences counter goes up once per back tap, reaching 4.
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("sp_rephrase", Context.MODE_PRIVATE)
                .getInt(UtilModel.SP_INTER_ADS, 0));

        // Past the third visit a loaded interstitial shows over the screen, which stays open under it.
        open(intent(TEXT, "1"));
        Activity[] shownOver = new Activity[1];
        // The stub's load never fills an ad, so a hand-made ad that records where it was shown is
        // put into the public field.
        activity.mInterstitialAd = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity over) {
                shownOver[0] = over;
            }
        };
        activity.findViewById(R.id.backArrowImg).performClick();
        assertSame(activity, shownOver[0]);
        // Showing the ad replaces finishing, so the screen stays open under it.
        assertFalse(activity.isFinishing());
    }

    private static Intent intent(String text, String mode) {
        return new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("result", text).putExtra("mode", mode).putExtra("language", "en");
    }

    /**
     * Replaces both activity and shown on each call, so later lookups go to the newest screen.
     */
    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        shown = activity.findViewById(R.id.inputTextTvResult);
        waitForAnswer();
    }

    private void waitForAnswer() throws InterruptedException {
        View loader = activity.findViewById(R.id.loaderResult);
        // Start.idleUntil gives up after about ten seconds; the assertion then fails if the loader
        // is still visible, and it also rejects INVISIBLE, since only GONE counts as finished.
        Start.idleUntil(() -> loader.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    private Dialog saveDialog() {
        activity.findViewById(R.id.downloadTv).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Saves under the typed name "notes" and opens what was written. */
    private InputStream save(Dialog dialog, int buttonId, String fileName) throws Exception {
        ((EditText) dialog.findViewById(R.id.getFileNameEt)).setText("notes");
        // A valid name must close the dialog before the insert is checked.
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Checks the values of the newest MediaStore insert, which is the one this save made.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(fileName, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/Check Rephrase tool/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Reads back downloads/1, which assumes this save made the test's first insert, as it does
        // in both callers.
        return activity.getContentResolver().openInputStream(Uri.parse("content://media/external/downloads/1"));
    }
}
