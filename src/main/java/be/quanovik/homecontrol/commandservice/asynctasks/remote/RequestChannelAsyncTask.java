/*
 * Requests a channel for a user name and nhcId off the main thread and hands the raw response
 * string to an optional listener on the main thread. Callers pass the user name first and the
 * nhcId second, and the call swaps them into the API's order.
 */
package be.quanovik.homecontrol.commandservice.asynctasks.remote;

import android.os.AsyncTask;

import be.quanovik.homecontrol.commandservice.utils.FifthplayNRTApi;

public class RequestChannelAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "RequestChannelAsyncTask";
    private OnChannelRequestedListener listener;

    public RequestChannelAsyncTask(OnChannelRequestedListener listener) {
        this.listener = listener;
    }

    public interface OnChannelRequestedListener {
        void onRequestChannelResults(String results);
    }

    @Override
    protected String doInBackground(String... params) {
        String username = params[0];
        String nhcId = params[1];
        return FifthplayNRTApi.requestChannel(nhcId, username);
    }

    @Override
    protected void onPostExecute(String results) {
        if(listener != null){
            listener.onRequestChannelResults(results);
        }
    }
}
