/*
 * Grid adapter over Location's icon table: the position is both the index into the table and the
 * item id.
 */
package be.quanovik.homecontrol.adapters.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Location;

/**
 * All location icons, in the order of their POSITION, for picking a location's icon.
 */
public class LocationIconsBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public LocationIconsBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One cell per entry of iconsRecourceIds; cell i shows the icon that
        // Location.getIconForId(i) returns.
        return Location.iconsRecourceIds.length;
    }

    @Override
    public Location.Icon getItem(int position) {
        return Location.getIconForId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are always ImageViews, since this is the only layout inflated here.
        ImageView imageView = convertView != null
                ? (ImageView) convertView
                : (ImageView) inflater.inflate(R.layout.griditem_location_icon, parent, false);
        imageView.setImageResource(getItem(position).DRAWABLE_ID);
        return imageView;
    }
}
