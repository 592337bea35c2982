/*
 * Receives Firebase push messages and pulls a display text out of the JSON carried under the NHC
 * data key. It shows that text as a system notification only while the app is in the background.
 * It also stores refreshed FCM tokens in shared preferences. Each notification it shows gets a new
 * id from a counter held in the companion object.
 */
package be.quanovik.homecontrol.pns.model.gcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log

import be.quanovik.homecontrol.R
import be.quanovik.homecontrol.activities.AbstractActivity
import be.quanovik.homecontrol.activities.HomeActivity
import be.quanovik.homecontrol.pns.model.PnsSharedPref
import be.quanovik.homecontrol.utils.log.NikoLog
import be.quanovik.homecontrol.utils.log.Topic

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class NikoFcmService : FirebaseMessagingService(){

    override fun onMessageReceived(message: RemoteMessage){
        val data = message.data
        NikoLog.d(Topic.NETWORK, TAG, "onMessageReceived(): from=${message.from} || data=$data")
        var topic : String? = null
        var body: String? = null
        try{
            // A missing or malformed NHC entry throws here and ends up in the catch below, so
            // nothing is shown.
            val jSonObject = JSONObject(data["NHC"])
            //get topic
            val itr = jSonObject.names()
            // The topic is the last key that is neither gatewayid nor timestamp. For
            // {"gatewayid":1,"timestamp":2,"alarm":{"text":"Door open"}} the topic is alarm and
            // the body becomes Door open.
            for(i in 0 until itr.length()){
                if ( itr.getString(i) !in KNOWN_KEYS){
                    topic = itr.getString(i)
                }
            }

            body = JSONObject(data["NHC"]).getJSONObject(topic).getString("text")
            NikoLog.d(Topic.NETWORK, TAG, "topic=$topic || message=$body")
            // Messages that arrive while the app is in the foreground are logged but not turned
            // into a notification.
            if(body != null && AbstractActivity.applicationInBackground){
                sendNotification(body)
            }
        }catch (e: Exception) { e.printStackTrace() }
    }
    override fun onNewToken(token: String?) {
        NikoLog.d(TAG, "Refreshed token: $token")
        PnsSharedPref.storeFcmToken(this, token)
    }

    private fun sendNotification(msg: String) {
        var mNotificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Log.d(TAG, "Launching Notification: $TAG")
        var mBuilder: NotificationCompat.Builder =  NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_logo_niko_notifications)
                .setAutoCancel(true)
        val notIntent = Intent(this, HomeActivity::class.java)
        notIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val contentIntent = PendingIntent.getActivity(this, 0, notIntent, 0)
        mBuilder.setContentIntent(contentIntent)

        // The counter is incremented before posting, so the first notification uses 998 and each
        // later one gets a new id. As a result, notifications stack instead of replacing each
        // other. The counter starts again from 997 whenever the process restarts.
        NOTIFICATION_ID++
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())

    }

    companion object {
        const val TAG: String = "NikoFcmService"
        private var NOTIFICATION_ID: Int = 997
        private val KNOWN_KEYS = listOf("gatewayid", "timestamp")
    }
}
