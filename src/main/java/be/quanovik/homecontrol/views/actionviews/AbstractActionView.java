/*
 * Builds one list row from a shared layout plus control layouts chosen by each subclass, and
 * routes its clicks. The overflow button opens a popup menu, and any other click on the row
 * reports a quick action for the stored position. Set position, actionId and type through their
 * setters before the menu is used: it reads them to look the item up in the favorites provider and
 * to tell the listener which row to rename or toggle. Loading swaps the controls for a progress
 * bar.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.views.actioncontrols.ActionControl;

/**
 * Row of the actions list: the item's name (and location on the favorites page), its control and
 * optional secondary control, a progress bar while a command is being sent, and an overflow menu to
 * rename the item or add it to / remove it from the favorites. A tap on the row outside the
 * controls is a quick action.
 */
public abstract class AbstractActionView extends RelativeLayout implements View.OnClickListener {

    /**
     * Kind of item shown, as stored in the favorites table: ACTION 0, THERMOSTAT 1, THERMOSTATHVAC 2
     * (the ordinals).
     */
    public enum ActionViewType {
        /**
         * The ordinals are stored in the favorites table, so reordering or inserting values
         * changes which stored rows match.
         */
        ACTION, THERMOSTAT, THERMOSTATHVAC
    }

    public interface OnQuickActionTouchListener {
        void onQuickActionTouched(int position);
    }

    private final TextView textView;
    private final TextView txtLocation;
    private final View actionControlFrame;
    private final View secondaryActionControlFrame;
    private final View progressBar;
    private final View btnOverflow;
    /**
     * A new popup is created each time the menu opens.
     */
    private ListPopupWindow listPopupWindow;

    private int position;
    private int actionId;
    /**
     * Stays ACTION when setType is never called.
     */
    private ActionViewType type = ActionViewType.ACTION;
    private OnQuickActionTouchListener onQuickActionTouchListener;
    private ActionControl.OnMoreOverflowClickListener onMoreOverflowClickListener;

    /**
     * Inflates the row and puts the control layouts in their FrameLayouts, so subclasses can look
     * their controls up right after this constructor. Subclass fields are not set yet here.
     */
    public AbstractActionView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_actionitem, this, true);

        textView = (TextView) findViewById(R.id.textview_actionitem_name);
        txtLocation = (TextView) findViewById(R.id.textview_actionitem_location);
        actionControlFrame = findViewById(R.id.framelayout_actionitem_control);
        secondaryActionControlFrame = findViewById(R.id.framelayout_actionitem_secondarycontrol);
        progressBar = findViewById(R.id.progressbar_actionitem);
        btnOverflow = findViewById(R.id.imagebutton_actionitem_moreoverflow);

        int resId = getActionControlViewResourceId(context);
        // A resource id of 0 means no control, and that frame stays empty.
        if (resId != 0) {
            inflater.inflate(resId, (ViewGroup) actionControlFrame, true);
        }
        int secondaryResId = getSecondaryActionControlViewResourceId(context);
        if (secondaryResId != 0) {
            inflater.inflate(secondaryResId, (ViewGroup) secondaryActionControlFrame, true);
        }

        // The row and the overflow button share this listener; onClick tells them apart by the
        // view passed in.
        setOnClickListener(this);
        btnOverflow.setOnClickListener(this);
    }

    protected abstract int getActionControlViewResourceId(Context context);

    protected abstract int getSecondaryActionControlViewResourceId(Context context);

    public abstract View getActionControl();

    public abstract View getSecondaryActionControl();

    /**
     * The overflow menu, or null when it was never opened.
     */
    public ListPopupWindow getListPopupWindow() {
        return listPopupWindow;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getTxtLocation() {
        return txtLocation;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setType(ActionViewType type) {
        this.type = type;
    }

    /**
     * While loading the progress bar takes the place of the controls; they keep their space.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        actionControlFrame.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        secondaryActionControlFrame.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    public void setOnQuickActionTouchListener(OnQuickActionTouchListener onQuickActionTouchListener) {
        this.onQuickActionTouchListener = onQuickActionTouchListener;
    }

    public void setOnMoreOverflowActionListener(ActionControl.OnMoreOverflowClickListener onMoreOverflowClickListener) {
        this.onMoreOverflowClickListener = onMoreOverflowClickListener;
    }

    @Override
    public void onClick(View v) {
        // A click on the row outside the overflow button becomes a quick action only when a
        // listener is set. The position reported is the one last stored, not one looked up at
        // click time.
        if (v == btnOverflow) {
            showOverflowMenu();
        } else if (onQuickActionTouchListener != null) {
            onQuickActionTouchListener.onQuickActionTouched(position);
        }
    }

    private void showOverflowMenu() {
        // Read once as the menu opens, so the label and the value passed to the listener agree
        // even if the favorite changes while the menu is shown.
        final boolean favorite = isFavorite();
        String[] items = new String[]{
                getContext().getString(R.string.actionview_menu_rename),
                getContext().getString(favorite ? R.string.actionview_menu_remove_favourite : R.string.actionview_menu_add_favourite)
        };

        // A menu still open from an earlier tap is closed before a new one replaces it.
        if (listPopupWindow != null) {
            listPopupWindow.dismiss();
        }
        listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAnchorView(btnOverflow);
        listPopupWindow.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        // 200 dp in pixels, for example 400 px at density 2.0.
        listPopupWindow.setContentWidth((int) (200 * getResources().getDisplayMetrics().density));
        // Modal lets the popup take focus, so a touch outside closes it instead of reaching the
        // list.
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                listPopupWindow.dismiss();
                // Without a listener the menu just closes.
                if (onMoreOverflowClickListener == null) {
                    return;
                }
                // Item 0 is rename and item 1 is the favorite toggle, matching the order of the
                // items above. The favorite flag tells the listener which way to toggle.
                if (which == 0) {
                    onMoreOverflowClickListener.onRenameActionClicked(position, type);
                } else {
                    onMoreOverflowClickListener.onToggleFavoriteClicked(position, favorite, type);
                }
            }
        });
        listPopupWindow.show();
    }

    /**
     * Whether this item is in the favorites of the current system now.
     */
    private boolean isFavorite() {
        // The three values bind to the ? placeholders in order. type goes in as its ordinal, so
        // THERMOSTAT becomes "1", and system is the current controller's serial.
        Cursor cursor = getContext().getContentResolver().query(FavoritesContentProvider.CONTENT_URI, null,
                "action_id = ? AND type = ? AND system = ?",
                new String[]{String.valueOf(actionId), String.valueOf(type.ordinal()), ResourceUtils.getSystem(getContext())},
                null);
        if (cursor == null) {
            // A provider that returns no cursor counts as not a favorite.
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            // The cursor is closed even if getCount throws, so it is not leaked.
            cursor.close();
        }
    }
}
