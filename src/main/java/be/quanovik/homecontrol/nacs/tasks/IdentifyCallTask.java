/*
 * Looks up a stored VDS button by its bid on a worker thread and hands the result back on the
 * thread that called execute. execute records the ids and a Handler and then starts the thread.
 * run reads the first matching row and posts onPostExecute, which subclasses override; it posts
 * nothing when no row matches.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;

public class IdentifyCallTask extends Thread {

    private Context mContext;
    private GatewayAPI mApi;

    private String mVid;
    private String mBid;

    private Handler mHandler;

    public IdentifyCallTask(Context context) {
        mContext = context;
        mApi = GatewayAPI.getInstance(mContext);
    }

    public void execute(String vid, String bid) {
        mVid = vid;
        mBid = bid;
        // new Handler() binds to the calling thread's Looper, so execute must be called on a
        // thread that has one.
        mHandler = new Handler();
        start();
    }

    @Override
    public void run() {

        ContentResolver contentResolver = mContext.getContentResolver();
        String selection = "bid = ?";
        String[] selectionArgs = {
            mBid
        };
        Cursor cursor = contentResolver.query(VdsButtonContentProvider.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            final VdsButton btn = new VdsButton();
            btn.constructFromCursor(cursor);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(btn);
                }
            });
        }

        if (cursor != null) cursor.close();
    }

    protected void onPostExecute(VdsButton vdsButton) {

    }
}
