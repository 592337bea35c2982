/*
 * Looks up the gateway registered for a MAC address on a background thread and reports it to a
 * listener on the main thread. doInBackground fetches the gateways response and reads the first
 * entry's Id, IsOnline and RemoteStatus into a Result. If any exception occurs, it returns a
 * Result that carries an error message instead. onPostExecute picks success or failure by whether
 * errorMessage is null, and it only calls a listener that has not been garbage-collected.
 */
package be.quanovik.homecontrol.commandservice.asynctasks.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.IntDef;

import be.quanovik.homecontrol.commandservice.utils.FifthplayNRTApi;
import be.quanovik.homecontrol.utils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GetNhcIdAsyncTask extends AsyncTask<String, Void, GetNhcIdAsyncTask.Result> {

    private static final String TAG = "GetNhcIdAsyncTask";
    protected final WeakReference<Context> contextRef;
    /**
     * Held weakly so a pending task does not keep its listener alive past the listener's own
     * lifetime.
     */
    protected final WeakReference<OnGetNhcIdListener> onGetNhcIdListenerRef;

    public GetNhcIdAsyncTask(Context context, OnGetNhcIdListener onGetNhcIdListener) {
        this.contextRef = new WeakReference<>(context);
        this.onGetNhcIdListenerRef = new WeakReference<>(onGetNhcIdListener);
    }

    public interface OnGetNhcIdListener {
        void onGetNhcIdListenerSuccess(int nhcId, boolean isOnline, int remoteStatus);

        void onGetNhcIdListenerFailed(String message);
    }

    public static class Result {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NotFound, Available, NotSupported, Disabled})
        public @interface StatusType {
        }

        public static final int NotFound = -1; // default value
        public static final int Available = 0;
        public static final int NotSupported = 1;
        public static final int Disabled = 2;

        int nhcId;
        boolean isOnline;
        public @StatusType
        int status;
        /**
         * Null means success; any non-null value, including the empty string, sends the result to
         * onGetNhcIdListenerFailed.
         */
        String errorMessage;
    }

    @Override
    protected Result doInBackground(String... params) {
        String macAddress = params[0];
        String getGatewayResponse = FifthplayNRTApi.getGateways(macAddress);

        try {
            JSONObject jsonData = new JSONObject(getGatewayResponse);
            Result result = new Result();

            // Throws when Gateways is missing or empty, which lands in the catch below and yields
            // a failure result.
            JSONObject jsonGateWay = jsonData.getJSONArray("Gateways").getJSONObject(0); //we only take the first
            result.nhcId = (jsonGateWay.getInt("Id"));
            result.isOnline = jsonGateWay.getBoolean("IsOnline");
            result.status = getRemoteStatus(jsonGateWay.getInt("RemoteStatus"));
            return result;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + " ");
            Result result = new Result();
            // Set before parsing so the result counts as a failure even when the response is not
            // JSON or has no Message field.
            result.errorMessage = "";
            try {
                JSONObject tmp = new JSONObject(getGatewayResponse);

                result.errorMessage = tmp.getString("Message");
            } catch (Exception ex) {
                Log.e(TAG, e.getMessage());
            }

            return result;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // When the listener has already been collected, the result is dropped without any
        // callback.
        if (onGetNhcIdListenerRef != null && onGetNhcIdListenerRef.get() != null) {
            if (result.errorMessage == null) {
                onGetNhcIdListenerRef.get().onGetNhcIdListenerSuccess(result.nhcId, result.isOnline, result.status);
            } else {
                onGetNhcIdListenerRef.get().onGetNhcIdListenerFailed(result.errorMessage);
            }
        }
    }

    /**
     * Passes the server values 0, 1 and 2 through unchanged and maps any other value to NotFound,
     * so 7 becomes -1.
     */
    private @Result.StatusType
    int getRemoteStatus(int status) {
        switch (status) {
            case Result.Available:
            case Result.Disabled:
            case Result.NotSupported:
                return status;
            default:
                return Result.NotFound;
        }
    }
}
