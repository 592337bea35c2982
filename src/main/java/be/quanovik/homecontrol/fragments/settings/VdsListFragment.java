/*
 * Lists the online video door stations and, when BuildConfig.IS_TOUCH is set, the bell push
 * buttons, each in its own section that hides when its cursor is empty. Two cursor loaders feed
 * two adapters, and one shared empty view appears only when both adapters hold nothing. Opening
 * the page also starts a gateway reload of the station list, unless a reload is already running.
 * Tapping a station opens VdsDetailFragment with the station's vid as "id", and tapping a bell
 * opens PushButtonDetailFragment with the action's unique id.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.BellListAdapter;
import be.quanovik.homecontrol.adapters.nacs.VdsListAdapter;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsListTask;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.views.ExplodedListView;

import butterknife.ButterKnife;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * VdsListFragment
 */
public class VdsListFragment extends NavigationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids matched in onCreateLoader, onLoadFinished and onLoaderReset; the bell loader is
     * started only in touch builds.
     */
    protected static final int LOADER_VDS = 1;
    protected static final int LOADER_BELL = 2;

    // bound by VdsListFragment_ViewBinding
    TextView        mEmptyView;
    LinearLayout    mGroupVds;
    LinearLayout    mGroupBell;
    ExplodedListView mListVds;
    ExplodedListView mListBell;
    View            mSpaceVds;
    View            mTxtVdsTitle;

    private VdsListAdapter          mVdsAdapter;
    private BellListAdapter         mBellAdapter;

    /**
     * Listener for when a vds is clicked
     */
    private AdapterView.OnItemClickListener mOnVdsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The vid becomes the "id" argument that VdsDetailFragment reads in onCreateView.
            Vds vds = mVdsAdapter.getItem(position);

            // open VDS detail page
            Bundle params = new Bundle();
            params.putString("id", vds.getVid());
            PageChange page = new PageChange(VdsDetailFragment.class, params);
            startPage(page);
        }
    };

    /**
     * Listener for when a bell is clicked
     */
    private AdapterView.OnItemClickListener mOnBellClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Action action = mBellAdapter.getItem(position);

            // open push button detail page
            Bundle params = new Bundle();
            params.putString("id", action.getUniqueId());
            PageChange page = new PageChange(PushButtonDetailFragment.class, params);
            startPage(page);
        }
    };

    /**
     * Default constructor
     */
    public VdsListFragment() {

    }

    /**
     * Inflate view
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate layout and bind views
        final View v = inflater.inflate(R.layout.fragment_settings_vdslist, container, false);
        // Binding must happen before the adapter setup below, which uses the bound list views.
        ButterKnife.bind(this, v);

        // adapters
        mVdsAdapter = new VdsListAdapter(getActivity(), null);
        // Both adapters start without a cursor; onLoadFinished swaps one in, and until then the
        // count check there treats the adapter as empty.
        mBellAdapter = new BellListAdapter(getActivity(), null);

        // video door stations
        mListVds.setOnItemClickListener(mOnVdsClickListener);
        mListVds.setAdapter(mVdsAdapter);

        // bells
        mListBell.setOnItemClickListener(mOnBellClickListener);
        mListBell.setAdapter(mBellAdapter);

        // reload VDS list unless a reload is already running
        if(!ReloadVdsListTask.RUNNING) {
            // The static RUNNING flag is checked first, so reopening the page while a reload is in
            // flight starts no second one; both the task and the gateway get the application
            // context.
            new ReloadVdsListTask(getActivity().getApplicationContext()).execute(GatewayAPI.getInstance(getActivity().getApplicationContext()));
        }

        // video is disabled before Ice Cream Sandwich
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Crouton.makeText(getActivity(), R.string.nacs_video_disabled, Style.ALERT).show();
        }

        // display special title when app was switched to touch version
        if(BuildConfig.IS_TOUCH) {
            // INVISIBLE, unlike GONE, keeps the spacer's room in the layout while the title is
            // shown.
            mSpaceVds.setVisibility(View.INVISIBLE);
            mTxtVdsTitle.setVisibility(View.VISIBLE);
        }

        // Force to lowercase
        mEmptyView.setText(mEmptyView.getText().toString().toLowerCase());

        return v;
    }

    /**
     * On attached to parent activity
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * On returning data
     */
    @Override
    public void onResume() {
        super.onResume();

        // enable loaders
        getLoaderManager().restartLoader(LOADER_VDS, null, this);
        if(BuildConfig.IS_TOUCH) {
            // Non-touch builds never start the bell loader, so mBellAdapter keeps a null cursor
            // and the bell count in onLoadFinished stays 0.
            getLoaderManager().restartLoader(LOADER_BELL, null, this);
        }

        // Set on every resume, so coming back from the detail page, which sets its own title in
        // reloadUI, restores this one.
        setActionBarTitle(R.string.nacs_btn_settings_outdoor);
    }

    /**
     * Create data loader
     * @param id
     * @param args
     * @return
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Only the station loader uses this local; the bell loader queries the actions provider
        // instead.
        Uri uri = VdsContentProvider.CONTENT_URI;

        switch(id) {
            case LOADER_BELL:

                // fetch bell push buttons
                String[] slct2Args = {getSystem(), AbstractActionItem.Type.TOGGLE.toInt()  + ""};
                // Matches actions whose system equals getSystem(), whose original_name starts with
                // "#bell#" and whose type is TOGGLE; the type's integer is passed as text because
                // selection arguments are strings.
                String slct2 = "system = ? AND original_name LIKE '#bell#%' AND type = ?";
                return new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, slct2, slct2Args, "original_name");
            case LOADER_VDS:

                // fetch online VDS
                String[] slct1Args = {"1"};
                // Only stations whose online column equals 1 are listed, ordered by name.
                String slct1 = "online = ?";
                return new CursorLoader(getActivity(), uri, null, slct1, slct1Args, "name");
            default:
                return null;
        }

    }

    /**
     * Data received
     * @param loader
     * @param cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // feed adapters
        switch(loader.getId()) {
            case LOADER_BELL:
                mBellAdapter.swapCursor(cursor);
                // Each section is set to GONE, which frees its space, when its own cursor is
                // empty.
                mGroupBell.setVisibility(cursor.getCount() != 0 ? View.VISIBLE : View.GONE);
                break;
            case LOADER_VDS:
                mVdsAdapter.swapCursor(cursor);
                mGroupVds.setVisibility(cursor.getCount() != 0 ? View.VISIBLE : View.GONE);
                break;
        }

        // the empty view only shows when both lists are empty
        int cctvSize = mVdsAdapter.getCursor() == null ? 0 : mVdsAdapter.getCount();
        // The count is read only when the adapter has a cursor, so an adapter that was never
        // loaded counts as 0. For example, a non-touch build with no online stations gives 0 and
        // 0, so the empty view shows.
        int bellSize = mBellAdapter.getCursor() == null ? 0 : mBellAdapter.getCount();
        if(cctvSize == 0 && bellSize == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Clean adapters
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // reset adapters
        switch(loader.getId()) {
            case LOADER_BELL:
                // Setting null drops the adapter's reference to the cursor the loader is about to
                // close.
                mBellAdapter.swapCursor(null);
                break;
            case LOADER_VDS:
                mVdsAdapter.swapCursor(null);
                break;
        }
    }
}
