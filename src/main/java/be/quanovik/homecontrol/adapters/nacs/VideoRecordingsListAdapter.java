/*
 * Holds a list of video recordings copied out of a cursor, newest first, and shows them as
 * VideoRecordingsListItem rows labelled with names looked up by vid and bid. swapCursor groups the
 * rows by bid, drops repeated recording ids, sorts the rest and then tells the list to redraw.
 * getCount, getItem, countUnwatched and the rebuild all lock the same list, so a reader never sees
 * it half-filled. getCursorLoader and getSelection build the query whose cursor swapCursor
 * expects.
 */
package be.quanovik.homecontrol.adapters.nacs;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VideoRecordingContentProvider;
import be.quanovik.homecontrol.models.VideoRecording;
import be.quanovik.homecontrol.utils.LimitedSizeArrayList;
import be.quanovik.homecontrol.views.nacs.VideoRecordingsListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class VideoRecordingsListAdapter extends BaseAdapter {
	/**
	 * Each bid's group gets a LimitedSizeArrayList of MAX_RECORDINGS + 1 before merging. The field
	 * is static and not final, so a change affects every later swap.
	 */
	public static int MAX_RECORDINGS = 20;

	private final Context mContext;
	private final ArrayList<VideoRecording> mVideoRecordings;

	/**
	 * Maps keyed by vid and by bid. Until both are set, every row is bound with empty names.
	 */
	private HashMap<String, String> mVdsNames;
	private HashMap<String, String> mBtnNames;

	public VideoRecordingsListAdapter(Context context) {
		mContext = context;
		mVideoRecordings = new ArrayList<VideoRecording>();
	}

	public void setVdsNames(HashMap<String, String> vdsNames) {
		mVdsNames = vdsNames;
	}

	public void setButtonNames(HashMap<String, String> btnNames) {
		mBtnNames = btnNames;
	}

    @Override
    public int getCount() {
        // This uses the same lock that swapCursor holds while it clears and refills the list.
        synchronized (mVideoRecordings) {
            return mVideoRecordings.size();
        }
    }

	@Override
	public VideoRecording getItem(int i) {
        synchronized (mVideoRecordings) {
            return mVideoRecordings.get(i);
        }
	}

	@Override
	public long getItemId(int i) {
		return getItem(i).getId();
	}

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.nacs_listitem_videorecording, viewGroup, false);
        }
        VideoRecording recording = getItem(i);
        VideoRecordingsListItem listItem = (VideoRecordingsListItem) rowView;
        // Map.get returns null for an id that is missing from the map, so a row can be bound with
        // a null name even when both maps are set.
        if (mVdsNames != null && mBtnNames != null) {
            listItem.bind(recording, mVdsNames.get(recording.getVid()), mBtnNames.get(recording.getBid()));
        } else {
            listItem.bind(recording, "", "");
        }

        return listItem;
    }

	/**
	 * The whole loop runs under the lock so that a swap cannot change the size partway through.
	 * getCount and getItem take the same lock again, which is allowed because Java monitors are
	 * reentrant.
	 */
	public int countUnwatched() {
		int result = 0;
        synchronized (mVideoRecordings) {
            int count = getCount();

            for (int i = 0; i < count; i++) {
                if (!getItem(i).isSeen())
                    result++;
            }
        }

		return result;
	}

	/**
	 * Copies the cursor's rows; the cursor stays open for its loader. A null, closed or empty
	 * cursor returns early and leaves the current list as it is.
	 */
	public synchronized void swapCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0)
            return;

		// The do-while reads the current row before calling moveToNext, so the cursor must start
		// on the first row whatever position the loader left it at.
		cursor.moveToFirst();

		// Recordings are grouped by bid, and each group is capped by the list given to it on first
		// use.
		HashMap<String, LimitedSizeArrayList<VideoRecording>> recordingsBybid = new HashMap<String, LimitedSizeArrayList<VideoRecording>>();

		do {
			VideoRecording videoRecording = new VideoRecording();
			videoRecording.constructFromCursor(cursor);
			if (recordingsBybid.get(videoRecording.getBid()) == null)
				recordingsBybid.put(videoRecording.getBid(), new LimitedSizeArrayList<VideoRecording>(MAX_RECORDINGS + 1));

			recordingsBybid.get(videoRecording.getBid()).add(videoRecording);
		} while (cursor.moveToNext());
		synchronized (mVideoRecordings) {
			// HashSet.add returns false for an id it already holds, so only the first copy met
			// survives, and which bid's copy that is follows HashMap iteration order.
			Collection<String> recordingIds = new HashSet<String>();
			// The old list is cleared only after the cursor has been read in full, and under the
			// lock, so readers see either the old list or the new one.
			mVideoRecordings.clear();
			for (Map.Entry<String, LimitedSizeArrayList<VideoRecording>> entry : recordingsBybid.entrySet()) {
				for (VideoRecording recording : entry.getValue()) {
					if (recordingIds.add(recording.getRecordingid()))
						mVideoRecordings.add(recording);
				}

			}
			// Sorts by time in descending order, so recordings with times 100 and 250 end up as
			// 250, then 100.
			Collections.sort(mVideoRecordings, new Comparator<VideoRecording>() {

				@Override
				public int compare(VideoRecording lhs, VideoRecording rhs) {
					return rhs.getTime() - lhs.getTime();
				}

			});
		}
		// Runs after the inner lock is released, so the redraw can call getCount and getItem
		// without waiting on the lock.
		notifyDataSetChanged();
	}

	/**
	 * Rows come back oldest first. Ordering for display happens in swapCursor.
	 */
	public static CursorLoader getCursorLoader(Context context, HashMap<String, String> vdsNames) {
        String selection = getSelection(vdsNames);
		return new CursorLoader(context, VideoRecordingContentProvider.CONTENT_URI, null, selection, null, "time ASC");
	}

    /**
     * A null map gives "1=0", which matches no rows. Keys "a" and "b" give "vid = 'a' OR vid =
     * 'b'", in HashMap key order.
     */
    public static String getSelection(HashMap<String, String> vdsNames) {
        if (vdsNames == null)
            return "1=0";

        String selection = "";
        int i = 0;
        for (String vid : vdsNames.keySet()) {
            if (i != 0)
                selection += " OR ";
            // escape quotes so the id stays a single SQL literal
            selection += "vid = '" + String.valueOf(vid).replace("'", "''") + "'";
            // The counter only tells the first key apart from the rest, so " OR " goes between
            // terms and never in front of the first.
            i++;
        }

        return selection;
    }
}
