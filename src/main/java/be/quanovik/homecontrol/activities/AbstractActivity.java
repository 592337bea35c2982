/*
 * Base activity that connects each screen to the shared NikoNetworkManager command service and to
 * the app's alarm, recording and pushbutton data. Lifecycle callbacks drive it. onCreate checks
 * that the terms were accepted and asks the access-control question. onResume connects to the
 * command service, starts the loaders and replays an alarm that arrived while paused. onPause
 * destroys loaders, and onStart/onStop track whether the whole app is in the foreground through
 * static counters. Command results, status changes and holder errors arrive as listener callbacks,
 * are forwarded to the EnergyHistoryDownloader, and become alarm dialogs, LED updates, connection
 * screens or error dialogs.
 */
package be.quanovik.homecontrol.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.VideoRecordingsListAdapter;
import be.quanovik.homecontrol.commands.Commands;
import be.quanovik.homecontrol.commands.ConfirmAlarmCommand;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService.Status;
import be.quanovik.homecontrol.commandservice.service.LocalCommandService;
import be.quanovik.homecontrol.commandservice.service.RemoteCommandService;
import be.quanovik.homecontrol.commandservice.service.SimulatorCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.energy.historydownload.EnergyHistoryDownloader;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoLoginFragment;
import be.quanovik.homecontrol.fragments.connection.StyleableNavigationFragment;
import be.quanovik.homecontrol.fragments.settings.NotificationsFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.interfaces.CommandServiceHolder;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.tasks.ReloadVideorecordingsListTask;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.network.NikoNetworkManager.CONNECTION_TYPE;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.support.BasicHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.NotificationUtils;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.obravia.android.text.fonts.TypefaceSpan;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import mobi.zennotix.utils.DialogUtils;

/**
 * Implements the messenger and holder listener interfaces so NikoNetworkManager can call back, and
 * the loader callbacks for the four cursor loaders declared below.
 */
public abstract class AbstractActivity extends AppCompatActivity implements CommandServiceMessenger.CommandServiceMessengerListener, CommandServiceMessenger.CommandServiceMessengerWrapper, LoaderManager.LoaderCallbacks<Cursor>, CommandServiceHolderListener {
    private static final String TAG = "AbstractActivity";
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on; when the VDS loader finishes it
     * restarts the recordings loader, so names are loaded before recordings are counted.
     */
    protected static final int LOADER_VDS = 1;
    protected static final int LOADER_RECORDINGS = 3;
    /**
     * Notification and pushbutton loaders are destroyed in onPause and restarted in onResume and
     * after some command results.
     */
    protected static final int LOADER_NOTIFICATION = 9000;
    private static final int LOADER_PUSHBUTTONS = 9999;

    /**
     * Static and shared by every subclass: set false in onResume and true in onPause;
     * onCommandResult only reports failures while it is false.
     */
    public static boolean applicationInBackground = true;

    /**
     * Static, so shared by all subclasses; only onStart and onStop flip it, together with
     * activityCounter, to log app-wide foreground and background transitions.
     */
    protected static boolean isApplicationInForeground;

    /**
     * Null until connectToCommandService and again after disconnectFromCommandService; every
     * command method returns false while it is null.
     */
    private CommandServiceHolder commandServiceHolder;

    private ProgressDialog connectingProgressDialog;

    /**
     * Created in onCreate after the terms check and fed every command callback; stays null when
     * onCreate returns early.
     */
    private EnergyHistoryDownloader energyHistoryDownloader;

    /**
     * Last status received in onCommandServiceStatusChanged; callbacks with a null service class
     * leave it unchanged.
     */
    protected AbstractCommandService.Status serviceStatus;
    // Dialogs
    private AlertDialog alarmDialog;

    /**
     * Each error dialog has its own field so its show method can skip building a second copy while
     * one is still showing.
     */
    private AlertDialog mReconnectingDialog;
    private AlertDialog mRemoteNhcOfflineDialog;
    private AlertDialog mWrongCredentialsDialog;
    private AlertDialog mNoNetworkConnectionsDialog;
    private AlertDialog mDefaultDialog;
    private AlertDialog mCommandFailedDialog;
    private AlertDialog mNRTErrorDialog;

    /**
     * Source of the installation serial returned by getSystem; assigned near the end of onCreate.
     */
    private SharedPreferences sharedPreferencesNhc;

    /**
     * Number of activities between onStart and onStop, counted across all subclasses because it is
     * static.
     */
    protected static int activityCounter;
    private static long pauseTimestamp;

    protected boolean isPaused;

    private String wifi_SSID = null;
    /**
     * The alarm type that gets a modal dialog, wins when choosing which unconfirmed alarm to
     * remember, and drives the alarm LED.
     */
    private static final int ALARM_TYPE = 0;
    /**
     * Id of an alarm waiting to be shown after resume; -1 means none is pending.
     */
    private int alarmId = -1;
    /**
     * Unconfirmed alarm and unseen recording counts, recomputed by the loaders and read by
     * updateLedNotification.
     */
    protected int mAlarmNotSeen = 0;
    protected int mVideoNotSeen = 0;
    private String mAlarmMessage;
    private int mAlarmType;
    /**
     * Time the last alarm arrived; onResume replays a pending alarm only within one second of it,
     * and showAlarmIfNeeded sets it to -1 so that check cannot match again.
     */
    private long mAlarmTimestamp;
    /**
     * Maps a VDS vid to its name; filled by the VDS loader and handed to the recordings loader.
     */
    private HashMap<String, String> mVdsNames;

    public EnergyHistoryDownloader getEnergyHistoryDownloader() {
        return energyHistoryDownloader;
    }

    /**
     * Wakes up the device by briefly acquiring and releasing a wake lock
     */
    public void wakeUpDevice() {
    	Log.d(TAG, "wakeUpDevice()");
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired and released straight away. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on at acquire, and ON_AFTER_RELEASE keeps it on for a short time after release.
        // Because acquire happens just before the check, the release branch is the usual path and
        // the other two branches only log.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        if (wakeLock != null && !wakeLock.isHeld()) {
        	wakeLock.acquire();
        }
        
