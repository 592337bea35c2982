/*
 * Serves as the main home screen: five buttons each open HomeActivity on a top-level fragment, and
 * status icons show muted chime and ringtone, unwatched video recordings and alarms. On each
 * resume, a video-recordings reload task runs. When it finishes it restarts LOADER_VDS, whose
 * result fills mVdsNames and then restarts LOADER_RECORDINGS, which counts unwatched recordings.
 * On touch builds an upgrade status listener drives the upgrade dialogs. mActivityIsVisible and
 * mShouldBeForceUpdateAlertVisible defer a forced-update dialog that arrives while the screen is
 * hidden until the next onResume. All the dialogs share the single mAlertDialog slot.
 */
package be.quanovik.homecontrol.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.VideoRecordingsListAdapter;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.fragments.control.FavoritesFragment;
import be.quanovik.homecontrol.fragments.energy.ConsumptionFragment;
import be.quanovik.homecontrol.fragments.nacs.AccessFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.fragments.settings.UpgradeOngoingFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.tasks.ReloadVideorecordingsListTask;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeImageManager;
import be.quanovik.homecontrol.upgrade.UpgradeRebootReceiver;
import be.quanovik.homecontrol.upgrade.UpgradeScheduler;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.UpgradeStatusListener;
import be.quanovik.homecontrol.upgrade.persistence.VersionSaver;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.views.EnergyTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obravia.android.text.textclock.ObraviaTextClock;

import java.util.HashMap;

/**
 * Acts as its own loader callback, so every loader restarted here reports back to onCreateLoader
 * and onLoadFinished below.
 */
