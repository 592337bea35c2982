/*
 * Binds the list and empty text views of PushButtonDoorlockPickerFragment from its inflated
 * layout, and clears them again on unbind.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PushButtonDoorlockPickerFragment_ViewBinding implements Unbinder {
    private PushButtonDoorlockPickerFragment target;

    @UiThread
    public PushButtonDoorlockPickerFragment_ViewBinding(PushButtonDoorlockPickerFragment target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field if the view is missing or is of another
        // type.
        target.mList = Utils.findRequiredViewAsType(source, R.id.listView_settings, "field 'mList'", ListView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
    }

    @Override
    public void unbind() {
        PushButtonDoorlockPickerFragment target = this.target;
        // A second unbind throws, because the first call already cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mList = null;
        target.mEmptyView = null;
    }
}
