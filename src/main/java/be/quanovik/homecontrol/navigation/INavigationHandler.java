/*
 * Contract the navigation activity uses to drive either drawer or tab navigation: create sets it
 * up, lifecycle and up/back events are passed to it, and it exposes its menu view plus NACS and
 * lock setters.
 */
package be.quanovik.homecontrol.navigation;

import android.content.res.Configuration;
import android.view.View;

import be.quanovik.homecontrol.activities.NavigationActivity;

public interface INavigationHandler {
    void create(NavigationActivity activity, boolean isTopLevel);
    void destroy();

    void onTopLevelStateChanged(boolean isTopLevel);
    void onBackPressed();
    void onPostCreate();
    void onConfigurationChanged(Configuration newConfig);
    boolean onUpPressed();

    View getMenuDrawer();

    void setNacsConnected(boolean connected);
    void setLock(boolean enabled);
}
