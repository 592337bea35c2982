/*
 * Refreshes the stored buttons of one VDS, given by vid, from the gateway. doInBackground fetches
 * the button list and, for each button, its metadata and whether this client's id is among its
 * destinations. onPostExecute then syncs the button table: stored buttons of that vid missing from
 * the result are deleted by _id. Each fetched button is updated by bid, or inserted when no row
 * matched.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import mobi.zennotix.utils.database.DatabaseUtils;

public class ReloadVdsButtonsTask extends AsyncTask<GatewayAPI, Void, Vds> {

    private Context mContext;

    private String mVid;

    public ReloadVdsButtonsTask(Context context, String vid) {
        mContext = context;
        mVid = vid;
    }

    @Override
    protected void onPreExecute() {
        Logger.log("Start searching vds'es");
    }

    /**
     * Only the first GatewayAPI passed to execute is used, so at least one must be given.
     */
    @Override
    protected Vds doInBackground(GatewayAPI... api) {

        // The subscription check compares each button's destination list against this client id.
        String clientId = IdentifierUtils.getClientId(api[0].getContext());

        Vds vds = api[0].vdsListButtons(mVid);

        // A NullPointerException for one button skips the rest of that button only, and the loop
        // goes on. If vdsListButtons returns null, null is returned, which onPostExecute
        // reports as no gateway.
        try {
            for (VdsButton btn : vds.buttons) {
                try {
                    // btn metadata
                    btn.metadata = api[0].vdsButtonMetadataGet(btn.vid, btn.bid);
                    // btn is subscribed to me?
                    btn.subscribed = api[0].vdsButtonDestinationGet(btn.vid, btn.bid).contains(clientId);
                } catch (NullPointerException btnNpe) {
                }
            }
        } catch (NullPointerException npe) {
        }

        return vds;
    }

    @Override
    protected void onPostExecute(Vds vds) {
        // Nothing in the table changes when the fetch failed.
        if (vds == null) {
            Logger.log("Could not execute api call - probably no gateway");
            return;
        }

        List<VdsButton> foundButtons = new Vector<VdsButton>();
        // A Vds with a null button list yields an empty list here, so every stored button of this
        // vid is deleted below.
        if (vds.buttons != null) {
            foundButtons.addAll(vds.buttons);
        }

        Logger.log("check", "Found vds'es");

        ContentResolver contentResolver = mContext.getContentResolver();

        // Maps each stored bid of this vid to its row _id; the entries still present after the
        // next loop are the rows to delete.
        HashMap<String, Long> currentButtonIds = new HashMap<String, Long>();
        {
            String[] projection1 = {
                "_id",
                "bid"
            };
            String selection1 = "vid = ?";
            String[] selectionArgs1 = {
                mVid
            };
            Cursor cursor;
            cursor = contentResolver.query(VdsButtonContentProvider.CONTENT_URI, projection1, selection1, selectionArgs1, null);
            if (cursor.moveToFirst()) {
                do {
                    currentButtonIds.put(DatabaseUtils.getString(cursor, "bid", "ReloadVdsButtonsTask"), DatabaseUtils.getLong(cursor, "_id", "ReloadVdsButtonsTask"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // create new array of contentvalues
        ContentValues[] foundButtonsContentValues = new ContentValues[foundButtons.size()];
        for (int i = 0; i < foundButtons.size(); i++) {
            VdsButton btn = foundButtons.get(i);
            foundButtonsContentValues[i] = btn.getContentValues();
            // Removing each fetched bid leaves only the stale buttons; a bid the table did not
            // hold is simply absent from the map.
            currentButtonIds.remove(btn.bid);
        }

        //remove buttons which we do not have here
        if (currentButtonIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String bidToDelete : currentButtonIds.keySet()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(currentButtonIds.get(bidToDelete));
            }
            // Example: stored bids A and B with _id 4 and 7, and fetched B and C, leave only A in
            // the map, giving _id IN (4); B is then updated, and C, whose update matches no row,
            // is inserted.
            String delWhere = "_id IN (" + sb.toString() + ")";
            contentResolver.delete(VdsButtonContentProvider.CONTENT_URI, delWhere, null);
        }

        //add all buttons to check against
        for (ContentValues cv : foundButtonsContentValues) {
            // The update matches on bid alone, not on vid; a return of zero rows is what triggers
            // the insert.
            if (contentResolver.update(VdsButtonContentProvider.CONTENT_URI, cv, "bid = ?", new String[]{cv.getAsString("bid")}) == 0) {
                contentResolver.insert(VdsButtonContentProvider.CONTENT_URI, cv);
            }
        }

        Logger.log("Everything saved into the database");
    }

}
