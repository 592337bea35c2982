/*
 * Drives the panel app end to end under Robolectric: with the controller started and the touch
 * activity set up, it waits for the local HTTP API to accept connections. It then checks the API's
 * mDNS announcement and the exact status code and body of each endpoint. Starting an upgrade over
 * the API must open the upgrade progress page in HomeActivity, and broadcasts from
 * UpgradeStateBroadcaster then move that page and the status endpoint together. The steps must run
 * in order, because each assertion reads state left by the steps before it.
 */
package be.quanovik.homecontrol.upgrade.api;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.activities.Touch1Activity;
import be.quanovik.homecontrol.fragments.settings.UpgradeOngoingFragment;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The panel's local API on port 50333 and its mDNS announcement, then a remote upgrade's progress screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalApiTest {

    private HomeController controller;

    @After
    public void stopController() {
        // Null when the test failed before the controller was created.
        if (controller != null) controller.stop();
    }

    @Test
    public void apiAnswersAndRemoteUpgradeShowsProgressScreen() throws Exception {
        controller = new HomeController(HomeController.HOUSE, 8080).start();
        pastFirstRun(false);
        wifiConnected();
        Robolectric.buildActivity(Touch1Activity.class).setup();
        // request returns null on any IOException, such as a refused connection, so this polls
        // until the API server accepts connections.
        await("api server", 30000, () -> request("GET", "/api/v1/version", null) != null);

        JmDNS browser = JmDNS.create(InetAddress.getByName("192.0.2.1"), "browser");
        // The last argument is the JmDNS lookup timeout in milliseconds; the port and the TXT
        // property are asserted below.
        ServiceInfo announced = browser.getServiceInfo(ApiService.DNS_SERVICE_TYPE, ApiService.DNS_SERVICE_NAME, 10000);
        browser.close();
        assertEquals(50333, announced.getPort());
        assertEquals("/api/v1/status", announced.getPropertyString("status"));

        PackageInfo pkg = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        // The expected version is the app's versionName in lower case, then a dot, then its
        // versionCode.
        assertEquals("200 {\"version\":\"" + pkg.versionName.toLowerCase() + "." + pkg.versionCode + "\"}", request("GET", "/api/v1/version", null));
        // This is the status before any upgrade is started: step 0 of 4 with no error.
        assertEquals("200 {\"upgrade_status\":{\"step_info\":\"upgrade_progress_not_started\",\"step_cur\":0,\"step_max\":4,\"glob_progress\":0,\"last_error\":\"\"}}",
                request("GET", "/api/v1/status", null));
        assertEquals("200 disabled", request("GET", "/api/v1/debugmode?enable=0", null));
        assertEquals("200 disabled", request("GET", "/api/v1/debugmode", null)); // only enable=1 turns it on
        // A 400 comes back with an empty body, because request appends an empty string when the
        // error stream is null.
        assertEquals("400 ", request("GET", "/api/v1/upgrade", null));
        assertEquals("400 ", request("POST", "/api/v1/upgrade", "{\"firmware_uri\":\"http://127.0.0.1/fw.zip\"}"));
        // The test expects a plain-http loopback URI to be refused while an https URI is accepted
        // with an empty JSON object.
        assertEquals("200 {}", request("POST", "/api/v1/upgrade", "{\"firmware_uri\":\"https://download.firmware.example/t1/fw.zip\"}"));

        // the progress screen opens; the server check fails (no such host here) and the screen says so
        Application application = (Application) app();
        // peek waits without consuming the intent, so the next line can still take it.
        await("progress screen", 10000, () -> shadowOf(application).peekNextStartedActivity() != null);
        Intent page = shadowOf(application).getNextStartedActivity();
        assertEquals(UpgradeOngoingFragment.class.getCanonicalName(), page.getStringExtra("class"));
        // Building HomeActivity from that intent stands in for the real launch, so the page named
        // in the "class" extra is the one shown.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, page).setup().get();
        assertTrue(shownPage(home) instanceof UpgradeOngoingFragment);
        await("download failed dialog", 20000, () -> dialogTitle(home.getString(R.string.upgrade_download_failed_dialog_text)));
        // After the failed download, the status endpoint reports the same error the dialog showed.
        assertTrue(request("GET", "/api/v1/status", null).contains("\"last_error\":\"" + UpgradeStatus.IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE.getMessage() + "\""));

        // it follows the statuses that reach it: progress, then USB storage found before applying
        UpgradeStateBroadcaster.getInstance(app()).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOAD_SERVER_VERIFICATION_STARTED);
        UpgradeStateBroadcaster.getInstance(app()).broadcastStatusWithProgress(UpgradeStatus.IMAGE_DOWNLOAD_PROGRESS, 40);
        idle();
        assertEquals(home.getString(R.string.upgrade_progress_image_download), ((TextView) home.findViewById(R.id.upgrade_ongoing_step)).getText().toString());
        // The bar value, the 35% label and the API's step_cur 2 with glob_progress 35 are all
        // pinned here, so the screen and the endpoint must agree.
        assertEquals(140, ((ProgressBar) home.findViewById(R.id.upgrade_ongoing_progressbar)).getProgress());
        assertEquals("35%", ((TextView) home.findViewById(R.id.upgrade_ongoing_percentage)).getText().toString());
        assertTrue(request("GET", "/api/v1/status", null).contains("\"step_info\":\"upgrade_progress_image_download\",\"step_cur\":2,\"step_max\":4,\"glob_progress\":35"));

        UpgradeStateBroadcaster.getInstance(app()).broadcastStatus(UpgradeStatus.IMAGE_VERIFICATION_FINISHED);
        UpgradeStateBroadcaster.getInstance(app()).broadcastStatus(UpgradeStatus.USB_STORAGE_CONNECTED);
        idle();
        // This dialog's title is the raw status name, not a string resource.
        assertTrue(dialogTitle("USB_STORAGE_CONNECTED"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // removed
        await("apply refused on this host", 10000, () -> dialogTitle(home.getString(R.string.upgrade_general_error_dialog_title)));
    }

    /**
     * Polled as an await condition. It is false while no dialog exists or the latest one is
     * dismissed, and String.valueOf turns a null title into "null", which fails the comparison
     * instead of throwing.
     */
    private static boolean dialogTitle(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** "code body" of one request to the panel's API, or null while nothing listens. */
    private static String request(String method, String path, String body) {
        // Each call opens a fresh connection to the API's port on loopback.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:50333" + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                // Output is enabled only when there is a body, so GET requests send none.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For error codes getInputStream throws, so the error stream is read instead; it may
            // be null, and the body is then empty.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Any I/O failure, including a refused connection, maps to null, which the startup
            // wait depends on.
            return null;
        }
    }
}
