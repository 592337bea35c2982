/*
 * Binds each cursor row to a notification list item by reading it into an Alarm, then setting
 * message, date, bold type and the unconfirmed icon from that one object.
 */
package be.quanovik.homecontrol.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Alarm;
import be.quanovik.homecontrol.utils.DateUtils;

/**
 * Alarms of the notifications page: message and time; an unconfirmed alarm is shown in bold with an
 * alert icon.
 */
public class NotificationsCursorAdapter extends CursorAdapter {

    public NotificationsCursorAdapter(Context context) {
        // Starts without a cursor and with flag 0, so there is no automatic requery; the owner
        // swaps cursors in.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.listitem_notification, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh Alarm per bound row reads the cursor's current row.
        Alarm alarm = new Alarm();
        alarm.constructFromCursor(cursor);

        TextView message = (TextView) view.findViewById(R.id.textview_notification_message);
        TextView date = (TextView) view.findViewById(R.id.textview_notification_date);
        message.setText(alarm.getMessage());
        message.setTypeface(null, alarm.isConfirmed() ? Typeface.NORMAL : Typeface.BOLD);
        // A timestamp of 0 shows an empty date instead of a formatted one.
        date.setText(alarm.getTimestamp() != 0 ? DateUtils.formatDate(alarm.getTimestamp(), DateUtils.sDateFormatAlarm) : "");
        // INVISIBLE rather than GONE keeps the icon's space in the layout whether the alarm is
        // confirmed or not.
        view.findViewById(R.id.imageview_notification_unconfirmed).setVisibility(alarm.isConfirmed() ? View.INVISIBLE : View.VISIBLE);
    }
}
