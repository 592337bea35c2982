/*
 * Shows or removes one ongoing notification whose only job is to light the LED in a given color.
 * Both methods use the same id, so each turnOnLed replaces the previous notification and
 * turnOffLed removes it.
 */
package be.quanovik.homecontrol.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import be.quanovik.homecontrol.R;

/**
 * Drives the notification LED of the touch panel: a notification that only carries a light.
 */
public class NotificationUtils {

    private static final int LED_NOTIFICATION_ID = 4242;
    private static final int LED_ON_MS = 1000;
    private static final int LED_OFF_MS = 1000;

    public static void turnOnLed(Context context, int argb) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.default_notification_channel_id);
        // From Android O the light color belongs to the channel, not to the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again changes nothing, so each light color gets its own channel.
            String ledChannelId = channelId + "_" + Integer.toHexString(argb);
            // For example, argb 0xFF00FF00 gives the id suffix "_ff00ff00". The base id doubles as
            // the channel's visible name.
            NotificationChannel channel = new NotificationChannel(ledChannelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(argb);
            manager.createNotificationChannel(channel);
            channelId = ledChannelId;
        }
        // setLights carries the color on devices before O. Ongoing keeps the user from swiping the
        // notification away, and only-alert-once stops a repeated turnOnLed from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo_niko_notifications)
                .setLights(argb, LED_ON_MS, LED_OFF_MS)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        manager.notify(LED_NOTIFICATION_ID, builder.build());
    }

    public static void turnOffLed(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(LED_NOTIFICATION_ID);
    }
}
