/*
 * The flags are taken at construction. doInBackground acts on them in a fixed order: data tables,
 * then favorites, then the two preference files. The outcome then goes to the listener from
 * onPostExecute. A RuntimeException stops the remaining steps and gives false, and steps already
 * done are not rolled back. Only the application context is kept, so a running task holds no
 * activity.
 */
package be.quanovik.homecontrol.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyDataContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.contentproviders.VideoRecordingContentProvider;
import be.quanovik.homecontrol.contentproviders.WeekProgramsContentProvider;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;

/**
 * Resets what the app has stored, through the content providers so open lists reload.
 * <ul>
 * <li>clearDatabase: every row the controller, the energy meters and the door station delivered
 * (actions, locations, thermostats, HVAC, alarms, energy, tariffs, week programs, door stations,
 * recordings), with the user's icons, names and order stored in them.</li>
 * <li>clearFavorites: the favorites.</li>
 * <li>clearPreferences: the default preferences (credentials, remote access settings) and the
 * "nhc" preferences (controller address, serial, versions).</li>
 * </ul>
 * The "niko" (terms accepted), "nacs", "gateway", "upgrade" and "permanent_settings" preferences
 * are kept. With every flag false nothing is deleted: that form runs on each bind and unbind of a
 * command service and after a configuration change of the controller, and the syncs that follow
 * carry icons, order and favorites over from the stored rows.
 * The listener, which may be null, is called on the UI thread.
 */
public class ResetApplicationTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ResetApplicationTask";

    /**
     * Cleared in this order, each with no selection. Favorites are left out of this list so they
     * can be kept while the data tables are cleared.
     */
    private static final Uri[] DATA_URIS = new Uri[]{
            ActionsContentProvider.CONTENT_URI,
            LocationsContentProvider.CONTENT_URI,
            ThermoStatsContentProvider.CONTENT_URI,
            ThermoStatsHVACContentProvider.CONTENT_URI,
            AlarmContentProvider.CONTENT_URI,
            EnergyChannelsContentProvider.CONTENT_URI,
            EnergyDataContentProvider.CONTENT_URI,
            EnergyHistoryContentProvider.CONTENT_URI,
            EnergyLiveContentProvider.CONTENT_URI,
            TariffsContentProvider.CONTENT_URI,
            WeekProgramsContentProvider.CONTENT_URI,
            VdsContentProvider.CONTENT_URI,
            VdsButtonContentProvider.CONTENT_URI,
            VideoRecordingContentProvider.CONTENT_URI
    };

    /**
     * success is false only when a step threw a RuntimeException.
     */
    public interface OnResetApplicationListener {
        void onResetApplicationFinished(boolean success);
    }

    private final Context context;
    private final OnResetApplicationListener listener;
    private final boolean clearDatabase;
    private final boolean clearPreferences;
    /**
     * Independent of clearDatabase in the five-argument constructor; the four-argument one ties
     * the two together.
     */
    private final boolean clearFavorites;

    /**
     * The favorites go together with the rest of the database.
     */
    public ResetApplicationTask(Context context, OnResetApplicationListener listener, boolean clearDatabase,
                                boolean clearPreferences) {
        // Example: (context, listener, true, false) clears every data table and the favorites and
        // keeps the preferences, while (context, listener, false, false) deletes nothing.
        this(context, listener, clearDatabase, clearPreferences, clearDatabase);
    }

    public ResetApplicationTask(Context context, OnResetApplicationListener listener, boolean clearDatabase,
                                boolean clearPreferences, boolean clearFavorites) {
        // Keeps the application context, so an activity passed in is not held for the task's
        // lifetime.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.clearDatabase = clearDatabase;
        this.clearPreferences = clearPreferences;
        this.clearFavorites = clearFavorites;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.d(TAG, "reset: database " + clearDatabase + ", preferences " + clearPreferences + ", favorites " + clearFavorites);
        try {
            ContentResolver resolver = context.getContentResolver();
            if (clearDatabase) {
                for (Uri uri : DATA_URIS) {
                    // The deleted row count is ignored, so an already empty table is not a
                    // failure.
                    resolver.delete(uri, null, null);
                }
            }
            if (clearFavorites) {
                resolver.delete(FavoritesContentProvider.CONTENT_URI, null, null);
            }
            if (clearPreferences) {
                // commit writes synchronously on this background thread, so the listener runs only
                // after both files have been written. The boolean commit returns is not checked.
                PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
                ResourceUtils.getNhcSharedPreferences(context).edit().clear().commit();
            }
            return true;
        } catch (RuntimeException e) {
            // Deletions done before the failing step stay done.
            Log.e(TAG, "reset failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed; the result is then only visible in the log.
        if (listener != null) {
            listener.onResetApplicationFinished(success);
        }
    }
}
