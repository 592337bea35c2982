/*
 * Lets the user pick at most one door-lock action for a VDS button and saves that choice. The
 * button comes in as the "button" parcelable argument, and its "lock-act-1" metadata entry holds
 * the chosen action id, or -1 for none. On each resume a cursor loader queries the actions
 * provider for push-type actions of the current system whose original_name starts with "#door#".
 * The adapter then marks the chosen row. A click toggles the choice, writes it into the metadata,
 * updates the button's row by bid, and sends the whole metadata map to the gateway on a background
 * task.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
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

public class VdsButtonDoorlockPickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The same id is checked in onCreateLoader and onLoadFinished to pick out this fragment's
	 * query.
	 */
	protected static final int LOADER_DOORLOCK = 1;

	@BindView(R.id.listView_settings) ListView mList;
	@BindView(R.id.emptyview) TextView mEmptyView;

	private ActionListAdapter mAdapter;
	private VdsButton mButton;
	/**
	 * Holds an adapter item id, cast to int, or -1 when no action is chosen.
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
		
		// A missing key makes parseInt throw, and so does a non-numeric value or a null button.
		// Each case lands in the catch and resets the choice to -1.
		try {
			mSelectedAction = Integer.parseInt(mButton.metadata.get("lock-act-1"));			
		}
		catch(Exception e) {
			mSelectedAction = -1;
		}
		
		ButterKnife.bind(this, view);
		
		// The adapter starts with no cursor and gets its rows in onLoadFinished. The same "#door#"
		// prefix is used in the loader's LIKE filter.
		mAdapter = new ActionListAdapter(getActivity(), null, "#door#");
		// Marks the stored id before any rows exist, so the mark shows as soon as the cursor
		// arrives.
		mAdapter.setConfiguration(mSelectedAction);
		mList.setOnItemClickListener(this);
		mList.setAdapter(mAdapter);

		//set the emptyview
		mEmptyView.setText(getString(R.string.nacs_txt_settings_nodoorlocksfound).toLowerCase());
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's item id is compared with the stored id. For example, if 12 is stored, clicking
		// the row with id 12 gives -1, and clicking id 7 gives 7.
		int selection = (int) mAdapter.getItemId(position);
		
		//pressing the selected entry again deselects it
		if(mSelectedAction == selection)
			mSelectedAction = -1;
		else
			mSelectedAction = selection;
		
		// notifyDataSetChanged redraws the rows so the mark moves to the new choice.
		mAdapter.setConfiguration(mSelectedAction);
		mAdapter.notifyDataSetChanged();
		// A cleared choice is written as "-1", not removed, so the gateway and the local row both
		// see the deselection.
		mButton.metadata.put("lock-act-1", "" + mSelectedAction);
		// The local row is updated first, on the UI thread, and matched on the button's bid.
		getActivity().getContentResolver().update(VdsButtonContentProvider.CONTENT_URI, mButton.getContentValues(), "bid = ?", new String[]{mButton.bid});
		
		//send metadata to gateway
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				// The full metadata map is sent, not just the changed key. The call runs in
				// doInBackground, so the UI thread does not wait for it.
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
	    // restartLoader, not initLoader, so the action list is queried again each time the
	    // fragment comes back to the foreground.
	    getLoaderManager().restartLoader(LOADER_DOORLOCK, null, this);

		setActionBarTitle(R.string.nacs_txt_settings_title_doorlock);
	}
	
    /** Creates the cursor loader for the doorlock actions */
	public Loader<Cursor> onCreateLoader (int id, Bundle args) {
		// No loader is created for any other id.
		if(id != LOADER_DOORLOCK) return null;

		// The two values bind the ? placeholders in order: the current system first, then the push
		// type code.
		String[] args2 = { getSystem(), ""+AbstractActionItem.Type.PUSH.toInt() };//doorlocks are always handled as push commands
		// Rows are sorted by original_name.
		return new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#door#%' AND type = ?", args2, "original_name");
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == LOADER_DOORLOCK) {
			if(data.getCount() != 0) {
				mList.setEmptyView(null);
			}
			mAdapter.swapCursor(data); //hand the new cursor to the adapter
			mAdapter.setConfiguration(mSelectedAction);
			// The empty view is attached again after the swap, so the ListView shows it only while
			// the adapter has no rows.
			mList.setEmptyView(mEmptyView);
		}
	}
	
	public void onLoaderReset(Loader<Cursor> loader) {
	
	}

}
