/*
 * A list row that shows one of two things. For a VDS button, the title is a localized prefix and
 * the current position, and the name line is the button's name. For an action, the title is the
 * action's name without a leading "#bell#" marker. The row keeps whichever object was set so
 * callers can read it back.
 */
package be.quanovik.homecontrol.views.nacs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.VdsButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obravia.android.text.core.ObraviaTextView;

public class DoorbellListItem extends FrameLayout {

    private int mPosition = 1;
    /**
     * This initializer runs after super() returns, so it can use the resources of the context
     * passed to super.
     */
    private String mBell = getResources().getString(R.string.nacs_txt_vdsbutton_prefix);

    @BindView(R.id.txt_title)
    ObraviaTextView mTxtTitle;

    @BindView(R.id.txt_name)
    ObraviaTextView mTxtName;

    private Action mAction;
    private VdsButton mButton;

    //
    // CONSTRUCTORS
    //

    public DoorbellListItem(final Context context) {
        super(context);
    }

    public DoorbellListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
    }

    public void setData(final VdsButton button) {
        mButton = button;

        // Call setPosition before setData, because the title reads the current mPosition, which
        // defaults to 1. Example: prefix P and position 2 give "P 2:".
        mTxtTitle.setText(mBell + " " + mPosition + ":");
        mTxtName.setText(mButton.bname);
    }


    public void setData(final be.quanovik.homecontrol.models.Action action) {
        mAction = action;
        String str = mAction.getName();
        // The match ignores case and the cut drops exactly six characters, so "#BELL#Front"
        // becomes "Front". The name line is not touched on this path.
        if(str.toLowerCase().startsWith("#bell#")) {
            str = str.substring("#bell#".length());
        }

        mTxtTitle.setText(str);
    }

    public VdsButton getButtonData() {
        return mButton;
    }

    public Action getActionData() {
        return mAction;
    }

    public void setPosition(final int position) {
        mPosition = position;
    }

}
