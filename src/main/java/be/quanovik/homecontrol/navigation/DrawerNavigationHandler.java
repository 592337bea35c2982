/*
 * Drives page navigation through a side navigation drawer. create binds the toolbar, drawer layout
 * and navigation view from the activity, registers this object as both drawer listener and menu
 * item listener, and builds an ActionBarDrawerToggle; the drawer callbacks below pass each event
 * on to that toggle. Selecting a menu item becomes a PageChange handed to the activity's openPage,
 * and then the drawer closes. The top-level flag decides whether the toolbar shows the drawer
 * indicator or an up arrow, and onUpPressed acts on that choice. create must run before the other
 * methods, since the toggle, the handler and the bound views are only set there.
 */
package be.quanovik.homecontrol.navigation;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.fragments.control.FavoritesFragment;
import be.quanovik.homecontrol.fragments.energy.ConsumptionFragment;
import be.quanovik.homecontrol.fragments.nacs.AccessFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Handler for the navigation drawer
 */
public class DrawerNavigationHandler implements INavigationHandler, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used by onTopLevelStateChanged.
     */
    private static final String TAG = "DrawerNavigationHandler";

    /**
     * Starts true, so until setNacsConnected reports otherwise the access icon depends only on
     * local mode.
     */
    private boolean nacsConnected = true;
    /**
     * Created in create on the calling thread; setNacsConnected posts through it so icon updates
     * run on that thread.
     */
    private Handler uiHandler;

    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Bound by ButterKnife.bind in create and used for every open, close, lock and state check
     * below.
     */
    @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @BindView(R.id.nav_view) NavigationView navigationView;

    private NavigationActivity mParentActivity;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Read by onDrawerStateChanged to keep the drawer indicator visible on top-level pages.
     */
    private boolean mIsTopLevel;

    // region Override functions

    @Override
    public void create(final NavigationActivity activity, boolean isTopLevel) {
        mParentActivity = activity;
        mIsTopLevel = isTopLevel;

        // Bind views
        ButterKnife.bind(this, mParentActivity);

        // Update the icon of the NACS menu item
        setNavAccessIcon();

        // Wire the navigationview to its listener
        navigationView.setNavigationItemSelectedListener(this);

        // Drawer toggle configuration
        drawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, 0, 0);
        // The handler, not the toggle, is the registered listener, so the toggle only learns of
        // drawer events through the forwarding callbacks below.
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Applies the initial indicator state; drawerToggle must already exist here because
        // onTopLevelStateChanged uses it.
        onTopLevelStateChanged(isTopLevel);

        // Used for running stuff on the UI thread
        uiHandler = new Handler();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onTopLevelStateChanged(boolean isTopLevel) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "onTopLevelStateChanged(): " + isTopLevel);

        mIsTopLevel = isTopLevel;

        // Off a top-level page the drawer indicator is turned off and the home-as-up arrow shown,
        // so onUpPressed acts as back instead of opening the drawer.
        if (!mIsTopLevel) {
            mParentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(false);
            mParentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else {
            // Only the indicator is turned back on; the home-as-up setting is left as it is.
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Index 3 means the access entry must stay the fourth item of the drawer menu. The unlocked
     * icon shows when NACS is disconnected or the app is not in local mode; for example, connected
     * but remote gives ico_unlocked, and only connected and local gives the selector.
     */
    private void setNavAccessIcon() {
        navigationView.getMenu().getItem(3).setIcon(!nacsConnected || !NikoNetworkManager.isInLocalMode()
                ? R.drawable.ico_unlocked
                : R.drawable.selector_tabbar_icon_access);
    }

    @Override
    public void onPostCreate() {
        // The toggle exists only after create; before that there is nothing to sync.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Nothing to do actually
    }

    @Override
    public boolean onUpPressed() {
        // With the drawer showing, up closes it; otherwise up opens it while the indicator is
        // enabled, or acts as the activity's back press when the up arrow is shown.
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        } else {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            } else {
                mParentActivity.onBackPressed();
            }
        }

        // The up press is reported as handled on every path.
        return true;
    }

    @Override
    public View getMenuDrawer() {
        return navigationView;
    }

    // endregion

    // region Public methods

    /**
     * Updates the icon in the navbar item of the NACS icon to the specified state
     * @param nacsConnected true if connected, false if not.
     */
    @Override
    public void setNacsConnected(final boolean nacsConnected) {
        // Both the field write and the icon refresh run on the handler's thread, so callers on
        // other threads never touch the menu directly; uiHandler is null until create has run.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DrawerNavigationHandler.this.nacsConnected = nacsConnected;
                setNavAccessIcon();
            }
        });
    }

    @Override
    public void setLock(boolean enabled) {
        // enabled means locked: the drawer is closed and then held closed so it cannot be swiped
        // open; false makes it swipeable again.
        boolean show = !enabled;
        if (show) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else {
            mDrawerLayout.closeDrawers();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    // endregion

    // region DrawerLayout.DrawerListener

    @Override
    public void onDrawerStateChanged(int newState) {
        // The toggle is updated first so its own drawer state stays current.
        drawerToggle.onDrawerStateChanged(newState);

        // The indicator shows while the drawer is moving, on any top-level page, or while the
        // drawer is open. Only an idle, closed drawer on a non-top-level page brings the up arrow
        // back; for example, on a detail page a drag shows the indicator, and letting the drawer
        // settle closed hides it again.
        boolean show = newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING;
        show = show || mIsTopLevel;
        show = show || mDrawerLayout.isDrawerOpen(GravityCompat.START);

        drawerToggle.setDrawerIndicatorEnabled(show);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerToggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerToggle.onDrawerClosed(drawerView);
    }

    // endregion

    // region NavigationView.OnNavigationItemSelectedListener

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Pick the page for the selected item
        PageChange change;

        // Each known item opens its fragment as a top-level page; any other id falls to
        // ControlFragment, the only choice that also carries FLAG_SKIP_FROM_BACKSTACK.
        switch (item.getItemId()) {
            case R.id.nav_favourites:
                change = new PageChange(FavoritesFragment.class, PageChange.FLAG_IS_TOPLEVEL);
                break;
            case R.id.nav_energy:
                change = new PageChange(ConsumptionFragment.class, PageChange.FLAG_IS_TOPLEVEL);
                break;
            case R.id.nav_settings:
                change = new PageChange(SettingsFragment.class, PageChange.FLAG_IS_TOPLEVEL);
                break;
            case R.id.nav_access:
                change = new PageChange(AccessFragment.class, PageChange.FLAG_IS_TOPLEVEL);
                break;
            default:
                change = new PageChange(ControlFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
                break;
        }

        // Open the new page
        mParentActivity.openPage(change);

        // Close the drawer
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }

        // Returning true marks the item as handled, so the navigation view shows it as selected.
        return true;
    }

    // endregion
}
