/*
 * Base activity for screens that show pages as fragments inside one frame, using a drawer or tab
 * navigation handler chosen from the inflated layout. onCreate picks the layout by build flag,
 * binds views, creates the handler, registers a screen-off receiver and a SIP registration-status
 * listener, and seeds the handler's connected state; onDestroy undoes the receiver, the handler
 * and the listener. openPage builds or reuses a fragment keyed by class name plus encoded extras
 * and tracks the current and previous fragments, which onBackPressed consults. While resumed, the
 * activity is registered on the event bus, and SyncProgress events drive the snackbar's progress
 * bar, step text and message, hiding it one second after completion.
 */
package be.quanovik.homecontrol.activities;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.events.SyncProgress;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoLoginFragment;
import be.quanovik.homecontrol.fragments.connection.StyleableNavigationFragment;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.navigation.DrawerNavigationHandler;
import be.quanovik.homecontrol.navigation.INavigationHandler;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.navigation.TabsNavigationHandler;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.SnackbarView;

import butterknife.ButterKnife;

import com.beldanix.vbyantisip.AmSipManager;
import com.beldanix.vbyantisip.AmsipService;
import com.squareup.otto.Subscribe;

import java.util.List;

public abstract class NavigationActivity extends AbstractActivity {

    private static final String TAG = "NavigationActivity";

    /**
     * Set when the screen turns off; nothing in this class resets it.
     */
    protected boolean wasScreenLocked = false;
    /**
     * On screen-off in touch builds, starts Touch1Activity with CLEAR_TOP. If that activity is
     * already in the task, the activities above it are closed.
     */
    protected BroadcastReceiver screenLockBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.log(TAG, "ACTION_SCREEN_OFF");
                wasScreenLocked = true;
                if(BuildConfig.IS_TOUCH) {
                    Intent i = new Intent(getApplicationContext(), Touch1Activity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        }
    };
    /**
     * Only one step of history is kept: setCurrentFragment shifts current into previous, and
     * stepBackFragment moves previous back and clears it.
     */
    protected Fragment mCurrentFragment;
    protected Fragment mPrevFragment;
    protected INavigationHandler mNavigationHandler;
    /**
     * Filled by the view binding and may be null before binding or after unbind, which most
     * snackbar methods check.
     */
    SnackbarView mSnackbarView;
    TextView mTxtSnackbarMessage;
    TextView mTxtSnackbarSteps;
    ProgressBar mSnackbarProgress;
    private AmSipManager.OnStatusChangedListener onStatusChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touch builds use the tabs layout without a toolbar. Other builds use the drawer layout
        // and install the toolbar as the action bar with an up button.
        if (BuildConfig.IS_TOUCH) {
            setContentView(R.layout.activity_home_tabs);
        } else {
            setContentView(R.layout.activity_home_drawer);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Binding must follow setContentView so the views it looks up exist.
        ButterKnife.bind(this);

        //Depending on the layout we get, choose a different navigation handler to manage header / menu / click events
        if (findViewById(R.id.nav_view) != null) {
            mNavigationHandler = new DrawerNavigationHandler();
        } else {
            mNavigationHandler = new TabsNavigationHandler();
        }
        // The second argument is true only when this activity is exactly HomeActivity, not a
        // subclass.
        mNavigationHandler.create(this, getClass().equals(HomeActivity.class));

        //When screen is locked and we are touch --> close and open touch only activity
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenLockBroadcastReceiver, filter);

        // Status updates arriving while paused are dropped, and onResume does not re-read the
        // status.
        onStatusChangedListener = new AmSipManager.OnStatusChangedListener() {

            @Override
            public void onStatusChanged(RegistrationStatus status) {
                if (!NavigationActivity.this.isPaused) {
                    boolean isConnected = status == RegistrationStatus.Connected;
                    mNavigationHandler.setNacsConnected(isConnected);
                }
            }
        };
        AmSipManager.addOnStatusChangedListeners(onStatusChangedListener);

        // Seeds the handler before any status callback arrives; a missing service counts as
        // disconnected.
        boolean connected = AmsipService.getService() != null && AmsipService.getService().getStatus().equals(RegistrationStatus.Connected);
        mNavigationHandler.setNacsConnected(connected);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered; any such exception is
        // swallowed here.
        try {
            if (screenLockBroadcastReceiver != null) {
                unregisterReceiver(screenLockBroadcastReceiver);
            }
        } catch (Exception e) {
        }

