package com.torlefen.rephrase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity through its
 * launcher intent, and this prints what the screen shows. With -Dstart.text it then types that text,
 * taps Rephrase, opens the result screen that MainActivity starts and prints it for each mode tab.
 * Run as the README says: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Activity main = launch();
        print(main);
        String text = System.getProperty("start.text");
        if (text == null) return;
        ((EditText) main.findViewById(R.id.inputTextEt)).setText(text);
        main.findViewById(R.id.rephraseTV).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Opening asks for the Fluency answer (the main screen's default mode); then each other tab.
        Activity result = Robolectric.buildActivity(ResultActivity.class, next).setup().visible().get();
        View loader = result.findViewById(R.id.loaderResult);
        for (int tab : new int[]{0, R.id.standardRlResult, R.id.creativeRlResult}) {
            if (tab != 0) result.findViewById(tab).performClick();
            idleUntil(() -> loader.getVisibility() != View.VISIBLE);
            print(result);
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Launches the manifest's launcher activity through its launcher intent. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().visible().get();
    }

    /** Runs the main looper until done holds, for up to ten seconds, while other threads work. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String name = activity.getResources().getResourceEntryName(view.getId());
            Object shown = view instanceof TextView ? ((TextView) view).getText()
                    : view instanceof Spinner ? ((Spinner) view).getSelectedItem() : null;
            System.out.println(name + (shown != null ? ": " + shown : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
