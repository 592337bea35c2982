/*
 * Built with the items in display order, the task writes each item's index into its row in the
 * background. onPreExecute and onPostExecute frame that work with the listener's started and ended
 * calls on the UI thread, so the listener must be set before execute() to get both. A failure is
 * only logged, and the ended call comes either way.
 */
package be.quanovik.homecontrol.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each item's list index as its "sequence", matched on unique_id in the table of its type,
 * so the next load returns the dragged order.
 */
public class UpdateActionSequencesTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "UpdateActionSequencesTask";

    public interface UpdateActionSequencesListener {
        void updateActionSequencesStarted();

        void updateActionSequencesEnded();
    }

    private final List<AbstractActionItem> items;
    private final Context context;
    /**
     * Not final: set through setListener and read only in onPreExecute and onPostExecute.
     */
    private UpdateActionSequencesListener listener;

    /**
     * The items are copied, so later changes to the adapter's list on the UI thread do not alter
     * the list this task walks.
     */
    public UpdateActionSequencesTask(ArrayList<AbstractActionItem> items, Context context) {
        this.items = new ArrayList<>(items);
        this.context = context.getApplicationContext();
    }

    public void setListener(UpdateActionSequencesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.updateActionSequencesStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            AbstractActionItem item = items.get(i);
            Uri uri;
            // Thermostats and HVAC units have their own tables; every other type is stored in the
            // actions table.
            switch (item.getType()) {
                case THERMOSTAT:
                    uri = ThermoStatsContentProvider.CONTENT_URI;
                    break;
                case THERMOSTATHVAC:
                    uri = ThermoStatsHVACContentProvider.CONTENT_URI;
                    break;
                default:
                    uri = ActionsContentProvider.CONTENT_URI;
                    break;
            }
            ContentValues cv = new ContentValues();
            // Indices start at 0; for example, three items get 0, 1 and 2.
            cv.put("sequence", i);
            // Adds the number of rows changed. An item whose unique_id has no row adds 0.
            count += context.getContentResolver().update(uri, cv, "unique_id = ?", new String[]{item.getUniqueId()});
        }
        // Example: with 3 items and one missing row, the count is 2, which is not 3, so the result
        // is false. An empty list gives 0 == 0, so true.
        return count == items.size();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Rows already updated keep their new sequence; nothing is undone.
        if (!result) {
            Log.e(TAG, "updating the sequences failed");
        }
        if (listener != null) {
            listener.updateActionSequencesEnded();
        }
    }
}
