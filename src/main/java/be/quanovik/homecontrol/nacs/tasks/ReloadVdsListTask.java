/*
 * Syncs all VDS units and their buttons from the gateway into the local VDS and button tables,
 * then makes this client a destination of the buttons it should receive calls on. doInBackground
 * fetches units, buttons and metadata, flags stored units that are no longer reported as offline,
 * updates or inserts units and buttons, and calls destination set or remove per button. It returns
 * null when NACS is found disabled or no unit is found. onPostExecute clears RUNNING and starts
 * AmSip only if a destination was set.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;

import com.beldanix.vbyantisip.AmsipService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import mobi.zennotix.utils.database.DatabaseUtils;

public class ReloadVdsListTask extends AsyncTask<GatewayAPI, Void, List<Vds>> {

    private static final String TAG = "ReloadVdsListTask";
    private Context mContext;

    /**
     * True from onPreExecute until onPostExecute and shared by all instances; it stays true if the
     * task is cancelled, because AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public static boolean RUNNING = false;
    /**
     * Set in doInBackground when any destination set call is made, and read in onPostExecute,
     * which AsyncTask runs after doInBackground returns.
     */
    private boolean hasSetDestination;

    public ReloadVdsListTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        Logger.log("Start searching vds'es");
        RUNNING = true;
    }

    @Override
    protected List<Vds> doInBackground(GatewayAPI... api) {

        // NACS being enabled is checked again between stages, so turning it off mid-run stops the
        // task before its next database or gateway step.
        if (!NacsManager.from(mContext).isNacsEnabled()) return null;

        List<Vds> foundVdsList = null;
        // When no API is given or the gateway is unavailable, the list ends up empty: the loops
        // below are skipped and the task returns null at the empty check, so api[0] is never
        // touched in that case.
        if (api != null && api[0] != null && api[0].isGatewayAvailable()) {
            foundVdsList = api[0].vdsList();
        } else {
            Logger.log("GatewayAPI not available!");
        }
        if (foundVdsList == null) {
            Logger.log("Could not execute api call - probably no gateway");
            foundVdsList = new ArrayList<Vds>();
        }

        //Get buttons for each found vds
        for (Vds vds : foundVdsList) {
            // Get Buttons
            api[0].vdsListButtons(vds);

            // Get Metadata for buttons
            if (vds.buttons != null) {
                // Metadata is fetched with one call per button; the return value of the
                // button-list call above is not used, and the buttons are read from vds.buttons.
                for (VdsButton btn : vds.buttons) {
                    // btn metadata
                    btn.metadata = api[0].vdsButtonMetadataGet(btn.vid, btn.bid);
                }
            }

            if (!NacsManager.from(mContext).isNacsEnabled()) return null;
        }

        List<VdsButton> foundVdsButtonList = new Vector<VdsButton>();
        for (Vds vds : foundVdsList) {
            if (vds.buttons != null) {
                foundVdsButtonList.addAll(vds.buttons);
            }
        }

        if (foundVdsList.size() > 0) {
            Logger.log("Found " + foundVdsList.size() + " vds'es");
            ConnectivityLogger.logLine("LOCAL_LOGIN", "FOUND " + foundVdsList.size() + " VDS IN SYSTEM");
        } else {
            ConnectivityLogger.logLine("LOCAL_LOGIN", "NO VDS FOUND");
            ConnectivityLogger.logLineToGoogleAnalytics("LOCAL_LOGIN", "NO VDS FOUND", "APP_STATE_NHC_CONNECTED");
            return null;
        }

        ContentResolver contentResolver = mContext.getContentResolver();

        // Maps every stored vid to its _id; once the fetched vids are removed, the rest are units
        // the gateway no longer reports.
        HashMap<String, Long> currentVdsIds = new HashMap<String, Long>();
        {
            String[] projection1 = {
                "_id",
                "vid"
            };
            Cursor cursor = contentResolver.query(VdsContentProvider.CONTENT_URI, projection1, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String vid = DatabaseUtils.getString(cursor, "vid", TAG);
                    long id = DatabaseUtils.getLong(cursor, "_id", TAG);
                    Logger.log("I already know " + vid);
                    currentVdsIds.put(vid, id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!NacsManager.from(mContext).isNacsEnabled()) return null;

        // Stored subscription state is read before any button row is overwritten, so the choices
        // made earlier survive the update below.
        HashMap<String, Long> currentBtnIds = new HashMap<String, Long>();
        List<String> subscribedBtnIds = new ArrayList<String>();
        {
            String[] projection2 = {
                "_id",
                "bid",
                "subscribed"
            };
            Cursor cursor = contentResolver.query(VdsButtonContentProvider.CONTENT_URI, projection2, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String bid = DatabaseUtils.getString(cursor, "bid", TAG);
                    long id = DatabaseUtils.getLong(cursor, "_id", TAG);
                    boolean subs = DatabaseUtils.getInt(cursor, "subscribed", TAG) == 1;
                    currentBtnIds.put(bid, id);

                    if (subs) {
                        subscribedBtnIds.add(bid);
                        Logger.log("We're subscribed on " + bid);
                    } else {
                        Logger.log("Not subscribed on " + bid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!NacsManager.from(mContext).isNacsEnabled()) return null;

        // create new array of contentvalues vds'es
        ContentValues[] foundVdsContentValues = new ContentValues[foundVdsList.size()];
        for (int i = 0; i < foundVdsList.size(); i++) {
            Vds vds = foundVdsList.get(i);
            foundVdsContentValues[i] = vds.getContentValues();
            currentVdsIds.remove(vds.getVid());
        }

        //mark vds'es which we do not have here as offline
        if (currentVdsIds.size() > 0) {
            // Units that are no longer reported keep their rows and are only flagged offline,
            // whereas ReloadVdsButtonsTask deletes missing buttons.
            ContentValues values = new ContentValues();
            values.put("online", false);
            for (String vidToDelete : currentVdsIds.keySet()) {
                contentResolver.update(VdsContentProvider.CONTENT_URI, values, "vid = ?", new String[]{vidToDelete});
                Logger.log("Offline vds: " + vidToDelete);
            }
        }

        //add all vds to check against
        List<String> addedVds = new Vector<String>();
        List<String> updatedVds = new Vector<String>();
        for (ContentValues cv : foundVdsContentValues) {
            // Dropping preview and action_id keeps those columns out of both the update and the
            // insert, so only the other columns are written.
            cv.remove("preview"); //remove preview
            cv.remove("action_id");
            // The update by vid comes first. Zero updated rows means the unit is new, so it is
            // inserted and listed in addedVds; otherwise it goes into updatedVds. These two lists
            // drive the destination calls below.
            if (contentResolver.update(VdsContentProvider.CONTENT_URI, cv, "vid = ?", new String[]{cv.getAsString("vid")}) == 0) {
                contentResolver.insert(VdsContentProvider.CONTENT_URI, cv);
                addedVds.add(cv.getAsString("vid"));
                Logger.log("Adding vds " + cv.getAsString("vid"));
            } else {
                updatedVds.add(cv.getAsString("vid"));
                Logger.log("Updated vds " + cv.getAsString("vid"));
            }
        }

        // create new array of contentvalues buttons
        ContentValues[] foundVdsButtonsContentValues = new ContentValues[foundVdsButtonList.size()];
        for (int i = 0; i < foundVdsButtonList.size(); i++) {
            VdsButton btn = foundVdsButtonList.get(i);
            // A button is marked subscribed if its unit was just added or the table already had it
            // subscribed; otherwise the flag already on the object is kept. Example: a new unit v1
            // with buttons b1 and b2 gives both true.
            if (addedVds.contains(btn.vid) || subscribedBtnIds.contains(btn.bid)) {
                btn.subscribed = true;
            }
            foundVdsButtonsContentValues[i] = btn.getContentValues();

            currentBtnIds.remove(btn.bid);
        }

        //add all buttons to check against
        for (ContentValues cv : foundVdsButtonsContentValues) {
            // As for units, the update matches on bid, and an insert follows only when no row
            // matched.
            if (contentResolver.update(VdsButtonContentProvider.CONTENT_URI, cv, "bid = ?", new String[]{cv.getAsString("bid")}) == 0) {
                contentResolver.insert(VdsButtonContentProvider.CONTENT_URI, cv);
            }
        }

        String clientId = IdentifierUtils.getClientId(mContext);

        // subscribe to all new Vds.
        hasSetDestination = false;
        for (String vid : addedVds) {
            for (Vds vds : foundVdsList) {
                // Only online units with a button list get destination calls, and every button of
                // a newly added unit is set to this client.
                if (vid.equals(vds.getVid()) && vds.isOnline() && vds.buttons != null) {
                    for (VdsButton btn : vds.buttons) {
                        api[0].vdsButtonDestinationSet(btn.vid, btn.bid, clientId);
                        Logger.log("Calling destionation_set on new button " + btn.bid);
                        hasSetDestination = true;
                    }
                }
            }
        }

        // subscribe to all updated Vds that are subscribed, unsubscribe the others.
        for (String vid : updatedVds) {
            for (Vds vds : foundVdsList) {
                if (vid.equals(vds.getVid()) && vds.isOnline() && vds.buttons != null) {
                    for (VdsButton btn : vds.buttons) {
                        // For a unit that already existed, the stored choice decides: subscribed
                        // buttons get destination set, and the others get destination remove for
                        // this client id.
                        if (btn.subscribed) {
                            api[0].vdsButtonDestinationSet(btn.vid, btn.bid, clientId);
                            Logger.log("Calling destionation_set on existing button " + btn.bid);
                            hasSetDestination = true;
                        } else {
                            api[0].vdsButtonDestinationRemove(btn.vid, btn.bid, clientId);
                            Logger.log("Calling destionation_remove on existing button " + btn.bid);
                        }
                    }
                }
            }
        }

        if (hasSetDestination) {
            // The enabled check comes before the registration refresh, so disabling NACS during
            // the gateway calls skips the refresh.
            if (!NacsManager.from(mContext).isNacsEnabled()) return foundVdsList;
            ConnectivityLogger.logLine("LOCAL_LOGIN", "SUBSCRIBED TO BUTTONS REGISTERING");
            //Refresh registration
            try {
                // getService may return null, in which case no refresh is made; any exception from
                // the refresh is logged and does not fail the task.
                AmsipService amsipService = AmsipService.getService();
                if (amsipService != null) {
                    amsipService.registerrefresh();
                }
            } catch (Exception e) {
                Logger.log("Coulnd't registerrefresh! " + e.getClass().getSimpleName() + ": " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            ConnectivityLogger.logLine("LOCAL_LOGIN", "NO_SUBSCRIBED_BUTTONS");
            ConnectivityLogger.logLineToGoogleAnalytics("LOCAL_LOGIN", "NO_SUBSCRIBED_BUTTONS", "APP_STATE_NHC_CONNECTED");
        }

        Logger.log("Everything saved into the database");

        return foundVdsList;
    }

    @Override
    protected void onPostExecute(List<Vds> vdses) {
        RUNNING = false;
        // AmSip is started only when units were found and at least one destination was set; a null
        // result, from disabled NACS or from no units, falls to the else branch.
        if (vdses != null && vdses.size() > 0 && hasSetDestination) {
            GatewayManager.getInstance(mContext).startAmSip();
        } else {
            NikoLog.d(TAG, "AmSipService not started: no vds");
        }
    }
}
