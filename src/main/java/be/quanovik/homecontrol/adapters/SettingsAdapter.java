/*
 * Rows are built in getView from SettingsItem values, each holding an icon resource, a title
 * resource and an id; getItemId returns that id so a click handler can tell entries apart
 * independent of their order.
 */
package be.quanovik.homecontrol.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import be.quanovik.homecontrol.views.SettingsListItem;

/**
 * Menu list of the settings pages: one row (icon and title) per item. The item id, not the row's
 * position, tells the page which entry was chosen.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.SettingsItem> {

    public SettingsAdapter(Context context) {
        // Resource 0 is never inflated: getView builds every row itself.
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        // The item's own id is returned, so the id passed to a click names the entry even when
        // rows are added in another order.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is not a SettingsListItem is not reused; a new row is built
        // instead.
        SettingsListItem view = convertView instanceof SettingsListItem
                ? (SettingsListItem) convertView
                : SettingsListItem.create(getContext(), parent, false);
        SettingsItem item = getItem(position);
        view.setHeaderText(item.titleStringRes);
        // Icon on the left only; the zeros leave the other sides empty.
        view.setCompoundDrawablesWithIntrinsicBounds(item.iconDrawableRes, 0, 0, 0);
        return view;
    }

    /**
     * Holds resource ids, not text; they are resolved when the row is bound.
     */
    public static class SettingsItem {
        private final int iconDrawableRes;
        private final int titleStringRes;
        private final int id;

        public SettingsItem(int iconDrawableRes, int titleStringRes, int id) {
            this.iconDrawableRes = iconDrawableRes;
            this.titleStringRes = titleStringRes;
            this.id = id;
        }
    }
}
