/*
 * Calls FifthplayPNSApi.unsubscribeDevice off the main thread and reports the result to an
 * optional Handler as message 0 for success or 1 for failure. The Context is held weakly.
 */
package be.quanovik.homecontrol.pns.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.lang.ref.WeakReference;

public class UnsubscribeAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<Context> ctx;
    private Handler mHandler;

    public UnsubscribeAsyncTask(Context cntx, Handler handler) {
        mHandler = handler;
        ctx = new WeakReference<>(cntx);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        NikoLog.d(Topic.NETWORK, "NikoFcmService", "Unsubscribing");
        // The Context is passed straight through with no check, so it is null if it has been
        // collected.
        return FifthplayPNSApi.unsubscribeDevice(ctx.get());
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        NikoLog.d(Topic.NETWORK, "NikoFcmService", aBoolean ? "Success" : "FAILURE !");
        if (mHandler != null) {
            // send 0 if success and 1 if failure
            mHandler.sendEmptyMessage(aBoolean ? 0 : 1);
        }
    }
}
