/*
 * Lets the user pick at most one manual action for a VDS button, stored under the "x-act-1"
 * metadata key as an action id, or -1 for none. The button arrives as the "button" parcelable
 * argument. On each resume a cursor loader fetches toggle-type actions of the current system whose
 * original_name starts with "#call#", and the adapter marks the stored id. A click toggles the
 * choice, then save() updates the local button row. After that the whole metadata map goes to the
 * gateway on a background task.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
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
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;

import butterknife.BindView;
import butterknife.ButterKnife;

public class VdsButtonManualactionPickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Checked in both onCreateLoader and onLoadFinished to pick out the manual-action query.
	 */
	protected static final int LOADER_MANUALACTION = 1;

	@BindView(R.id.listView_settings) ListView mList;
	@BindView(R.id.emptyview) TextView mEmptyView;

	private ActionListAdapter mAdapter;
	private VdsButton mButton;
	/**
	 * Holds an adapter item id, or -1 when no action is chosen.
	 */
	private int mSelectedAction = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_vdsactionpicker, container, false);
		ButterKnife.bind(this, view);
		
		if(getArguments() != null) {
			Bundle b = getArguments();
			mButton = (VdsButton) b.getParcelable("button");
		}
		
		try {
			// A null button, a missing key or a non-numeric value each throws here, and the catch
			// falls back to -1.
			mSelectedAction = Integer.parseInt(mButton.metadata.get("x-act-1"));			
		}
		catch(Exception e) {
			mSelectedAction = -1;
		}
		
		//expand views
		ButterKnife.bind(this, view);
		
		//prepare list
		mAdapter = new ActionListAdapter(getActivity(), null, "#call#");
		// The mark is set before the cursor arrives, so the loaded rows show it at once.
		mAdapter.setConfiguration(mSelectedAction);
		mList.setOnItemClickListener(this);
		mList.setAdapter(mAdapter);

		//set the emptyview
		mEmptyView.setText(getString(R.string.nacs_txt_settings_nomanualactionsfound).toLowerCase());
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int selection = (int) mAdapter.getItemId(position);
		
		// Clicking the row that is already chosen clears it. For example, with 5 stored, clicking
		// id 5 gives -1, and clicking id 9 gives 9.
		if(mSelectedAction == selection)
			mSelectedAction = -1;
		else
			mSelectedAction = selection;
		
		mAdapter.setConfiguration(mSelectedAction);
		mAdapter.notifyDataSetChanged();
		// A cleared choice is stored as "-1", so the deselection is saved and sent on, not
		// dropped.
		mButton.metadata.put("x-act-1", "" + mSelectedAction);
		// The local row is written before the gateway task starts. Because save() swallows its own
		// exceptions, the gateway send still happens if the local update fails.
		save();
		

		//save metadata to gateway immediately
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				
				// The complete metadata map is sent in doInBackground, keeping the UI thread free.
				GatewayAPI.getInstance(getActivity()).vdsButtonMetadataSet(
						mButton.vid, 
						mButton.bid, 
						mButton.metadata);

				return null;
			}
		}.execute();

	}

	@Override
	public void onResume() {
		super.onResume();
	    // Restarting the loader queries the actions again each time the fragment resumes.
	    getLoaderManager().restartLoader(LOADER_MANUALACTION, null, this);

		setActionBarTitle(R.string.nacs_txt_settings_title_selectmanualaction);
	}
	
    /** Creates the cursor loader for the manual actions */
	public Loader<Cursor> onCreateLoader (int id, Bundle args) {
		// The two values bind the query's placeholders in order: system first, then the toggle
		// type code. They are built before the switch but only used for this loader id.
		String[] args2 = { getSystem(), ""+AbstractActionItem.Type.TOGGLE.toInt() };
		switch(id) {
		case LOADER_MANUALACTION:
			return new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#call#%' AND type = ?", args2, "original_name");
		default:
			return null;
		}
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == LOADER_MANUALACTION) {
			if(data.getCount() != 0) {
				mList.setEmptyView(null);
			}
			mAdapter.swapCursor(data); //hand the new cursor to the adapter
			mAdapter.setConfiguration(mSelectedAction);
			// The empty view is attached again after the swap, so it appears only when the cursor
			// has no rows.
			mList.setEmptyView(mEmptyView);
		}
	}
	
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Writes the button's current content values to its row, matched on the bid read back from
	 * those same values. Any exception from the update is caught and ignored.
	 */
	private void save() {
		ContentValues values = mButton.getContentValues();
		try {
			getActivity().getContentResolver().update(VdsButtonContentProvider.CONTENT_URI, values, "bid = ?", new String[]{ values.getAsString("bid") });
		}
		catch(Exception e) {
		}
	}

}
