/*
 * Lets the user pick the ringtone for a bell push button, playing each choice as it is tapped.
 * onResume restarts a loader for the bell action named by the "id" argument. Its callback builds
 * mButton and fills the fixed ringtone list with the stored choice highlighted. On touch builds,
 * onResume also records the music stream volume and sets it to half of its maximum. onPause stops
 * any preview and puts the recorded volume back, so these two calls must stay paired.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.RingtoneListAdapter;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.PushButton;

import butterknife.BindView;
import butterknife.ButterKnife;

public class PushButtonRingtonePickerFragment extends NavigationFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ACTION = 1;

    @BindView(R.id.listView_settings)
    ListView mList;

    private RingtoneListAdapter mAdapter;
    private PushButton mButton;
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;

    /**
     * Music stream volume recorded at the last resume and restored on pause; used on touch builds
     * only.
     */
    private int mOriginalVolume;

    /**
     * Starts at 1, which is also the ringtone used whenever the button has none stored.
     */
    private int mSelectedRingtone = 1;

    private String mActionUniqueId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_vdsactionpicker, container, false);
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            mActionUniqueId = getArguments().getString("id");
        }
        mList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The audio manager is fetched here so it exists before onResume first needs it.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.nacs_txt_settings_title_selectringtone);
        getLoaderManager().restartLoader(LOADER_ACTION, null, this);

        if (BuildConfig.IS_TOUCH) {
            mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: a maximum of 15 gives a volume of 7 after integer division.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        }
    }

    @Override
    public void onPause() {
        // Stopping and releasing the player here ends any preview when the screen leaves; a later
        // tap creates a new player.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if (BuildConfig.IS_TOUCH) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0);
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
                loader = new CursorLoader(getActivity(), ActionsContentProvider.CONTENT_URI, null, "system = ? AND original_name LIKE '#bell#%' AND unique_id = ?", selectionArgs, "original_name");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ACTION:
                cursor.moveToFirst();
                // The cursor is put on its first row for constructFromCursor; with no rows the
                // ringtone list is never filled.
                if (cursor.getCount() != 0) {
                    mButton = new PushButton(loader.getContext());
                    mButton.constructFromCursor(cursor);
                    reloadUI();
                }
                break;
        }
    }

    private void reloadUI() {
        // A stored -1 means no ringtone yet; it is replaced by 1 on the button in memory, and
        // saveMetadata is called only when a row is tapped.
        mSelectedRingtone = mButton.getRingtone();
        if (mSelectedRingtone == -1) {
            mSelectedRingtone = 1;
            mButton.setRingtone(mSelectedRingtone);
        }
        // The ringtone adapter takes no cursor; only the bell action comes from the content
        // provider.
        mAdapter = new RingtoneListAdapter(getActivity());
        mAdapter.setConfiguration(mSelectedRingtone);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int clickedId = (int) mAdapter.getItemId(position);

        // The previous preview is stopped and released first, so only one plays at a time.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // Plays the tapped row's audio resource once; on touch builds it goes to the music stream,
        // whose volume onResume set.
        mPlayer = MediaPlayer.create(getActivity(), mAdapter.getItem(position).fileRes);
        if (BuildConfig.IS_TOUCH) {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mPlayer.setLooping(false);
        mPlayer.start();

        // Unlike the door lock and manual action pickers, tapping the selected ringtone keeps it
        // selected and replays it; the choice is saved on every tap.
        mSelectedRingtone = clickedId;
        mAdapter.setConfiguration(mSelectedRingtone);
        mAdapter.notifyDataSetChanged();

        mButton.setRingtone(mSelectedRingtone);
        mButton.saveMetadata();
    }
}
