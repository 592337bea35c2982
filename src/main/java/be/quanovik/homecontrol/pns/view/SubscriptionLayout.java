/*
 * A checkbox row for switching remote notifications on or off, with a progress bar that replaces
 * the checkbox while a change is pending. The layout is inflated into the view itself, then
 * onFinishInflate binds the child views and sets click handlers. setStatus controls what is shown.
 * Clicks on the checkbox or label reach a weakly held listener only when the row is neither
 * loading nor disabled. Subclasses can override getResourcesId to use another layout, and
 * returning 0 skips inflation.
 */
package be.quanovik.homecontrol.pns.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.ButterKnife;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class SubscriptionLayout extends FrameLayout {
    private static final String TAG = "SubscriptionLayout";

    /**
     * LOADING swaps the checkbox for the progress bar; only ON leaves the box checked.
     */
    public enum SubscriptionStatus {
        ON,
        LOADING,
        OFF
    }

    public interface OnEventListener {
        void onCheckboxClicked(boolean isCheckedWhenClicked);
    }

    /**
     * Restricts setCheckboxTheme arguments to these two values at compile time; the annotation is
     * not kept at runtime.
     */
    @IntDef({Theme.LIGHT, Theme.DARK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Theme {
        int LIGHT = 0;
        int DARK = 1;
    }

    private SubscriptionStatus mStatus;
    private boolean mIsDisabled = false;

    /**
     * Held weakly, so the caller must keep its own reference to the listener, or clicks are
     * silently dropped.
     */
    private WeakReference<OnEventListener> mListenerRef;

    /**
     * Not private, so the binding class in this package can assign these views.
     */
    protected CheckBox mCheckBox;

    protected TextView mTextView;

    protected ProgressBar mProgressBar;

    public SubscriptionLayout(Context context) {
        super(context);
        init(context, null);
        // Built in code, so the framework never calls onFinishInflate; bind the inflated views here.
        if (getResourcesId() != 0) {
            onFinishInflate();
        }
    }

    public SubscriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the view is inflated from XML, the framework calls onFinishInflate itself, so
        // binding happens there.
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (getResourcesId() != 0) {
            LayoutInflater.from(context).inflate(getResourcesId(), this, true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are bound by SubscriptionLayout_ViewBinding
        ButterKnife.bind(this);

        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mStatus is null before the first setStatus, which counts as not loading. A
                // checkbox click has already toggled the box, so the listener gets the new state;
                // a label click passes the unchanged state.
                if (mListenerRef != null && mListenerRef.get() != null && mStatus != SubscriptionStatus.LOADING && !mIsDisabled) {
                    mListenerRef.get().onCheckboxClicked(mCheckBox.isChecked());
                }
            }
        };

        mCheckBox.setOnClickListener(clickListener);
        mTextView.setOnClickListener(clickListener);
    }

    public void setMainColor(@ColorRes int color) {
        mTextView.setTextColor(getResources().getColor(color));
    }

    public void setCheckboxTheme(@SubscriptionLayout.Theme int theme) {
        // DARK leaves the checkbox drawable as the layout defines it.
        if (theme == Theme.LIGHT) {
            mCheckBox.setButtonDrawable(R.drawable.checkbox_light);
        }
    }

    public void setDisabled(boolean isDisabled) {
        // Only blocks click forwarding; the view's look does not change.
        this.mIsDisabled = isDisabled;
    }

    public void setStatus(SubscriptionStatus status) {
        Log.d(TAG, "setStatus: " + status);
        this.mStatus = status;
        mCheckBox.setVisibility(status == SubscriptionStatus.LOADING ? GONE : VISIBLE);
        mProgressBar.setVisibility(status == SubscriptionStatus.LOADING ? VISIBLE : GONE);
        // Both OFF and LOADING uncheck the box, even while it is hidden.
        mCheckBox.setChecked(status == SubscriptionStatus.ON);
        // The label is set again on every status change.
        mTextView.setText(getResources().getString(R.string.logged_in_view_remote_notifications_control_label));
    }

    public void setOnEventsListener(OnEventListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public int getResourcesId() {
        return R.layout.subscription;
    }
}
