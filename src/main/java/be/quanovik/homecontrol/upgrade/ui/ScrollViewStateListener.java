/*
 * Callback ScrollStateScrollView calls each time a scroll ends at its bottom.
 */
package be.quanovik.homecontrol.upgrade.ui;

public interface ScrollViewStateListener {
    void onBottomReached();
}
