/*
 * Binds DoorbellListItem's title and name text views. The constructor looks up R.id.txt_title and
 * R.id.txt_name in the source view and assigns them. unbind clears both fields and drops the
 * target, so calling unbind a second time throws IllegalStateException.
 */
package be.quanovik.homecontrol.views.nacs;

import android.view.View;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obravia.android.text.core.ObraviaTextView;

public class DoorbellListItem_ViewBinding implements Unbinder {
  private DoorbellListItem target;

  /**
   * The item is both the binding target and the lookup root.
   */
  public DoorbellListItem_ViewBinding(DoorbellListItem target) {
    this(target, target);
  }

  public DoorbellListItem_ViewBinding(DoorbellListItem target, View source) {
    this.target = target;

    target.mTxtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTxtTitle'", ObraviaTextView.class);
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mTxtName'", ObraviaTextView.class);
  }

  @Override
  public void unbind() {
    DoorbellListItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTxtTitle = null;
    target.mTxtName = null;
  }
}
