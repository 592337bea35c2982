/*
 * Assigns the manual-action picker's list and empty-text views from its inflated layout to the
 * fragment's fields, and clears them again on unbind. findRequiredViewAsType throws if either id
 * is absent or has another view type.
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

public class VdsButtonManualactionPickerFragment_ViewBinding implements Unbinder {
  private VdsButtonManualactionPickerFragment target;

  @UiThread
  public VdsButtonManualactionPickerFragment_ViewBinding(VdsButtonManualactionPickerFragment target,
      View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VdsButtonManualactionPickerFragment target = this.target;
    // A binding can be cleared only once; a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are nulled, so the binding no longer holds
    // the fragment.
    this.target = null;

    target.mList = null;
    target.mEmptyView = null;
  }
}
