/*
 * Subscribes the device to push topics on a background thread. It reads the stored FCM token,
 * authenticates with the stored base64 credentials to get the topic list, then subscribes to each
 * topic with the token, stopping at the first failure. The result reaches an optional Handler on
 * the main thread as message 0 for success or 1 for failure.
 */
package be.quanovik.homecontrol.pns.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.support.BasicHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.lang.ref.WeakReference;

public class SubscribeAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly so a pending task does not keep the Context alive; doInBackground checks it
     * first and fails if it is gone.
     */
    private WeakReference<Context> context;

    /**
     * May be null when the one-argument constructor is used; the result is then only logged.
     */
    private Handler mHandler;

    public SubscribeAsyncTask(Context cntx) {
        this(cntx, null);
    }

    public SubscribeAsyncTask(Context cntx, Handler handler) {
        context = new WeakReference<>(cntx);
        mHandler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        NikoLog.d(Topic.NETWORK, "NikoFcmService", "Subscribing");
        if (context.get() == null) {
            return false;
        }
        String registrationId = PnsSharedPref.getFcmToken(context.get());
        if (registrationId == null || registrationId.equals("")) {
            NikoLog.d(Topic.NETWORK, "NikoFcmService", "Subscribing not possible because FCM token is null or empty");
            return false;
        }

        // Query topics
        String authCred = RemoteCommandUtils.getBase64Cred(context.get());
        PnsTopic[] topics = FifthplayPNSApi.authenticate(context.get(), authCred);
        // An empty topic list counts as failure and is recorded in History before returning.
        if (topics.length == 0) {
            Log.e("NikoFcmService", "topics.length == 0");
            History.getInstance().onEventOccurs(new BasicHistoryElement("topics length is 0"));
            return false;
        }
        // Stops at the first topic that fails; topics subscribed earlier in the loop are not
        // undone.
        for (PnsTopic t : topics) {
            NikoLog.d(Topic.NETWORK, "NikoFcmService", "Subscribing to " + t.name);
            if (!FifthplayPNSApi.subscribe(context.get(), t, registrationId)) {
                NikoLog.d(Topic.NETWORK, "NikoFcmService", "failed to subscribe to the topic: " + t);
                return false;
            }
        }
        // Subscribed
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread after doInBackground, so the Handler gets its message there.
        NikoLog.d(Topic.NETWORK, "NikoFcmService", aBoolean ? "Success" : "FAILURE !");
        if (mHandler != null) {
            // send 0 if success and 1 if failure
            mHandler.sendEmptyMessage(aBoolean ? 0 : 1);
        }
    }
}
