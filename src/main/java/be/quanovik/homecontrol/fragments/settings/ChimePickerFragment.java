/*
 * Shows a list of chime actions and lets the user select at most one, persisting the choice.
 * onCreateView restores the saved action id from the shared preferences and builds the adapter
 * with no cursor. onResume restarts the loader, and onLoadFinished swaps its query result into the
 * adapter. A click toggles the selection, passes it to the adapter and writes it back under the
 * same preference key, with -1 meaning no chime.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.SharedPreferences;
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
import be.quanovik.homecontrol.adapters.nacs.ActionListAdapter;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.utils.ResourceUtils;

import butterknife.ButterKnife;

public class ChimePickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private ActionListAdapter mAdapter;
    ListView mList;

    /**
     * Id of the chosen action, or -1 when none is chosen; kept in step with the
     * "nacs_selected_chime" preference.
     */
    private int mSelectedAction = -1;
    TextView mEmptyView;

    protected static final int LOADER_CHIME = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_settings_vdsactionpicker, container, false);
        ButterKnife.bind(this, v);

        SharedPreferences prefs = ResourceUtils.getNacsSharedPreferences(getAbstractActivity());
        // Defaults to -1 when no chime has been saved yet.
        mSelectedAction = prefs.getInt("nacs_selected_chime", -1);

        ButterKnife.bind(this, v);
        // The adapter starts without a cursor and receives one only when the loader delivers in
        // onLoadFinished.
        mAdapter =
                new ActionListAdapter(getActivity(),
                        null, "#chim#");
        mAdapter.setConfiguration(mSelectedAction);
        mList.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);

        //No chimes (#chim#) found
        mEmptyView.setText(R.string.nacs_txt_settings_nochimesfound);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item id is used as the action id, narrowed to int to match the stored
        // preference.
        int softwareActionId = (int) mAdapter.getItemId(position);

        // Clicking the already selected item deselects it. For example, with 7 selected, a click
        // on id 7 gives -1 and a click on id 9 gives 9.
        if (mSelectedAction == softwareActionId) {
            mSelectedAction = -1;
        } else {
            mSelectedAction = softwareActionId;
        }
        mAdapter.setConfiguration(mSelectedAction);
        mAdapter.notifyDataSetChanged();
        // commit() writes the preference synchronously, so the choice survives even if the
        // fragment is torn down right after the click.
        ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).edit().putInt("nacs_selected_chime", mSelectedAction).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initialising the loader reruns the query on every resume, so the
        // list reflects actions changed elsewhere.
        getLoaderManager().restartLoader(LOADER_CHIME, null, this);
        setActionBarTitle(R.string.nacs_btn_settings_choosechime);
    }


    /*-------------------------*/
    /*   Cursor loaderCallbacks  */
    /*-------------------------*/

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i == LOADER_CHIME) {
            // Binds the current system and the PUSH type code to the two placeholders in the
            // selection below.
            String[] args = new String[]{getSystem(), "" + AbstractActionItem.Type.PUSH.toInt()};
            // Selects push actions of this system whose original_name begins with the #chim#
            // prefix, sorted by that name.
            return new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#chim#%' AND type = ?", args, "original_name");
        }
        // Any other loader id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursorLoader.getId() == LOADER_CHIME) {
            mAdapter.swapCursor(cursor);
            // The selection is reapplied after the swap so it also marks rows that arrive in the
            // new cursor.
            mAdapter.setConfiguration(mSelectedAction);
            // The empty view is attached only after the first result, so the "no chimes" text does
            // not appear while the query is still running.
            mList.setEmptyView(mEmptyView);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
