/*
 * Lists a fixed number of ringtones, Ringtone.RINGTONE_COUNT, and puts a check mark on the one
 * whose id was passed to setConfiguration. List positions start at 0 and ringtone ids at 1, so
 * getItem and getItemId both add one. getView reuses convertView when it is given one and keeps
 * the row's views in a ViewHolder tag.
 */
package be.quanovik.homecontrol.adapters.nacs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Ringtone;

public class RingtoneListAdapter extends BaseAdapter {
    private Context mContext;
    private int mSelectedRingtone;

    public RingtoneListAdapter(Context context) {
        mContext = context;

        // Ids start at 1, so -1 matches no row and nothing is checked until setConfiguration is
        // called.
        mSelectedRingtone = -1;
    }

    public void setConfiguration(int id) {
        mSelectedRingtone = id;
    }

    @Override
    public int getCount() {
        return Ringtone.RINGTONE_COUNT;
    }

    @Override
    public Ringtone getItem(int i) {
        // Position 0 loads ringtone id 1, and the last position loads id RINGTONE_COUNT.
        return Ringtone.get(mContext, i + 1);
    }

    @Override
    public long getItemId(int i) {
        return i + 1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if(view == null) {
            // Uses the same row layout as the action list, with a name text and a check image.
            view = LayoutInflater.from(mContext).inflate(R.layout.nacs_listitem_action, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.textview);
            holder.check = (ImageView) view.findViewById(R.id.img_check);
            view.setTag(holder);
        }

        Ringtone ringtone = this.getItem(i);

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(ringtone.name.toLowerCase());
        // The selection is a 1-based id, so setConfiguration(3) checks the row at position 2.
        if (this.getItemId(i) == mSelectedRingtone)
            holder.check.setVisibility(View.VISIBLE);
        else
            holder.check.setVisibility(View.INVISIBLE);

        return view;
    }

    class ViewHolder {
        private TextView name;
        private ImageView check;
    }
}
