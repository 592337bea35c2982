/*
 * Fills the chime picker's list and empty-text fields from a layout by id and clears them again on
 * unbind. A missing or mistyped view makes the constructor throw, and unbind() throws if it is
 * called twice.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ChimePickerFragment_ViewBinding implements Unbinder {
  private ChimePickerFragment target;

  public ChimePickerFragment_ViewBinding(ChimePickerFragment target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    ChimePickerFragment target = this.target;
    // A second unbind is rejected because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
    target.mEmptyView = null;
  }
}
