/*
 * Sends a name change for the given id through GatewayAPI.vdsSetName off the main thread; the task
 * returns nothing, so the caller gets no result or error back.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.Context;
import android.os.AsyncTask;

import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;

public class VdsSetNameTask extends AsyncTask<Void, Void, Void> {
    private Context   mContext;
    private GatewayAPI mApi;
    private String    mVid;
    private String    mName;

    public VdsSetNameTask(Context context, GatewayAPI api, String vid, String name) {
        mContext = context;
        mApi = api;
        mVid = vid;
        mName = name;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mApi.vdsSetName(mVid, mName);
        return null;
    }
}
