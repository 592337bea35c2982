/*
 * Finds the ringtone picker's list view in its inflated layout, assigns it to the fragment's
 * field, and nulls it again on unbind. findRequiredViewAsType throws if the id is missing or the
 * view is not a ListView.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VdsButtonRingtonePickerFragment_ViewBinding implements Unbinder {
  private VdsButtonRingtonePickerFragment target;

  @UiThread
  public VdsButtonRingtonePickerFragment_ViewBinding(VdsButtonRingtonePickerFragment target,
      View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VdsButtonRingtonePickerFragment target = this.target;
    // unbind may run only once per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Drops the target reference so the binding stops holding the fragment.
    this.target = null;

    target.mList = null;
  }
}