public class Touch1Activity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "Touch1Activity";

    /**
     * Paused in onPause and resumed in onResume, so it only runs while the screen is in the
     * foreground.
     */
    @BindView(R.id.energy_textview)
    EnergyTextView energyTextView;

    /**
     * Its displayed text is forced to lower case every time the clock value changes (see
     * onCreate).
     */
    @BindView(R.id.txt_day)
    ObraviaTextClock mTxtDay;
    @BindView(R.id.btn_control)
    View mBtnControl;
    @BindView(R.id.btn_favorites)
    View mBtnFavorites;
    @BindView(R.id.btn_energy)
    View mBtnEnergy;
    @BindView(R.id.btn_nacs)
    View mBtnNacs;
    @BindView(R.id.btn_settings)
    View mBtnSettings;

    @BindView(R.id.ico_gong)
    ImageView mIcoGong;
    @BindView(R.id.ico_ring)
    ImageView mIcoRingtone;
    @BindView(R.id.ico_calls)
    ImageView mIcoCalls;
    @BindView(R.id.txt_calls)
    TextView mTxtCalls;
    @BindView(R.id.ico_alert)
    ImageView mIcoAlert;
    /**
     * Made invisible during onResume while UpgradeImageManager reports an image apply in progress,
     * and visible otherwise.
     */
    @BindView(R.id.layoutMainTouch1)
    RelativeLayout mLayoutMainTouch1;

    /**
     * Created lazily on the first recordings load and then reused; here it only holds the
     * recordings cursor and counts unwatched items.
     */
    private VideoRecordingsListAdapter mVideoRecordingsListAdapter;
    /**
     * Maps each online VDS vid to its name and is passed to the recordings loader. It stays null
     * until a LOADER_VDS result has at least one row. A fresh map replaces it on every non-empty
     * result, while an empty result leaves the previous map in place.
     */
    private HashMap<String, String> mVdsNames;

    /**
     * True between onResume and onPause; decides whether a forced-update dialog is shown at once
     * or deferred.
     */
    protected boolean mActivityIsVisible = false;
    /**
     * Set when a forced-update status arrives while the screen is hidden, and cleared by onResume
     * after one attempt to show the dialog.
     */
    protected boolean mShouldBeForceUpdateAlertVisible = false;
    /**
     * One slot for whichever upgrade dialog is current. The success and failure dialogs replace a
     * showing one, while the forced-update and snooze dialogs do nothing if one is already
     * showing.
     */
    protected AlertDialog mAlertDialog;
    /**
     * Index of the chosen snooze option: 0 next hour, 1 next day, 2 next week. Because it is a
     * field, reopening the snooze dialog preselects the last choice.
     */
    protected int mSelectedSnoozeValue = 0;
    /**
     * Added in onCreate and removed in onDestroy, both only on touch builds.
     */
    protected UpgradeStatusListener mUpgradeStatusListener = new UpgradeStatusListener() {
        @Override
        public void onUpgradeStatusChanged(UpgradeStatus status) {
            Log.d(TAG, "onUpgradeStatusChanged: " + status);

            //wake up the device if the status allows it
            if(!UpgradeStatus.getStatusesNotAllowedToWakeDevice().contains(status)) {
                wakeUpDevice();
            }

            switch (status) {
                case SHOW_FORCED_UPDATE_UI:
                    // When hidden, only the flag is set, and onResume shows the dialog later.
                    if (mActivityIsVisible) {
                        mShouldBeForceUpdateAlertVisible = false;
                        showForceUpgradeAvailableDialog();
                    } else {
                        mShouldBeForceUpdateAlertVisible = true;
                    }
                    break;
                case UPGRADE_FINISHED_SUCCESSFUL:
                    // A silent forced upgrade finishes without any dialog, whether it succeeded or
                    // failed.
                    if (!VersionSaver.getInstance(getApplicationContext()).isUpgradeForcedSilent()){
                        showUpgradeSuccessfulDialog();
                    }else{
                        Log.d(TAG, "It was a silent upgrade, hide the dialog...");
                    }
                    break;
                case UPGRADE_FINISHED_FAILED:
                    if (!VersionSaver.getInstance(getApplicationContext()).isUpgradeForcedSilent()){
                        showUpgradeFailedDialog();
                    }else{
                        Log.d(TAG, "It was a silent upgrade, hide the dialog...");
                    }
                    break;
                // The forced-update dialog's upgrade button broadcasts this status.
                case FORCE_UPGRADE_UI_UPGRADE_NOW_PRESSED:
                    startOngoingProgressFragmentImmediately();
                    break;
                default:
                    break;
            }
        }

        // Progress updates are ignored on this screen.
        @Override
        public void onUpgradeStatusProgressChanged(UpgradeStatus status, int progress) {
            //nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Window features must be requested before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch1);
        // Must follow setContentView, because the binding looks views up in the window's decor
        // view.
        ButterKnife.bind(this);

        if(BuildConfig.IS_TOUCH) {
            UpgradeController.getInstance(this).addUpgradeStatusListener(mUpgradeStatusListener);

            // Runs only after the listener has been added, so a status rebroadcast here can reach
            // it.
            if(UpgradeRebootReceiver.UPGRADE_SHOULD_HANDLE) {
                Log.d(TAG, "UPGRADE_SHOULD_HANDLE true, rebroadcasting events...");
                UpgradeRebootReceiver.broadcastUpgradeStatus(getApplicationContext());
            }
        }

        // All five buttons follow one pattern: start HomeActivity with the fragment's canonical
        // class name under "class" and the bitwise OR of the skip-from-backstack and top-level
        // flags under "flags".
        mBtnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Touch1Activity.this, HomeActivity.class);
                intent.putExtra("class", ControlFragment.class.getCanonicalName());
                intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                startActivity(intent);

            }
        });
        mBtnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Touch1Activity.this, HomeActivity.class);
                intent.putExtra("class", FavoritesFragment.class.getCanonicalName());
                intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                startActivity(intent);
            }
        });
        mBtnEnergy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Touch1Activity.this, HomeActivity.class);
                intent.putExtra("class", ConsumptionFragment.class.getCanonicalName());
                intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                startActivity(intent);
            }
        });
        mBtnNacs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Touch1Activity.this, HomeActivity.class);
                intent.putExtra("class", AccessFragment.class.getCanonicalName());
                intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                startActivity(intent);
            }
        });
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Touch1Activity.this, HomeActivity.class);
                intent.putExtra("class", SettingsFragment.class.getCanonicalName());
                intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                startActivity(intent);
            }
        });
        mTxtDay.setOnValueChangedListener(new ObraviaTextClock.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                // Lower-cases whatever the clock just rendered for the day, for example "Monday"
                // becomes "monday".
                mTxtDay.setText(mTxtDay.getText().toString().toLowerCase());
            }
        });
    }

    @Override
    protected void onDestroy() {
        if(BuildConfig.IS_TOUCH) {
            // Same BuildConfig check as onCreate, so the listener is removed only where it was
            // added.
            UpgradeController.getInstance(this).removeUpgradeStatusListener(mUpgradeStatusListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        energyTextView.pause();
        // Forced-update statuses received from now on are deferred until onResume.
        mActivityIsVisible = false;
    }

    /**
     * Uses the same launch pattern as the navigation buttons, but with the upgrade-ongoing
     * fragment; triggered by the upgrade-now status.
     */
    protected void startOngoingProgressFragmentImmediately() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("class", UpgradeOngoingFragment.class.getCanonicalName());
        intent.putExtra("flags", PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        energyTextView.resume();
        Log.d(TAG, "onResume");
        // Set before the pending dialog is handled, so a status arriving afterwards is shown
        // directly.
        mActivityIsVisible = true;

        //if we need to show the alert, show the alert, once.
        if(mShouldBeForceUpdateAlertVisible) {
            showForceUpgradeAvailableDialog();
        }
        // Cleared even when showForceUpgradeAvailableDialog returns early because another dialog
        // is already showing.
        mShouldBeForceUpdateAlertVisible = false;

        if (UpgradeImageManager.isIsApplyOnProgress()){
            mLayoutMainTouch1.setVisibility(View.INVISIBLE);
            Log.d(TAG,"isIsApplyOnProgress true");
        }
        else {
            mLayoutMainTouch1.setVisibility(View.VISIBLE);
            Log.d(TAG,"isIsApplyOnProgress false");
        }

        // The static RUNNING flag keeps a second reload task from starting while one is in
        // progress. On completion the VDS loader is restarted rather than initialised, so it
        // queries again; onLoadFinished then chains to the recordings loader.
        if(!ReloadVideorecordingsListTask.RUNNING) {
            new ReloadVideorecordingsListTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    getSupportLoaderManager().restartLoader(LOADER_VDS, null, Touch1Activity.this);
                }
            }.execute();
        }

        // Called only after the loader chain has been started.
        super.onResume();

        SharedPreferences preferences = ResourceUtils.getNacsSharedPreferences(this);
        // A missing preference key reads as false, so the icon stays hidden; a muted chime shows
        // the active icon.
        if (preferences.getBoolean("nacs_chime_muted", false)){
            mIcoGong.setImageResource(R.drawable.ico_home_gong_active);
            mIcoGong.setVisibility(View.VISIBLE);
        }
        else {
            mIcoGong.setImageResource(R.drawable.ico_home_gong);
            mIcoGong.setVisibility(View.INVISIBLE);
        }

        // Same rule for the ringtone: muted shows the active icon, otherwise it is hidden.
        if (preferences.getBoolean("nacs_ringtone_muted", false)){
            mIcoRingtone.setImageResource(R.drawable.ico_home_ringtone_active);
            mIcoRingtone.setVisibility(View.VISIBLE);
        }
        else {
            mIcoRingtone.setImageResource(R.drawable.ico_home_ringtone);
            mIcoRingtone.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checking null covers the case where no dialog has been created yet; checking isShowing skips
     * a dialog that is already closed.
     */
    protected void dismissAlertDialog() {
        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    protected boolean isAlertDialogVisible(){
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * Replaces any dialog currently showing. It is non-cancelable, so only its single button
     * closes it, and the button dismisses whatever mAlertDialog holds at click time.
     */
    public void showUpgradeSuccessfulDialog() {
        Log.d(TAG, "showUpgradeSuccessfulDialog()");
        if(isAlertDialogVisible()) {
            dismissAlertDialog();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton(R.string.upgrade_finished_successful_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });
        builder.setTitle(R.string.upgrade_finished_successful_dialog_title);
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Same shape as the success dialog, with the failure title and button text.
     */
    public void showUpgradeFailedDialog() {
        Log.d(TAG, "showUpgradeFailedDialog()");
        if(isAlertDialogVisible()) {
            dismissAlertDialog();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton(R.string.upgrade_finished_failed_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });
        builder.setTitle(R.string.upgrade_finished_failed_dialog_title);
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Unlike the result dialogs, it never replaces a showing dialog. The negative button (labelled
     * upgrade) broadcasts the upgrade-now status. The positive button (labelled snooze) broadcasts
     * remind-later and then opens the snooze picker.
     */
    public void showForceUpgradeAvailableDialog() {
        Log.d(TAG, "showForceUpgradeAvailableDialog()");
        if(isAlertDialogVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_force_dialog_btn_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                UpgradeStateBroadcaster.getInstance(Touch1Activity.this).broadcastStatus(UpgradeStatus.FORCE_UPGRADE_UI_UPGRADE_NOW_PRESSED);
            }
        });
        builder.setPositiveButton(R.string.upgrade_force_dialog_btn_snooze, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first matters: showSnoozeValueDialog returns immediately while
                // mAlertDialog is still showing.
                mAlertDialog.dismiss();
                UpgradeStateBroadcaster.getInstance(Touch1Activity.this).broadcastStatus(UpgradeStatus.FORCE_UPGRADE_UI_REMIND_LATER_PRESSED);
                showSnoozeValueDialog();
            }
        });
        builder.setTitle(R.string.upgrade_force_available_dialog_title);
        builder.setMessage(R.string.upgrade_force_available_dialog_message);
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Offers three snooze choices as a single-choice list. OK broadcasts the snooze-selected
     * status and then schedules the snooze matching mSelectedSnoozeValue.
     */
    public void showSnoozeValueDialog() {
        Log.d(TAG, "showSnoozeValueDialog()");
        if(isAlertDialogVisible()) {
            return;
        }

        CharSequence[] snoozeValues = new CharSequence[] {
                getString(R.string.upgrade_snooze_value_next_hour),
                getString(R.string.upgrade_snooze_value_next_day),
                getString(R.string.upgrade_snooze_value_next_week)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton(R.string.upgrade_snooze_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                UpgradeStateBroadcaster.getInstance(Touch1Activity.this).broadcastStatus(UpgradeStatus.FORCE_UPGRADE_UI_SNOOZE_SELECTED);

                // Maps the list index to a scheduler constant; for example, picking the third item
                // sets the index to 2, which gives SNOOZE_ONE_WEEK.
                switch (mSelectedSnoozeValue) {
                    case 0:
                        //next hour
                        UpgradeScheduler.getInstance(Touch1Activity.this).snoozeAlarm(UpgradeScheduler.SNOOZE_ONE_HOUR);
                        break;
                    case 1:
                        //next day
                        UpgradeScheduler.getInstance(Touch1Activity.this).snoozeAlarm(UpgradeScheduler.SNOOZE_ONE_DAY);
                        break;
                    case 2:
                        //next week
                        UpgradeScheduler.getInstance(Touch1Activity.this).snoozeAlarm(UpgradeScheduler.SNOOZE_ONE_WEEK);
                        break;
                    default:
                        //by default, next day
                        UpgradeScheduler.getInstance(Touch1Activity.this).snoozeAlarm(UpgradeScheduler.SNOOZE_DEFAULT);
                        break;
                }
            }
        });
        builder.setTitle(R.string.upgrade_snooze_dialog_title);
        // Each tap only records the item index; nothing is scheduled until OK is pressed.
        builder.setSingleChoiceItems(snoozeValues, mSelectedSnoozeValue, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "selected: " + which);
                mSelectedSnoozeValue = which;
            }
        });
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * LOADER_VDS queries VDS devices whose online column equals "1". LOADER_RECORDINGS builds the
     * recordings cursor from mVdsNames, so it is started only once LOADER_VDS has finished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Video Recordings
            case LOADER_RECORDINGS:
                // Receives mVdsNames as it stands when the loader is created, which can still be
                // null if no VDS row has been loaded.
                return VideoRecordingsListAdapter.getCursorLoader(getApplicationContext(), mVdsNames);
            // online VDS devices
            case LOADER_VDS:
                String selection = "online = ?";
                String[] selectionArgs = new String[] {"1"};
                return new CursorLoader(this, VdsContentProvider.CONTENT_URI, null, selection, selectionArgs, null);
            default:
                // Other ids, such as the notification loader, are created by the superclass.
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onAlarmReceived(int id, int type, String description) {
        // The alert icon is lit only while not paused; the superclass handles the alarm in every
        // case.
        if (!this.isPaused) {
            mIcoAlert.setImageResource(R.drawable.ico_home_alert_active);
            mIcoAlert.setVisibility(View.VISIBLE);
        }
        super.onAlarmReceived(id, type, description);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Dispatches on the loader id, and the VDS branch feeds the recordings branch.
        int id = loader.getId();

        switch (id) {
            // Video Recordings
            case LOADER_RECORDINGS:
                NikoLog.d(TAG, "LOAD RECORDINGS");
                if (mVideoRecordingsListAdapter == null) {
                    mVideoRecordingsListAdapter = new VideoRecordingsListAdapter(getApplicationContext());
                }
                mVideoRecordingsListAdapter.swapCursor(data);
                // The unwatched count goes into the inherited mVideoNotSeen. For example, 3 shows
                // "3" with the active icon, while 0 hides both the icon and the text.
                mVideoNotSeen = mVideoRecordingsListAdapter.countUnwatched();

                mTxtCalls.setText(""+mVideoNotSeen);

                if (mVideoNotSeen == 0){
                    mIcoCalls.setImageResource(R.drawable.ico_home_missed_calls);
                    mIcoCalls.setVisibility(View.INVISIBLE);
                    mTxtCalls.setVisibility(View.INVISIBLE);
                }
                else {
                    mIcoCalls.setImageResource(R.drawable.ico_home_missed_calls_active);
                    mIcoCalls.setVisibility(View.VISIBLE);
                    mTxtCalls.setVisibility(View.VISIBLE);
                }

                // Runs after mVideoNotSeen holds the new count.
                updateLedNotification();
                break;

            case LOADER_VDS:
                NikoLog.d(TAG, "LOAD VDS");
                if (data.moveToFirst()) {
                    // One Vds object is refilled for each row. Rows with the same vid overwrite
                    // earlier ones, so the last name wins.
                    Vds vds = new Vds();
                    mVdsNames = new HashMap<>();
                    do {
                        vds.constructFromCursor(data);
                        mVdsNames.put(vds.getVid(), vds.getName());
                    } while (data.moveToNext());
                }
                // Restarted even for an empty cursor, so the recordings loader always runs after a
                // VDS load.
                getSupportLoaderManager().restartLoader(LOADER_RECORDINGS, null, this);
                break;

            // Notifications
            case LOADER_NOTIFICATION:
                NikoLog.d(TAG, "LOAD NOTIFICATIONS");
                // The superclass handles the cursor first, and mAlarmNotSeen is read only
                // afterwards.
                super.onLoadFinished(loader, data);

                if (mAlarmNotSeen > 0){
                    mIcoAlert.setImageResource(R.drawable.ico_home_alert_active);
                    mIcoAlert.setVisibility(View.VISIBLE);
                }
                else {
                    mIcoAlert.setImageResource(R.drawable.ico_home_alert);
                    mIcoAlert.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                super.onLoadFinished(loader, data);
        }
    }

    /**
     * Does nothing, so the adapter's cursor is not swapped out here when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
