/*
 * Sends a new text for one VDS button to the gateway off the main thread, using the GatewayAPI,
 * ids and name given at construction; the call's result is not kept.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.Context;
import android.os.AsyncTask;

import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;

public class VdsButtonSetTextTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private GatewayAPI mApi;
    private String mVid;
    private String mBid;
    private String mName;

    public VdsButtonSetTextTask(Context context, GatewayAPI api, String vid, String bid, String name) {
        mContext = context;
        mApi = api;
        mVid = vid;
        mBid = bid;
        mName = name;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        mApi.vdsButtonTextSet(mVid, mBid, mName);
        return null;
    }
}
