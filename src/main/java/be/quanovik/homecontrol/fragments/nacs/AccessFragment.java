/*
 * Shows the access-control settings screen as a list with a recordings row that counts unwatched
 * recordings, a ring-mute toggle and a ring-volume slider, plus a chime-mute toggle on touch
 * builds. The list is visible only while the SIP service reports Connected. A status listener
 * added in onResume and removed in onPause calls setConnected, which switches between the list and
 * a disabled message. onResume also restarts a loader for online VDS rows; its result builds a
 * vid-to-name map and starts the recordings loader, whose unwatched count is pushed into the text
 * views that bindViewCalls recorded. Ring volume and the mute flags are saved in the NACS shared
 * preferences, and the volume is also applied to the ring stream.
 */
package be.quanovik.homecontrol.fragments.nacs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.VideoRecordingsListAdapter;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.tasks.ReloadVideorecordingsListTask;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.actioncontrols.VolumeView;

import com.beldanix.vbyantisip.AmSipManager;
import com.beldanix.vbyantisip.AmsipService;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Lijst met alle beschikbare instellingen voor de NACS-settings.
 */
public class AccessFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Loader ids that onCreateLoader and onLoadFinished switch on; the VDS load always runs first
	 * and then starts the recordings load.
	 */
	protected static final int LOADER_VDS = 1;
	protected static final int LOADER_RECORDINGS = 3;
	
	/**
	 * Row indices for non-touch builds, which have three rows; isEnabled disables index 2, the
	 * ringtone row, as a list item.
	 */
	private static final int POSITION_VIDEORECORDINGS = 0;
	private static final int POSITION_RINGTONE = 2;
	private static final int POSITION_MUTERING = 1;

	/**
	 * Row indices for touch builds, which have four rows with the chime toggle at 1; isEnabled
	 * disables index 3, the ringtone row.
	 */
	private static final int POSITION_VIDEORECORDINGS_T2 = 0;
	private static final int POSITION_RINGTONE_T2 = 3;
	private static final int POSITION_MUTERING_T2 = 2;
	private static final int POSITION_MUTEGONG_T2 = 1;

	private static final String TAG = "AccessFragment";

	private ListView mList;
	private TextView mTextDisable;

	private AudioManager mAudioManager;

	/** Maximuml toelaatbare volume. */
	private int mMaxVolume = 1;

	/** Huidig instelde volume. */
	private int mCurrentVolume = 1;

	/**
	 * Soft references to the unwatched-count text views, filled by bindViewCalls and read in
	 * onLoadFinished. Each AccessAdapter constructor replaces the vector, so only views bound by
	 * the current adapter get updated. Every rebind of row 0 appends another entry, possibly for a
	 * view that is already listed.
	 */
	private List<SoftReference<TextView>> mListTxtNotifications;

	/** Aantal ongelezen videorecordings. */
	private int mUnwatched = 0;

	private VideoRecordingsListAdapter mVideoRecordingsListAdapter;
	/**
	 * Maps VDS vid to name for online VDS rows and is handed to the recordings cursor loader. It
	 * stays null until a VDS load returns at least one row.
	 */
	private HashMap<String, String> mVdsNames;
	/**
	 * Bound to the main looper so the delayed visibility update in setConnected runs on the UI
	 * thread.
	 */
	private Handler mHandler;
	private AccessAdapter mAdapter;
	/**
	 * A new listener is created in each onResume, and the one held here is the one onPause
	 * unregisters.
	 */
	private AmSipManager.OnStatusChangedListener onStatusChangedListener;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreateView calls setConnected, which posts through this handler.
		mHandler = new Handler(Looper.getMainLooper());
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fragment_nacs, container, false);

		mAdapter = new AccessAdapter(convertView.getContext());
		mList = (ListView) convertView.findViewById(R.id.listView_settings);
		mTextDisable = (TextView) convertView.findViewById(R.id.disableTextView_settings);

		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		// The saved volume is restored before the stream volume is read back below, so
		// mCurrentVolume reflects the restored level. A stored value of -1 means no volume has
		// been saved yet.
		mAudioManager = (AudioManager) convertView.getContext().getSystemService(Context.AUDIO_SERVICE);
		/* Get previously saved ringer volume level, set it back the saved volume now. */
		int savedVolume = ResourceUtils.getNacsSharedPreferences(getAbstractActivity().getApplicationContext()).getInt("nacs_ringtone_volume", -1);
		if(savedVolume != -1){
			setVolume(savedVolume);
		}

		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

		// True only when the SIP service exists and its status equals Connected. A missing service
		// counts as disconnected.
		boolean bSip = (AmsipService.getService() != null && AmsipService.getService().getStatus().equals(RegistrationStatus.Connected));

		mList.setVisibility(bSip ? View.VISIBLE : View.INVISIBLE);
		mTextDisable.setVisibility(bSip ? View.INVISIBLE : View.VISIBLE);

		// The visibility set just above already gives the right first frame. setConnected applies
		// it again after its delay and, when disconnected, fills in the message text.
		setConnected(bSip);

		return convertView;
	}

	/**
	 * Does nothing once the fragment is detached from its activity. Otherwise it hops to the UI
	 * thread, drops any pending update and schedules a new one 200 ms later. When disconnected,
	 * the message depends on the connection type: remote, simulator or any other.
	 */
	private void setConnected(final boolean connected) {
		NikoLog.d(TAG, "setConnected(): " + connected);
		if (getActivity() == null) {
			return;
		}

		getAbstractActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing earlier posts means that several status changes within 200 ms end in a
				// single update showing the last state.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment may be detached during the 200 ms delay, and getResources
						// and the views are only used while it is still added.
						if (isAdded()) {
							mList.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
							mTextDisable.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
							if (!connected) {
								String message;
								if(NikoNetworkManager.getConnectionType() == NikoNetworkManager.CONNECTION_TYPE.REMOTE) {
									message = getResources().getString(R.string.access_control_not_enabled_remote);
								} else if(NikoNetworkManager.getConnectionType() == NikoNetworkManager.CONNECTION_TYPE.SIMULATOR) {
									message = getResources().getString(R.string.access_control_not_enabled_simulation);
								} else {
									message = getResources().getString(R.string.access_control_not_enabled_message);
								}
								mTextDisable.setText(message);
							}
						} else {
							NikoLog.e(Topic.UI_UPDATE, "AccessFragment", "Unable to update AccessFragment: not attached to activity");
						}
					}
				}, 200);
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/* (non-Javadoc)
	 * @see be.quanovik.homecontrol.fragments.NavigationFragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		/* Remove listeners. */
		AmSipManager.removeOnStatusChangedListeners(onStatusChangedListener);
		NikoLog.d(TAG, "onPause()");
	}

	/* (non-Javadoc)
	 * @see be.quanovik.homecontrol.fragments.NavigationFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		setActionBarTitle(R.string.nacs_txt_menu_nacs);

		// Restarting rather than initialising forces a fresh query on every resume, and that query
		// in turn restarts the recordings loader.
		getLoaderManager().restartLoader(LOADER_VDS, null, this);

		/* Register listeners. */
		onStatusChangedListener = new AmSipManager.OnStatusChangedListener() {
			@Override
			public void onStatusChanged(RegistrationStatus status) {

				/* Only act upon new event when visible, discard others. */
				if ( !isPaused ) {
					boolean active = (status == RegistrationStatus.Connected);
					setConnected(active);
				}
			}
		};
		AmSipManager.addOnStatusChangedListeners(onStatusChangedListener);

		// The static RUNNING flag keeps a second reload task from starting while one is still in
		// progress.
		if(!ReloadVideorecordingsListTask.RUNNING){
			new ReloadVideorecordingsListTask(getActivity().getApplicationContext()).execute();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The adapter is null until onCreateView has run. Notifying it redraws the rows for the
		// new configuration.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the recordings row navigates. It has index 0 in both layouts, so one case serves
		// touch and non-touch builds.
		switch (position) {
		case POSITION_VIDEORECORDINGS:
			startPage(new PageChange(VideoRecordingsListFragment.class));
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		/* Volume Up / Down / Mute. */
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			/* Safe new current volume. */
			mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			setVolume(mCurrentVolume);
			mAdapter = new AccessAdapter(getActivity());
			mList.setAdapter(mAdapter);
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader;
		// Unknown ids yield a null loader.
		switch(id){
			case LOADER_RECORDINGS:
				loader = VideoRecordingsListAdapter.getCursorLoader(getActivity().getApplicationContext(), mVdsNames);
				break;
			case LOADER_VDS:
				// Limits the VDS query to rows whose online column equals 1.
				String[] selectionArgs = {"1"};
				loader = new CursorLoader(getActivity(), VdsContentProvider.CONTENT_URI, null, "online = ?", selectionArgs, null);
				break;
			default:
				loader = null;
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		switch(id){
			case LOADER_VDS:
				// On an empty result the name map is not rebuilt and the recordings loader is not
				// restarted, so the unwatched count keeps its previous value.
				if(data.moveToFirst()){
					Vds vds = new Vds();
					mVdsNames = new HashMap<String, String>();
					do {
						vds.constructFromCursor(data);
						mVdsNames.put(vds.getVid(), vds.getName());
					} while (data.moveToNext());
					getLoaderManager().restartLoader(LOADER_RECORDINGS, null, this);
				}
				break;
			case LOADER_RECORDINGS:
				// Created lazily and used here only to hold the cursor and count unwatched
				// recordings; it is not attached to any list in this class.
				if(mVideoRecordingsListAdapter == null){
					mVideoRecordingsListAdapter = new VideoRecordingsListAdapter(getActivity());
				}
				mVideoRecordingsListAdapter.swapCursor(data);
				mUnwatched = mVideoRecordingsListAdapter.countUnwatched();
				// Entries whose soft reference has been cleared are skipped.
				for(SoftReference<TextView> txtUnwatched : mListTxtNotifications){
					if(txtUnwatched != null && txtUnwatched.get() != null){
						/** Update unwatched videorecordings number. */
						txtUnwatched.get().setText(String.valueOf(mUnwatched));
					}
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * A fixed-size adapter with no item objects. Every row inflates the same layout, and getView
	 * hands the holder to a bind method chosen by position and build type.
	 */
	class AccessAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		private Context mContext;

		/**
		 * Replaces the outer fragment's notification-view list, so it must run before
		 * onLoadFinished iterates that list. onCreateView creates the first adapter before
		 * onResume starts the loaders.
		 */
		public AccessAdapter(Context context) {
			mContext = context;
			mListTxtNotifications = new Vector<SoftReference<TextView>>();
		}

		@Override
		public int getCount() {
			return BuildConfig.IS_TOUCH ? 4 : 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return BuildConfig.IS_TOUCH ? (position != 3) : (position != 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;

			// Recycled views may previously have shown a different row type. Each bind method
			// therefore sets the visibility of the parts it uses and clears the listeners it
			// replaces.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.nacs_listitem_access, null);

				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.textview);
				holder.imgToggle = (ImageView) convertView.findViewById(R.id.imgToggle);
				holder.imgCalls = (ImageView) convertView.findViewById(R.id.imgCalls);
				holder.txtNotifications = (TextView) convertView.findViewById(R.id.txt_notifications);
				holder.volumeView = (VolumeView) convertView.findViewById(R.id.volumeview);
				holder.imgAction = (ImageView) convertView.findViewById(R.id.img_action);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (BuildConfig.IS_TOUCH) {
				switch (position) {
				case POSITION_VIDEORECORDINGS_T2:
					bindViewCalls(holder);
					break;
				case POSITION_MUTEGONG_T2:
					bindViewChimemute(holder);
					break;
				case POSITION_MUTERING_T2:
					bindViewMuteRing(holder);
					break;
				case POSITION_RINGTONE_T2:
					bindViewRingtone(holder);
					break;
				}
			} else {
				switch (position) {
				case POSITION_VIDEORECORDINGS:
					bindViewCalls(holder);
					break;
				case POSITION_RINGTONE:
					bindViewRingtone(holder);
					break;
				case POSITION_MUTERING:
					bindViewMuteRing(holder);
					break;
				}
			}

			return convertView;
		}

		private void bindViewMuteRing(final ViewHolder holder) {
			holder.volumeView.setVisibility(View.GONE);
			holder.imgToggle.setVisibility(View.VISIBLE);
			holder.imgCalls.setVisibility(View.GONE);
			holder.imgAction.setVisibility(View.GONE);
			holder.txtNotifications.setVisibility(View.GONE);

			holder.textView.setOnClickListener(null);
			holder.imgAction.setOnClickListener(null);
			holder.imgToggle.setOnClickListener(null);
			
			holder.textView.setClickable(false);
			holder.imgAction.setClickable(false);

			// The view is updated with the listeners detached, and click handlers are then
			// attached to both the label and the toggle.
			updateRingMutedView(holder);

			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRingMuteClicked();
					updateRingMutedView(holder);
				}
			});

			holder.imgToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRingMuteClicked();
					updateRingMutedView(holder);
				}
			});
		}

		/**
		 * Flips the stored ring-mute flag. When unmuting while the volume is 0, the volume is set
		 * to half the maximum, rounded up; for a maximum of 7 that is ceil(3.5) = 4. The adapter
		 * is then rebuilt so the volume row reads the new stream level.
		 */
		private void onRingMuteClicked() {
			boolean bNewMuteState = !isRingtoneMuted();

			/* Store the new mute state. */
			setRingtoneMuted(bNewMuteState);

			/* Un-muting with no volume yet? Set volume half. */
			if ((!bNewMuteState) && mCurrentVolume == 0) {
				setVolume((int)Math.ceil(mMaxVolume / 2f));

				/* Data changed, ask for new view. */
				mAdapter = new AccessAdapter(getActivity());
				mList.setAdapter(mAdapter);
			}
		}

		/**
		 * Both branches set the same label; only the toggle image reflects the stored flag.
		 */
		private void updateRingMutedView(final ViewHolder holder) {
			if (isRingtoneMuted()) {
				holder.imgToggle.setImageResource(R.drawable.switch_ringtone_off);
				holder.textView.setText(mContext.getString(R.string.nacs_txt_ringtone_mute).toLowerCase());
			} else {
				holder.imgToggle.setImageResource(R.drawable.switch_ringtone_on);
				holder.textView.setText(mContext.getString(R.string.nacs_txt_ringtone_mute).toLowerCase());
			}
		}

		/**
		 * Shows the volume slider, seeded with the cached current and maximum levels, and hides
		 * the other parts of the row.
		 */
		private void bindViewRingtone(final ViewHolder holder) {
			holder.volumeView.setVisibility(View.VISIBLE);
			holder.imgToggle.setVisibility(View.GONE);
			holder.imgCalls.setVisibility(View.GONE);
			holder.txtNotifications.setVisibility(View.GONE);

			/* Set listener for clicks on volume view, set mute resp. back to normal. */
			holder.volumeView.setState(VolumeView.State.ACTIVE);
			holder.volumeView.setValues(mCurrentVolume, mMaxVolume);
			holder.imgToggle.setOnClickListener(null);

			updateVolumeView(holder);

			holder.volumeView.setOnValueChangedListener(new VolumeView.OnVolumeActionListener() {
				@Override
				public void onVolumeValueChanged(VolumeView callingView, int newValue) {
					// The new value is applied to the stream first, because updateVolumeView reads
					// the level back from the stream.
					setVolume(newValue);
					int previousValue = mCurrentVolume;
					mCurrentVolume = newValue;
					updateVolumeView(holder);

					// Reaching 0 stores the muted flag, and rising from 0 while muted clears it.
					// Both cases rebuild the adapter so the mute toggle row shows the changed
					// flag.
					if (mCurrentVolume == 0) {
						setRingtoneMuted(true);
						/* Data changed, ask for new view. */
						mAdapter = new AccessAdapter(mContext);
						mList.setAdapter(mAdapter);
					} else if (previousValue == 0 && isRingtoneMuted()) {
						setRingtoneMuted(false);
						/* Data changed, ask for new view. */
						mAdapter = new AccessAdapter(mContext);
						mList.setAdapter(mAdapter);
					}
				}

				@Override
				public void onVolumeHandlesClicked() {
					// At volume 0 the view stays in its muted state.
					if (mCurrentVolume == 0) {
						return;	/* Already muted. */
					}
					holder.volumeView.setState(VolumeView.State.ACTIVE);
					updateVolumeView(holder);
				}
			});
			holder.imgAction.setVisibility(View.GONE);

			holder.textView.setOnClickListener(null);
			holder.textView.setClickable(false);
		}

		/**
		 * Each bind registers this row's count view so that a later recordings load can update it
		 * in place.
		 */
		private void bindViewCalls(final ViewHolder holder) {
			/* Mark list of text-views corresponding to "notifications"-messages. */
			mListTxtNotifications.add(new SoftReference<TextView>(holder.txtNotifications));

			holder.textView.setText(mContext.getString(R.string.nacs_txt_listitem_calls).toLowerCase());
			holder.volumeView.setVisibility(View.GONE);
			holder.imgToggle.setVisibility(View.GONE);
			holder.imgAction.setVisibility(View.GONE);

			/* Show txt-notifications. */
			holder.imgCalls.setVisibility(View.VISIBLE);
			holder.txtNotifications.setVisibility(View.VISIBLE);

			holder.imgCalls.setImageResource(R.drawable.ico_missed_calls_number);
			// Shows the count known so far, which is 0 until the first recordings load finishes.
			holder.txtNotifications.setText(""+mUnwatched);

			holder.imgCalls.setOnClickListener(null);
			holder.textView.setOnClickListener(null);
			holder.imgAction.setOnClickListener(null);
			holder.textView.setClickable(false);
			holder.imgToggle.setOnClickListener(null);
			holder.imgAction.setClickable(false);
		}

		class ViewHolder {
			public TextView textView;
			public ImageView imgToggle;
			public ImageView imgCalls;
			public TextView txtNotifications;
			public VolumeView volumeView;
			public ImageView imgAction;
		}

		/**
		 * Re-reads the ring stream level, shows the muted state at 0, and writes a percentage into
		 * the label's {0} placeholder. Example: a level of 3 out of 7 gives 300/7 = 42.86,
		 * truncated to 42, then 42/5 = 8.4, rounded to 8, giving 40.
		 */
		private void updateVolumeView(final ViewHolder holder) {
			mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			if (mCurrentVolume == 0) {
				/* Currently muted state. */
				holder.volumeView.setState(VolumeView.State.MUTED);
			} else {
				/* Normal state. */
				holder.volumeView.setState(VolumeView.State.ACTIVE);
			}

			/* Compute volume percentage. */
			int percentage = (mMaxVolume == 0) ? 0 : (int)((mCurrentVolume * 100.0f)/mMaxVolume);

			/* Round percentage to steps of 5. */
			percentage = Math.round(percentage / 5f) * 5;
			
			holder.textView.setText(mContext.getResources().getString(R.string.nacs_btn_settings_ringtone).replace("{0}", ""+percentage).toLowerCase());
			holder.imgAction.setImageResource(R.drawable.ico_settings_note_crossed);
		}

		/**
		 * commit writes synchronously, so isRingtoneMuted reads the new value right after.
		 */
		private void setRingtoneMuted(boolean bMuted) {
			/* Store changed 'muted'-state. */
			ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).edit().putBoolean("nacs_ringtone_muted", bMuted).commit();
		}

		private boolean isRingtoneMuted() {
			return ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).getBoolean("nacs_ringtone_muted", false);
		}

		private void setChimeMuted(boolean bMuted) {
			/* Store changed 'muted'-state. */
			ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).edit().putBoolean("nacs_chime_muted", bMuted).commit();
		}

		/**
		 * The label is always the same string; only the toggle image follows the stored chime
		 * flag.
		 */
		private void bindViewChimemute(final ViewHolder holder) {

			holder.textView.setText(R.string.nacs_btn_settings_chimeunmuted);

			holder.volumeView.setVisibility(View.GONE);
			holder.imgToggle.setVisibility(View.VISIBLE);
			holder.imgAction.setVisibility(View.GONE);

			holder.imgToggle.setOnClickListener(null);

			holder.txtNotifications.setVisibility(View.GONE);
			holder.imgCalls.setVisibility(View.GONE);
			holder.imgCalls.setOnClickListener(null);

			updateChimeMutedView(holder);

			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onChimeMuteClicked();
					updateChimeMutedView(holder);
				}
			});

			holder.imgToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onChimeMuteClicked();
					updateChimeMutedView(holder);
				}
			});
		}

		/**
		 * Reads the stored chime flag and saves its inverse. A missing flag counts as unmuted, so
		 * the first click mutes.
		 */
		private void onChimeMuteClicked() {
			boolean isChimeMuted = ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).getBoolean("nacs_chime_muted", false);
			setChimeMuted(!isChimeMuted);
		}

		private void updateChimeMutedView(final ViewHolder holder) {
			if(ResourceUtils.getNacsSharedPreferences(getAbstractActivity()).getBoolean("nacs_chime_muted", false)) {
				holder.imgToggle.setImageResource(R.drawable.switch_gong_off);
			} else {
				holder.imgToggle.setImageResource(R.drawable.switch_gong_on);
			}
		}
	}

	/**
	 * Saves the level and applies it to the ring stream with no flags, so no system volume UI or
	 * sound is triggered. The value is passed through unchecked.
	 */
	private void setVolume(int value) {
		/* Store the ringer volume and apply it to the ring stream. */
		SharedPreferences.Editor edit = ResourceUtils.getNacsSharedPreferences(getAbstractActivity().getApplicationContext()).edit();
		edit.putInt("nacs_ringtone_volume", value);
		edit.commit();
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, value, 0);
	}
}
