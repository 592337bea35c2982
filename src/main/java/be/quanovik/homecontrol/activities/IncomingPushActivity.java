/*
 * Shows a full-screen incoming doorbell notice over the lock screen, for the push button given by
 * the launching intent's "id" and "system" extras. onCreate starts the action loader; when it
 * returns the button, onLoadFinished fills the label, starts the doorlock and manual-action
 * loaders and plays the ringtone. Those loaders set the two state fields that updateActionControls
 * renders, and the click handlers move those states forward and send toggle commands. A Handler
 * closes the screen after 45 seconds, or 5 seconds after the door is opened. onDestroy unregisters
 * the unlock receiver and releases the player.
 */
package be.quanovik.homecontrol.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.IncomingCallActivity.ActionState;
import be.quanovik.homecontrol.activities.IncomingCallActivity.StartStopActionState;
import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.handlers.ActionCommandsHandler;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.PushButton;
import be.quanovik.homecontrol.models.Ringtone;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

public class IncomingPushActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Distinct loader ids let onCreateLoader and onLoadFinished tell the four
     * ActionsContentProvider queries apart.
     */
    private static final int LOADER_ACTION = 1;
    private static final int LOADER_DOORLOCK = 2;
    private static final int LOADER_MANUALACTION = 3;
    protected static final int LOADER_CHIME = 4;
    private Handler mHandler;
    private PushButton mButton;
    private int mActionId;
    private String mActionSystem;
    private MediaPlayer mPlayer_ringtone;
    /**
     * Both states start as Loading and change only in onLoadFinished and the click handlers;
     * updateActionControls reads them to set each button's enabled state, icon and label.
     */
    private ActionState mDoorlockState = ActionState.Loading;
    private StartStopActionState mManualactionState = StartStopActionState.Loading;
    private Action mDoorlock;
    private Action mManualAction;
    private Action mChime;
    private int mChimeId;
    private PowerManager.WakeLock mScreenWakeLock;
    /**
     * onPause falls back to this value if onResume has not yet saved the thread's actual priority.
     */
    private int mOldThreadPriority = Process.THREAD_PRIORITY_DISPLAY;

    @BindView(R.id.txt_incomingcall)
    TextView mTxtIncomingCall;
    @BindView(R.id.ico_btn_opendoor)
    ImageView mBtnOpendoorIcon;
    @BindView(R.id.txt_btn_opendoor)
    TextView mBtnOpendoorLabel;
    @BindView(R.id.btn_opendoor)
    View mBtnOpendoor;
    @BindView(R.id.btn_manualaction)
    View mBtnManualaction;
    @BindView(R.id.btn_manualaction_icon)
    ImageView mBtnManualactionIcon;
    @BindView(R.id.btn_manualaction_label)
    TextView mBtnManualactionLabel;

    private boolean mUnlockDone = false;

    /**
     * Reacts only to USER_PRESENT, which the system sends when the device is unlocked; mUnlockDone
     * lets the broadcast below go out at most once per activity instance.
     */
    private BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        public static final String present = "android.intent.action.USER_PRESENT";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(present)) {
                return;
            } else {
                if (!mUnlockDone) {
                    mUnlockDone = true;

                    Intent mShowIntent = new Intent(getApplicationContext(), IncomingPushActivity.class);
                    getApplicationContext().sendBroadcast(mShowIntent);
                }
            }
        }
    };

    /**
     * Static flag that is true only between an instance's onResume and onPause, so other code can
     * check whether this screen is in front.
     */
    public static boolean showing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nacs_activity_push);

        // These flags let the window turn the screen on, appear above the keyguard and keep the
        // display awake while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // Missing extras give id 0 and a null system, which are passed unchanged into the
        // LOADER_ACTION selection.
        mActionId = this.getIntent().getIntExtra("id", 0);
        mActionSystem = this.getIntent().getStringExtra("system");

        // restartLoader forces a fresh query on every create. Only this loader starts here,
        // because the doorlock and manual-action queries need mButton.
        getSupportLoaderManager().restartLoader(LOADER_ACTION, null, this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

        this.registerReceiver(mUnlockReceiver, filter);

        // The chime loader runs only in the touch build, only when a chime id was saved (-1 means
        // none), and only when the chime is not muted.
        if (BuildConfig.IS_TOUCH) {
            mChimeId = ResourceUtils.getNacsSharedPreferences(this).getInt("nacs_selected_chime", -1);

            if (mChimeId != -1 && !ResourceUtils.getNacsSharedPreferences(this).getBoolean("nacs_chime_muted", false)) {
                getSupportLoaderManager().restartLoader(LOADER_CHIME, null, this);
            }
        }

        mHandler = new Handler();

        // Closes the screen 45000 ms after creation, whatever the user does; any exception thrown
        // by finish is ignored.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    finish();
                } catch (Exception ignored) {
                }
            }
        }, 45000);
    }

    /**
     * Requires mButton, because the data source is mButton's ringtone resource; it is called only
     * after LOADER_ACTION has set it. Returns early when muted, and does nothing if a player
     * already exists.
     */
    private void initRingtone() {
        boolean muted = ResourceUtils.getNacsSharedPreferences(this).getBoolean("nacs_chime_muted", false);

        if (muted)
            return;

        if (mPlayer_ringtone == null) {
            try {
                mPlayer_ringtone = new MediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();

                mPlayer_ringtone = null;
            }
            // Any failure during setup or prepare sets the player back to null, so startRingtone
            // then does nothing. The data source URI combines the android.resource scheme, the
            // package name and the ringtone's file resource id.
            try {
                if (mPlayer_ringtone != null) {
                    mPlayer_ringtone.setAudioStreamType(AudioManager.STREAM_RING);

                    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

                    // The audio mode switches to ringtone only when a player was created;
                    // stopRingtone restores MODE_NORMAL.
                    audio.setMode(AudioManager.MODE_RINGTONE);

                    mPlayer_ringtone.setDataSource(getApplicationContext(),
                            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                    + this.getApplication().getPackageName()
                                    + "/"
                                    + Ringtone.get(this, mButton.getRingtone()).fileRes));

                    mPlayer_ringtone.prepare();
                }
            } catch (Exception e) {
                e.printStackTrace();

                mPlayer_ringtone = null;
            }
        }
    }

    /**
     * Mute is checked again here as well as in initRingtone, and a player that is already playing
     * is left alone.
     */
    private void startRingtone() {
        if (mPlayer_ringtone != null) {
            if (!mPlayer_ringtone.isPlaying()) {
                boolean muted = ResourceUtils.getNacsSharedPreferences(this).getBoolean("nacs_chime_muted", false);

                if (!muted)
                    mPlayer_ringtone.start();
            }
        }
    }

    /**
     * Stops, releases and nulls the player, so a later initRingtone would build a new one; the
     * audio mode is reset only if a player existed.
     */
    private void stopRingtone() {
        if (mPlayer_ringtone != null) {
            mPlayer_ringtone.stop();
            mPlayer_ringtone.release();
            mPlayer_ringtone = null;

            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            audio.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        showing = true;

        // Saves the current priority before raising it to URGENT_DISPLAY, so onPause can restore
        // it.
        mOldThreadPriority = Process.getThreadPriority((int) Thread.currentThread().getId());
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
    }

    @Override
    protected void onPause() {
        showing = false;

        Process.setThreadPriority(mOldThreadPriority);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches registerReceiver in onCreate; stopRingtone then releases the MediaPlayer and
        // resets the audio mode.
        this.unregisterReceiver(mUnlockReceiver);

        stopRingtone();

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Every case queries ActionsContentProvider. Argument order follows each selection string:
        // system first for LOADER_ACTION, id first for the others. Ids become strings by
        // concatenation with an empty string.
        switch (id) {
            case LOADER_ACTION: {
                String[] whereArgs = new String[]{mActionSystem, "" + mActionId};

                return new CursorLoader(this, ActionsContentProvider.CONTENT_URI, null, "system = ? AND id = ?", whereArgs, "original_name");
            }
            // mButton is always set here, because this loader and LOADER_MANUALACTION are started
            // only from the LOADER_ACTION result.
            case LOADER_DOORLOCK: {
                String[] whereArgs = new String[]{"" + mButton.getDoorlock(), getSystem()};

                return new CursorLoader(this, ActionsContentProvider.CONTENT_URI, null, "id = ? AND system = ?", whereArgs, null);
            }
            case LOADER_MANUALACTION: {
                String[] whereArgs = new String[]{"" + mButton.getManualAction(), getSystem()};

                return new CursorLoader(this, ActionsContentProvider.CONTENT_URI, null, "id = ? AND system = ?", whereArgs, null);
            }
            case LOADER_CHIME: {
                String[] whereArgs = new String[]{"" + mChimeId, getSystem()};

                return new CursorLoader(this, ActionsContentProvider.CONTENT_URI, null, "id = ? AND system = ?", whereArgs, null);
            }
        }
        // Any other id yields null.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each case calls moveToFirst before it checks getCount; an empty result leaves the
        // matching model object unset.
        switch (loader.getId()) {
            case LOADER_ACTION: {
                cursor.moveToFirst();

                // If the button is not found, the screen shows no name and starts neither the
                // dependent loaders nor the ringtone.
                if (cursor.getCount() != 0) {
                    mButton = new PushButton(loader.getContext());
                    mButton.constructFromCursor(cursor);

                    reloadUI();

                    // These calls must come after mButton is assigned, because onCreateLoader
                    // reads its doorlock and manual-action ids.
                    getSupportLoaderManager().restartLoader(LOADER_MANUALACTION, null, this);
                    getSupportLoaderManager().restartLoader(LOADER_DOORLOCK, null, this);

                    initRingtone();
                    startRingtone();
                }
                break;
            }
            case LOADER_DOORLOCK: {
                cursor.moveToFirst();

                if (cursor.getCount() != 0) {
                    mDoorlock = new Action();
                    mDoorlock.constructFromCursor(cursor);
                    // Only Loading becomes Loaded, so a reload after the door was opened keeps
                    // Executed; an empty result still sets NotAvailable.
                    if (mDoorlockState == ActionState.Loading) mDoorlockState = ActionState.Loaded;
                } else {
                    mDoorlockState = ActionState.NotAvailable;
                }

                updateActionControls();

                break;
            }
            case LOADER_MANUALACTION: {
                cursor.moveToFirst();

                if (cursor.getCount() != 0) {
                    mManualAction = new Action();
                    mManualAction.constructFromCursor(cursor);

                    // Values above 50 count as on: 100 gives Started, while 50 or 0 give Stopped.
                    if (mManualAction.getValue() > 50) {
                        mManualactionState = StartStopActionState.Started;
                    } else {
                        mManualactionState = StartStopActionState.Stopped;
                    }
                } else {
                    mManualactionState = StartStopActionState.NotAvailable;
                }

                updateActionControls();
                break;
            }
            case LOADER_CHIME: {
                cursor.moveToFirst();

                if (cursor.getCount() != 0) {
                    // The null check means the chime command is sent only once, even if the loader
                    // delivers a result again.
                    if (mChime == null) {
                        mChime = new Action();
                        mChime.constructFromCursor(cursor);

                        sendCommand(mChime);
                    }
                }
                break;
            }
        }
    }

    private void reloadUI() {
        // The label is the localised incoming-call text, then a newline, then the button's
        // shortened name.
        mTxtIncomingCall.setText(getString(R.string.nacs_txt_incomingcall) + "\n" + mButton.getShortenedName());

    }

    /**
     * Renders both state fields into the door and manual-action controls. It is called after every
     * state change, from the loaders and from both click handlers.
     */
    private void updateActionControls() {
        switch (mDoorlockState) {
            case Loading: {
                mBtnOpendoor.setClickable(false);
                mBtnOpendoor.setEnabled(false);

                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);
            }
            case NotAvailable: {
                mBtnOpendoor.setClickable(false);
                mBtnOpendoor.setEnabled(false);

                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);

                mBtnOpendoorLabel.setText(getString(R.string.nacs_txt_settings_nodoorlocksassigned).toLowerCase());

                break;
            }
            case Loaded: {
                mBtnOpendoor.setVisibility(View.VISIBLE);
                mBtnOpendoor.setEnabled(true);
                mBtnOpendoor.setClickable(true);

                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);

                mBtnOpendoorLabel.setText(getString(R.string.nacs_btn_opendoor).toLowerCase());

                break;
            }
            // Executed leaves the button enabled but not clickable, so it shows the unlocked icon
            // and label while ignoring further taps.
            case Executed: {
                mBtnOpendoor.setVisibility(View.VISIBLE);
                mBtnOpendoor.setEnabled(true);
                mBtnOpendoor.setClickable(false);

                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_unlocked);

                mBtnOpendoorLabel.setText(getString(R.string.nacs_btn_doorunlocked).toLowerCase());

                break;
            }
        }

        switch (mManualactionState) {
            case Loading: {
                mBtnManualaction.setClickable(false);
                mBtnManualaction.setEnabled(false);

                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);
            }
            case NotAvailable: {
                mBtnManualaction.setClickable(false);
                mBtnManualaction.setEnabled(false);

                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);

                mBtnManualactionLabel.setText(getString(R.string.nacs_txt_settings_nomanualactionassigned).toLowerCase());

                break;
            }
            case Stopped: {
                String name = mManualAction.getName();

                // The six-character "#call#" prefix is stripped before display; for example,
                // "#call#Garden" becomes "garden".
                if (name.startsWith("#call#")) {
                    name = name.substring(6);
                }

                mBtnManualaction.setVisibility(View.VISIBLE);
                mBtnManualaction.setEnabled(true);
                mBtnManualaction.setClickable(true);

                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);

                mBtnManualactionLabel.setText(name.toLowerCase());
                break;
            }
            case Started: {
                String name = mManualAction.getName();

                if (name.startsWith("#call#")) {
                    name = name.substring(6);
                }

                mBtnManualaction.setVisibility(View.VISIBLE);
                mBtnManualaction.setEnabled(true);
                mBtnManualaction.setClickable(true);

                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights_active);

                mBtnManualactionLabel.setText(name.toLowerCase());
                break;
            }
        }
    }

    /**
     * Only Stopped and Started respond; in Loading or NotAvailable a click does nothing. The
     * explicit on or off value is sent, then the local state flips at once, so the UI shows the
     * requested state without waiting for a reply.
     */
    void onManualActionClick() {
        if (mManualactionState == StartStopActionState.Stopped) {
            sendCommand(mManualAction, true);
            mManualactionState = StartStopActionState.Started;
            updateActionControls();
        } else if (mManualactionState == StartStopActionState.Started) {
            sendCommand(mManualAction, false);
            mManualactionState = StartStopActionState.Stopped;
            updateActionControls();
        }
    }

    /**
     * Works once per instance: after the first click the state is Executed and later clicks are
     * ignored. mDoorlock must already be loaded. The screen closes 5000 ms after the command is
     * handed off.
     */
    void onOpenDoorClick() {
        if (mDoorlockState != ActionState.Executed) {
            sendCommand(mDoorlock);
            mDoorlockState = ActionState.Executed;
            updateActionControls();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 5000);
        }
    }

    /**
     * Builds a toggle from the action's loaded value: a value above 50 requests off, and 50 or
     * below requests on, so a value of 0 sends true. The command goes through
     * ActionCommandsHandler, keyed by the action id, with a delay of 0.
     */
    private void sendCommand(Action a) {
        ActionCommandsHandler actionCommandsHandler = new ActionCommandsHandler(this);

        final Bundle bundle = ExecuteActionsCommand.createToggleBundle(a.getId(), !(a.getValue() > 50));

        actionCommandsHandler.sendDelayedAction(Integer.valueOf(a.getId()), bundle, 0);
    }

    /**
     * Sends the given on or off value through the shared NikoNetworkManager instead of
     * ActionCommandsHandler, passing the same bundle as both bundle arguments.
     */
    private void sendCommand(Action a, boolean on) {
        final Bundle bundle = ExecuteActionsCommand.createToggleBundle(a.getId(), on);

        NikoNetworkManager.getInstance().startCommandForResult(5,
                ExecuteActionsCommand.class, bundle, bundle);
    }

    /**
     * Closes the screen; onDestroy then unregisters the receiver and stops the ringtone.
     */
    void onIgnore() {
        finish();
    }

    /**
     * The activity keeps no cursor after onLoadFinished, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