        //Release wakelock if held
	 	if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.d(TAG, getClass().getSimpleName() + " - Released lock");
		} else if(wakeLock != null) {
			Log.d(TAG, getClass().getSimpleName() + " - Couldn't release the wake lock - isHeld():" + wakeLock.isHeld());
		} else {
			Log.d(TAG, getClass().getSimpleName() + " - Wake lock is null");
		}
    }

    /**
     * Whether the alarm menu item should appear; read by onCreateOptionsMenu, which also forces it
     * off while the command service is not connected.
     */
    private boolean showNotification = false;
    
    /**
     * When true the connecting progress dialog is never shown; set for touch builds in onCreate.
     */
    protected boolean hideConnectionMessages;

    /**
     * Ignored on touch builds, so there showNotification keeps whatever value it had.
     */
    private void setShowNotification(boolean visible){
        if(!BuildConfig.IS_TOUCH) showNotification = visible;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Window features must be requested before the window content exists, so this comes before
        // super.onCreate; the indicator is then hidden, and any failure to hide it is ignored.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);

        try {
            setProgressBarIndeterminateVisibility(false);
        } catch (Exception e) {
            // ignored
        }

        // Touch builds never show connection progress messages.
        if (BuildConfig.IS_TOUCH) {
            hideConnectionMessages = true;
        }

        // init fcmToken
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // The token is fetched asynchronously; on failure only a warning is logged and
                    // nothing is stored.
                    if (!task.isSuccessful()) {
                        android.util.Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    NikoLog.d(TAG, "storing initial token");
                    PnsSharedPref.storeFcmToken(getApplicationContext(), token);
                });

        // Show TAC when not touch and not accepted previously
        if (!ResourceUtils.getNikoSharedPreferences(this)
                .getBoolean("niko_tacaccepted", false) &&
                !BuildConfig.IS_TOUCH) {
            // Non-touch builds must have accepted the terms first: the terms activity is started
            // and this one finished. The early return leaves sharedPreferencesNhc and
            // energyHistoryDownloader null, and onDestroy null-checks the downloader for this
            // path.
            startActivity(new Intent(this, AcceptTacActivity.class));
            finish();
            return; // don't create other UI elements
        }

        // While the access-control question is pending, onResume skips connectToCommandService.
        // The dialog is not cancelable, and the button handler stores the answer, then connects
        // and starts the local connection itself.
        if (NacsManager.from(this).shouldAskUserToEnable()) {
            // Ask the user if Nacs should be enabled. Don't give the option to ask again
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                    // Only positive and negative buttons are set, so one of the two branches
                    // stores the choice before connecting.
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        NacsManager.from(AbstractActivity.this).setNacsEnabled(true, true).syncNacsEnabledState();
                    } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                        NacsManager.from(AbstractActivity.this).setNacsEnabled(false, true).syncNacsEnabledState();
                    }
                    connectToCommandService();
                    NikoNetworkManager.getInstance().startLocalConnection();
                }
            };

            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(TypefaceSpan.applyTo(0,
                    getString(R.string.access_control_configuration_alert_view_title)))
                    .setMessage(TypefaceSpan.applyTo(0, getString(R.string.access_control_configuration_alert_view_message)))
                    .setPositiveButton(TypefaceSpan.applyTo(0,
                            getString(R.string.access_control_configuration_alert_view_yes)), dialogClickListener)
                    .setNegativeButton(TypefaceSpan.applyTo(0,
                            getString(R.string.access_control_configuration_alert_view_no)), dialogClickListener)
                    .setCancelable(false).create().show();
        }

        // The up arrow is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        sharedPreferencesNhc = ResourceUtils.getNhcSharedPreferences(this);
        energyHistoryDownloader = new EnergyHistoryDownloader(this);

    }

    @Override
    /**
     * Set up stuff for this activity. Needs to be called by subclass with super()!
     */
    protected void onResume() {
        super.onResume();

        NikoLog.d(Topic.UI_UPDATE, getClass().getSimpleName(), "onResume()");
        // Registration with the application context is undone in onPause.
        BusProvider.getBus().register(getApplicationContext());

        // On a later resume the holder already exists and is handed to the downloader again; on
        // the first resume it is still null here and is passed inside connectToCommandService
        // instead.
        if (commandServiceHolder != null) {
            energyHistoryDownloader.setCommandServiceHolder(commandServiceHolder);
        }

        // Set application in foreground
        isPaused = false;
        // onCommandResult, onAlarmReceived and the error handler check these flags to decide
        // whether to show dialogs now or defer them.
        applicationInBackground = false;

        // Remote connection initialisation
        ConnectionInfoFragment.shouldTryRemote = true;

        // connectToCommandService does nothing when a holder is already set, so calling it on
        // every resume registers the listeners only once.
        if (!NacsManager.from(this).shouldAskUserToEnable()) {
            connectToCommandService();
        }

        // RUNNING stops a second reload from starting while one is active; when the task ends it
        // restarts the VDS loader, whose result in turn restarts the recordings loader.
        if (!ReloadVideorecordingsListTask.RUNNING) {
            new ReloadVideorecordingsListTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    getSupportLoaderManager().restartLoader(LOADER_VDS, null, AbstractActivity.this);
                }
            }.execute();
        }

        // A failure to restart the loader is swallowed so the rest of resume still runs.
        try {
            getSupportLoaderManager().restartLoader(LOADER_NOTIFICATION, null,
                    AbstractActivity.this);
        } catch (Exception e) {
            // ignored
        }

        // Touch builds also load pushbuttons and restore the ring volume stored in the NACS
        // preferences; -1 means no volume was stored and the current volume is kept.
        if (BuildConfig.IS_TOUCH) {
            try {
                getSupportLoaderManager().restartLoader(LOADER_PUSHBUTTONS, null, AbstractActivity.this);
            } catch (Exception e) {
                // ignored
            }
            int theVolume = ResourceUtils.getNacsSharedPreferences(getApplicationContext()).getInt("nacs_ringtone_volume", -1);
            if (theVolume != -1) {
                ((AudioManager)this.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, theVolume, 0);
            }
        }

        //Make sure to show the alarm dialog if it was stuck in the pause() function
        if ((mAlarmTimestamp + 1000) >= System.currentTimeMillis() && alarmId != -1) {
            // Replays an alarm that arrived while paused, using the id and time stored by
            // onAlarmReceived. Example: alarm at 10,000 ms and resume at 10,600 ms passes, since
            // 11,000 >= 10,600; resume at 11,200 ms fails and the pending id is kept.
            NikoLog.d(TAG, "onResume: Show alarm if needed");
            showAlarmIfNeeded(mAlarmType, mAlarmMessage, alarmId);
            alarmId = -1;
        }

        // Any connection type other than LOCAL or REMOTE starts a local connection attempt.
        if (!(NikoNetworkManager.getConnectionType().equals(CONNECTION_TYPE.LOCAL) || NikoNetworkManager.getConnectionType().equals(CONNECTION_TYPE.REMOTE))) {
            // Make sure we try to connect to local when this activity starts
            NikoNetworkManager.getInstance().startLocalConnection();
        }


        // On touch builds a connection TYPE of -1 is treated as no connection and shows the
        // connection-lost dialog.
        if (BuildConfig.IS_TOUCH && NikoNetworkManager.getInstance().getConnectionInfo().TYPE ==-1) {
            // show dialog "network connection lost"
            showReconnectingDialog();
        }

        // Without a connected service the menu is rebuilt, which hides the alarm item, and any
        // open alarm dialog is dismissed.
        if (NikoNetworkManager.getInstance().getCommandServiceStatus() != Status.CONNECTED) {
            invalidateOptionsMenu();
            if (alarmDialog != null && alarmDialog.isShowing()) {
                alarmDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        NikoLog.d(Topic.UI_UPDATE, getClass().getSimpleName(), "onPause()");
        super.onPause();

        BusProvider.getBus().unregister(getApplicationContext());

        pauseTimestamp = System.currentTimeMillis();

        // Set application in background
        isPaused = true;
        applicationInBackground = true;

        // Destroy loaders
        if (getSupportLoaderManager() != null) {
            // Destroying these loaders stops their callbacks while paused; onResume restarts them,
            // and onCommandResult reads alarms straight from the provider to update the LED in
            // this state.
            getSupportLoaderManager().destroyLoader(LOADER_NOTIFICATION);
            getSupportLoaderManager().destroyLoader(LOADER_PUSHBUTTONS);
        }

        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }
        // Nulling the field makes the next alarm build a fresh dialog instead of checking an old
        // one.
        alarmDialog = null;
    }
    
    @Override
	protected void onDestroy() {
    	Logger.log(TAG, "onDestroy()");
 	 	// Only the connecting and default dialogs are closed here.
 	 	DialogUtils.close(connectingProgressDialog);
 	 	DialogUtils.close(mDefaultDialog);
 	 	if (energyHistoryDownloader != null) {
 	 		energyHistoryDownloader.destroy();
 	 	}
        // Only a NavigationActivity in remote mode closes the whole network manager; other
        // activities just detach their listeners below.
        if (NikoNetworkManager.isInRemoteMode() && this instanceof NavigationActivity) {
            NikoNetworkManager.getInstance().closeEverything();
        }
        disconnectFromCommandService();
        super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // If navigating up throws, the activity is finished instead and the break falls
                // through to super.
                try {
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                } catch (Exception e) {
                    finish();
                }
                break;
            // Opening the notifications page works only in NavigationActivity; elsewhere nothing
            // happens before super is called.
            case R.id.menuitem_alarm:
                switchToNotifications();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        // Without a connected service the alarm item is hidden whatever alarms are pending.
        if(NikoNetworkManager.getInstance().getCommandServiceStatus() != Status.CONNECTED){
            showNotification = false;
        }
        MenuItem notificationMenuItem = menu.findItem(R.id.menuitem_alarm);
        
        // The item is inflated only when it is wanted and not yet in the menu; in every other case
        // an existing alarm item is removed.
        if(showNotification && notificationMenuItem == null){//show
            inflater.inflate(R.menu.menu_alarm, menu);
        }
        else if (notificationMenuItem != null){//hide
            menu.removeItem(notificationMenuItem.getItemId());
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void switchToNotifications() {
        if (this instanceof NavigationActivity) {
            ((NavigationActivity) this).openPage(new PageChange(NotificationsFragment.class));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            // Only VDS rows marked online feed the name map.
            case LOADER_VDS:
                String vdsSelection = "online = ?";
                String[] vdsArgs = new String[]{"1"};
                loader = new CursorLoader(this, VdsContentProvider.CONTENT_URI, null, vdsSelection, vdsArgs, null);
                break;
            case LOADER_NOTIFICATION:
                NikoLog.d(TAG, "Create notification loader");
                // Notifications and pushbuttons are filtered to the installation serial from
                // getSystem; pushbuttons are ordered by original_name.
                loader = new CursorLoader(this, AlarmContentProvider.CONTENT_URI, null, "system = ?", new String[]{getSystem()}, null);
                break;

            case LOADER_RECORDINGS:
                // Uses the name map from the last VDS load; finishing the VDS loader restarts this
                // loader, so a fresh map is passed.
                loader = VideoRecordingsListAdapter.getCursorLoader(getApplicationContext(), mVdsNames);
                break;

            case LOADER_PUSHBUTTONS:
                loader = new CursorLoader(this, ActionsContentProvider.CONTENT_URI, null, "system = ?", new String[]{getSystem()}, "original_name");
                break;
            // Unknown ids return null.
            default:
                return null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        NikoLog.d(TAG, "onLoadFinished, cursor is: " + cursor.isClosed());
        // A cursor that is already closed is ignored.
        if (cursor.isClosed()) {
            return;
        }
        final NikoNetworkManager nmanager = NikoNetworkManager.getInstance();

        // In remote or simulator mode every unconfirmed row of a cursor that has all four alarm
        // columns raises onAlarmReceived, whichever loader delivered it; cursors without those
        // columns skip the loop.
        if (NikoNetworkManager.isInRemoteMode() || NikoNetworkManager.isInSimulatorMode()) {
            if (cursor.moveToFirst()) {
                int confirmedIndex = cursor.getColumnIndex("confirmed");
                int alarmIndex = cursor.getColumnIndex("id");
                int alarmTypeIndex = cursor.getColumnIndex("type");
                int alarmMessageIndex = cursor.getColumnIndex("message");

                if (confirmedIndex != -1 && alarmIndex != -1 && alarmTypeIndex != -1 && alarmMessageIndex != -1) {
                    do {
                        int confirmed = cursor.getInt(confirmedIndex);
                        if (confirmed == 0) {
                            int theAlarmId = cursor.getInt(alarmIndex);
                            int theAlarmType = cursor.getInt(alarmTypeIndex);
                            String theAlarmMessage = cursor.getString(alarmMessageIndex);

                            NikoLog.d(TAG, "onLoadFinished: alarm received");
                            onAlarmReceived(theAlarmId, theAlarmType, theAlarmMessage);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }


        switch (loader.getId()) {
            case LOADER_VDS:
                NikoLog.d(TAG, "LOAD VDS");
                if (cursor.moveToFirst()) {
                    // One Vds instance is reused for every row and only the vid and name are kept;
                    // an empty cursor leaves the previous map in place.
                    Vds vds = new Vds();
                    mVdsNames = new HashMap<>();
                    do {
                        vds.constructFromCursor(cursor);
                        mVdsNames.put(vds.getVid(), vds.getName());
                    } while (cursor.moveToNext());
                }
                // Restarted even when no VDS is online, so the recordings count is refreshed after
                // every VDS load.
                getSupportLoaderManager().restartLoader(LOADER_RECORDINGS, null, this);
                break;

            case LOADER_RECORDINGS:
                NikoLog.d(TAG, "LOAD RECORDINGS");
                // Counts rows with seen = 0, starting from zero on each load.
                mVideoNotSeen = 0;
                if (cursor.moveToFirst()) {
                    do {
                        int seen = cursor.getInt(cursor.getColumnIndex("seen"));
                        if (seen == 0) {
                            mVideoNotSeen++;
                        }
                    } while (cursor.moveToNext());
                }
                updateLedNotification();
                break;

            case LOADER_NOTIFICATION:
                NikoLog.d(TAG, "LOAD NOTIFICATIONS");
                // Counts every unconfirmed row and remembers one. mAlarmType starts at -1, and
                // each unconfirmed row overwrites the id, type and message until a row of
                // ALARM_TYPE is stored; later rows are then skipped. Example: unconfirmed rows of
                // types 2, 0, 1 give a count of 3 and keep the type 0 row.
                mAlarmNotSeen = 0;
                mAlarmType = -1;
                if (cursor.moveToFirst()) {
                    do {
                        int confirmed = cursor.getInt(cursor.getColumnIndex("confirmed"));
                        if (confirmed == 0) {
                            mAlarmNotSeen++;
                            if (mAlarmType != ALARM_TYPE) {
                                alarmId = cursor.getInt(cursor.getColumnIndex("id"));
                                mAlarmType = cursor.getInt(cursor.getColumnIndex("type"));
                                mAlarmMessage = cursor.getString(cursor.getColumnIndex("message"));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                updateLedNotification();
                NikoLog.d(TAG, "onLoadFinished: alarm received (" + mAlarmNotSeen + ") left unseen");
                // With any unconfirmed alarm the remembered one goes to onAlarmReceived; with
                // none, an open alarm dialog is closed.
                if (mAlarmNotSeen > 0) {
                    onAlarmReceived(alarmId, mAlarmType, mAlarmMessage);
                } else {
                    if (alarmDialog != null && alarmDialog.isShowing()) {
                        NikoLog.d(TAG, "onLoadFinished: no more alarms to show, dismiss dialog!");
                        alarmDialog.dismiss();
                    }
                }
                // The menu icon follows the count; setShowNotification has no effect on touch
                // builds.
                setShowNotification(mAlarmNotSeen > 0);
                invalidateOptionsMenu();

                break;
        }
    }

    protected void updateLedNotification() {
    	// Runs only when BuildConfig.TOUCH_ID is 3. A pending ALARM_TYPE alarm takes precedence
    	// over unseen recordings, each with its own LED value; with neither, the LED is turned
    	// off.
    	if (BuildConfig.TOUCH_ID == 3) {
    		NikoLog.d(TAG, "updateLedNotification: alarm = " + mAlarmNotSeen + ", video = " + mVideoNotSeen);
            if (mAlarmNotSeen > 0 && mAlarmType == ALARM_TYPE) {
                NotificationUtils.turnOnLed(this, 0x11110000);
            } else if (mVideoNotSeen > 0) {
                NotificationUtils.turnOnLed(this, 0x11111111);
            } else {
                NotificationUtils.turnOffLed(this);
            }
    	}
    }

	@Override
    protected void onStart() {
        NikoLog.d(Topic.ANDROID, TAG, "onStart(): " + getClass());
        // The counter is raised before the check, so the first activity of the app to start logs
        // the foreground event and later ones only add to the count.
        activityCounter++;

        if (!isApplicationInForeground) {
            isApplicationInForeground = true;
            History.getInstance().onEventOccurs(new BasicHistoryElement("App came to foreground"));
            NikoLog.d(Topic.ANDROID, TAG, "app state: App came to foreground");
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        NikoLog.d(Topic.ANDROID, TAG, "onStop(): " + getClass());


        // The check runs before the decrement, so only a stop with the counter at 1 logs the
        // background event. Example: A starts (1), B starts (2), A stops (2, no event, then 1), B
        // stops (1, event, then 0).
        if (isApplicationInForeground && activityCounter == 1) {
            isApplicationInForeground = false;
            History.getInstance().onEventOccurs(new BasicHistoryElement("App was sent to background"));
            NikoLog.d(Topic.ANDROID, TAG, "app state: App was sent to background");
        }
        activityCounter--;

        //Whatever you do in future changes, make sure to not call super before the isApplicationInForeground stuff.
        super.onStop();
    }


    public void reset() {
    }

    @Override
    public void onCommandResult(int command, int resultCode, Bundle result) {
        Log.d(TAG, "onCommandResult: " + command + " - resultcode: " + resultCode);
        // The downloader sees every result first, including the failures handled below.
        if (energyHistoryDownloader != null) {
            energyHistoryDownloader.onCommandResult(command, resultCode, result);
        }
        //Only do this if app isn't hidden to prevent weird stuff from happening (and we're not interested seeing errors for commands send in the background)

        if (resultCode == AbstractCommandService.RESULT_FAILED) {
            // Only RESULT_FAILED is handled as a failure, and only while the app is in the
            // foreground.
            Log.d(TAG, "onCommandResult: RESULT_FAILED");
            // Failures while in background skip this block and are processed like any other result
            // below.
            if (!applicationInBackground) {
                // Ids 3 and 4 are the ones treated as login commands here.
                boolean isNewLoginCommand = command == 3 || command == 4;

                // A failed login in remote mode cancels all commands and shows the connection UI,
                // then continues to the checks below instead of returning.
                if (isInRemoteMode() && isNewLoginCommand) {
                    Log.d(TAG, "onCommandResult: login screen, finish");
                    cancelAllCommand();
                    showConnectionUI();
                } else {
                    //hide dialog when in home command
                    if (!isInRemoteMode()) {
                        // Outside remote mode the failure gets no dialog and the rest of the
                        // method is skipped.
                        Log.d(TAG, "onCommandResult: isInRemoteMode() false, hide dialog...");
                        return;
                    }

                    String commandName = Commands.getName(command);
                    // Only command 5 with a known name gets the failure dialog, built once and
                    // reused; any other failed command in remote mode just returns.
                    if (commandName != null && command == 5) {
                        // Show alertview that the command failed
                        try {
                            if (mCommandFailedDialog == null) {
                                mCommandFailedDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.commandfailed_alertview_title)).setPositiveButton(R.string.commandfailed_alertview_cancel, null).create();
                            }
                            if (!mCommandFailedDialog.isShowing()) {
                                String message = getString(R.string.commandfailed_alertview_message);
                                mCommandFailedDialog.setMessage(message);
                                mCommandFailedDialog.show();
                            }
                        } catch (Exception e) {
                            NikoLog.w(Topic.UI_UPDATE, TAG, e.getMessage());
                        }
                    }
                    Log.d(TAG, "onCommandResult: error dialog, return");
                    return;
                }
            }
        }
        
        // Command 9 refreshes the notification data. On TOUCH_ID 3 while paused, the notification
        // loader was destroyed in onPause, so unconfirmed alarms are counted with a direct
        // provider query to update the LED. Unlike the loader path, mAlarmType is not reset first,
        // so a stored ALARM_TYPE keeps its id and message.
        if(command == 9){
            try {
                NikoLog.d(TAG, "Request: restart notification loader");
                if (BuildConfig.TOUCH_ID == 3 && isPaused) {
                    NikoLog.d(TAG, "Touch 3 is in background, scheduling a quick notification led update");
                    NikoLog.d(TAG, "Background led shedule is now running");
                    Cursor cursor = getContentResolver().query(AlarmContentProvider.CONTENT_URI, null, "system = ?", new String[]{getSystem()}, null);
                    if (cursor != null) {
                        NikoLog.d(TAG, "Got a valid cursor, checking counts");
                        mAlarmNotSeen = 0;
                        if (cursor.moveToFirst()) {
                            do {
                                int confirmed = cursor.getInt(cursor.getColumnIndex("confirmed"));
                                if (confirmed == 0) {
                                    mAlarmNotSeen++;
                                    if (mAlarmType != ALARM_TYPE) {
                                        alarmId = cursor.getInt(cursor.getColumnIndex("id"));
                                        mAlarmType = cursor.getInt(cursor.getColumnIndex("type"));
                                        mAlarmMessage = cursor.getString(cursor.getColumnIndex("message"));
                                    }
                                }
                            } while (cursor.moveToNext());
                            NikoLog.d(TAG, "backgroundNotificationCount: " + mAlarmNotSeen);
                        }
                        updateLedNotification();
                        cursor.close();
                    }
                }
                // The loader is restarted whether or not the direct query ran; exceptions from
                // either are swallowed.
                getSupportLoaderManager().restartLoader(LOADER_NOTIFICATION, null, AbstractActivity.this);
            } catch (Exception e) {
                // ignored
            }
        }

        // On touch builds command 4 reloads the pushbutton list.
        if (BuildConfig.IS_TOUCH && command == 4) {
            try {
                getSupportLoaderManager().restartLoader(LOADER_PUSHBUTTONS, null,
                        AbstractActivity.this);
            } catch (Exception e) {
                // ignored
            }
        }

        // hide connection lost dialog if shown
        if (mReconnectingDialog != null) {
            // Any result that reaches this point closes the connection-lost dialog and clears its
            // field, so the next error builds a new one.
            mReconnectingDialog.dismiss();
            mReconnectingDialog = null;
        }
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass,
            Status status) {
        Log.d(TAG, "onCommandServiceStatusChanged: " + commandServiceClass + ": " + status);
        // A null service class is ignored; otherwise the status is stored and forwarded to the
        // downloader.
        if (commandServiceClass == null) {
            Log.d(TAG, "inCommandService is null, return...");
            return;
        }
        serviceStatus = status;
        if (energyHistoryDownloader != null) {
            energyHistoryDownloader.onCommandServiceStatusChanged(commandServiceClass, status);
        }
    }

    @Override
    public void onAlarmReceived(int theAlarmId, int theAlarmType, String theAlarmMessage) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "onAlarmReceived(" + theAlarmId + "," + theAlarmType + "): " + theAlarmMessage);
        // Type, message and time are always stored; the id is stored only when paused, for
        // onResume to replay the alarm within one second.
        mAlarmType = theAlarmType;
        mAlarmMessage = theAlarmMessage;
        mAlarmTimestamp = System.currentTimeMillis();

        if (!isPaused) {
            showAlarmIfNeeded(theAlarmType, theAlarmMessage, theAlarmId);
        } else {
            alarmId = theAlarmId;
        }
    }

    private void showAlarmIfNeeded(int theAlarmType, String theAlarmMessage, int theAlarmId) {
        // Only NavigationActivity and Touch1Activity show alarms; other subclasses log an error
        // and return.
        boolean isNavigationActivity = (this instanceof NavigationActivity);
        boolean isTouch1Activity = (this instanceof Touch1Activity);
        // A NavigationActivity hides alarms by default and shows them only when connected and on a
        // current fragment that is not the splash-screen StyleableNavigationFragment;
        // Touch1Activity never hides them.
        boolean hideNotification = isNavigationActivity;
        if (!isNavigationActivity && !isTouch1Activity) {
            NikoLog.e(Topic.UI_UPDATE, TAG, this.getClass() + " isn't an instance of NavigationActivity");
            return;
        }

        if (isNavigationActivity) {
            NavigationActivity activity = (NavigationActivity) this;
            if (!NikoNetworkManager.isNotConnected() && activity.getCurrentFragment() != null && (!(activity.getCurrentFragment() instanceof StyleableNavigationFragment) || ((StyleableNavigationFragment) activity.getCurrentFragment()).getCurrentType() != StyleableNavigationFragment.TYPE_SPLASH_SCREEN)) {
                hideNotification = false;
            }
        }

        // When hidden, any open alarm dialog is closed and the menu icon is turned off.
        if (hideNotification && !isTouch1Activity) {
            NikoLog.d(Topic.UI_UPDATE, TAG, "Hidding notification, connection is " + NikoNetworkManager.getInstance().getConnectedCommandService());
            // while remote connecting, show no notifications
            if (alarmDialog != null && alarmDialog.isShowing()) {
                alarmDialog.dismiss();
            }
            setShowNotification(false);
            invalidateOptionsMenu();
            return;
        }
        // Only ALARM_TYPE alarms open the modal dialog; other types only turn on the menu icon
        // below.
        if (theAlarmType == ALARM_TYPE) {
            if (alarmDialog != null && alarmDialog.isShowing()) {
                alarmDialog.dismiss();
            }
            Builder builder = new AlertDialog.Builder(AbstractActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.app_name).toLowerCase()).setMessage(theAlarmMessage)
                    .setPositiveButton(getString(android.R.string.ok).toLowerCase(), new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // In remote mode the alarm row is marked confirmed locally, matched by
                            // id and the stored serial, before ConfirmAlarmCommand is sent with
                            // the id under command id 12.
                            if (NikoNetworkManager.isInRemoteMode()) { // set to confirmed
                                SharedPreferences sp = ResourceUtils.getNhcSharedPreferences(getApplicationContext());
                                String serial = sp.getString("nhc_serial", "");
                                ContentValues values = new ContentValues();
                                values.put("confirmed", 1);
                                getContentResolver().update(AlarmContentProvider.CONTENT_URI, values,
                                        "id = ? AND system = ?",
                                        new String[]{String.valueOf(theAlarmId), serial});
                            }
                            Bundle params = new Bundle();
                            params.putInt("id", theAlarmId);
                            startCommandForResult(12, ConfirmAlarmCommand.class, params);
                            dialog.dismiss();
                        }
                    });
            NikoLog.d(TAG, "Show alarm dialog");
            alarmDialog = builder.create();
            // Touching outside the dialog does not close it.
            alarmDialog.setCanceledOnTouchOutside(false);
            alarmDialog.show();
            // The count is raised here as well as in the loader, and the LED is updated at once.
            mAlarmNotSeen++;
            updateLedNotification();
        }

        setShowNotification(true);
        invalidateOptionsMenu();
        // Clearing the timestamp keeps onResume from replaying this alarm again.
        mAlarmTimestamp = -1;
    }
    
    @Override
	public void onCommandProgressed(int command, int what, float progress) {
    	// IncomingCallActivity does not forward progress to the downloader; any progress closes
    	// the connection-lost dialog.
    	if (energyHistoryDownloader != null && !(this instanceof IncomingCallActivity)) {
         	energyHistoryDownloader.onCommandProgressed(command, what, progress);
         }
    	
    	// hide connection lost dialog if shown
    	if (mReconnectingDialog != null) {
        	mReconnectingDialog.dismiss();
        	mReconnectingDialog = null;
        }
	}

    @Override
    public void onCommandServiceHolderError(final CommandServiceHolderError error) {
        // Errors can arrive on other threads, so the method re-posts itself to the UI thread and
        // touches dialogs and the downloader only there.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // run on ui thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onCommandServiceHolderError(error);
                }
            });
        } else {
        	NikoLog.w(Topic.UI_UPDATE, TAG, "onCommandServiceHolderError: " + error);
        	// In foreground, touch builds show the connection-lost dialog and mobile builds pick a
        	// dialog in onMobileCommandServiceError; in background no dialog is shown and mobile
        	// builds reset the network manager.
        	if (!isPaused) {
        		Log.e(getClass().getSimpleName(), "onCommandServiceHolderError");
        		if (BuildConfig.IS_TOUCH) {
                    Log.d(TAG, "onCommandServiceHolderError: IS_TOUCH, reconnect dialog...");
        			showReconnectingDialog();
        		} else {
                	onMobileCommandServiceError(error);
        		}
        	} else {
        		if (!BuildConfig.IS_TOUCH) {
        			NikoNetworkManager.getInstance().reset();
        		}
        	}

            if (energyHistoryDownloader != null) {
            	energyHistoryDownloader.onCommandServiceHolderError(error);
            }
        }
    }
    
    /**
     * Show connection lost dialog
     */
    protected void showReconnectingDialog() {
    	// Built only when no dialog is stored. The field is cleared by Done and by the next
    	// command result or progress, so a later error builds a new one. Creating and showing the
    	// dialog are posted to the UI thread.
    	if (mReconnectingDialog == null) {
			Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setMessage(getString(R.string.touch2_connection_lost).toLowerCase());
			builder.setTitle(getString(R.string.system).toLowerCase());
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.done).toLowerCase(), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mReconnectingDialog = null;
				}
			});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mReconnectingDialog = builder.create();
					mReconnectingDialog.show();
				}
			});
		}
    }

    /**
     * Decides which error dialog to show for a command service error
     *
     * @param error the command service error
     */
    public void onMobileCommandServiceError(CommandServiceHolderError error) {
        Log.d(TAG, "onMobileCommandServiceError" + error + " ");
        switch (error) {
            // Missing credentials show nothing.
            case REMOTE_NO_LOGIN_CREDENTIALS:
                break;

            case NRT_INVALID_GATEWAY:
            // An invalid gateway is reported the same way as wrong credentials.
            case REMOTE_WRONG_LOGIN_CREDENTIALS:
                showWrongCredentialsDialog();
                break;

            case NO_AVAILABLE_CONNECTIONS:
                showNoAvailableConnectionDialog();
                break;

            case REMOTE_NHC_OFFLINE:
                showNhcOfflineDialog();
                break;
            
            case SYSTEMINFO_FAILED:
            // These cases open the connection screen, and also the no-connection dialog when the
            // connection TYPE is -1.
            case DISCOVERING_FAILS:
            case START_CONNECTION_UI:
            	// if we got an SystemInfo error, show ConnectionInfoFragment
            	showConnectionUI();

                if(NikoNetworkManager.getInstance().getConnectionInfo().TYPE == -1){
                    showNoAvailableConnectionDialog();
                }

                break;
            // An incompatible installation shows a dialog and forces the connection screen;
            // connectToCommandService replays this error on each new connection.
            case COCO_FORBIDEN:
                showDefaultDialog(R.string.discovery_error_incompatible_installation_alertview_title,
                        R.string.discovery_error_incompatible_installation_alertview_message,
                        R.string.discovery_error_incompatible_installation_alertview_cancel);
                forceHomeConnectionUI();
                break;
            case REMOTE_DISABLED:
                // A button of 0 makes showDefaultDialog use the standard OK label.
                showDefaultDialog(R.string.remote_error_disabled_installation_alertview_title,
                        R.string.remote_error_disabled_installation_alertview_message, 0);
                break;
            default:
                // Other errors get the generic failure dialog only in remote mode; local errors
                // are only logged.
                if (NikoNetworkManager.isInRemoteMode()) {
                    showNRTErrorDialog(error);
                } else {
                    Log.e(TAG, "Not displayed mobile error: " + error);
                }
                break;
        }
    }

    private void showNRTErrorDialog(CommandServiceHolderError error) {

        Log.d(TAG, "showNRTErrorDialog " + error);

        // A new dialog is built only when none is showing, so repeated errors while it is open add
        // nothing.
        if (mNRTErrorDialog == null || !mNRTErrorDialog.isShowing()) {

            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            errorBuilder.setMessage(R.string.commandfailed_alertview_message);
            errorBuilder.setTitle(R.string.commandfailed_alertview_title);
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mNRTErrorDialog = errorBuilder.create();
            mNRTErrorDialog.show();
        }
    }

    public void forceHomeConnectionUI() {
        NikoLog.d(Topic.UI_UPDATE, TAG, "forceHomeConnectionUI()");
        if (this instanceof NavigationActivity) {
            NavigationActivity activity = (NavigationActivity) this;
            // Only NavigationActivity is handled, and only the splash screen is left alone; any
            // other page, even the connection page, is replaced by a top-level
            // ConnectionInfoFragment.
            if (activity.getCurrentFragment() instanceof StyleableNavigationFragment && ((StyleableNavigationFragment) activity.getCurrentFragment()).getCurrentType() == StyleableNavigationFragment.TYPE_SPLASH_SCREEN) {
                return;
            }

            activity.openPage(new PageChange(ConnectionInfoFragment.class, PageChange.FLAG_IS_TOPLEVEL));
        }
    }
    
    public void showConnectionUI() {
        NikoLog.d(Topic.UI_UPDATE, TAG, "showConnectionUI()");
        if (this instanceof NavigationActivity) {
            NavigationActivity activity = (NavigationActivity) this;
            // Nothing happens when the connection page or its login page is already showing.
            if (activity.getCurrentFragment() != null && (activity.getCurrentFragment().getClass() == ConnectionInfoFragment.class || activity.getCurrentFragment().getClass() == ConnectionInfoLoginFragment.class)) {
                return;
            }

            // Also left alone when the current and previous fragments are each null or
            // SettingsFragment; otherwise the connection page opens as a top-level page.
            if ((activity.getCurrentFragment() == null || activity.getCurrentFragment().getClass() == SettingsFragment.class) && (activity.getPreviousFragment() == null || activity.getPreviousFragment().getClass() == SettingsFragment.class)) {
                //Do nothing / settings are already opened and it's just hiding connection messages
            } else {
                activity.openPage(new PageChange(ConnectionInfoFragment.class, PageChange.FLAG_IS_TOPLEVEL));
            }
        }
    }

    protected void showNhcOfflineDialog() {
        // At most one offline dialog exists at a time, using the same reuse check as the other
        // error dialogs.
        if (mRemoteNhcOfflineDialog == null || !mRemoteNhcOfflineDialog.isShowing()) {
            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            errorBuilder.setMessage(R.string.device_offline);
            errorBuilder.setTitle(R.string.system);
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mRemoteNhcOfflineDialog = errorBuilder.create();
            mRemoteNhcOfflineDialog.show();
        }
    }

    protected void showWrongCredentialsDialog() {
        // At most one wrong-credentials dialog exists at a time; its texts are lowercased like the
        // other touch-style dialogs.
        if (mWrongCredentialsDialog == null || !mWrongCredentialsDialog.isShowing()) {
            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            errorBuilder.setMessage(getString(R.string.login_failed_wrong_credentials_error).toLowerCase());
            errorBuilder.setTitle(getString(R.string.system).toLowerCase());
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(getString(android.R.string.ok).toLowerCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mWrongCredentialsDialog = errorBuilder.create();
            mWrongCredentialsDialog.show();
        }
    }

    protected void showNoAvailableConnectionDialog() {
        // At most one no-connection dialog exists at a time.
        if (mNoNetworkConnectionsDialog == null || !mNoNetworkConnectionsDialog.isShowing()) {
            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            errorBuilder.setMessage(getString(R.string.no_data_network_available).toLowerCase());
            errorBuilder.setTitle(getString(R.string.system).toLowerCase());
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(getString(android.R.string.ok).toLowerCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mNoNetworkConnectionsDialog = errorBuilder.create();
            mNoNetworkConnectionsDialog.show();
        }
    }

    protected void showDefaultDialog(int title, int message, int button) {
        // One slot serves every title and message, so a second request while one is showing is
        // dropped even if its text differs.
        if (mDefaultDialog == null || !mDefaultDialog.isShowing()) {
            if (button == 0) {
                button = android.R.string.ok;
            }
            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            errorBuilder.setMessage(getString(message).toLowerCase());
            errorBuilder.setTitle(getString(title).toLowerCase());
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(getString(button).toLowerCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mDefaultDialog = errorBuilder.create();
            mDefaultDialog.show();
        }
    }

    private ProgressDialog getConnectingProgressDialog() {
        // Reuses the dialog only while it is showing; otherwise a new one is built, with Exit
        // always and the simulator button only when not already in simulator mode.
        if (connectingProgressDialog == null || !connectingProgressDialog.isShowing()) {
            connectingProgressDialog = new ProgressDialog(this);
            connectingProgressDialog.setTitle(R.string.system);
            connectingProgressDialog.setIndeterminate(true);
            connectingProgressDialog.setCancelable(false);
            connectingProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.exit), onConnectingProgressDialogClickListener);
            if (!isInSimulatorMode()) {
                connectingProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        getResources().getString(R.string.simulator_start),
                        onConnectingProgressDialogClickListener);
            }
        }
        return connectingProgressDialog;
    }

    private static final int MESSAGE_PROGRESSDIALOG_DISMISS = 1;

    private void dismissConnectingProgressDialog() {
        // Cancels any pending delayed dismissal before closing and forgetting the dialog.
        handler.removeMessages(MESSAGE_PROGRESSDIALOG_DISMISS);
        if (connectingProgressDialog != null) {
            connectingProgressDialog.dismiss();
            connectingProgressDialog = null;
        }
    }

    private Handler<AbstractActivity> handler = new Handler<AbstractActivity>(this) {

        @Override
        public void handleMessage(android.os.Message msg) {

            // Returns without action when hasRef() is false; the only message handled dismisses
            // the connecting dialog.
            if (!hasRef()) {
                return;
            }

            if (msg.what == MESSAGE_PROGRESSDIALOG_DISMISS) {
                getRef().dismissConnectingProgressDialog();
            }
        }
    };

    private final OnClickListener onConnectingProgressDialogClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // Exit closes everything through the Application and finishes the activity; the
            // neutral button switches to the simulator service.
            case DialogInterface.BUTTON_NEGATIVE:

                ((Application) getApplication()).closeEverything();

                finish();
                break;
                case DialogInterface.BUTTON_NEUTRAL:
                    startSimulator();
                    break;
            }
        }
    };

    private void showConnectingProgressDialog(int messageResId) {

        // Not shown while paused or when connection messages are hidden; a pending delayed
        // dismissal is cancelled so the dialog shown now stays up.
        if (!isPaused && !hideConnectionMessages) {
            handler.removeMessages(MESSAGE_PROGRESSDIALOG_DISMISS);

            ProgressDialog dialog = getConnectingProgressDialog();
            dialog.setMessage(getResources().getString(messageResId));
            dialog.show();
        }
    }

    private void updateConnectingProgressDialog(Status status, boolean isRemote) {
        switch (status) {
            case DISCOVERING:
            case CONNECTING:
                
                // Discovering and connecting show a local or remote label; any other status
                // schedules dismissal after 2000 ms, which a later connecting status cancels.
                int messageResId = isRemote ? R.string.connecting_remote_label : R.string.connecting_local_label;
                handler.removeMessages(MESSAGE_PROGRESSDIALOG_DISMISS);
                showConnectingProgressDialog(messageResId);
                break;

            default:
                // dismiss the progress dialog after a short delay
                android.os.Message msg = Message.obtain(handler, MESSAGE_PROGRESSDIALOG_DISMISS);
                handler.sendMessageDelayed(msg, 2000);
                break;
        }
    }

    @Override
    public final boolean startCommandForResult(int commandId,
                                         Class<? extends Command> command) {
        // All command methods pass through to the holder and return false while there is no
        // holder.
        if (commandServiceHolder == null) {
            return false;
        } else {
            return commandServiceHolder.startCommandForResult(commandId, command);
        }
    }

    @Override
    public final boolean startCommandForResult(int commandId,
                                         Class<? extends Command> command, Bundle parameters) {
        if (commandServiceHolder == null) {
            return false;
        } else {
            return commandServiceHolder.startCommandForResult(commandId, command, parameters);
        }
    }

    @Override
    public final boolean startCommandForResult(int commandId,
                                         Class<? extends Command> command, Bundle parameters,
                                         Bundle config) {
        if (commandServiceHolder == null) {
            return false;
        } else {
            return commandServiceHolder.startCommandForResult(commandId, command, parameters,
                    config);
        }
    }

    @Override
    public final boolean cancelCommand(int commandId) {
        if (commandServiceHolder == null) {
            return false;
        } else {
            return commandServiceHolder.cancelCommand(commandId);
        }
    }

    @Override
    public final boolean cancelAllCommand() {
        if (commandServiceHolder == null) {
            return false;
        } else {
            return commandServiceHolder.cancelAllCommand();
        }
    }

    protected void connectToCommandService() {
        Logger.log(TAG, "connectToCommandService()");
        // Does nothing when a holder is already set. The holder is the NikoNetworkManager
        // singleton, and this activity registers with it for both holder errors and messenger
        // callbacks.
        if (commandServiceHolder == null) {// connect!
            commandServiceHolder = NikoNetworkManager.getInstance();
            if (energyHistoryDownloader != null) {
                energyHistoryDownloader.setCommandServiceHolder(commandServiceHolder);
            }
            commandServiceHolder.registerCommandServiceHolderListener(this);
            commandServiceHolder.registerCommandServiceMessengerListener(this, false);
            
            // serviceholder sticks at COCO error until close
            if (NikoNetworkManager.getInstance().getLastCommandServiceHolderError() == CommandServiceHolderError.COCO_FORBIDEN) {
                onCommandServiceHolderError(NikoNetworkManager.getInstance().getLastCommandServiceHolderError());
            }
        }
    }

    protected void disconnectFromCommandService() {
        Logger.log(TAG, "disconnectFromCommandService()");
        // Undoes connectToCommandService and detaches the downloader, after which the command
        // methods return false.
        if (commandServiceHolder != null) {
            commandServiceHolder.unregisterCommandServiceHolderListener(this);
            commandServiceHolder.unregisterCommandServiceMessengerListener(this);
            if (energyHistoryDownloader != null) {
                energyHistoryDownloader.setCommandServiceHolder(null);
            }
            commandServiceHolder = null;
        }
    }

    protected void startSimulator() {
        // The four mode switches do nothing without a holder; stopping either simulator or remote
        // mode returns to LocalCommandService.
        if (commandServiceHolder == null) {
            return;
        }
        commandServiceHolder.connectToCommandService(SimulatorCommandService.class);
    }

    protected void stopSimulator() {
        if (commandServiceHolder == null) {
            return;
        }
        commandServiceHolder.connectToCommandService(LocalCommandService.class);
    }

    protected boolean isInSimulatorMode() {
        return NikoNetworkManager.getInstance().isInSimulatorMode();
    }

    protected void startRemoteMode() {
        Logger.log(TAG, "startRemoteMode()");
        if (commandServiceHolder == null) {
            return;
        }
        commandServiceHolder.connectToCommandService(RemoteCommandService.class);
    }

    protected void stopRemoteMode() {
        if (commandServiceHolder == null) {
            return;
        }
        commandServiceHolder.connectToCommandService(LocalCommandService.class);
    }

    protected boolean isInRemoteMode() {
        return NikoNetworkManager.getInstance().isInRemoteMode();
    }

    protected String getSystem() {
        // Installation serial used as the system filter by the notification and pushbutton loaders
        // and the background alarm query; needs onCreate to have set sharedPreferencesNhc.
        String serialNumber = sharedPreferencesNhc.getString("nhc_serial", "");
        return serialNumber;
    }

    @Override
    public void onExecutingTasksChanged(int executingTasks) {
        // We don't have to show a progress spinner by default
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
