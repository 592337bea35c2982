/*
 * Binds and clears EnergyView's usage text field. The constructor looks up R.id.txt_usage in the
 * source view and assigns it, unbind nulls it, and a second unbind throws IllegalStateException.
 */
package be.quanovik.homecontrol.views.home;

import android.view.View;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EnergyView_ViewBinding implements Unbinder {
  private EnergyView target;

  /**
   * Uses the view itself as the lookup root.
   */
  public EnergyView_ViewBinding(EnergyView target) {
    this(target, target);
  }

  public EnergyView_ViewBinding(EnergyView target, View source) {
    this.target = target;

    target.mTxtUsage = Utils.findRequiredViewAsType(source, R.id.txt_usage, "field 'mTxtUsage'", TextView.class);
  }

  @Override
  public void unbind() {
    EnergyView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtUsage = null;
  }
}
