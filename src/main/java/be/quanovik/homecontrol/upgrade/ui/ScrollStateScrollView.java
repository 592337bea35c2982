/*
 * ScrollView that, on each scroll change, tells the listener set through
 * setScrollViewStateListener when the last child's bottom edge is visible; this repeats for every
 * scroll change that ends there, and with no listener only a log line is written.
 */
package be.quanovik.homecontrol.upgrade.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import be.quanovik.homecontrol.utils.Log;

public class ScrollStateScrollView extends ScrollView {

    private static final String TAG = "ScrollStateScrollView";

    protected ScrollViewStateListener mListener;

    public ScrollStateScrollView(Context context) {
        super(context);
    }

    public ScrollStateScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollStateScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewStateListener(ScrollViewStateListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        View view = getChildAt(getChildCount() - 1);
        // For a child spanning 0 to 1500 in a 500 px view scrolled to 1000, diff is 1500 - (500 +
        // 1000 + 0) = 0, so the bottom counts as reached.
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));

        if (diff <= 0) {
            if (mListener != null) {
                mListener.onBottomReached();
            }
            Log.d(TAG, "Bottom has been reached");
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
