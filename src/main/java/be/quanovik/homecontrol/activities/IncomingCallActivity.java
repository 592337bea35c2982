/*
 * Runs the full-screen incoming video-door call screen: it wakes and unlocks the device, loads the
 * calling station (VDS) and up to three linked home actions (door lock, manual action, chime)
 * through cursor loaders, and lets the user accept, ignore, mute or open the door. Call signalling
 * and audio go through IncomingCallManager, which is created in onCreate and forwarded every
 * lifecycle callback. Loaded data lands in onLoadFinished, which updates the state fields;
 * updateActionControls and updateVolumeControls then redraw the buttons from those fields. Layout
 * is rebuilt for landscape or portrait after each global layout pass, and the video preview is
 * fitted to a 4:3 block. The activity sets Application.sInCall while it is resumed or being
 * created.
 */
package be.quanovik.homecontrol.activities;

import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.handlers.ActionCommandsHandler;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.utils.IncomingCallManager;
import be.quanovik.homecontrol.nacs.views.IPreviewView;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.FixedAspectRatioFrameLayout;
import be.quanovik.homecontrol.views.nacs.CallVolumeSeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beldanix.amsip.VideoDisplay;
import com.obravia.android.device.ScreenUtils;

public class IncomingCallActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // region Constants
    public static final String TAG = "IncomingCallActivity";
    /**
     * Loader ids passed to the support LoaderManager; onCreateLoader and onLoadFinished use them
     * to choose which query to build and which model to fill.
     */
    protected static final int LOADER_VDS = 1;
    protected static final int LOADER_DOORLOCK = 2;
    protected static final int LOADER_MANUALACTION = 3;
    protected static final int LOADER_CHIME = 4;
    // endregion


    // region Fields
    private CallState mCallState = CallState.Ringing;
    /**
     * Starts as Loading; it becomes Loaded or NotAvailable from the door-lock query and Executed
     * after the door button is pressed, and updateActionControls draws the door button from it.
     */
    private ActionState mDoorlockState = ActionState.Loading;
    /**
     * Starts as Loading; it becomes Started or Stopped from the loaded action value, or
     * NotAvailable if the button has no linked manual action or the query returns no row.
     */
    private StartStopActionState mManualactionState = StartStopActionState.Loading;
    /**
     * Stays Disabled until a call is accepted, so mute clicks are ignored while ringing.
     */
    private VolumeState mMicState = VolumeState.Disabled;
    private IPreviewView mPreviewView;

    /**
     * Id of the calling station used in the VDS query; when a button extra is present, its vid
     * replaces the value taken from the "vid" extra.
     */
    private String mVdsId;
    private Vds mVds;
    private VideoDisplay mVideoDisplay;
    /**
     * Chime action id read from preferences; -1 means no chime is selected, and then the chime
     * loader is never started.
     */
    private int mChimeId;

    /**
     * One-shot listener that applies the first orientation layout once the preview group has been
     * measured; it removes itself after it runs.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mPreviewGlobalLayoutListener;
    /**
     * Orientation applied by the last updateOrientation call; a screen with a smallest width of at
     * least 720dp is stored as landscape whatever the real orientation is.
     */
    private int mOrientation;
    /**
     * Doorbell button that rang, taken from the launch extras; its metadata names the linked
     * door-lock and manual-action ids.
     */
    private VdsButton mButton;
    private Action mDoorlock;
    private Action mManualAction;
    private Action mChime;
    /**
     * Set once the user toggles the manual action from this screen, so onStop switches it off
     * again only if it was started here and is still running.
     */
    private boolean mActionControlled;
    private IncomingCallManager mIncomingCallManager;
    /**
     * Runs the delayed auto-close after the door is opened; onDestroy sets it to null.
     */
    private Handler mHandler = new Handler();
    // endregion

    // region Binding
    @BindView(R.id.btn_accept_call) View mBtnAcceptCall;
    /**
     * Bound by ButterKnife.bind in onCreate; onDestroy later sets several of these views to null.
     */
    @BindView(R.id.btn_ignore) View mBtnIgnore;
    @BindView(R.id.btn_volume) View mBtnVolume;
    @BindView(R.id.btn_mute) View mBtnMute;
    @BindView(R.id.btn_ignore_label) TextView mBtnIgnoreLabel;
    @BindView(R.id.btn_opendoor_label) TextView mBtnOpendoorLabel;
    @BindView(R.id.btn_manualaction_label) TextView mBtnManualactionLabel;
    @BindView(R.id.btn_volume_icon) ImageView mBtnVolumeIcon;
    @BindView(R.id.btn_volume_seekbar) CallVolumeSeekBar mBtnVolumeSeekBar;
    @BindView(R.id.btn_mute_icon) ImageView mBtnMuteIcon;
    @BindView(R.id.btn_mute_label) TextView mBtnMuteLabel;
    @BindView(R.id.btn_opendoor_icon) ImageView mBtnOpendoorIcon;
    @BindView(R.id.btn_manualaction_icon) ImageView mBtnManualactionIcon;
    @BindView(R.id.video_container) FrameLayout mVideoContainer;
    @BindView(R.id.textview_incoming_call) TextView mTxtIncomingCall;
    @BindView(R.id.btn_opendoor) View mBtnOpendoor;
    @BindView(R.id.btn_manualaction) View mBtnManualaction;
    @BindView(R.id.action_weight) View mWeight;
    @BindView(R.id.container_actions_top) ViewGroup mContainerActionsTop;
    @BindView(R.id.container_actions_bottom) ViewGroup mContainerActionsBottom;
    @BindView(R.id.container_control) LinearLayout mContainerControl;
    @BindView(R.id.group_container) RelativeLayout mGroupContainer;
    @BindView(R.id.group_preview) FixedAspectRatioFrameLayout mGroupPreview;
    @BindView(R.id.group_buttons) FrameLayout mGroupButtons;
    @BindView(R.id.group_actions) View mGroupActions;
    @BindView(R.id.container_call) LinearLayout mContainerCall;
    @BindView(R.id.block_preview_container) RelativeLayout mBlockPreviewContainer;
    // endregion


    // region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Sets up the call screen in a fixed order: the lock-screen flags come before
        // setContentView, the views are bound before the IncomingCallManager is created, and the
        // arguments are merged before any loader starts, because the loaders read mVdsId, mButton
        // and mChimeId.
        NikoLog.d(Topic.ANDROID, TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Marks the app as in a call for other code that reads this static flag; onPause and
        // onDestroy clear it again.
        Application.sInCall = true;

        hideConnectionMessages = true;

        // Android 8.1 and later replaces the window flags with the Activity methods and asks the
        // keyguard to dismiss; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.nacs_activity_call);
        ButterKnife.bind(this);
        mPreviewView = (IPreviewView) findViewById(R.id.preview_view);

        mIncomingCallManager = new IncomingCallManager(this);
        mIncomingCallManager.onCreate();

        NikoLog.d(TAG, "Loading VDS");
        // Saved state is copied first and intent extras second, so when both hold the same key the
        // value from the intent wins.
        Bundle args = new Bundle();
        if (savedInstanceState != null)
            args.putAll(savedInstanceState);
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        } else {
            NikoLog.d(TAG, "Bundle empty");
        }

        if (args.containsKey("vid")) {
            mVdsId = args.getString("vid");
            NikoLog.d(TAG, "Vds id: " + mVdsId);
        } else {
            NikoLog.d(TAG, "No vds id");
        }

        // The code after this reads mButton.metadata without a null check on mButton, so this path
        // expects a "button" extra; the button's vid also overrides any "vid" extra.
        if (args.containsKey("button")) {
            mButton = args.getParcelable("button");
            mVdsId = mButton.vid;
            NikoLog.d(TAG, "Button: true");
        } else {
            NikoLog.d(TAG, "Button: false");
        }

        // restartLoader rather than initLoader, so each creation runs a fresh query with the
        // current ids.
        getSupportLoaderManager().restartLoader(LOADER_VDS, null, this);

        mDoorlockState = ActionState.Loading;
        // The door-lock query runs only when the button metadata links an action under
        // "lock-act-1"; otherwise the door button is marked NotAvailable at once.
        if ((mButton.metadata != null) && mButton.metadata.containsKey("lock-act-1")) {
            getSupportLoaderManager().restartLoader(LOADER_DOORLOCK, null, this);
            NikoLog.d(TAG, "Doorlock");
        } else {
            mDoorlockState = ActionState.NotAvailable;
            NikoLog.d(TAG, "No doorlock");
        }

        mManualactionState = StartStopActionState.Loading;
        if ((mButton.metadata != null) && mButton.metadata.containsKey("x-act-1")) {
            getSupportLoaderManager().restartLoader(LOADER_MANUALACTION, null, this);
            NikoLog.d(TAG, "LOADER_MANUALACTION");
        } else {
            mManualactionState = StartStopActionState.NotAvailable;
            NikoLog.d(TAG, "No LOADER_MANUALACTION");
        }

        mActionControlled = false;

        // The chime is fetched, and later sent as a command, only on touch builds, when a chime id
        // was saved and the chime is not muted in the NACS preferences.
        if (BuildConfig.IS_TOUCH) {
            mChimeId = ResourceUtils.getNacsSharedPreferences(this).getInt("nacs_selected_chime", -1);
            if ((mChimeId != -1) && !ResourceUtils.getNacsSharedPreferences(this).getBoolean("nacs_chime_muted", false))
                getSupportLoaderManager().restartLoader(LOADER_CHIME, null, this);
        }

        NikoLog.d(TAG, "Load actions UI");
        // Draws the Loading or NotAvailable state at once, before any loader result arrives.
        updateActionControls();

        NikoLog.d(TAG, "Listen for UI changes");
        mPreviewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                Configuration config = getResources().getConfiguration();
                // Screens with a smallest width of 720dp or more always get the landscape layout,
                // even when held upright.
                if (ScreenUtils.smallestScreenWidthDp(IncomingCallActivity.this) >= 720) config.orientation = Configuration.ORIENTATION_LANDSCAPE;
                NikoLog.d(TAG, "UI change");
                updateOrientation(config);
                mGroupPreview.getViewTreeObserver().removeGlobalOnLayoutListener(mPreviewGlobalLayoutListener);
            }
        };
        mGroupPreview.getViewTreeObserver().addOnGlobalLayoutListener(mPreviewGlobalLayoutListener);
    }

    /**
     * Only logs and calls the superclass.
     */
    @Override
    protected void onStart() {
        NikoLog.d(Topic.ANDROID, TAG, "onStart");
        super.onStart();
    }

    /**
     * Tears down in order: on touch builds the call is cancelled first, then the manager is
     * released, the preview is stopped, fields and views are set to null, all four loaders are
     * destroyed, and the container's parent is emptied before the superclass runs. The delayed
     * door runnable checks mIncomingCallManager for null because it may still fire after this.
     */
    @Override
    public void onDestroy() {
        NikoLog.d(Topic.ANDROID, TAG, "onDestroy");

        if(BuildConfig.IS_TOUCH) mIncomingCallManager.cancelCall();
        mIncomingCallManager.onDestroy();
        mIncomingCallManager = null;
        mHandler = null;

        mPreviewGlobalLayoutListener = null;

        Application.sInCall = false;

        if(mPreviewView != null) {
            mPreviewView.setVisibility(View.GONE);
            mPreviewView.onPause();
        }

        mBtnManualaction = null;
        mBtnManualactionIcon = null;
        mBtnManualactionLabel = null;
        mBtnOpendoor = null;
        mBtnOpendoorIcon = null;
        mBtnOpendoorLabel = null;
        mBtnVolumeSeekBar = null;

        mCallState = null;
        mDoorlockState = null;
        mManualactionState = null;
        mMicState = null;
        mPreviewView = null;
        mGroupPreview = null;
        mVideoDisplay = null;
        mButton = null;
        mChime = null;
        mVds = null;
        mDoorlock = null;
        mManualAction = null;

        if (getSupportLoaderManager() != null) {
            getSupportLoaderManager().destroyLoader(LOADER_VDS);
            getSupportLoaderManager().destroyLoader(LOADER_CHIME);
            getSupportLoaderManager().destroyLoader(LOADER_DOORLOCK);
            getSupportLoaderManager().destroyLoader(LOADER_MANUALACTION);
        }

        ((RelativeLayout)mGroupContainer.getParent()).removeAllViews();
        mGroupContainer = null;

        super.onDestroy();
    }


    /**
     * Restarts the preview only once the VDS is loaded; on the first resume mVds is usually still
     * null, and onVdsLoaded starts the preview instead.
     */
    @Override
    protected void onResume() {
        NikoLog.d(Topic.ANDROID, TAG, "onResume");

        Application.sInCall = true;
        super.onResume();

        NikoLog.d(Topic.ANDROID, TAG, "Checking if we can resume video");

        if(mPreviewView != null && mVds != null) {
            NikoLog.d(Topic.ANDROID, TAG, "Time to resume!");
            mPreviewView.start(mVds);
        }

        mIncomingCallManager.onResume();
    }

    /**
     * Clears the in-call flag and pauses the preview before the manager and the superclass pause.
     */
    @Override
    protected void onPause() {
        NikoLog.d(Topic.ANDROID, TAG, "onPause");
        Application.sInCall = false;

        NikoLog.d(Topic.ANDROID, TAG, "Checking if we should pause the preview");
        if(mPreviewView != null) {
            NikoLog.d(Topic.ANDROID, TAG, "Pausing video");
            mPreviewView.onPause();
        }

        mIncomingCallManager.onPause();
        super.onPause();
    }

    /**
     * When the user started the manual action from this screen and it is still running, it is
     * switched off as the screen stops, so a light started for the call does not stay on.
     */
    @Override
    protected void onStop() {
        NikoLog.d(Topic.ANDROID, TAG, "onStop");

        if (mManualactionState == StartStopActionState.Started && mActionControlled)
            sendCommand(mManualAction, false);

        super.onStop();
    }

    /**
     * Back does not finish the activity directly; it goes through the same ignore/cancel path as
     * the ignore button.
     */
    @Override
    public void onBackPressed() {
        NikoLog.d(Topic.USER_INPUT, TAG, "onBackPressed");
        mIncomingCallManager.onIgnoreCancel();
    }

    /**
     * Adds the wake and unlock flags again when the window attaches, together with keep-screen-on,
     * so the display stays lit for the whole call.
     */
    @Override
    public void onAttachedToWindow() {
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }
    // endregion


    // region Data
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds one selection query per loader id. The VDS query matches on vid and sorts by
        // name; the three action queries match on id and system. Integer ids are turned into
        // strings by concatenation with "", for example chime id 7 gives "7". An unknown id
        // returns null.
        NikoLog.d(TAG, "onCreateLoader");
        CursorLoader loader = null;
        String where;

        switch (id) {
            case LOADER_VDS:
                where = "vid = ?";
                String[] args2 = { mVdsId };
                loader = new CursorLoader(this,
                        VdsContentProvider.CONTENT_URI,
                        null,
                        where,
                        args2,
                        "name");
                break;
            case LOADER_CHIME:
                where = "id = ? AND system = ?";
                String[] args5 = { "" + mChimeId, getSystem() };
                loader = new CursorLoader(this,
                        ActionsContentProvider.CONTENT_URI,
                        null,
                        where,
                        args5,
                        null);
                break;
            case LOADER_DOORLOCK:
                where = "id = ? AND system = ?";
                // Reads the door-lock id from the button metadata; this loader is started only
                // when that key exists.
                String[] args3= { "" + mButton.metadata.get("lock-act-1"), getSystem() };
                loader = new CursorLoader(this,
                        ActionsContentProvider.CONTENT_URI,
                        null,
                        where,
                        args3,
                        null);
                break;
            case LOADER_MANUALACTION:
                where = "id = ? AND system = ?";
                String[] args4 = { "" + mButton.metadata.get("x-act-1"), getSystem() };
                loader = new CursorLoader(this,
                        ActionsContentProvider.CONTENT_URI,
                        null,
                        where,
                        args4,
                        null);
                break;
        }

        return loader;
    }

    /**
     * Takes the first row of each result; an empty cursor leaves the model untouched except for
     * the door and manual actions, which are then marked NotAvailable.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        NikoLog.d(TAG, "onLoadFinished");
        switch (loader.getId()) {
            case LOADER_VDS:
                data.moveToFirst();
                if (data.getCount() != 0) {
                    mVds = new Vds();
                    mVds.constructFromCursor(data);
                    onVdsLoaded();
                }
                break;
            case LOADER_CHIME:
                data.moveToFirst();
                if(data.getCount() != 0) {
                    // The chime command is sent only for the first delivered row; later deliveries
                    // of the same loader are ignored, so the chime rings once per screen.
                    if(mChime == null){
                        mChime = new Action();
                        mChime.constructFromCursor(data);
                        sendCommand(mChime);
                    }
                }
                break;
            case LOADER_DOORLOCK:
                data.moveToFirst();
                if (data.getCount() != 0) {
                    mDoorlock = new Action();
                    mDoorlock.constructFromCursor(data);
                    // Only a Loading state is promoted to Loaded, so a redelivered cursor after
                    // the door was opened keeps the Executed state.
                    if (mDoorlockState == ActionState.Loading) mDoorlockState = ActionState.Loaded;
                } else {
                    mDoorlockState = ActionState.NotAvailable;
                }
                updateActionControls();
                break;
            case LOADER_MANUALACTION:
                data.moveToFirst();
                if (data.getCount() != 0) {
                    mManualAction = new Action();
                    mManualAction.constructFromCursor(data);
                    // Values above 50 count as on: a value of 100 gives Started, while 50 or 0
                    // gives Stopped. A value change that reaches the loader after a click is what
                    // flips the button, because the click handler leaves this state unchanged.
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
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    // endregion


    // region UI Updates
    private void updateActionControls() {
        // Loading has no break, so it falls through into NotAvailable and shows the same disabled
        // button and not-assigned label while the query runs.
        switch (mDoorlockState) {
            case Loading:
                mBtnOpendoor.setClickable(false);
                mBtnOpendoor.setEnabled(false);
                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);
            case NotAvailable:
                mBtnOpendoor.setClickable(false);
                mBtnOpendoor.setEnabled(false);
                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);
                mBtnOpendoorLabel.setText(getString(R.string.nacs_txt_settings_nodoorlocksassigned).toLowerCase());
                break;
            case Loaded:
                // Loaded is the only state in which the door button both looks enabled and accepts
                // clicks; Executed stays enabled but ignores clicks, showing the unlocked icon.
                mBtnOpendoor.setVisibility(View.VISIBLE);
                mBtnOpendoor.setEnabled(true);
                mBtnOpendoor.setClickable(true);
                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_locked);
                mBtnOpendoorLabel.setText(getString(R.string.nacs_btn_opendoor).toLowerCase());
                break;
            case Executed:
                mBtnOpendoor.setVisibility(View.VISIBLE);
                mBtnOpendoor.setEnabled(true);
                mBtnOpendoor.setClickable(false);
                mBtnOpendoorIcon.setImageResource(R.drawable.ico_call_door_unlocked);
                mBtnOpendoorLabel.setText(getString(R.string.nacs_btn_doorunlocked).toLowerCase());
                break;
        }
        switch (mManualactionState) {
            // Same fall-through as the door button: while loading, the manual action button shows
            // the not-assigned label.
            case Loading:
                mBtnManualaction.setClickable(false);
                mBtnManualaction.setEnabled(false);
                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);
            case NotAvailable:
                mBtnManualaction.setClickable(false);
                mBtnManualaction.setEnabled(false);
                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);
                mBtnManualactionLabel.setText(getString(R.string.nacs_txt_settings_nomanualactionassigned).toLowerCase());
                break;
            case Started: {
                String name = mManualAction.getName();
                // Names starting with the "#call#" prefix have those 6 characters removed for
                // display, so "#call#Garden" is shown as "garden".
                if(name.startsWith("#call#")) name = name.substring(6);
                mBtnManualaction.setVisibility(View.VISIBLE);
                mBtnManualaction.setEnabled(true);
                mBtnManualaction.setClickable(true);
                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights_active);
                mBtnManualactionLabel.setText(name.toLowerCase());
                break;
            }
            case Stopped:
            { String name = mManualAction.getName();
                if(name.startsWith("#call#")) name = name.substring(6);
                mBtnManualaction.setVisibility(View.VISIBLE);
                mBtnManualaction.setEnabled(true);
                mBtnManualaction.setClickable(true);
                mBtnManualactionIcon.setImageResource(R.drawable.ico_call_lights);
                mBtnManualactionLabel.setText(name.toLowerCase());
                break; }
        }

        LinearLayout.LayoutParams doorParams = (LinearLayout.LayoutParams) mBtnOpendoor.getLayoutParams();
        LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) mBtnManualaction.getLayoutParams();
        // Portrait uses the taller button height for both action buttons; landscape and any other
        // orientation use the normal height.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
            doorParams.height = (int) getResources().getDimension(R.dimen.nacs_call_btn_height_bigger);
        else
            doorParams.height = (int) getResources().getDimension(R.dimen.nacs_call_btn_height);

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
            actionParams.height = (int) getResources().getDimension(R.dimen.nacs_call_btn_height_bigger);
        else
            actionParams.height = (int) getResources().getDimension(R.dimen.nacs_call_btn_height);

        mBtnOpendoor.setLayoutParams(doorParams);
        mBtnManualaction.setLayoutParams(actionParams);
    }

    /**
     * Redraws the mute button from mMicState and shows or hides the volume and mute buttons from
     * mCallState. Disabled is drawn like Unmuted. While ringing both buttons are hidden; after
     * accepting, mute is shown and the volume button is shown only in landscape.
     */
    private void updateVolumeControls() {
        switch (mMicState) {
            case Muted:
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    mBtnMuteLabel.setText(getString(R.string.nacs_btn_unmute_me).toLowerCase());
                    NikoLog.d(TAG, "Volume: Muted");
                } else {
                    mBtnMuteLabel.setText(getString(R.string.nacs_btn_unmute_me).toLowerCase());
                    NikoLog.d(TAG, "Volume: Muted");
                }
                mBtnMuteIcon.setImageResource(R.drawable.btn_muted);
                break;
            case Disabled:
            case Unmuted:
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    mBtnMuteLabel.setText(getString(R.string.nacs_btn_mute_me).toLowerCase());
                    NikoLog.d(TAG, "Volume: Unmuted");
                } else {
                    mBtnMuteLabel.setText(getString(R.string.nacs_btn_mute_me).toLowerCase());
                    NikoLog.d(TAG, "Volume: Unmuted");
                }
                mBtnMuteIcon.setImageResource(R.drawable.btn_mute);
                break;
        }
        switch (mCallState) {
            case Ringing:
                mBtnVolume.setVisibility(View.GONE);
                mBtnMute.setVisibility(View.GONE);
                NikoLog.d(TAG, "Volume: ringing");
                break;
            case Accepted:
                NikoLog.d(TAG, "Volume: accepted");
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                    mBtnVolume.setVisibility(View.GONE);
                else
                    mBtnVolume.setVisibility(View.VISIBLE);
                mBtnMute.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * While the call is still ringing, it fills the incoming-call text with the station and button
     * names, lays out the screen and hands the VDS to the manager; once the call is accepted these
     * steps are skipped. The preview is started in both cases.
     */
    private void onVdsLoaded() {
        NikoLog.d(TAG, "isCallAccepted = " + mIncomingCallManager.isCallAccepted());
        if(!mIncomingCallManager.isCallAccepted()) {
            mTxtIncomingCall.setText(getString(R.string.nacs_txt_incomingcall) + "\n" + mVds.getName() + " " + mButton.bname);
            updateOrientation(getResources().getConfiguration());
            mIncomingCallManager.setVds(mVds, mButton);
        }

        if(mPreviewView != null)
            mPreviewView.start(mVds);
    }
    // endregion


    // region Clicks
    @OnClick(R.id.btn_ignore)
    void onIgnoreCancelClick(){
        // Routes to the manager, which decides whether this ignores a ringing call or ends an
        // accepted one.
        NikoLog.d(Topic.USER_INPUT, TAG, "onIgnoreCancelClick");
        mIncomingCallManager.onIgnoreCancel();
    }

    /**
     * Flips between Muted and Unmuted, redraws, then tells the manager; while still Disabled the
     * click does nothing.
     */
    @OnClick(R.id.btn_mute)
    void onMuteUnmuteClick() {
        NikoLog.d(Topic.USER_INPUT, TAG, "onMuteUnmuteClick");

        if (mMicState == VolumeState.Disabled) return;
        if (mMicState == VolumeState.Muted) mMicState = VolumeState.Unmuted;
        else mMicState = VolumeState.Muted;
        updateVolumeControls();

        mIncomingCallManager.setMute(mMicState == VolumeState.Muted);
    }

    /**
     * Accepting replaces the preview with a live VideoDisplay: the preview is paused and hidden,
     * the call is accepted, the volume bar is linked to its icon, the ignore button is relabelled
     * as stop, and the microphone starts Unmuted so the mute button becomes active.
     */
    @OnClick(R.id.btn_accept_call)
    void onAcceptCallClick() {
        NikoLog.d(Topic.USER_INPUT, TAG, "onAcceptCallClick");

        if(mPreviewView != null) {
            mPreviewView.onPause();
            mPreviewView.setVisibility(View.GONE);
        }
        mIncomingCallManager.acceptCall();

        mCallState = CallState.Accepted;
        mBtnVolumeSeekBar.init(mBtnVolumeIcon);

        mBtnAcceptCall.setVisibility(View.GONE);
        mTxtIncomingCall.setVisibility(View.GONE);
        mBtnIgnoreLabel.setText(getString(R.string.nacs_btn_stopcall).toLowerCase());

        if (mVideoContainer != null) {
            // A new VideoDisplay is created and added on every accept and fills the video
            // container.
            mVideoDisplay = new VideoDisplay(this);
            mVideoDisplay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mVideoContainer.addView(mVideoDisplay);
        }

        if(mPreviewView != null)
            mPreviewView.onPause();

        mMicState = VolumeState.Unmuted;
        updateVolumeControls();
    }

    /**
     * Works only until the door is opened once: it sends the door-lock toggle and marks it
     * Executed. A call that is still ringing is accepted, reported as door opened and cancelled at
     * once, and the accept button is disabled. Five seconds later the screen goes through the
     * ignore/cancel path.
     */
    @OnClick(R.id.btn_opendoor)
    void onOpenDoorClick() {
        if (mDoorlockState != ActionState.Executed) {
            sendCommand(mDoorlock);
            mDoorlockState = ActionState.Executed;

            if(!mIncomingCallManager.isCallAccepted()) {
                mIncomingCallManager.acceptCall();
                mIncomingCallManager.onDoorOpened();
                mIncomingCallManager.cancelCall();
                mBtnAcceptCall.setEnabled(false);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guards against the activity having been destroyed during the 5000 ms wait,
                    // since onDestroy sets the manager to null.
                    if (mIncomingCallManager != null)
                        mIncomingCallManager.onIgnoreCancel();
                }
            }, 5000);
        }
    }

    /**
     * Sends an explicit on or off command from the loaded state and records that the user
     * controlled the action; in Loading or NotAvailable nothing is sent.
     */
    @OnClick(R.id.btn_manualaction)
    void onManualactionClick() {
        NikoLog.d(Topic.USER_INPUT, TAG, "onManualactionClick");

        if (mManualactionState == StartStopActionState.Stopped) {
            sendCommand(mManualAction, true);
            mActionControlled = true;
        } else if (mManualactionState == StartStopActionState.Started) {
            sendCommand(mManualAction, false);
            mActionControlled = true;
        }
    }
    // endregion


    // region Commands
    private void sendCommand(Action action) {
        // Toggles from the stored value: 50 or less sends true, for example 0 gives true and 100
        // gives false. Unlike the two-argument overload, this goes through ActionCommandsHandler
        // with a delay of 0.
        NikoLog.d(TAG, "sendCommand: " + action.getName());
        ActionCommandsHandler handler = new ActionCommandsHandler(this);
        Bundle data = ExecuteActionsCommand.createToggleBundle(action.getId(), (action.getValue() <= 50));
        handler.sendDelayedAction(action.getId(), data, 0);
    }

    /**
     * Sends the given on/off state directly through the network manager singleton, passing the
     * same bundle as both command data and result data.
     */
    private void sendCommand(Action action, boolean state) {
        NikoLog.d(TAG, "sendCommand: " + action.getName());
        Bundle data = ExecuteActionsCommand.createToggleBundle(action.getId(), state);
        NikoNetworkManager.getInstance().startCommandForResult(5, ExecuteActionsCommand.class, data, data);
    }
    // endregion


    // region Resizing
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Defers the re-layout to the next global layout pass, when the views have their new
        // sizes. The listener removes itself first so it runs once per change, and large screens
        // are again forced to landscape.
        NikoLog.d(TAG, "Configuration changed");
        super.onConfigurationChanged(newConfig);

        mGroupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                mGroupContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (ScreenUtils.smallestScreenWidthDp(IncomingCallActivity.this) >= 720) newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
                updateOrientation(newConfig);
            }
        });
    }

    /**
     * Applies the orientation in two passes. It first moves the containers and buttons and resets
     * the group and preview block to MATCH_PARENT, then, after the next layout, shrinks the
     * preview block to 4:3 and sizes the group around it. The incoming-call text is shown only in
     * landscape.
     */
    private void updateOrientation(Configuration newConfig) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "updateOrientation " + newConfig);
        mOrientation = newConfig.orientation;

        repositionContainers();
        repositionButtons();

        RelativeLayout.LayoutParams relGroupParams = (RelativeLayout.LayoutParams) mGroupContainer.getLayoutParams();
        RelativeLayout.LayoutParams relVideoParams = (RelativeLayout.LayoutParams) mGroupPreview.getLayoutParams();
        relVideoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        relVideoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams frameVideoParams = (FrameLayout.LayoutParams) mBlockPreviewContainer.getLayoutParams();
        frameVideoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frameVideoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        relGroupParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        relGroupParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mGroupContainer.setLayoutParams(relGroupParams);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTxtIncomingCall.setVisibility(View.VISIBLE);
        } else {
            mTxtIncomingCall.setVisibility(View.GONE);
        }

        mBlockPreviewContainer.setLayoutParams(frameVideoParams);
        mGroupContainer.requestLayout();
        mGroupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fit the preview block to a 4:3 aspect ratio within the preview group
                int modWidth = mGroupPreview.getWidth();
                int modHeight = mGroupPreview.getHeight();
                double ratio = (float)modWidth/(float)modHeight;
                int blockWidth = modWidth;
                int blockHeight = modHeight;
                // For a 1000×600 preview the ratio is about 1.67, so the width shrinks to 600×4/3
                // = 800. For 720×1000 the ratio is 0.72, so the height shrinks to 720/(4/3) = 540.
                // An exact 4:3 area is left unchanged.
                if(ratio > 4/3f) {
                    blockWidth = (int) ((double) modHeight * (4/3f));
                }
                if(ratio < 4/3f) {
                    blockHeight = (int) ((double) modWidth / (4/3f));
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBlockPreviewContainer.getLayoutParams();
                params.width = blockWidth;
                params.height = blockHeight;
                mBlockPreviewContainer.setLayoutParams(params);
                mBlockPreviewContainer.requestLayout();

                RelativeLayout.LayoutParams relGroupParams = (RelativeLayout.LayoutParams) mGroupContainer.getLayoutParams();
                // In portrait the buttons sit below the preview, so their height is added; in
                // landscape they sit beside it and the group is as tall as the block. Vertical
                // padding is added in both cases.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    relGroupParams.height = blockHeight;
                else
                    relGroupParams.height = blockHeight + mGroupButtons.getHeight();

                relGroupParams.height += mGroupContainer.getPaddingTop() + mGroupContainer.getPaddingBottom();
                mGroupContainer.setLayoutParams(relGroupParams);
                mGroupContainer.requestLayout();
                mGroupContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Landscape places the preview left of a fixed-width, full-height button column with vertical
     * controls; portrait places the preview above a full-width button row with horizontal controls
     * and sets the call and ignore widths to 0. A rule value of 0 clears that rule. Any other
     * orientation leaves all params as they were.
     */
    private void repositionContainers() {
        RelativeLayout.LayoutParams relVideoParams = (RelativeLayout.LayoutParams) mGroupPreview.getLayoutParams();
        RelativeLayout.LayoutParams buttonsParams = (RelativeLayout.LayoutParams) mGroupButtons.getLayoutParams();
        LinearLayout.LayoutParams callParams = (LinearLayout.LayoutParams) mContainerCall.getLayoutParams();
        LinearLayout.LayoutParams btnIgnoreParams = (LinearLayout.LayoutParams) mBtnIgnore.getLayoutParams();

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            relVideoParams.addRule(RelativeLayout.LEFT_OF, mGroupButtons.getId());
            relVideoParams.addRule(RelativeLayout.ABOVE, 0);

            buttonsParams.width = (int) getResources().getDimension(R.dimen.nacs_call_btn_width);
            buttonsParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            mContainerControl.setOrientation(LinearLayout.VERTICAL);

            callParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            btnIgnoreParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            relVideoParams.addRule(RelativeLayout.LEFT_OF, 0);
            relVideoParams.addRule(RelativeLayout.ABOVE, mGroupButtons.getId());

            buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            buttonsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            buttonsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            mContainerControl.setOrientation(LinearLayout.HORIZONTAL);

            callParams.width = 0;
            btnIgnoreParams.width = 0;
        }

        mGroupPreview.setLayoutParams(relVideoParams);
        mGroupButtons.setLayoutParams(buttonsParams);
        mContainerCall.setLayoutParams(callParams);
        mBtnIgnore.setLayoutParams(btnIgnoreParams);
    }


    /**
     * Moves the action group between the top container (landscape) and the bottom container
     * (portrait), detaching it first because a view can have only one parent. The spacer is shown
     * only in landscape. The controls are then redrawn because their heights and visibility depend
     * on mOrientation.
     */
    private void repositionButtons() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((ViewGroup) mGroupActions.getParent()).removeView(mGroupActions);
            mContainerActionsTop.addView(mGroupActions);
            mWeight.setVisibility(View.VISIBLE);
        }
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ((ViewGroup) mGroupActions.getParent()).removeView(mGroupActions);
            mContainerActionsBottom.addView(mGroupActions);
            mWeight.setVisibility(View.GONE);
        }
        updateVolumeControls();
        updateActionControls();
    }
    // endregion


    // region Enums
    enum VolumeState {
        /**
         * Microphone state; Disabled covers the time before a call is accepted.
         */
        Disabled,
        Unmuted,
        Muted
    }

    /**
     * State of the manual action button; Started and Stopped come from the loaded action value and
     * need mManualAction to be set.
     */
    public enum StartStopActionState {
        Loading,
        NotAvailable,
        Stopped,
        Started
    }

    /**
     * State of the door-lock button; Executed is reached only by clicking the door button and is
     * not left again.
     */
    public enum ActionState {
        Loading,
        NotAvailable,
        Loaded,
        Executed
    }

    /**
     * Only Ringing and Accepted exist; accepting is the single transition.
     */
    enum CallState {
        Ringing,
        Accepted
    }
    // endregion
}
