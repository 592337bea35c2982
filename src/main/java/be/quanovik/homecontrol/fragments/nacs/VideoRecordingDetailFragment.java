/*
 * Shows one recorded video clip chosen from a list of recordings and plays it as an HLS stream
 * from the recording device's host. Loading runs as a chain: onResume restarts the VDS loader, its
 * name and address maps start the button loader, and its name map starts the recordings loader.
 * Only when the recordings arrive is the item at mPosition opened. Opening fills the title and
 * location text, marks the recording seen in a background update, and starts a delayed thread that
 * posts onPlayClick back to the UI thread. mUrlSet and lastPosition let play resume instead of
 * reloading, and the layout follows the orientation.
 */
package be.quanovik.homecontrol.fragments.nacs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.nacs.VideoRecordingsListAdapter;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.contentproviders.VideoRecordingContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.models.VideoRecording;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obravia.android.device.ScreenUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class VideoRecordingDetailFragment extends NavigationFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "VideoRecordingDetailFragment";
    protected static final int LOADER_VDS = 1;
    protected static final int LOADER_VDSBUTTONS = 2;
    protected static final int LOADER_RECORDINGS = 3;
    /**
     * Wait in milliseconds that PlayVideoThread sleeps before it auto-starts playback.
     */
    private static final int DELAY_AUTOPLAY_MILLIS = 1000;
    /**
     * Compared with Build.VERSION.SDK_INT in doPlay: above it (API 20 and later) the URI is set
     * together with an Authorization header, and at or below it plain setVideoURI is used.
     */
    public static final int LAST_SUPPORTED_ANDROID_VERSION = 19;
    /**
     * True once doPlay has given the VideoView the stream URI; it is cleared on completion, on
     * error, on a stop-based pause and when a recording is opened, so the next play reloads the
     * source.
     */
    private boolean mUrlSet = false;
    /**
     * Playback offset in ms, saved by onPause and applied once by the next doPlay, then reset to
     * 0.
     */
    private int lastPosition;

    /**
     * Auto-plays only if the fragment still shows the recording it was created for. A thread
     * started for an earlier recording sees a different id and does nothing, so quick next/prev
     * presses don't start a stale clip.
     */
    class PlayVideoThread extends Thread {
        private String mVideoRecordingId;

        public PlayVideoThread(String videoRecordingId) {
            super();
            mVideoRecordingId = videoRecordingId;
        }

        public void run() {
            try {
                // An interrupt only shortens the wait; the check below still runs.
                Thread.sleep(DELAY_AUTOPLAY_MILLIS);
            } catch (Exception e) {
            }
            NikoLog.d(TAG, "In video thread, checking if we need to show");
            // Both can still be null here, for example when no recording has been opened yet.
            if (mVideoRecording != null && mVideoView != null) {
                NikoLog.d(TAG, "We need to start the video, sending play click");
                String currentId = mVideoRecording.getRecordingid();
                if (mVideoRecordingId.equals(currentId)) {
                    // The VideoView must be driven from the UI thread, so the click is posted to
                    // the view's queue.
                    mVideoView.post(new Runnable() {
                        @Override
                        public void run() {
                            onPlayClick();
                        }
                    });
                }
            }
        }
    } 

    @BindView(R.id.group_frame) LinearLayout mGroupFrame;
    @BindView(R.id.group_controls) LinearLayout mGroupControls;
    @BindView(R.id.weight) View mWeight;
    @BindView(R.id.img_corner_top_left) ImageView mCornerTopLeft;
    @BindView(R.id.img_corner_top_right) ImageView mCornerTopRight;
    @BindView(R.id.img_corner_bottom_left) ImageView mCornerBottomLeft;
    @BindView(R.id.video_bg) View mVideoBg;
    @BindView(R.id.video_container) VideoView mVideoView;
    @BindView(R.id.progressbar) ProgressBar mProgressBar;

    @BindView(R.id.btn_next) View mBtnNext;
    @BindView(R.id.btn_prev) View mBtnPrev;

    @BindView(R.id.btn_play) View mBtnPlay;
    @BindView(R.id.btn_pause) View mBtnPause;
    @BindView(R.id.txt_location) TextView mTxtLocation;
    /**
     * Index into mRecordingsAdapter. It comes from the "position" argument and is moved by
     * next/prev, clamped to 0..count-1.
     */
    private int mPosition;
    private String mVdsName;
    private String mBtnName;
    private VideoRecording mVideoRecording;
    private VideoRecordingsListAdapter mRecordingsAdapter;
    /**
     * Keyed by vid and filled only from online VDS rows; the address becomes the host of the
     * stream URL.
     */
    private HashMap<String, String> mVdsNames, mVdsLocations;
    /**
     * Maps bid to button name for the location text and the title.
     */
    private HashMap<String, String> mBtnNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; if the "position" key is absent the index is 0.
        mPosition = getArguments().getInt("position");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nacs_videorecordingsdetail, container, false); 
        ButterKnife.bind(this, v);
        // A freshly inflated VideoView has no source, so the next play must load the URI.
        mUrlSet = false;
        mRecordingsAdapter = new VideoRecordingsListAdapter(getActivity());
        // At the end of a clip, playback is stopped and the URI dropped, so Play restarts the clip
        // from the beginning.
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                mUrlSet = false;
                mVideoView.stopPlayback();
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
            }
        });
        mBtnPause.setVisibility(View.GONE);
        // Two blank lines hold the text's height until the device and button names are known.
        mTxtLocation.setText(" \n ");
        // The new view starts in the layout that matches the current orientation.
        loadConfiguration(getResources().getConfiguration());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reruns the whole chain: VDS, then buttons, then recordings.
        getLoaderManager().restartLoader(LOADER_VDS, null, this);
        int width = ScreenUtils.smallestScreenWidthDp(this.getActivity());
        // Devices with a smallest width under 600dp are locked to portrait while shown; onPause
        // releases the lock.
        if(width < 600) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        NikoLog.d(TAG, "Resuming video fragment, checking if we have something to resume");
        // An already open recording is replayed on return, and doPlay seeks to the lastPosition
        // saved in onPause.
        if (mVideoRecording != null) {
            NikoLog.d(TAG, "Resuming video!");
            new PlayVideoThread(mVideoRecording.getRecordingid()).start();
        }   
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mVideoView != null)
        {
            doPause();
            // Read after pausing so that doPlay can seek back to this point.
            lastPosition = mVideoView.getCurrentPosition();
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
        switch (loader) {
            case LOADER_VDS:
                // Only rows whose online column equals 1.
                String[] vselArgs = {"1"};
                return new CursorLoader(getActivity(), VdsContentProvider.CONTENT_URI, null, "online = ?", vselArgs, null);
            case LOADER_VDSBUTTONS:
                return new CursorLoader(getActivity(), VdsButtonContentProvider.CONTENT_URI, null, null, null, null);
            case LOADER_RECORDINGS:
                // The query depends on mVdsNames, so this loader must only start after the VDS
                // loader has filled that map.
                return VideoRecordingsListAdapter.getCursorLoader(getActivity().getApplicationContext(), mVdsNames);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_VDS:
                NikoLog.d(TAG, "LOAD VDS");
                // An empty result keeps the old maps and ends the chain, so no recording is
                // opened.
                if (data.moveToFirst()) {
                    Vds vds = new Vds();
                    // The maps are rebuilt on every load, so devices no longer online drop out;
                    // one Vds object is refilled from each row.
                    mVdsNames = new HashMap<String, String>();
                    mVdsLocations = new HashMap<String, String>();
                    do {
                        vds.constructFromCursor(data);
                        mVdsNames.put(vds.getVid(), vds.getName());
                        mVdsLocations.put(vds.getVid(), vds.getAddress());
                    } while (data.moveToNext());
                    getLoaderManager().restartLoader(LOADER_VDSBUTTONS, null, this);
                }
                break;
            case LOADER_VDSBUTTONS:
                NikoLog.d(TAG, "LOAD VDS BUTTONS");
                if (data.moveToFirst()) {
                    VdsButton button = new VdsButton();
                    mBtnNames = new HashMap<String, String>();
                    do {
                        button.constructFromCursor(data);
                        mBtnNames.put(button.bid, button.bname);
                    } while (data.moveToNext());
                    getLoaderManager().restartLoader(LOADER_RECORDINGS, null, this);
                }
                break;
            case LOADER_RECORDINGS:
                NikoLog.d(TAG,"LOAD RECORDINGS");
                // The adapter now backs the getItem and getCount lookups used for mPosition.
                mRecordingsAdapter.swapCursor(data);
                // Only the first load opens a recording. Later reloads, such as the one after
                // markAsSeen, only refresh the adapter and don't restart playback.
                if (mVideoRecording == null)
                    onVideoRecordingOpened();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Order matters: reset mUrlSet so the new URL is loaded, resolve names, refresh the UI (which
     * also pauses), show the spinner, then schedule autoplay.
     */
    private void onVideoRecordingOpened() {
        mUrlSet = false;
        mVideoRecording = mRecordingsAdapter.getItem(mPosition);
        // A vid or bid missing from the maps gives null, which string concatenation shows as
        // "null".
        mVdsName = mVdsNames.get(mVideoRecording.getVid());
        mBtnName = mBtnNames.get(mVideoRecording.getBid());
        loadUI();
        mVideoView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        new PlayVideoThread(mVideoRecording.getRecordingid()).start();
    }

    private void loadUI() {
        // Next moves toward index 0 and Prev toward the end, so each is disabled at its own edge;
        // with a single recording both are disabled.
        if (mPosition == 0)
            mBtnNext.setEnabled(false);
        else
            mBtnNext.setEnabled(true);
        if (mPosition == mRecordingsAdapter.getCount() - 1)
            mBtnPrev.setEnabled(false);
        else
            mBtnPrev.setEnabled(true);
        if(mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        mVideoView.setVisibility(View.INVISIBLE);
        doPause();
        mTxtLocation.setText(mVdsName + "\n" + mBtnName);
        // getTime is in seconds and is scaled to milliseconds, e.g. 1000 becomes 1,000,000.
        long timestamp = ((long)mVideoRecording.getTime())*1000;
        String title = "";

        int width = ScreenUtils.smallestScreenWidthDp(this.getActivity());
        // On screens 600dp or wider the title is prefixed with the device and button names.
        boolean showLocation = width >= 600;
        if(showLocation) {
            title = mVdsName + " " + mBtnName;
            title += " ";
        }

        TimeZone timeZone = TimeZone.getDefault();
        // The default zone's offset at that instant is added before formatting, e.g. UTC+2 adds
        // 7,200,000 ms. The isToday check below uses the unshifted value.
        long newTimestamp = timestamp + timeZone.getOffset(timestamp);
        Date date = new Date(newTimestamp);

        if(DateUtils.isToday(timestamp)) {
            title += be.quanovik.homecontrol.utils.DateUtils.formatDate(date.getTime(), be.quanovik.homecontrol.utils.DateUtils.sDateFormatRecordingToday);
        } else {
            title += be.quanovik.homecontrol.utils.DateUtils.formatDate(date.getTime(), be.quanovik.homecontrol.utils.DateUtils.sDateFormatRecording);
        }

        this.setActionBarTitle(title);

        markAsSeen();
    }

    @OnClick(R.id.btn_pause)
    void onPauseClick() {
        doPause();
    }

    private void doPause() {
        mProgressBar.setVisibility(View.GONE);
        if(mVideoView.isPlaying()) {
            mVideoView.pause();
        } else {
            mVideoView.stopPlayback();
            mUrlSet = false;
        }
        mBtnPause.setVisibility(View.GONE);
        mBtnPlay.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_play)
    void onPlayClick() {
        Logger.log("OnPlayClick");
        doPlay();
    }

    private void markAsSeen() {
        Logger.log("Mark as seen");
        // Only unseen recordings trigger a write and a reload. The flag is set in memory first, so
        // reopening the recording skips the write.
        if (!mVideoRecording.isSeen()) {
            mVideoRecording.setSeen(true);

            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    ContentValues values = mVideoRecording.getContentValues();
                    try {
                        // The row is matched by the _ID held in the content values. A failure is
                        // only printed, and the in-memory flag stays true.
                        getActivity().getContentResolver().update(VideoRecordingContentProvider.CONTENT_URI, values, BaseColumns._ID + " = ?", new String[]{values.getAsString(BaseColumns._ID)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The fragment may have detached while the update ran. The reload uses the
                    // activity's loader manager, with the activity as callbacks.
                    if (getAbstractActivity() != null)
                        getAbstractActivity().getSupportLoaderManager().restartLoader(LOADER_RECORDINGS, null, getAbstractActivity());
                }
            }).execute();
        }
    }

    private String getVideoUrl(VideoRecording videoRecording) {
        String url = generatePlaylistUrl(videoRecording);
        NikoLog.d(TAG, "getVideoUrl: " + url);
        return url;
    }

    private String generatePlaylistUrl(VideoRecording videoRecording) {
        String server = getServerUrl(videoRecording);

        // The playlist path comes from the recording id, e.g. id "42" gives
        // "/recording/video-42.m3u8".
        String video = "/recording/video-" + videoRecording.getRecordingid() + ".m3u8";

        String url = server + video;
        NikoLog.d(TAG, "generatePlaylistUrl:" + url);
        return url;
    }

    private String getServerUrl(VideoRecording videoRecording) {
        // The host is looked up by vid in mVdsLocations with user info prefixed; an unknown vid
        // gives a "null" host.
        String server = "http://admin:PASSWORD_PLACEHOLDER@" + mVdsLocations.get(videoRecording.getVid());
        return server;
    }

    /**
     * The URI is loaded only when mUrlSet is false; after that the method seeks, registers
     * listeners, starts playback and swaps the play and pause buttons.
     */
    private void doPlay() {
        NikoLog.d(TAG, "In doplay, checking if we need to reload: " + mUrlSet + ")");
        if (!mUrlSet) {
            mVideoView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            String url = getVideoUrl(mVideoRecording);
            // From API 20 the credentials also go in a Basic Authorization header, through the
            // two-argument setVideoURI that is found by reflection.
            if (Build.VERSION.SDK_INT > LAST_SUPPORTED_ANDROID_VERSION) {
                String userpass = "admin:PASSWORD_PLACEHOLDER";
                String base64EncodedCredentials = Base64.encodeToString(userpass.getBytes(), Base64.DEFAULT);
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + base64EncodedCredentials);
                NikoLog.d(TAG, "setVideoURI with reflection: " + url);
                // The setVideoURI overload taking request headers is invoked via reflection
                try {
                    mVideoView.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class}).invoke(mVideoView, Uri.parse(url), httpHeaders);
                } catch (Exception e) {
                    NikoLog.e(TAG,"reflection exception: " + e.getMessage());
                    // If reflection fails, an empty path is set, so playback fails and the error
                    // listener resets the state.
                    mVideoView.setVideoPath("");
                    e.printStackTrace();
                }
            } else {
                NikoLog.d(TAG, "setVideoURI: " + url);
                mVideoView.setVideoURI(Uri.parse(url));
            }
            // On error, playback stops, mUrlSet is cleared so the next Play reloads, and the
            // spinner is hidden. Returning false leaves VideoView's default error handling in
            // place.
            mVideoView.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mVideoView.stopPlayback();
                    mUrlSet = false;
                    mProgressBar.setVisibility(View.GONE);
                    return false;
                }
            });
            mUrlSet = true;
        }
        // The resume offset is applied once and then cleared, so later plays continue from the
        // player's own position.
        if (lastPosition != 0) {
            mVideoView.seekTo(lastPosition);
            lastPosition = 0;
        }
        // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices hide the
        // spinner on prepare, while newer ones wait for the first rendered frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mVideoView.setOnPreparedListener(new OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mProgressBar.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mVideoView.setOnInfoListener(new OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    boolean b = false;
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        mProgressBar.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                    }
                    // Returns false, marking the info as not handled.
                    return b;
                }
            });
        }
        mVideoView.start();
        mVideoView.setVisibility(View.VISIBLE);
        mBtnPlay.setVisibility(View.GONE);
        mBtnPause.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_next)
    void onNextClick() {
        // Stopping also drops the saved offset, so the next recording starts at zero.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            lastPosition = 0;
        }
        mProgressBar.setVisibility(View.GONE);
        // Clamped at 0: from position 0 it stays 0 and reopens the same recording.
        mPosition = Math.max(0, mPosition - 1);
        onVideoRecordingOpened();
    }

    @OnClick(R.id.btn_prev)
    void onPrevClick() {
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            lastPosition = 0;
        }
        mProgressBar.setVisibility(View.GONE);
        // Clamped to the last index: with 5 recordings, position 4 stays 4.
        mPosition = Math.min(mRecordingsAdapter.getCount() - 1, mPosition + 1);
        onVideoRecordingOpened();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadConfiguration(newConfig);
    }

    private void loadConfiguration(final Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            transformToLandscape();
        else
            transformToPortrait();
    }

    /**
     * Portrait stacks the video above full-width controls, hides the spacer and shows both top
     * corners.
     */
    private void transformToPortrait() {
        mGroupFrame.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = mGroupControls.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        mGroupControls.setLayoutParams(params);
        mWeight.setVisibility(View.GONE);
        mCornerTopLeft.setVisibility(View.VISIBLE);
        mCornerTopRight.setVisibility(View.VISIBLE);
        mCornerBottomLeft.setVisibility(View.GONE);
    }

    /**
     * Landscape puts video and controls side by side. The controls take a fixed width from a
     * dimension resource, the spacer is shown, and the corner images switch to top-left and
     * bottom-left.
     */
    private void transformToLandscape() {
        mGroupFrame.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = mGroupControls.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.nacs_call_btn_width);
        mGroupControls.setLayoutParams(params);
        mWeight.setVisibility(View.VISIBLE);
        mCornerTopLeft.setVisibility(View.VISIBLE);
        mCornerTopRight.setVisibility(View.GONE);
        mCornerBottomLeft.setVisibility(View.VISIBLE);
    }
}
