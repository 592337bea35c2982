/*
 * Pages hold the PageChange that opened them and read their extras from it, falling back to their
 * arguments after a restore. They open further pages through the host NavigationActivity, and
 * every helper returns null when there is no such host.
 */
package be.quanovik.homecontrol.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.navigation.PageChange;

/**
 * A page of a NavigationActivity, opened through a PageChange.
 */
public abstract class NavigationFragment extends AbstractFragment {

    /**
     * Kept only in memory: after the fragment is recreated it is null until setEvent is called
     * again.
     */
    private PageChange mEvent;

    public void setEvent(PageChange event) {
        mEvent = event;
    }

    /**
     * The PageChange that opened this page; null after a restore.
     */
    public PageChange getEvent() {
        return mEvent;
    }

    /**
     * The extras of the PageChange that opened this page; after a restore (no event) its
     * arguments, which hold the same extras.
     */
    protected Bundle getEventExtras() {
        // For example, a page opened normally reads mEvent.getExtras(); the same page recreated
        // after a process restart has a null event and reads getArguments(), which may be null
        // too.
        return mEvent != null ? mEvent.getExtras() : getArguments();
    }

    /**
     * The host activity, or null when it is not a NavigationActivity.
     */
    public NavigationActivity getNavigationActivity() {
        // instanceof is false for null, so a detached fragment also gets null here and does not
        // throw.
        return getActivity() instanceof NavigationActivity ? (NavigationActivity) getActivity() : null;
    }

    /**
     * Opens another page in the host activity and returns it.
     */
    protected Fragment startPage(PageChange pageChange) {
        NavigationActivity activity = getNavigationActivity();
        // Gives null without opening anything when the host is missing or is another kind of
        // activity, so callers must allow for a null page.
        return activity != null ? activity.openPage(pageChange) : null;
    }

    /**
     * Key-ups reach the current page first; return true when handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
