/*
 * Offers two support switches. A tap counter on a settings row flips the command service's static
 * debug flag and shows the state in the row's text. A root shell command points adb at a TCP port,
 * or turns that off again.
 */
package be.quanovik.homecontrol.utils;

import android.content.Context;
import android.view.View;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.views.SettingsListItem;

import java.io.IOException;

/**
 * Support aids: a hidden debug mode (verbose command service logging, as with an attached
 * debugger) and adb over the network for the panel's web API.
 */
public class ImproveSupport {

    private static final String TAG = "ImproveSupport";
    private static final int ADB_PORT = 5555;
    private static final int TAPS_TO_TOGGLE = 7;
    private static final String DEBUG_SUFFIX = " debug";

    /**
     * Shared by every row this is set on and reset only when a toggle happens, so taps add up
     * across rows.
     */
    private static int sTaps;

    /**
     * Tapping the version line TAPS_TO_TOGGLE times turns debug mode on or off; the line ends in
     * " debug" while it is on.
     */
    public static void setViewForDebugMode(final SettingsListItem item) {
        // The text is read once here, so the suffix is always added to or removed from the
        // original text rather than stacked.
        final String text = item.getText().toString();
        if (AbstractCommandService.isDebuggerConnected) {
            item.setHeaderText(text + DEBUG_SUFFIX);
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (++sTaps < TAPS_TO_TOGGLE) {
                    return;
                }
                sTaps = 0;
                AbstractCommandService.isDebuggerConnected = !AbstractCommandService.isDebuggerConnected;
                item.setHeaderText(AbstractCommandService.isDebuggerConnected ? text + DEBUG_SUFFIX : text);
            }
        });
    }

    /**
     * Turns adb over TCP (port 5555) on or off and restarts adbd. Needs a rooted device (su).
     */
    public static void enableAdbNetwork(Context context, boolean enable) {
        // Port -1 switches TCP off. adbd reads the property when it starts, hence the stop and
        // start.
        String command = "setprop service.adb.tcp.port " + (enable ? ADB_PORT : -1) + " && stop adbd && start adbd";
        try {
            String output = new CMDExecute().run(new String[]{"su", "-c", command}, context.getFilesDir().getPath());
            Log.d(TAG, "enableAdbNetwork(" + enable + "): " + output);
        } catch (IOException e) {
            // Failures are logged, not thrown, so callers get no result either way.
            Log.w(TAG, "enableAdbNetwork failed", e);
        }
    }
}
