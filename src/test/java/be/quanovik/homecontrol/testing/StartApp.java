/*
 * Starts the app's launcher activity under Robolectric and prints its screen as an indented view
 * tree, optionally after connecting it to a local HomeController. With start.connected set, the
 * controller is built with a value chosen by BuildConfig.IS_TOUCH, and the first-run answers and
 * Wi-Fi are set before launch. If the launcher activity finishes at once, the activity it started
 * is printed instead. The main looper then runs for 6 s when connected or 2 s otherwise. Then the
 * screen and any dialog still showing are printed, and the controller is stopped.
 */
package be.quanovik.homecontrol.testing;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;

import be.quanovik.homecontrol.BuildConfig;

import controller.HomeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README), not a test: Robolectric's host part and no more. The Application
 * comes from the manifest, its launcher activity starts (HomeActivity, or Touch1Activity with
 * -Ptouch), the main looper runs a few seconds with the services the app starts or binds, and the
 * screen is printed (each visible view: class, id, text). A fresh install shows the terms. With -Dstart.connected the stand-in controller runs,
 * the terms are accepted and the access question answered (no), so the app connects.
 *
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.connected]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HomeController controller = null;
        if (System.getProperty("start.connected") != null) {
            controller = new HomeController(HomeController.HOUSE, BuildConfig.IS_TOUCH ? 8080 : 8000).start();
            TestApp.pastFirstRun(false);
            TestApp.wifiConnected();
        }
        // The package manager resolves the manifest's launcher intent, and its component names the
        // class that is then loaded by reflection, so no activity class is named here.
        Intent launch = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        TestApp.idle();
        // A launcher activity that only forwards to another screen has finished by now; startNext
        // follows it one step.
        if (shown.isFinishing()) {
            shown = TestApp.startNext(shown);
        }
        // run lets real time pass as well as looper time, so background threads get as long as the
        // looper.
        TestApp.run(controller != null ? 6000 : 2000);

        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (controller != null) {
            controller.stop();
        }
    }

    /**
     * Prints depth-first with two more spaces per level; an invisible view returns before its
     * children, so its whole subtree is left out.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for an id with no resource entry; the line is then
            // printed without an id.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made at run time
            }
        }
        // Empty text is omitted. Line breaks become spaces so each view stays on one line, and
        // text longer than 70 characters is cut to 70 followed by "...".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            line.append(" \"").append(text.length() > 70 ? text.substring(0, 70) + "..." : text).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
