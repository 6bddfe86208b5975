/*
 * Drives MainActivity under Robolectric and checks what each user action leaves on screen or
 * starts: the launched screen's first state, the word counter, tab highlighting and the mode
 * handed to the result screen, the clear confirmation, PDF and Word import through the upload
 * dialog, and the length and network checks before rephrasing. JUnit makes a new instance for each
 * test, so the field initializers give every test its own freshly set-up activity and input field.
 * Imports all go through importFile, which grants the storage permission, taps an icon in the
 * upload dialog, answers the picker intent with a file Uri and then polls with Start.idleUntil
 * until the expected text shows.
 */
package com.torlefen.rephrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * DARK is the text colour of the selected tab and GREY that of unselected tabs; GREY is also
     * the unselected underline colour.
     */
    private static final int DARK = Color.parseColor("#2C3E4F");
    private static final int GREY = Color.parseColor("#B1B1B1");

    /**
     * The controller is kept as a field because the PDF test recreates the activity through it.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final EditText input = activity.findViewById(R.id.inputTextEt);

    @Test
    public void launcherIntentOpensMainScreenWithFluencySelected() throws Exception {
        // Starts through the manifest's launcher intent rather than using the field activity, so
        // these checks cover whatever activity the app declares as its launcher.
        Activity main = Start.launch();

        ViewGroup banner = main.findViewById(R.id.ad_container_main);
        // The ad stub never fills, so only the presence of an AdView in the container is checked.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(DARK, ((TextView) main.findViewById(R.id.tvFluencyTab)).getCurrentTextColor());
        assertEquals(GREY, ((TextView) main.findViewById(R.id.standardTabTv)).getCurrentTextColor());
        assertEquals(GREY, ((TextView) main.findViewById(R.id.creativeTvTab)).getCurrentTextColor());
        assertEquals("", ((EditText) main.findViewById(R.id.inputTextEt)).getText().toString());
        assertEquals("Total Words: 0", ((TextView) main.findViewById(R.id.totalWordsTv)).getText().toString());
        Spinner languages = main.findViewById(R.id.languageSpinner);
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getItemAtPosition(0));
        assertEquals("Espanol", languages.getItemAtPosition(1));
    }

    @Test
    public void typingCountsWordsAcrossRunsOfWhitespace() {
        // Two spaces, a tab and a newline separate the words, so any run of whitespace must count
        // as one gap; a split on single spaces would give 3 pieces ("one", "", "two\tthree\nfour")
        // instead of 4.
        input.setText("one  two\tthree\nfour");
        assertEquals("Total Words: 4", ((TextView) activity.findViewById(R.id.totalWordsTv)).getText().toString());
    }

    @Test
    public void tappedTabIsHighlightedAndItsModeSentOn() {
        // Taps the tab's container layout, not its label, so the click handler must sit on the
        // container.
        activity.findViewById(R.id.standardRl).performClick();
        assertEquals(DARK, ((TextView) activity.findViewById(R.id.standardTabTv)).getCurrentTextColor());
        assertEquals(GREY, ((TextView) activity.findViewById(R.id.tvFluencyTab)).getCurrentTextColor());
        // The selected tab's underline turns #4242A8 while the Fluency underline falls back to
        // GREY.
        assertEquals(Color.parseColor("#4242A8"), background(R.id.standardTabView));
        assertEquals(GREY, background(R.id.viewFluencyTab));

        activity.findViewById(R.id.creativeRl).performClick();
        assertEquals(DARK, ((TextView) activity.findViewById(R.id.creativeTvTab)).getCurrentTextColor());
        assertEquals(GREY, ((TextView) activity.findViewById(R.id.standardTabTv)).getCurrentTextColor());
        // Creative was the last tab tapped, so the intent must carry mode "3". The 32-character
        // text clears the length check, so the click is not refused.
        assertEquals("3", rephrase("A text that is long enough to go").getStringExtra("mode"));
    }

    @Test
    public void clearAsksFirstAndEmptyFieldAsksNothing() {
        // With the field empty, no confirmation dialog may appear.
        activity.findViewById(R.id.deleteTextImg).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        input.setText("some words");
        activity.findViewById(R.id.deleteTextImg).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really wants to clear?", shadowOf(dialog).getMessage().toString());
        // Confirms the clear; the main looper is then idled so that work the click posted has run
        // before the field is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void pdfImportPutsEveryPageInTheFieldEvenOnARebuiltScreen() throws Exception {
        // Builds a real two-page PDF with iText, so the import has to walk actual pages.
        File pdf = File.createTempFile("two-pages", ".pdf");
        Document document = new Document();
        try (OutputStream out = new FileOutputStream(pdf)) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("First page words"));
            document.newPage();
            document.add(new Paragraph("Second page words"));
            document.close();
        }
        // Waits for the second page's text because it arrives last.
        importFile(R.id.pdfFileImg, Uri.fromFile(pdf), "Second page words");
        // Every page, the last one included, is followed by a newline.
        assertEquals("First page words\nSecond page words\n", input.getText().toString());

        // The picker's answer may reach a screen rebuilt while the picker was open.
        input.setText("");
        // Opens the picker but keeps its request code, so the result can be sent to a different
        // activity instance.
        clickInUploadDialog(R.id.pdfFileImg);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // recreate destroys the old instance, so the result is delivered by hand to the new one
        // under the saved request code.
        MainActivity rebuilt = controller.recreate().get();
        shadowOf(rebuilt).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        EditText field = rebuilt.findViewById(R.id.inputTextEt);
        // Polls the rebuilt screen's own field; the input field of this class still points at the
        // destroyed instance.
        Start.idleUntil(() -> field.getText().toString().contains("Second page words"));
        assertEquals("First page words\nSecond page words\n", field.getText().toString());
    }

    @Test
    public void wordImportReadsParagraphsAndRefusedPermissionOrLegacyDocToasts() throws Exception {
        // Writes a real two-paragraph .docx with POI.
        File docx = File.createTempFile("two-paragraphs", ".docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            document.createParagraph().createRun().setText("Opening paragraph");
            document.createParagraph().createRun().setText("Closing paragraph");
            document.write(out);
        }
        importFile(R.id.wordFileImg, Uri.fromFile(docx), "Closing paragraph");
        assertEquals("Opening paragraph\nClosing paragraph\n", input.getText().toString());

        // The picker offers legacy .doc files too, which the .docx reader can't read.
        File doc = File.createTempFile("legacy", ".doc");
        // An empty OLE2 container saved with a .doc name.
        try (POIFSFileSystem legacy = new POIFSFileSystem(); OutputStream out = new FileOutputStream(doc)) {
            legacy.writeFilesystem(out);
        }
        View loader = activity.findViewById(R.id.loaderMain);
        // No text can arrive from this file, so the wait ends when the loader hides instead.
        importFile(R.id.wordFileImg, Uri.fromFile(doc), () -> loader.getVisibility() == View.GONE);
        assertEquals("Could not read this file", ShadowToast.getTextOfLatestToast());
        // The failed read leaves the earlier imported text untouched.
        assertEquals("Opening paragraph\nClosing paragraph\n", input.getText().toString());

        // Denies the permission, so tapping the icon must request it instead of opening the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        clickInUploadDialog(R.id.wordFileImg);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request as a refusing user would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        // The only activity started is the permission request itself; the null check that follows
        // shows that no picker was opened after the refusal.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rephraseChecksLengthAndNetworkThenOpensResult() {
        // "twenty characters ok" is 20 characters and is refused, while the 21-character text
        // below is accepted, so the minimum lies between the two.
        input.setText("twenty characters ok");
        activity.findViewById(R.id.rephraseTV).performClick();
        assertEquals("Text is too small to paraphrase", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((Spinner) activity.findViewById(R.id.languageSpinner)).setSelection(1);
        Intent result = rephrase("twenty-one characters");
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("twenty-one characters", result.getStringExtra("result"));
        // No tab was tapped, so the default Fluency mode goes through as "1".
        assertEquals("1", result.getStringExtra("mode"));
        assertEquals("es", result.getStringExtra("language"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the unchanged 21-character text can only be refused by the
        // network check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(rephrase(null));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /** Types the text (unless null), taps Rephrase and returns the intent that it started. */
    private Intent rephrase(String text) {
        // Passing null keeps the field's current text, so a test can repeat a tap after changing
        // something other than the text.
        if (text != null) input.setText(text);
        activity.findViewById(R.id.rephraseTV).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the colour of a view's plain ColorDrawable background; the cast fails if the
     * background is any other drawable.
     */
    private int background(int viewId) {
        return ((ColorDrawable) activity.findViewById(viewId).getBackground()).getColor();
    }

    /**
     * Opens the upload dialog and taps one of its icons, looked up inside the dialog rather than
     * the activity.
     */
    private void clickInUploadDialog(int iconId) {
        activity.findViewById(R.id.uploadFilesTv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View icon = dialog.findViewById(iconId);
        icon.performClick();
    }

    /** Picks the file through the upload dialog's icon with the permission granted, then waits for the text. */
    private void importFile(int iconId, Uri file, String lastText) throws InterruptedException {
        importFile(iconId, file, () -> input.getText().toString().contains(lastText));
    }

    /**
     * The overload takes any finish condition, so a failed import can wait on the loader instead
     * of on text.
     */
    private void importFile(int iconId, Uri file, BooleanSupplier done) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        clickInUploadDialog(iconId);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must be a document-open intent, which is the only kind this helper answers.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // receiveResult sends the result back under the request code the activity used when it
        // started the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        Start.idleUntil(done);
    }
}
