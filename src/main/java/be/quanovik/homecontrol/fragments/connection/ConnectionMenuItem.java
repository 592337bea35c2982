/*
 * Shows one connection row as a compound view. It inflates its layout into itself and reads the
 * title, icon, two detail texts and a nav-arrow flag from styled attributes. It forwards row and
 * arrow clicks to an OnEventListener. Attributes are read in init and consumed once in
 * onFinishInflate, which recycles them. Callers then drive the indicators with onConnecting,
 * onConnected and onDisconnected, and the colours with applyStyleChange and setEnabled.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.ButterKnife;

public class ConnectionMenuItem extends FrameLayout {

    ImageView mConnectionStatusImage;
    LinearLayout mLayoutDetailInfo;
    ImageView mConnectionIv;
    ImageView mNavArrow;
    ViewGroup mButtonLayoutSub;
    TextView mTvConnectionDetail1;
    TextView mTvConnectionDetail2;
    TextView mTvTitle;
    ProgressBar mConnectionProgressBar;
    /**
     * Copied from the attributes so the connection state methods can decide whether to show the
     * arrow.
     */
    private boolean mHasNavArrow;
    private OnEventListener mListener;
    private boolean mEnabled = true;
    private int mCurrentType;
    private int mIdEnabledColor;

    /**
     * Attributes are held from init until onFinishInflate, where they are recycled and must not be
     * read again.
     */
    private TypedArray typeArray;

    public ConnectionMenuItem(Context context) {
        super(context);
        init(context, null);
        // The framework calls onFinishInflate only after XML inflation, so the code-only
        // constructor calls it itself. Its attrs are null, so the values come from the theme or
        // defaults.
        if (this.typeArray != null)
            onFinishInflate();
    }

    public ConnectionMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Subclasses may return another layout from getResourcesId; 0 skips inflation and leaves
        // typeArray null.
        if (getResourcesId() != 0) {
            LayoutInflater.from(context).inflate(getResourcesId(), this, true);
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ConnectionMenuItem,
                    0, 0);
            this.typeArray = a;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs the children inflated in init before the fields can be found.
        ButterKnife.bind(this);
        try {
            // Indices must follow the attribute order of the ConnectionMenuItem styleable: 0 and 1
            // details, 2 icon, 3 title, 4 arrow flag.
            Drawable icon = this.typeArray.getDrawable(2);
            String title = this.typeArray.getString(3);
            String connectionDetail1 = this.typeArray.getString(0);
            String connectionDetail2 = this.typeArray.getString(1);
            mHasNavArrow = this.typeArray.getBoolean(4, false);
            if (title != null)
                mTvTitle.setText(title);
            if (icon != null)
                mConnectionIv.setImageDrawable(icon);

            if (connectionDetail1 != null)
                mTvConnectionDetail1.setText(connectionDetail1);
            if (connectionDetail2 != null)
                mTvConnectionDetail2.setText(connectionDetail2);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onClick();
                }
            });
            mNavArrow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onArrowClick();
                }
            });
        } catch (Exception e) {
            // A failure here is only printed, and the click listeners below it may be left unset.
            e.printStackTrace();
        } finally {
            // Recycled even after a failure, so onFinishInflate can run only once per instance.
            this.typeArray.recycle();
        }
        // Starts in style 1 until a caller picks another one.
        applyStyleChange(1);
    }

    public void onConnected() {
        mConnectionProgressBar.setVisibility(View.GONE);
        mConnectionStatusImage.setVisibility(View.VISIBLE);
        mNavArrow.setVisibility(mHasNavArrow ? View.VISIBLE : View.GONE);
        hideDetailedInfo();
    }

    public void onConnecting() {
        mConnectionProgressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the status image's space, so the row does not shift while the spinner
        // shows.
        mConnectionStatusImage.setVisibility(View.INVISIBLE);
        mNavArrow.setVisibility(View.GONE);
        hideDetailedInfo();
    }

    public void onDisconnected() {
        mConnectionProgressBar.setVisibility(View.GONE);
        mConnectionStatusImage.setVisibility(View.INVISIBLE);
        mNavArrow.setVisibility(mHasNavArrow ? View.VISIBLE : View.GONE);
        hideDetailedInfo();
    }

    public void showDetailedInfo(String local_ip) {
        // A null address leaves the detail text and its visibility unchanged.
        if (local_ip != null) {
            // Replaces the first detail text that was set from the attributes.
            mTvConnectionDetail1.setText(getResources().getString(R.string.connectivity_view_local_label_message, local_ip));
            mLayoutDetailInfo.setVisibility(View.VISIBLE);
        }
    }

    public void hideDetailedInfo() {
        mLayoutDetailInfo.setVisibility(View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Reapplies the last style, so the title switches between the enabled colour and
        // connection_button_disabled.
        mEnabled = enabled;
        applyStyleChange(mCurrentType);
    }

    public void applyStyleChange(int type) {
        mCurrentType = type;
        int localPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);
        // Types other than 1 and 0 keep the background, padding and enabled colour from the
        // previous call.
        switch (mCurrentType) {
            case 1:
                mIdEnabledColor = android.R.color.white;
                mButtonLayoutSub.setBackgroundResource(R.drawable.settings_listitem_bg);
                mButtonLayoutSub.setPadding(localPadding, localPadding, localPadding, localPadding);
                break;
            case 0:
                mButtonLayoutSub.setBackgroundResource(R.drawable.settings_listitem_bg_white);
                mButtonLayoutSub.setPadding(localPadding, localPadding, localPadding, localPadding);
                mIdEnabledColor = android.R.color.black;
                break;
        }
        mTvTitle.setTextColor(getResources().getColor((mEnabled) ? mIdEnabledColor : R.color.connection_button_disabled));
    }

    public void setOnEventsListener(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Subclasses override this to inflate their own layout into the row.
     */
    public int getResourcesId() {
        return (R.layout.connection_menu_item);
    }

    public interface OnEventListener {
        void onClick();
        void onArrowClick();
    }
}
