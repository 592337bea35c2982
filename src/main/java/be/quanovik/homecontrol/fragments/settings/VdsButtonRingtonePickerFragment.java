/*
 * Lets the user choose the ringtone for a VDS button, stored as an item id under the "ringt-1"
 * metadata key, with 1 as the fallback. Each click plays that ringtone once through a MediaPlayer
 * that replaces the previous one. The click also saves the choice to the local button row and
 * sends the metadata map to the gateway in the background. On touch builds the music stream volume
 * is set to half while the fragment is resumed, and onPause puts it back.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.RingtoneListAdapter;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;

import butterknife.BindView;
import butterknife.ButterKnife;

public class VdsButtonRingtonePickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener {

	@BindView(R.id.listView_settings) ListView mList;

	private RingtoneListAdapter mAdapter;
	private VdsButton mButton;
	private MediaPlayer mPlayer;
	/**
	 * Has no "none" value: a missing or unreadable metadata entry falls back to 1.
	 */
	private int mSelectedRingtone = 1;
	/**
	 * Fetched in onCreate so it exists before onResume reads volumes from it.
	 */
	private AudioManager mAudioManager;
	/**
	 * Music volume read in onResume and written back in onPause.
	 */
	private int mOriginalVolume;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_vdsactionpicker, container, false);
		ButterKnife.bind(this, view);
		
		if(getArguments() != null) {
			Bundle b = getArguments();
			mButton = (VdsButton) b.getParcelable("button");
		}
		
		try {
			mSelectedRingtone = Integer.parseInt(mButton.metadata.get("ringt-1"));			
		}
		catch(Exception e) {
			mSelectedRingtone = 1;
		}
		
		ButterKnife.bind(this, view);
		
		mAdapter = new RingtoneListAdapter(getActivity());
		mAdapter.setConfiguration(mSelectedRingtone);
		mList.setOnItemClickListener(this);
		mList.setAdapter(mAdapter);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int selection = (int) mAdapter.getItemId(position);
		
		//ringtone sampler: plays a sample for every click
		//and enables the ringtone for this button
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		// The clicked row's fileRes is the sound resource to play.
		mPlayer = MediaPlayer.create(getActivity(), mAdapter.getItem(position).fileRes);
		// On touch builds the preview plays on the music stream, the stream whose volume onResume
		// halves.
		if(BuildConfig.IS_TOUCH) mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(false);
		mPlayer.start();
		
		//enable this ringtone
		mSelectedRingtone = selection;
		mAdapter.setConfiguration(mSelectedRingtone);
		mAdapter.notifyDataSetChanged();
		mButton.metadata.put("ringt-1", "" + mSelectedRingtone);
		// The local row is saved before the gateway task starts; save() swallows its own
		// exceptions.
		save();

		//save metadata to gateway immediately
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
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
		setActionBarTitle(R.string.nacs_txt_settings_title_selectringtone);
		
		//on touch, set the music volume to half for the time of this fragment
		if(BuildConfig.IS_TOUCH) {
			// Integer division sets half of the maximum; a maximum of 15 gives 7.
			mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max/2, 0);
		}
	}
	
	@Override
	public void onPause() {
		// Releases any preview still playing so it does not keep sounding after the fragment
		// leaves.
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		//on touch we changed the volume for the duration of this fragment
		if(BuildConfig.IS_TOUCH) {
			// Puts back the volume recorded in onResume.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0);
		}
		
		super.onPause();
	}

	/**
	 * Updates the button's row using its content values, matched on the bid taken from those
	 * values. Any exception is discarded.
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
