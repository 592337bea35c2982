/*
 * Refreshes the stored video recordings of every online VDS button. doInBackground rebuilds the
 * units and their button ids from the local tables, then asks VdsAPI for each button's recordings
 * and answered calls. It deletes that button's stored recordings that are no longer listed, and
 * updates or inserts the listed ones, keyed by bid and recordingid. Recordings whose call id
 * appears among the answered calls are marked seen.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.contentproviders.VideoRecordingContentProvider;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.models.VideoRecording;
import be.quanovik.homecontrol.nacs.gateway.VdsAPI;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import mobi.zennotix.utils.database.DatabaseUtils;

public class ReloadVideorecordingsListTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ReloadVideorecordingsListTask";
    private Context mContext;
    /**
     * Units built from the database in doInBackground, each with the button ids stored for it.
     */
    private List<Vds> mVdsList;

    /**
     * Shared by all instances; it is set to true in onPreExecute and cleared in onPostExecute, and
     * it stays true if the task is cancelled, because onPostExecute is then not called.
     */
    public static boolean RUNNING = false;

    public ReloadVideorecordingsListTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        Logger.log("Start searching videorecordings");
        RUNNING = true;
    }

    @Override
    protected Void doInBackground(Void... api) {

        //Get vds's from db
        ContentResolver contentResolver = mContext.getContentResolver();
        String[] projection1 = {
            "vid",
            "address"
        };
        String selection = "online = ?";
        // The online flag is compared with the string 1, so only units stored as online are
        // queried; the gateway is not asked for units here.
        String[] selectionArgs = {"1"};
        Cursor cursor = contentResolver.query(VdsContentProvider.CONTENT_URI, projection1, selection, selectionArgs, null);
        mVdsList = new Vector<Vds>();
        // moveToNext on a fresh cursor moves to the first row, so this loop visits every row and
        // does nothing on an empty result.
        while (cursor.moveToNext()) {
            Vds vds = new Vds();
            vds.setVid(DatabaseUtils.getString(cursor, "vid", TAG));
            vds.setAddress(DatabaseUtils.getString(cursor, "address", TAG));
            vds.buttons = new Vector<VdsButton>(); //initialize the button list
            mVdsList.add(vds);
        }
        cursor.close();

        //Get buttons for each found vds
        String[] projectionBtnId = {
            "bid"
        };
        for (Vds vds : mVdsList) {
            // Button rows are looked up for each unit by vid; only bid is read, and vid is copied
            // from the unit.
            Cursor btnCursor = contentResolver.query(VdsButtonContentProvider.CONTENT_URI, projectionBtnId, "vid = ?", new String[]{vds.getVid()}, null);
            while (btnCursor.moveToNext()) {
                VdsButton btnFinal = new VdsButton();
                btnFinal.vid = vds.getVid();
                btnFinal.bid = DatabaseUtils.getString(btnCursor, "bid", TAG);
                vds.buttons.add(btnFinal);
            }
            btnCursor.close();
        }

        //Get recordings
        for (Vds vds : mVdsList) {
            if (vds.buttons != null) {
                for (VdsButton btn : vds.buttons) {
                    // get Recordings
                    List<VideoRecording> videoRecordings = VdsAPI.videoRecordingList(vds, btn);
                    // A failed fetch for one button skips only that button and leaves its stored
                    // recordings untouched.
                    if(videoRecordings == null) {
                        Logger.log("Could not execute api call - probably no gateway or timeout");
                        continue;
                    }
                    // get list of answered calls
                    List<String> answeredCalls = VdsAPI.answeredCalls(vds, btn);

                    Logger.log("Found videoRecordings for " + btn.bid);

                    // The recordingid values stored for this bid; once the fetched ids are
                    // removed, what remains is deleted.
                    List<String> currentVids = new ArrayList<String>();
                    {
                        String[] projection = {
                            "recordingid"
                        };
                        String selectionVid = "bid = ?";
                        String[] selectionArgsVid = {
                            btn.bid
                        };
                        Cursor cursor0 = contentResolver.query(VideoRecordingContentProvider.CONTENT_URI, projection, selectionVid, selectionArgsVid, null);
                        if (cursor0.moveToFirst()) {
                            do {
                                currentVids.add(DatabaseUtils.getString(cursor0, "recordingid", TAG));
                            } while (cursor0.moveToNext());
                        }
                        cursor0.close();
                    }

                    // create new array of contentvalues
                    ContentValues[] foundVideoRecordingsContentValues = new ContentValues[videoRecordings.size()];
                    for (int i = 0; i < videoRecordings.size(); i++) {
                        VideoRecording vdsRec = videoRecordings.get(i);
                        // Answered calls are matched by call id, not by recording id.
                        if(answeredCalls.contains(vdsRec.getCallId())) vdsRec.setSeen(true);
                        foundVideoRecordingsContentValues[i] = vdsRec.getContentValues();
                        currentVids.remove(vdsRec.getRecordingid());
                    }

                    //remove videorecordings which we do not have here
                    if (currentVids.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        List<String> delWhereParams = new ArrayList<String>();
                        delWhereParams.add(btn.bid);
                        for (String recIdToDelete : currentVids) {
                            // a null id can never match the IN list
                            if (recIdToDelete == null) {
                                continue;
                            }
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append("?");
                            delWhereParams.add(recIdToDelete);
                        }
                        // Example: stored r1, r2 and r3 with fetched r2 and r4 leave r1 and r3,
                        // giving bid = ? AND recordingid IN (?,?) with the arguments bid, r1 and
                        // r3, so the delete is limited to this button.
                        String delWhere = "bid = ? AND recordingid IN (" + sb.toString() + ")";
                        contentResolver.delete(VideoRecordingContentProvider.CONTENT_URI, delWhere, delWhereParams.toArray(new String[delWhereParams.size()]));
                    }

                    //add all videos to check against
                    for (ContentValues cv : foundVideoRecordingsContentValues) {
                        // A seen value of 0 is removed so the update does not write seen at all;
                        // only a true value from an answered call is sent.
                        if(cv.getAsInteger("seen") == 0) {
                            cv.remove("seen");
                        }
                        // Rows are keyed by bid and recordingid together; zero updated rows means
                        // the recording is new, like r4 in the example above.
                        if (contentResolver.update(VideoRecordingContentProvider.CONTENT_URI, cv, "bid = ? AND recordingid = ?", new String[]{cv.getAsString("bid"), cv.getAsString("recordingid")}) == 0) {
                            NikoLog.d(TAG, "New video");
                            // An inserted row starts as unseen unless its call was answered.
                            if (!cv.containsKey("seen")) cv.put("seen", false);
                            contentResolver.insert(VideoRecordingContentProvider.CONTENT_URI, cv);
                        }
                    }

                    Logger.log("Recordings saved into the database for btn " + btn.bid);
                }
            }
        }
        Logger.log("All recordings saved into the database!");

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        RUNNING = false;
    }
}