        mNavigationHandler.destroy();
        AmSipManager.removeOnStatusChangedListeners(onStatusChangedListener);
    }

    @Override
    protected void onRestart() {
        Logger.log(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus registration lasts only while resumed, so SyncProgress events are not received while
        // paused.
        BusProvider.getBus().register(this);
        // Outside remote mode, any snackbar left over from earlier is hidden on resume.
        if (!NikoNetworkManager.isInRemoteMode())
            hideSnackbar();

    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mNavigationHandler.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.log(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        mNavigationHandler.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("Menu item selected");
        // Up presses go to the handler first. If the handler does not consume them, or for any
        // other item, the default handling decides; && binds tighter than ||.
        return item.getItemId() == android.R.id.home && mNavigationHandler.onUpPressed() || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Logger.log(TAG, "onBackPressed()");

        // Leaving the login page when the previous page was not the connection info page opens the
        // connection info page instead of popping the back stack. It passes remote retry off and
        // the login page's current style.
        if (getCurrentFragment() != null && getCurrentFragment().getClass() == ConnectionInfoLoginFragment.class && getPreviousFragment() != null && getPreviousFragment().getClass() != ConnectionInfoFragment.class) {
            //skip "loading" connection fragment when back-ing from login
            Bundle bundle = new Bundle();
            bundle.putBoolean("shouldTryRemote", false);
            bundle.putInt("style", ((ConnectionInfoLoginFragment) getCurrentFragment()).getCurrentType());
            openPage(new PageChange(ConnectionInfoFragment.class, bundle));
            return;
        }
        // Back is swallowed entirely on the connection page while it is in splash style.
        if (getCurrentFragment() != null && getCurrentFragment().getClass() == ConnectionInfoFragment.class && ((StyleableNavigationFragment) getCurrentFragment()).getCurrentType() == StyleableNavigationFragment.TYPE_SPLASH_SCREEN) {
            //do nothing when back-ing on connection screen for remote mode
            return;
        }
        super.onBackPressed();
    }

    /**
     * Display the home view.
     */
    public void showHome() {
        // The control page opens as a top-level page that is kept off the back stack, so openPage
        // also clears existing entries.
        openPage(new PageChange(ControlFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * True if any fragment the manager currently holds is a SettingsFragment; null list entries
     * are skipped.
     */
    protected boolean isComingFromSettingsFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment aFragmentList : fragmentList) {
            if (aFragmentList != null && aFragmentList.getClass() == SettingsFragment.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encode a Bundle object
     *
     * @param b The Bundle to encode
     * @return The String representation for given Bundle
     */
    private String encodeBundle(final Bundle b) {
        // Writes key:value pairs followed by commas and encodes nested bundles recursively. For
        // example, {id=3} gives "id:3," and {a={b=1}} gives "a:b:1,,".
        StringBuilder enc = new StringBuilder();
        for (String k : b.keySet()) {
            Object val = b.get(k);
            enc.append(k).append(":");
            if (val instanceof Bundle) {
                val = encodeBundle(b.getBundle(k));
            }
            enc.append(val).append(",");
        }
        return enc.toString();
    }


    public Fragment openPage(PageChange event) {
        Log.d(TAG, "openPage: " + event);
        // Same page class with the same extras maps to one tag. For example, ControlFragment
        // without extras gives "ControlFragment:".
        String tag = event.getPage().getSimpleName() + ":" + (event.getExtras() != null ? encodeBundle(event.getExtras()) : "");
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag(tag);
        // An already attached fragment with this tag is only made current; no transaction runs and
        // the event's flags are ignored.
        if (existing != null && existing.isAdded()) {
            setCurrentFragment(existing);
            return existing;
        }

        // A fragment found by tag but not added is reused as is; otherwise a new one is created by
        // reflection with the extras as arguments. A failure returns null and leaves the current
        // fragment unchanged.
        if (existing == null) {
            try {
                existing = (Fragment) event.getPage().newInstance();
                existing.setArguments(event.getExtras());
                if (existing instanceof NavigationFragment) {
                    ((NavigationFragment) existing).setEvent(event);
                }
            } catch (Exception e) {
                return null;
            }
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.framelayout, existing, tag);
        // Unless skipped, the replacement is recorded under the same tag so back undoes it.
        if (!event.hasFlag(PageChange.FLAG_SKIP_FROM_BACKSTACK)) {
            ft.addToBackStack(tag);
        }

        // Top-level pages pop every existing entry; with 3 entries, popBackStack is queued 3
        // times. Pops and the commit go on the same pending queue in order, so the pops run before
        // this replace.
        boolean clearStack = event.hasFlag(PageChange.FLAG_IS_TOPLEVEL) && fm.getBackStackEntryCount() >= 1;
        if (clearStack) {
            for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
                fm.popBackStack();
            }
        }

        // Allows the commit even after state was saved, at the cost of the change being lost on
        // restore.
        ft.commitAllowingStateLoss();

        // The current fragment is updated at once, although the transaction has only been
        // scheduled.
        setCurrentFragment(existing);
        return existing;
    }


    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    protected void setCurrentFragment(Fragment f) {
        // f must be non-null because its class is logged.
        NikoLog.d(Topic.ANDROID, TAG, "setCurrentFragment()" + String.valueOf(f.getClass()));
        mPrevFragment = mCurrentFragment;
        mCurrentFragment = f;
    }

    /**
     * Takes the last non-null fragment in the manager's list and makes it current only if it is
     * visible; otherwise both references stay unchanged.
     */
    protected void updateGetCurrentFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        Fragment fragment = null;
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i) != null)
                fragment = fragmentList.get(i);
        }
        if (fragment != null && fragment.isVisible())
            setCurrentFragment(fragment);
    }

    protected void stepBackFragment() {
        NikoLog.d(Topic.ANDROID, TAG, "stepBackFragment()");
        // A second call in a row sets the current fragment to null.
        mCurrentFragment = mPrevFragment;
        mPrevFragment = null;
    }

    /**
     * Derived NavigationActivities should call this method when a PageChange event occurs
     *
     * @param event         The PageChange
     */
    public void onPostPageChange(PageChange event) {
        if (event == null) {
            return;
        }

        // Shows the home icon and tells the handler whether the new page is top level.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mNavigationHandler.onTopLevelStateChanged(event.hasFlag(PageChange.FLAG_IS_TOPLEVEL));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Key-up goes first to the fragment in the main frame if it is a NavigationFragment. Only
        // an unhandled key, or any other fragment type, falls through to the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.framelayout);
        if (fragment == null) {
            return super.onKeyUp(keyCode, event);
        }
        if (!(fragment instanceof NavigationFragment)) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handled = ((NavigationFragment) fragment).onKeyUp(keyCode, event);
        if (handled) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void showSnackbar() {
        if (mSnackbarView == null) {
            return;
        }
        mSnackbarView.setVisibility(View.VISIBLE);
        mSnackbarProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void reset() {
        // Resetting just hides the snackbar.
        hideSnackbar();
    }

    public void hideSnackbar() {
        if (mSnackbarView == null) {
            return;
        }
        // hide() runs before the visibility change; the progress bar is made invisible separately.
        mSnackbarView.hide();
        mSnackbarView.setVisibility(View.INVISIBLE);
        mSnackbarProgress.setVisibility(View.INVISIBLE);
    }

    public void updateSnackbarMessage(int stringResourceId) {
        if (mTxtSnackbarMessage == null) {
            return;
        }
        Logger.log("SOCKET-UI", "Updating snackbar copy");
        // Only this resource-id variant also calls show; the String variant below only changes the
        // text.
        mSnackbarView.show();
        mTxtSnackbarMessage.setText(stringResourceId);
    }

    public void updateSnackbarMessage(String text) {
        if (mTxtSnackbarMessage == null) {
            return;
        }
        Logger.log("SOCKET-UI", "Updating snackbar copy");
        mTxtSnackbarMessage.setText(text);
    }

    public void updateSnackbarProgress(int step, int totalSteps) {
        // Update progress bar
        int percentage = (int) (((float) step * 100) / (float) totalSteps);

        // On API 15 and later the bar animates to the new value over 240 ms, slowing toward the
        // end; older versions set it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mSnackbarProgress, "progress", percentage);
            progressAnimator.setDuration(240);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        } else {
            mSnackbarProgress.setProgress(percentage);
        }

        // Step text reads like "2/3".
        mTxtSnackbarSteps.setText(step + "/" + totalSteps);
    }

    public void onBtnDismissClick() {
        hideSnackbar();
    }

    public INavigationHandler getNavigationHandler() {
        return mNavigationHandler;
    }

    public Fragment getPreviousFragment() {
        return mPrevFragment;
    }

    @Subscribe
    public void onProgress(SyncProgress event) {
        Log.d(TAG, "onProgress " + event);
        // A done event finishes the sync display; any other event shows its progress against
        // SyncProgress's total.
        if (event.isDone) {
            onDone();
            return;
        }
        onProgress(event.progress, SyncProgress.getTotal());
    }

    private void onProgress(int step, int totalSteps) {
        if (mSnackbarView == null)
            return;
        // The snackbar is shown if hidden, then the bar, the step text and the synchronizing
        // message are updated.
        if (mSnackbarView.getVisibility() != View.VISIBLE)
            showSnackbar();
        updateSnackbarProgress(step, totalSteps);
        updateSnackbarMessage(R.string.feedback_sync_synchronizing);
    }

    private void onDone() {
        // Completion is shown only when the snackbar is already visible.
        if (mSnackbarView == null || mSnackbarView.getVisibility() != View.VISIBLE) {
            return;
        }

        updateSnackbarMessage(R.string.feedback_sync_completed);

        // new Handler() binds to the calling thread's looper, so the hide runs on that thread 1000
        // ms after the completed message is set.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSnackbar();
            }
        }, 1000);
    }
}
