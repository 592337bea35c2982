/*
 * Finds the checkbox, label and progress bar by id in a source view and assigns them to a
 * SubscriptionLayout's fields; unbind clears them again. ButterKnife.bind on the layout reaches
 * this class, with the layout as both target and source.
 */
package be.quanovik.homecontrol.pns.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SubscriptionLayout_ViewBinding implements Unbinder {
  private SubscriptionLayout target;

  @UiThread
  public SubscriptionLayout_ViewBinding(SubscriptionLayout target) {
    this(target, target);
  }

  @UiThread
  public SubscriptionLayout_ViewBinding(SubscriptionLayout target, View source) {
    this.target = target;

    // Throws if a view with this id is missing or has another type; the quoted text names the
    // field in that error.
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.subscribe_check, "field 'mCheckBox'", CheckBox.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.subscribe_text, "field 'mTextView'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.subscribe_progressbar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubscriptionLayout target = this.target;
    // Unbinding is allowed once; a second call throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCheckBox = null;
    target.mTextView = null;
    target.mProgressBar = null;
  }
}
