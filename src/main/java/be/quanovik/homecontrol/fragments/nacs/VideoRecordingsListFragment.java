/*
 * Shows the list of video recordings by chaining three cursor loads. Resuming the fragment starts
 * the online VDS load. Its result, a vid-to-name map, goes to the adapter and then starts the
 * button load. The button load likewise fills a bid-to-bname map and starts the recordings load,
 * whose query the adapter builds from the VDS map. Each result is also shown in the action bar
 * title and the empty view. Creating the fragment starts a background reload of the recordings
 * unless one is already running. Tapping a row opens the detail page for that list position.
 */
package be.quanovik.homecontrol.fragments.nacs;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.VideoRecordingsListAdapter;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.tasks.ReloadVideorecordingsListTask;
import be.quanovik.homecontrol.navigation.PageChange;

import butterknife.ButterKnife;

import java.util.HashMap;

public class VideoRecordingsListFragment extends NavigationFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so the three values must stay
     * distinct.
     */
    protected final static int LOADER_VDS = 1;
    protected final static int LOADER_VDSBUTTONS = 2;
    protected final static int LOADER_RECORDINGS = 3;
    /**
     * Rebuilt only when the VDS cursor has rows; with an empty cursor it keeps its previous value,
     * which is null on the first load, and that value is what the adapter and the recordings
     * loader receive.
     */
    private HashMap<String, String> mVdsNames;
    /**
     * Keyed by button bid with bname as value; like mVdsNames, it is replaced only when its cursor
     * is non-empty.
     */
    private HashMap<String, String> mBtnNames;
    private VideoRecordingsListAdapter mRecordingsAdapter;

    // Bound by VideoRecordingsListFragment_ViewBinding
    TextView mEmptyView;
    /**
     * Package-private so the binding class in the same package can assign and clear it.
     */
    ListView mListVideorecordings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The task's static RUNNING flag stops a second reload from starting when the fragment is
        // recreated while one is in progress.
        if (!ReloadVideorecordingsListTask.RUNNING) {
            new ReloadVideorecordingsListTask(getActivity().getApplicationContext()).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_nacs_videorecordingslist,
                container, false);
        ButterKnife.bind(this, contentView);

        mEmptyView.setText(((String) mEmptyView.getText()).toLowerCase());
        mRecordingsAdapter = new VideoRecordingsListAdapter(getActivity());

        mListVideorecordings.setOnItemClickListener(mOnRecordingClickListener);
        mListVideorecordings.setAdapter(mRecordingsAdapter);

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader rather than initLoader, so every resume reruns the whole chain from the
        // VDS step and shows changes made while the fragment was paused.
        getLoaderManager().restartLoader(LOADER_VDS, null, this);
        setActionBarTitle(getString(R.string.nacs_txt_listitem_calls));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_VDS: {
                // Only VDS rows whose online column equals "1" are loaded, so the name map covers
                // online units only.
                String where = "online = ?";
                String args2[] = new String[1];
                args2[0] = "1";
                return new CursorLoader(getActivity(), VdsContentProvider.CONTENT_URI,
                        null, where, args2, null);
            }
            case LOADER_VDSBUTTONS:
                return new CursorLoader(getActivity(), VdsButtonContentProvider.CONTENT_URI, null, null, null, null);
            case LOADER_RECORDINGS:
                // Depends on mVdsNames, which is why this loader is started only from the VDS
                // step's completion.
                return VideoRecordingsListAdapter.getCursorLoader(getActivity().getApplicationContext(), mVdsNames);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_VDS:
                if (data.moveToFirst()) {
                    // One model is reused for every row; only the two strings copied into the map
                    // outlive the loop.
                    Vds vdsmodel = new Vds();
                    mVdsNames = new HashMap<>();
                    do {
                        vdsmodel.constructFromCursor(data);
                        mVdsNames.put(vdsmodel.getVid(), vdsmodel.getName());
                    } while (data.moveToNext());
                }
                mRecordingsAdapter.setVdsNames(mVdsNames);
                // The button step is started only here, after the VDS names are in place.
                getLoaderManager().restartLoader(LOADER_VDSBUTTONS, null, this);
                break;
            case LOADER_VDSBUTTONS:
                if (data.moveToFirst()) {
                    VdsButton model = new VdsButton();
                    mBtnNames = new HashMap<>();
                    do {
                        model.constructFromCursor(data);
                        mBtnNames.put(model.bid, model.bname);
                    } while (data.moveToNext());
                }
                mRecordingsAdapter.setButtonNames(mBtnNames);
                // Started only once both name maps have been handed to the adapter, so rows can be
                // labelled when they are bound.
                getLoaderManager().restartLoader(LOADER_RECORDINGS, null, this);
                break;
            case LOADER_RECORDINGS:
                mRecordingsAdapter.swapCursor(data);
                // Set after swapCursor, so the unwatched count is computed over the new cursor.
                setActionBarTitle(getString(R.string.nacs_txt_listitem_calls_numbered,
                        mRecordingsAdapter.countUnwatched()));
                // The empty view appears only when the recordings query returns zero rows.
                if (data.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the recordings cursor is held by the adapter; the other two are read fully into
        // maps, so they leave nothing to release.
        switch (loader.getId()) {
            case LOADER_RECORDINGS:
                mRecordingsAdapter.swapCursor(null);
                break;
        }
    }

    private AdapterView.OnItemClickListener mOnRecordingClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Bundle bundle = new Bundle();
            // Only the list position is passed, so the detail page has to resolve the recording
            // from that index itself.
            bundle.putInt("position", position);
            PageChange change = new PageChange(VideoRecordingDetailFragment.class, bundle);
            startPage(change);
        }
    };
}
