/*
 * Binds Touch1Activity's annotated view fields: the constructor finds each view by id under a
 * source view and assigns it to the field, and unbind sets the fields back to null. The
 * one-argument constructor uses the activity window's decor view as the source, so binding only
 * works after setContentView.
 */
package be.quanovik.homecontrol.activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.EnergyTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obravia.android.text.textclock.ObraviaTextClock;

public class Touch1Activity_ViewBinding implements Unbinder {

    private Touch1Activity target;

    @UiThread
    public Touch1Activity_ViewBinding(Touch1Activity target) {

        // The decor view contains the whole content layout, so every id set by setContentView can
        // be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Touch1Activity_ViewBinding(Touch1Activity target, View source) {

        this.target = target;

        // Each required lookup throws an exception that names the field when the id is missing or
        // the view has the wrong type.
        target.energyTextView = Utils.findRequiredViewAsType(source, R.id.energy_textview, "field 'energyTextView'", EnergyTextView.class);
        target.mTxtDay = Utils.findRequiredViewAsType(source, R.id.txt_day, "field 'mTxtDay'", ObraviaTextClock.class);
        // The buttons are plain View fields, so no type check or cast is needed.
        target.mBtnControl = Utils.findRequiredView(source, R.id.btn_control, "field 'mBtnControl'");
        target.mBtnFavorites = Utils.findRequiredView(source, R.id.btn_favorites, "field 'mBtnFavorites'");
        target.mBtnEnergy = Utils.findRequiredView(source, R.id.btn_energy, "field 'mBtnEnergy'");
        target.mBtnNacs = Utils.findRequiredView(source, R.id.btn_nacs, "field 'mBtnNacs'");
        target.mBtnSettings = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings'");
        target.mIcoGong = Utils.findRequiredViewAsType(source, R.id.ico_gong, "field 'mIcoGong'", ImageView.class);
        target.mIcoRingtone = Utils.findRequiredViewAsType(source, R.id.ico_ring, "field 'mIcoRingtone'", ImageView.class);
        target.mIcoCalls = Utils.findRequiredViewAsType(source, R.id.ico_calls, "field 'mIcoCalls'", ImageView.class);
        target.mTxtCalls = Utils.findRequiredViewAsType(source, R.id.txt_calls, "field 'mTxtCalls'", TextView.class);
        target.mIcoAlert = Utils.findRequiredViewAsType(source, R.id.ico_alert, "field 'mIcoAlert'", ImageView.class);
        target.mLayoutMainTouch1 = Utils.findRequiredViewAsType(source, R.id.layoutMainTouch1, "field 'mLayoutMainTouch1'", RelativeLayout.class);
    }

    @Override
    public void unbind() {

        Touch1Activity target = this.target;
        // A second unbind throws. The target is cleared first, so this binding can't be reused.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields stops the activity from holding on to its views after unbinding.
        target.energyTextView = null;
        target.mTxtDay = null;
        target.mBtnControl = null;
        target.mBtnFavorites = null;
        target.mBtnEnergy = null;
        target.mBtnNacs = null;
        target.mBtnSettings = null;
        target.mIcoGong = null;
        target.mIcoRingtone = null;
        target.mIcoCalls = null;
        target.mTxtCalls = null;
        target.mIcoAlert = null;
        target.mLayoutMainTouch1 = null;
    }
}
