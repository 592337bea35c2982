/*
 * Exercises the panel's upgrade flow against a local UpdateServer on port 18091 whose
 * versions.json announces 9.0 and which has no signature file. The daily check is found among the
 * AlarmManager's alarms, fired by hand, and must fetch versions.json and its .sig and then report
 * METADATA_DECRYPTION_FAILED. A forced-upgrade broadcast then drives the prompt and the one-hour
 * snooze, which moves the same alarm. Finally a saved pre-reboot state and a boot broadcast bring
 * up the success dialog. Statuses are collected in a CopyOnWriteArrayList because they can arrive
 * off the test thread; the server is stopped in finally.
 */
package be.quanovik.homecontrol.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeRebootReceiver;
import be.quanovik.homecontrol.upgrade.UpgradeScheduler;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.UpgradeStatusListener;
import be.quanovik.homecontrol.upgrade.persistence.VersionSaver;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import updateserver.UpdateServer;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The periodic check, the forced-upgrade prompt and the result after reboot on the panel's home screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeScreensTest {

    /**
     * One hour in milliseconds, for comparing alarm times with System.currentTimeMillis.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void periodicCheckForcedPromptAndRebootResult() throws Exception {
        File root = Files.createTempDirectory("upd").toFile();
        Files.write(new File(root, "versions.json").toPath(),
                "{\"latest\":\"9.0\",\"versions\":[{\"version\":\"9.0\",\"dir\":\"9.0/\"}]}".getBytes());
        UpdateServer server = new UpdateServer(root, 18091);
        try {
            Touch1Activity touch = Robolectric.buildActivity(Touch1Activity.class).setup().get();
            List<UpgradeStatus> seen = new CopyOnWriteArrayList<>();
            UpgradeController.getInstance(touch).addUpgradeStatusListener(new UpgradeStatusListener() {
                public void onUpgradeStatusChanged(UpgradeStatus s) { seen.add(s); }
                public void onUpgradeStatusProgressChanged(UpgradeStatus s, int p) { }
            });

            // the daily check: 24 h and 1 to 59 minutes on; when it fires, the signature is refused
            ShadowAlarmManager.ScheduledAlarm periodic = periodicAlarm();
            // triggerAtTime is absolute wall-clock time, so subtracting now gives the delay; for
            // example 24 h 30 min passes, while exactly 24 h fails the strict bound.
            long delay = periodic.triggerAtTime - System.currentTimeMillis();
            assertTrue(String.valueOf(delay), delay > 24 * HOUR && delay < 25 * HOUR);
            // Sending the alarm's PendingIntent runs the check now instead of a day later.
            periodic.operation.send();
            await("refusal", 10000, () -> seen.contains(UpgradeStatus.METADATA_DECRYPTION_FAILED));
            // Only these two requests are made: the refused signature ends the check before
            // anything under 9.0/ is fetched.
            assertEquals("[versions.json, versions.json.sig]", server.requests.toString());

            // forced upgrade prompt, snoozed for an hour
            UpgradeStateBroadcaster.getInstance(touch).broadcastStatus(UpgradeStatus.SHOW_FORCED_UPDATE_UI);
            idle();
            assertEquals(touch.getString(R.string.upgrade_force_available_dialog_title), shownTitle());
            // Positive on the forced prompt is remind later, which opens the snooze dialog;
            // positive there selects the snooze.
            button(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(seen.contains(UpgradeStatus.FORCE_UPGRADE_UI_REMIND_LATER_PRESSED));
            assertEquals(touch.getString(R.string.upgrade_snooze_dialog_title), shownTitle());
            button(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(seen.contains(UpgradeStatus.FORCE_UPGRADE_UI_SNOOZE_SELECTED));
            delay = periodicAlarm().triggerAtTime - System.currentTimeMillis();
            // The snooze moves the periodic alarm to one hour from now, allowing up to a minute
            // already elapsed; for example 59 min 30 s passes.
            assertTrue(String.valueOf(delay), delay > HOUR - 60000 && delay <= HOUR);

            // an upgrade was applied before the reboot, and this app is newer than the one saved then
            VersionSaver saver = VersionSaver.getInstance(app());
            saver.saveCurrentVersion();
            // With the current version saved and the applied flag set, raising the installed
            // versionCode by one makes the running app newer than the saved one.
            saver.setUpgradeApplied(true);
            PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
            installed.versionCode++;
            // The boot broadcast reaches the reboot handling, which compares the versions and
            // shows the success dialog.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(touch.getString(R.string.upgrade_finished_successful_dialog_title), shownTitle());
            // Handling the result clears both the applied flag and the static
            // UPGRADE_SHOULD_HANDLE.
            assertFalse(saver.wasUpgradeApplied());
            assertFalse(UpgradeRebootReceiver.UPGRADE_SHOULD_HANDLE);
            button(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Positive on the success dialog only dismisses it.
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    /**
     * Finds the upgrade check among all scheduled alarms by its exact intent action, and fails the
     * test when none is scheduled. It is called again after the snooze to read the new trigger
     * time.
     */
    private static ShadowAlarmManager.ScheduledAlarm periodicAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (UpgradeScheduler.UPGRADE_PERIODIC_ALARM_INTENT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no periodic check scheduled");
    }

    private static String shownTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no dialog exists or the newest one is no longer showing, so a dismissed dialog
        // is never taken for the current one.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    /**
     * Requires that a dialog has been shown; it always acts on the newest one.
     */
    private static android.widget.Button button(int which) {
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which);
    }
}
