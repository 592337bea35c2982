/*
 * Supplies a toggle layout resource through getActionControlViewResourceId and, once
 * super(context) has run, finds the toggle button by id and sizes it to 76% of the control width
 * and 90% of the control height, centred. It has no secondary control: the secondary layout id is
 * 0 and the secondary view is null.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import be.quanovik.homecontrol.R;

public class ToggleActionView extends AbstractActionView {

    private ToggleButton toggleButton;

    public ToggleActionView(Context context) {
        super(context);

        // Example: a 100px control width gives 76.0, and a 50px height gives 45.0; both are
        // truncated to int when the layout params are built.
        float width = getResources().getDimension(R.dimen.action_control_width) * 0.76f;
        float height = getResources().getDimension(R.dimen.action_control_height) * 0.9f;

        // The button must already be in this view's hierarchy once super(context) returns;
        // otherwise this yields null and setLayoutParams throws.
        toggleButton = (ToggleButton) findViewById(R.id.togglebutton);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.gravity = Gravity.CENTER;
        toggleButton.setLayoutParams(params);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_toggle;
    }

    @Override
    public ToggleButton getActionControl() {
        return toggleButton;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        return 0;
    }

    @Override
    public View getSecondaryActionControl() {
        return null;
    }

}
