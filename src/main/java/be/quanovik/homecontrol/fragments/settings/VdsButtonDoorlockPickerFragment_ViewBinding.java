/*
 * Looks up the doorlock picker's list and empty-text views in its inflated layout and assigns them
 * to the fragment's fields. unbind later clears those fields. findRequiredViewAsType throws if
 * either id is missing or has a different view type, so the layout must contain both.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VdsButtonDoorlockPickerFragment_ViewBinding implements Unbinder {
  private VdsButtonDoorlockPickerFragment target;

  @UiThread
  public VdsButtonDoorlockPickerFragment_ViewBinding(VdsButtonDoorlockPickerFragment target,
      View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VdsButtonDoorlockPickerFragment target = this.target;
    // Only one unbind is allowed per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first means the binding keeps no reference to the fragment once unbind
    // returns.
    this.target = null;

    target.mList = null;
    target.mEmptyView = null;
  }
}
