/*
 * Lets the user choose which manual call action a bell push button triggers, or none. onResume
 * restarts the action loader for the bell action named by the "id" argument. Its callback builds
 * mButton and reads the stored manual action into mSelectedAction. It then installs an adapter
 * with no cursor and starts the manual action loader, whose rows fill that adapter. A list tap
 * toggles the selection, refreshes the highlight and saves the choice to the button's metadata
 * immediately.
 */
package be.quanovik.homecontrol.fragments.settings;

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
import be.quanovik.homecontrol.adapters.nacs.ActionListAdapter;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.PushButton;

import butterknife.BindView;
import butterknife.ButterKnife;

public class PushButtonManualactionPickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ACTION = 1;
    protected static final int LOADER_MANUALACTION = 2;

    @BindView(R.id.listView_settings)
    ListView mList;
    @BindView(R.id.emptyview)
    TextView mEmptyView;

    private ActionListAdapter mAdapter;
    private PushButton mButton;

    /**
     * Id of the chosen manual action, or -1 for none; the adapter highlight and the button's
     * stored manual action both follow this value.
     */
    private int mSelectedAction = -1;

    private String mActionUniqueId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_vdsactionpicker, container, false);
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            mActionUniqueId = getArguments().getString("id");
        }
        mList.setOnItemClickListener(this);
        mEmptyView.setText(getString(R.string.nacs_txt_settings_nomanualactionsfound).toLowerCase());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int clickedId = (int) mAdapter.getItemId(position);
        // A second tap on the selected row clears it: with 3 selected, tapping id 3 gives -1 and
        // tapping id 4 gives 4. The adapter is attached only once the bell action has loaded, so
        // mButton exists whenever a row can be tapped.
        if(mSelectedAction == clickedId){
            mSelectedAction = -1;
        } else {
            mSelectedAction = clickedId;
        }
        mAdapter.setConfiguration(mSelectedAction);
        mAdapter.notifyDataSetChanged();
        mButton.setManualAction(mSelectedAction);
        mButton.saveMetadata();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting instead of initializing reruns the query on each resume, so the screen
        // rebuilds from the stored button every time it returns.
        getLoaderManager().restartLoader(LOADER_ACTION, null, this);
        setActionBarTitle(R.string.nacs_txt_settings_title_selectmanualaction);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ACTION:
                String[] selectionArgs = {
                        getSystem(),
                        mActionUniqueId
                };
                // Limits the result to the current system's action whose original_name starts with
                // "#bell#" and whose unique_id matches the argument.
                loader = new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#bell#%' AND unique_id = ?", selectionArgs, "original_name");
                break;
            case LOADER_MANUALACTION:
                // Filters on toggle actions; the type number is passed as text because selection
                // arguments are strings.
                String[] otherSelectionArgs = {
                        getSystem(),
                        AbstractActionItem.Type.TOGGLE.toInt() + ""
                };
                // Only load toggle actions named as manual call actions
                loader = new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#call#%' AND type = ?", otherSelectionArgs, "original_name");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ACTION:
                // The cursor must sit on its first row before constructFromCursor reads it; an
                // empty result leaves mButton unset and the manual action list unloaded.
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    mButton = new PushButton(loader.getContext());
                    mButton.constructFromCursor(cursor);
                    // If reading the stored manual action throws, the picker shows no selection.
                    try {
                        mSelectedAction = mButton.getManualAction();
                    } catch (Exception ex) {
                        mSelectedAction = -1;
                    }
                    // The adapter is created before the manual action loader starts, because that
                    // loader's callback swaps its cursor into mAdapter.
                    mAdapter = new ActionListAdapter(getActivity(), null, "#call#");
                    mAdapter.setConfiguration(mSelectedAction);
                    mList.setAdapter(mAdapter);
                    getLoaderManager().restartLoader(LOADER_MANUALACTION, null, this);
                }
                break;
            case LOADER_MANUALACTION:
                // The empty view is attached only after the swap, so on first load the no manual
                // actions message stays hidden while the adapter has no cursor.
                if (cursor.getCount() != 0) {
                    mList.setEmptyView(null);
                }
                mAdapter.swapCursor(cursor);
                mAdapter.setConfiguration(mSelectedAction);
                mList.setEmptyView(mEmptyView);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
