/*
 * Opens HomeActivity on the settings page, moves to ProblemSolvingFragment and presses the manual
 * upgrade button while Ethernet is reported as connected. The press schedules the check as an
 * alarm, which the test fires itself. The test then polls the main looper until the listener sees
 * METADATA_DECRYPTION_FAILED, and checks the two requests and the not-available dialog. Finally it
 * broadcasts an accepted disclaimer to reach the power-off warning, whose negative button finishes
 * the activity. The server on port 18091 is stopped in finally.
 */
package be.quanovik.homecontrol.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.UpgradeStatusListener;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import updateserver.UpdateServer;

/** The manual upgrade check of the Problem solving page against the update-server stand-in, and its 'do not power off' warning. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpgradeCheckTest {

    @Test
    public void checkReachesSignatureCheckAndShowsRefusal() throws Exception {
        File root = Files.createTempDirectory("upd").toFile();
        Files.write(new File(root, "versions.json").toPath(),
                "{\"latest\":\"9.0\",\"versions\":[{\"version\":\"9.0\",\"dir\":\"9.0/\"}]}".getBytes());
        UpdateServer server = new UpdateServer(root, 18091);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager reports a connected Ethernet network, so the panel sees a
        // network when it checks.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        try {
            // HomeActivity opens the fragment named in the class extra, with the flags extra
            // passed as given.
            Intent page = new Intent(app, HomeActivity.class)
                    .putExtra("class", SettingsFragment.class.getCanonicalName()).putExtra("flags", 3);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, page).setup().get();
            // Replaces the settings page with Problem solving, kept off the back stack and marked
            // top level.
            home.openPage(new PageChange(ProblemSolvingFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL));
            List<UpgradeStatus> seen = new ArrayList<>();
            UpgradeController.getInstance(home).addUpgradeStatusListener(new UpgradeStatusListener() {
                public void onUpgradeStatusChanged(UpgradeStatus s) { seen.add(s); }
                public void onUpgradeStatusProgressChanged(UpgradeStatus s, int p) { }
            });
            // Runs pending main-thread work so that the page is attached before its button is
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();

            home.findViewById(R.id.btn_problem_solving_manual_upgrade).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the immediate check is an alarm: fire it
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                // The click schedules the check instead of running it, so every alarm whose action
                // contains this name is fired here.
                if (shadowOf(alarm.operation).getSavedIntent().getAction().contains("UPGRADE_PERIODIC_ALARM")) {
                    alarm.operation.send();
                }
            }
            // Waits at most 200 × 50 ms = 10 s, idling the main looper each round so that work the
            // check posts to the main thread runs.
            for (int i = 0; i < 200 && !seen.contains(UpgradeStatus.METADATA_DECRYPTION_FAILED); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // On failure the message lists the statuses seen so far.
            assertTrue(seen.toString(), seen.contains(UpgradeStatus.METADATA_DECRYPTION_FAILED));
            // The refused signature stops the check after versions.json and its .sig.
            assertEquals("[versions.json, versions.json.sig]", server.requests.toString());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The signature refusal reaches the user as the upgrade-not-available dialog.
            assertEquals(app.getString(R.string.upgrade_not_available_dialog_title),
                    shadowOf(dialog).getTitle().toString());

            // the 'do not power off' warning follows an accepted disclaimer; leaving it refuses the upgrade
            UpgradeStateBroadcaster.getInstance(app).broadcastStatus(UpgradeStatus.UPGRADE_DISCLAIMER_ACCEPTED);
            shadowOf(Looper.getMainLooper()).idle();
            // The warning replaces the refusal dialog as the newest one.
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app.getString(R.string.upgrade_do_not_poweroff_dialog_title), shadowOf(dialog).getTitle().toString());
            // Negative on the warning refuses it, which must emit
            // UPGRADE_DO_NOT_POWEROFF_WARNING_REFUSED and finish HomeActivity.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(seen.contains(UpgradeStatus.UPGRADE_DO_NOT_POWEROFF_WARNING_REFUSED));
            assertTrue(home.isFinishing());
        } finally {
            server.stop();
        }
    }
}
