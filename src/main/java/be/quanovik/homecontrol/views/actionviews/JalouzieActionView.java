/*
 * Blinds row that swaps only the control layout; the inherited constructor casts R.id.blindsview
 * to BlindsView, so that layout must hold a BlindsView under that id.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;

import be.quanovik.homecontrol.R;

/**
 * Row of venetian blinds: a blinds row whose control is a JalouzieView (under the same id), so the
 * adapter binds it as blinds.
 */
public class JalouzieActionView extends BlindsActionView {

    public JalouzieActionView(Context context) {
        super(context);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_jalouzie;
    }

}
