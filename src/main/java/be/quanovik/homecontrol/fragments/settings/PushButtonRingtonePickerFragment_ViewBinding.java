/*
 * Binds the list view of PushButtonRingtonePickerFragment from its layout, and clears it again on
 * unbind.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PushButtonRingtonePickerFragment_ViewBinding implements Unbinder {
    private PushButtonRingtonePickerFragment target;

    @UiThread
    public PushButtonRingtonePickerFragment_ViewBinding(PushButtonRingtonePickerFragment target, View source) {
        this.target = target;

        // Fails with an error naming the field if the list view is missing or is not a ListView.
        target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
    }

    @Override
    public void unbind() {
        PushButtonRingtonePickerFragment target = this.target;
        // A second unbind throws, because the target is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mList = null;
    }
}
