/*
 * Drives page navigation through a row of tab buttons. create binds six buttons and the bar that
 * holds them, and each button click reaches onClick. onClick marks that tab selected, clears the
 * other five, and asks the activity to open the matching page as a top-level page with
 * FLAG_SKIP_FROM_BACKSTACK. The top-level flag only switches the action bar's up arrow, and up
 * always acts as the activity's back. The back, post-create, configuration, NACS and lock hooks do
 * nothing here.
 */
package be.quanovik.homecontrol.navigation;

import android.content.res.Configuration;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.fragments.control.FavoritesFragment;
import be.quanovik.homecontrol.fragments.energy.ConsumptionFragment;
import be.quanovik.homecontrol.fragments.home.HomeFragment;
import be.quanovik.homecontrol.fragments.nacs.AccessFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

public class TabsNavigationHandler implements INavigationHandler, View.OnClickListener {

    /**
     * The six buttons are bound in create, and their click listeners are attached by the binding,
     * not by this class.
     */
    @BindView(R.id.btn_home) View mBtnHome;
    @BindView(R.id.btn_control) View mBtnControl;
    @BindView(R.id.btn_favorites) View mBtnFavorites;
    @BindView(R.id.btn_energy) View mBtnEnergy;
    @BindView(R.id.btn_settings) View mBtnSettings;
    @BindView(R.id.btn_nacs) View mBtnNacs;
    /**
     * Returned as this handler's menu view.
     */
    @BindView(R.id.bottom_drawer) View mTabDrawer;

    private NavigationActivity mParentActivity;
    private boolean mIsTopLevel;

    // region Overridden functions

    @Override
    public void create(NavigationActivity activity, boolean isTopLevel) {
        mParentActivity = activity;
        mIsTopLevel = isTopLevel;

        ButterKnife.bind(this, mParentActivity);
        // Needs the activity's support action bar to exist, since onTopLevelStateChanged writes to
        // it.
        onTopLevelStateChanged(mIsTopLevel);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onTopLevelStateChanged(boolean isTopLevel) {
        mIsTopLevel = isTopLevel;
        // The up arrow shows only off top-level pages, while the home button is enabled in both
        // cases.
        mParentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(!mIsTopLevel);
        mParentActivity.getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // No action
    }

    @Override
    public void onPostCreate() {
        // No action
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No action
    }

    @Override
    public boolean onUpPressed() {
        // Up always becomes the activity's back press and is reported as handled.
        mParentActivity.onBackPressed();
        return true;
    }

    @Override
    public View getMenuDrawer() {
        return mTabDrawer;
    }

    @Override
    public void setNacsConnected(boolean connected) {
        // No action
    }

    @Override
    public void setLock(boolean enabled) {
        // No action
    }

    // endregion

    // region Other public methods

    public void setCurrentTabControl() {
        // Each setCurrentTab method writes all six buttons, so exactly one stays selected and any
        // earlier selection is cleared.
        mBtnHome.setSelected(false);
        mBtnControl.setSelected(true);
        mBtnFavorites.setSelected(false);
        mBtnEnergy.setSelected(false);
        mBtnSettings.setSelected(false);
        mBtnNacs.setSelected(false);
    }

    public void setCurrentTabFavorites() {
        mBtnHome.setSelected(false);
        mBtnControl.setSelected(false);
        mBtnFavorites.setSelected(true);
        mBtnEnergy.setSelected(false);
        mBtnSettings.setSelected(false);
        mBtnNacs.setSelected(false);
    }

    public void setCurrentTabEnergy() {
        mBtnHome.setSelected(false);
        mBtnControl.setSelected(false);
        mBtnFavorites.setSelected(false);
        mBtnEnergy.setSelected(true);
        mBtnSettings.setSelected(false);
        mBtnNacs.setSelected(false);
    }

    public void setCurrentTabSettings() {
        mBtnHome.setSelected(false);
        mBtnControl.setSelected(false);
        mBtnFavorites.setSelected(false);
        mBtnEnergy.setSelected(false);
        mBtnSettings.setSelected(true);
        mBtnNacs.setSelected(false);
    }

    public void setCurrentTabNacs() {
        mBtnHome.setSelected(false);
        mBtnControl.setSelected(false);
        mBtnFavorites.setSelected(false);
        mBtnEnergy.setSelected(false);
        mBtnSettings.setSelected(false);
        mBtnNacs.setSelected(true);
    }

    // endregion

    // region Listeners

    // region View.OnClickListener
    @Override
    public void onClick(View view) {
        PageChange change;
        // The clicked view is compared with each bound button in turn; mBtnControl and any
        // unmatched view fall to the last branch and open ControlFragment.
        if (mBtnFavorites.equals(view)) {
            // Every tab page carries both flags, 1 | 2 = 3.
            change = new PageChange(FavoritesFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            setCurrentTabFavorites();
        }
        else if (mBtnEnergy.equals(view)) {
            change = new PageChange(ConsumptionFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            setCurrentTabEnergy();
        }
        else if (mBtnSettings.equals(view)) {
            change = new PageChange(SettingsFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            setCurrentTabSettings();
        }
        else if (mBtnNacs.equals(view)) {
            change = new PageChange(AccessFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            setCurrentTabNacs();
        }
        else if (mBtnHome.equals(view)) {
            change = new PageChange(HomeFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            // Home has no setCurrentTab method, so its selection is written out inline.
            mBtnHome.setSelected(true);
            mBtnControl.setSelected(false);
            mBtnFavorites.setSelected(false);
            mBtnEnergy.setSelected(false);
            mBtnSettings.setSelected(false);
            mBtnNacs.setSelected(false);
        }
        else {
            change = new PageChange(ControlFragment.class, PageChange.FLAG_SKIP_FROM_BACKSTACK | PageChange.FLAG_IS_TOPLEVEL);
            setCurrentTabControl();
        }

        // The page opens after the selection is updated, on every click.
        mParentActivity.openPage(change);
    }
    // endregion

    // endregion
}
