/*
 * Hosts the app's pages in R.id.framelayout and keeps the current page, the post-change step and
 * the selected tab in step with what is shown. Pages change in three ways: openPage, an intent
 * naming a page (at start or while running), and back presses that pop the fragment back stack.
 * openPage and the back-stack listener both end in onPageShown, which runs the post-change step
 * and selects the tab. Intent names are checked against a fixed list of six pages before any class
 * is loaded.
 */
package be.quanovik.homecontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.events.SyncProgress;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.fragments.control.FavoritesFragment;
import be.quanovik.homecontrol.fragments.energy.ConsumptionFragment;
import be.quanovik.homecontrol.fragments.nacs.AccessFragment;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.fragments.settings.UpgradeOngoingFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.navigation.TabsNavigationHandler;
import be.quanovik.homecontrol.utils.Log;

import com.squareup.otto.Subscribe;

/**
 * The app's main screen (launcher of the phone app). It opens the control page, or the page named
 * by the "class" extra (canonical class name, with PageChange "flags"), both at start and when an
 * intent reaches the running screen.
 */
public class HomeActivity extends NavigationActivity {

    private static final String TAG = "HomeActivity";
    /**
     * String extra with the page's class name as Class.getName() returns it.
     */
    private static final String EXTRA_CLASS = "class";
    /**
     * Int extra passed unchanged to PageChange; 0 when it is absent.
     */
    private static final String EXTRA_FLAGS = "flags";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finished when the terms still have to be accepted.
        if (isFinishing()) {
            return;
        }

        // Back presses pop pages without openPage: follow them.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.framelayout);
            // Only a shown page that differs from the current one is taken over, so a back-stack
            // change that leaves the same page shown does nothing.
            if (shown != null && shown != getCurrentFragment()) {
                setCurrentFragment(shown);
                // Pages that are not NavigationFragments, or that carry no event, still become
                // current but get no post-change step or tab selection.
                if (shown instanceof NavigationFragment && ((NavigationFragment) shown).getEvent() != null) {
                    onPageShown(((NavigationFragment) shown).getEvent());
                }
            }
        });

        // On a fresh start a page is opened here; after recreation the fragment manager has
        // already restored the shown page, which only needs to become current again.
        if (savedInstanceState == null) {
            // A page must be shown, or the connection page can't be opened over it.
            if (!openPageFromIntent(getIntent())) {
                showHome();
            }
        } else {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.framelayout);
            if (shown != null) {
                setCurrentFragment(shown);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the new intent, so later reads see the extras that opened this
        // page.
        setIntent(intent);
        // The result is ignored: an intent without a valid page leaves the current page shown.
        openPageFromIntent(intent);
    }

    @Override
    public Fragment openPage(PageChange event) {
        Fragment page = super.openPage(event);
        // Runs after super.openPage for every page opened through here, including pages opened
        // from intents.
        onPageShown(event);
        return page;
    }

    /**
     * Pages without a tab of their own, such as UpgradeOngoingFragment, select no tab.
     */
    private void onPageShown(PageChange event) {
        onPostPageChange(event);
        if (getNavigationHandler() instanceof TabsNavigationHandler) {
            selectTab((TabsNavigationHandler) getNavigationHandler(), event.getPage());
        }
    }

    /**
     * The bus finds subscribers among the registered object's own methods only, so the sync
     * progress that NavigationActivity shows is subscribed here.
     */
    @Subscribe
    @Override
    public void onProgress(SyncProgress event) {
        super.onProgress(event);
    }

    /**
     * Opens the page named by the intent's extras; false when it names none of the pages that the
     * app opens this way.
     */
    private boolean openPageFromIntent(Intent intent) {
        // A null intent, or one without the class extra, opens nothing.
        String name = intent != null ? intent.getStringExtra(EXTRA_CLASS) : null;
        if (name == null) {
            return false;
        }
        try {
            // Any name outside the list is logged and refused before Class.forName would load it.
            if (!isOpenedByIntent(name)) {
                Log.e(TAG, "No page " + name);
                return false;
            }
            // asSubclass throws ClassCastException for a class that is not a Fragment; both
            // failures are logged and reported as false.
            Class<? extends Fragment> page = Class.forName(name).asSubclass(Fragment.class);
            openPage(new PageChange(page, intent.getIntExtra(EXTRA_FLAGS, 0)));
            return true;
        } catch (ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "No page " + name, e);
            return false;
        }
    }

    /**
     * Matches Class.getName(), so "be.quanovik.homecontrol.fragments.control.ControlFragment" is
     * accepted while the simple name "ControlFragment" is not.
     */
    private static boolean isOpenedByIntent(String name) {
        Class<?>[] pages = {ControlFragment.class, FavoritesFragment.class, ConsumptionFragment.class,
                SettingsFragment.class, AccessFragment.class, UpgradeOngoingFragment.class};
        for (Class<?> page : pages) {
            if (page.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity, so only the exact listed classes select a tab; any other page leaves
     * the tabs unchanged.
     */
    private static void selectTab(TabsNavigationHandler tabs, Class<?> page) {
        if (page == ControlFragment.class) {
            tabs.setCurrentTabControl();
        } else if (page == FavoritesFragment.class) {
            tabs.setCurrentTabFavorites();
        } else if (page == ConsumptionFragment.class) {
            tabs.setCurrentTabEnergy();
        } else if (page == SettingsFragment.class) {
            tabs.setCurrentTabSettings();
        } else if (page == AccessFragment.class) {
            tabs.setCurrentTabNacs();
        }
    }
}
