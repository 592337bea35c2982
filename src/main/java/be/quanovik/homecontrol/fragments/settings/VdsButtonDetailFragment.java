/*
 * Holds one VdsButton in mButton. It starts from the argument and is replaced by the stored row
 * each time the loader delivers one, and reloadUI copies it into the name view and the check icon.
 * A gateway reload runs once per fresh creation, while onResume restarts the loader, whose result
 * redraws the page. A subscription toggle writes the row and redraws on the UI thread, then calls
 * the gateway from a background AsyncTask. That task uses values captured before it starts, so a
 * later change of mButton does not affect it.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsButtonsTask;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.navigation.PageChange;

import com.beldanix.vbyantisip.AmsipService;

/**
 * Detail page for one VDS button, passed as the Parcelable "button" by VdsDetailFragment. It
 * shows the name and whether this phone gets the button's calls, toggles that, and opens the
 * door lock, ringtone and manual action pickers. The Parcel does not carry the subscription, so
 * the button is read again from the vdsbutton table by bid.
 */
public class VdsButtonDetailFragment extends NavigationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id, checked again in onCreateLoader and onLoadFinished; it is the only loader this
     * fragment runs.
     */
    private static final int LOADER_VDSBUTTON = 1;

    /**
     * Set in onCreateView and null before it; reloadUI does nothing while mTxtName is still null.
     */
    TextView mTxtName;
    ImageView mBtnSubscribeCheck;

    /**
     * Null when the arguments carried no button. onCreate, onResume and reloadUI check for it, and
     * without a button the click listeners that would use it are never attached.
     */
    private VdsButton mButton;

    public VdsButtonDetailFragment() {
        // Mandatory empty constructor for the fragment manager.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mButton = getArguments().getParcelable("button");
        }
        // Brings this VDS's buttons, their metadata and this phone's subscription in line with
        // the gateway. The loader below then shows the stored row.
        if (mButton != null && savedInstanceState == null) {
            // The savedInstanceState check means a fragment recreated by the system, for example
            // after rotation, does not reload from the gateway again.
            new ReloadVdsButtonsTask(getActivity().getApplicationContext(), mButton.vid).execute(GatewayAPI.getInstance(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_vdsbuttondetail, container, false);
        mTxtName = (TextView) v.findViewById(R.id.txt_name);
        mBtnSubscribeCheck = (ImageView) v.findViewById(R.id.btn_subscribe_check);

        // Without a button there is nothing to show, so the page is left.
        if (mButton == null) {
            // The inflated view is still returned, since onCreateView must return one. Its buttons
            // get no listeners, so nothing can act on the missing button.
            getNavigationActivity().onBackPressed();
            return v;
        }

        v.findViewById(R.id.btn_doorlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker(VdsButtonDoorlockPickerFragment.class);
            }
        });
        v.findViewById(R.id.btn_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker(VdsButtonRingtonePickerFragment.class);
            }
        });
        v.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker(VdsButtonManualactionPickerFragment.class);
            }
        });
        v.findViewById(R.id.btn_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubscribe();
            }
        });

        // Draws the values the argument carried at once, before the loader delivers the stored
        // row.
        reloadUI();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mButton != null) {
            // The row is read again on every resume, for example after coming back from a picker.
            getLoaderManager().restartLoader(LOADER_VDSBUTTON, null, this);
            // Redraws from mButton as it is now; the loader's result redraws again when the row
            // arrives.
            reloadUI();
        }
    }

    /**
     * Each picker receives the button under "button".
     */
    private void openPicker(Class<? extends Fragment> picker) {
        // Passes the current mButton, which after a load is the row read from the table, not the
        // original argument.
        Bundle args = new Bundle();
        args.putParcelable("button", mButton);
        startPage(new PageChange(picker, args));
    }

    /**
     * Turns this phone's subscription to the button on or off: the stored row first, then this
     * phone as destination on the gateway. After a destination is set, the SIP registration is
     * refreshed, or the SIP service is started if it does not run yet.
     */
    private void onSubscribe() {
        // Flipped in memory first, so that the stored value, the drawn icon and the gateway call
        // all use the same new state.
        mButton.subscribed = !mButton.subscribed;

        ContentValues values = new ContentValues();
        values.put("subscribed", mButton.subscribed ? 1 : 0);
        // The return count is not checked: if no row has this bid, nothing is stored, but the
        // redraw and the gateway call still follow.
        getActivity().getContentResolver().update(VdsButtonContentProvider.CONTENT_URI, values, "bid = ?", new String[]{mButton.bid});
        reloadUI();

        // Captured now because the task runs later. onLoadFinished may replace mButton in the
        // meantime, and getActivity() is not used inside the task.
        final Context context = getActivity().getApplicationContext();
        final String vid = mButton.vid;
        final String bid = mButton.bid;
        final boolean subscribe = mButton.subscribed;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                GatewayAPI api = GatewayAPI.getInstance(context);
                String clientId = IdentifierUtils.getClientId(context);
                if (!subscribe) {
                    api.vdsButtonDestinationRemove(vid, bid, clientId);
                    // Returns false, so onPostExecute never starts the SIP service after a
                    // removal.
                    return false;
                }
                boolean set = api.vdsButtonDestinationSet(vid, bid, clientId);
                AmsipService amsipService = AmsipService.getService();
                // Refreshes only when the destination was set and the service already runs. If it
                // does not run, onPostExecute starts it on the UI thread.
                if (set && amsipService != null) {
                    amsipService.registerrefresh();
                }
                return set;
            }

            @Override
            protected void onPostExecute(Boolean set) {
                // Runs on the UI thread. For example, if the set succeeded and no service exists,
                // startAmSip is called; if the set succeeded and a service exists, it was already
                // refreshed in the background and nothing more happens.
                if (set && AmsipService.getService() == null) {
                    GatewayManager.getInstance(context).startAmSip();
                }
            }
        }.execute();
    }

    private void reloadUI() {
        if (mButton != null && mTxtName != null) {
            setActionBarTitle(mButton.bname);
            mTxtName.setText(mButton.bname);
            mBtnSubscribeCheck.setImageResource(mButton.subscribed ? R.drawable.ico_action_accessory_checked : R.drawable.ico_settings_disabled);
            mBtnSubscribeCheck.setVisibility(View.VISIBLE);
        }
    }

    //
    // LoaderManager.LoaderCallbacks<Cursor>
    //

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id gets no loader.
        if (id != LOADER_VDSBUTTON) {
            return null;
        }
        // Selects by the bid of mButton as it is when the loader is created or restarted.
        return new CursorLoader(getActivity(), VdsButtonContentProvider.CONTENT_URI, null, "bid = ?", new String[]{mButton.bid}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no row, the button from the arguments stays.
        if (loader.getId() == LOADER_VDSBUTTON && cursor.moveToFirst()) {
            // Only the first row is read. mButton is replaced rather than updated, so later
            // toggles and pickers work on this new object.
            mButton = new VdsButton();
            mButton.constructFromCursor(cursor);
            reloadUI();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
