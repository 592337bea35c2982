/*
 * Keeps one persistent notification for the foreground service, created lazily through the
 * companion's SingletonHolder so every caller shares one instance bound to the first Context
 * passed in. Construction creates the notification channel on Android O and later, then
 * immediately posts the default connected text. Later calls to setNotificationText rebuild the
 * notification and repost it under the same fixed id, so the visible text is replaced instead of a
 * new notification being added.
 */
package be.quanovik.homecontrol.activities.common.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import be.quanovik.homecontrol.R
import be.quanovik.homecontrol.activities.HomeActivity

class OngoingNotificationHandler private constructor(private val context: Context){

    /**
     * Tapping the notification opens HomeActivity; this intent uses request code 0 and no flags,
     * is built once, and is reused by every rebuild.
     */
    private val contentIntent: PendingIntent = PendingIntent.getActivity(
        context,0,
        Intent(context,HomeActivity::class.java),
        0)
    /**
     * Assigned in init through setNotificationText, so it is set once construction finishes and
     * always holds the most recently posted notification.
     */
    lateinit var notification: Notification
    companion object: SingletonHolder<OngoingNotificationHandler, Context>(::OngoingNotificationHandler){
        const val CHANNEL_ID = "ONGOING_CHAN_ID"
        const val NOTIFICATION_ID = 101010
        const val CHANNEL_NAME = "Foreground service"
    }
    init{
        // The channel has to exist before the first notification is posted to it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Low importance with lights and vibration turned off keeps the frequent updates of
            // this permanent notification silent.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(false)
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        }
        setNotificationText(context.getString(R.string.nacs_sip_connected))
    }

    fun setNotificationText(text: String){
        notification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_logo_niko_notifications)
                            .setContentIntent(contentIntent)
                            .build() }
                  else {NotificationCompat.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_logo_niko_notifications)
                            .setContentIntent(contentIntent)
                            .build() }
        // Posting with the constant NOTIFICATION_ID replaces any earlier notification from this
        // handler rather than stacking a new one.
        val compat = NotificationManagerCompat.from(context)
        compat.notify(NOTIFICATION_ID,notification)

    }


}
