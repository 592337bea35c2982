package be.quanovik.homecontrol.fragments.nacs;

import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VideoRecordingContentProvider;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsListTask;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.views.actioncontrols.VolumeView;

import com.beldanix.vbyantisip.AmSipManager;

import controller.HomeController;
import hosts.DoorStation;
import hosts.Gateway;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The door station, from HomeActivity connected to the stand-ins: the access page, the recordings and one recording. */
@RunWith(RobolectricTestRunner.class)
public class AccessPagesTest {

    private static final String HLS = "http://admin:PASSWORD_PLACEHOLDER@127.0.0.1:18080/recording/video-";
    private HomeController controller;
    private Gateway gateway;
    private DoorStation doorStation;

    @After
    public void tearDown() {
        doorStation.stop();
        gateway.stop();
        controller.stop();
    }

    /**
     * Access page: the list waits for SIP ("not enabled" text), the recordings row counts the
     * unseen ones, mute and volume go to prefs and AudioManager. Then the recordings (newest first,
     * names, unseen marker) and the newest one: HLS address and Basic header handed to the
     * VideoView, marked seen, the previous one after it.
     */
    @Test
    public void accessPageThenRecordingsAndDetail() throws Exception {
        // The app takes the controller's address from discovery; on 127.0.0.1 no name lookup stalls the gateway calls.
        controller = new HomeController().connectTo("127.0.0.1").start();
        gateway = new Gateway().start("127.0.0.1");
        doorStation = new DoorStation().start("127.0.0.1", DoorStation.PORT);
        pastFirstRun(true);
        wifiConnected();
        HomeActivity home = startHome().get();
        await("door stations synced", 60000, () -> count(VdsButtonContentProvider.CONTENT_URI) == 2 && !ReloadVdsListTask.RUNNING);

        AudioManager audio = (AudioManager) app().getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        home.openPage(new PageChange(AccessFragment.class));
        await("access page", 5000, () -> shownPage(home) instanceof AccessFragment && shownPage(home).getView() != null);
        View page = shownPage(home).getView();
        ListView list = page.findViewById(R.id.listView_settings);
        TextView notEnabled = page.findViewById(R.id.disableTextView_settings);
        await("'not enabled' text", 5000, () -> app().getString(R.string.access_control_not_enabled_message).equals(notEnabled.getText().toString()));
        assertEquals(View.INVISIBLE, list.getVisibility());
        // r1 belongs to an answered call; r2 and r3 are unseen.
        await("unseen count", 20000, () -> "2".equals(text(row(list, 0), R.id.txt_notifications)));

        AmSipManager.getInstance(app()).setStatus(RegistrationStatus.Connected);
        await("list shown", 5000, () -> list.getVisibility() == View.VISIBLE);
        row(list, 1).findViewById(R.id.imgToggle).performClick();
        assertTrue(ResourceUtils.getNacsSharedPreferences(app()).getBoolean("nacs_ringtone_muted", false));
        ((VolumeView) row(list, 2).findViewById(R.id.volumeview)).decreasePercentage();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, ResourceUtils.getNacsSharedPreferences(app()).getInt("nacs_ringtone_volume", -1));
        // The hardware volume keys: the new ring volume is saved too.
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, ResourceUtils.getNacsSharedPreferences(app()).getInt("nacs_ringtone_volume", -1));

        list.performItemClick(row(list, 0), 0, 0);
        await("recordings list", 10000, () -> shownPage(home) instanceof VideoRecordingsListFragment);
        ListView recordings = shownPage(home).getView().findViewById(R.id.list_videorecordings);
        await("three recordings", 10000, () -> recordings.getAdapter().getCount() == 3);
        View newest = row(recordings, 0);
        assertEquals("Front door", text(newest, R.id.textview_title));
        assertEquals("Office", text(newest, R.id.textview_subtitle));

        recordings.performItemClick(newest, 0, 0);
        await("recording page", 10000, () -> shownPage(home) instanceof VideoRecordingDetailFragment);
        Fragment detail = shownPage(home);
        VideoView video = detail.getView().findViewById(R.id.video_container);
        await("video address", 10000, () -> (HLS + "r3.m3u8").equals(String.valueOf(field(video, "mUri"))));
        assertTrue(((Map<?, ?>) field(video, "mHeaders")).get("Authorization").toString().startsWith("Basic "));
        await("marked seen", 5000, () -> seen("r3") == 1);

        detail.getView().findViewById(R.id.btn_prev).performClick();
        await("previous recording", 10000, () -> (HLS + "r2.m3u8").equals(String.valueOf(field(video, "mUri"))));
        await("previous marked seen", 5000, () -> seen("r2") == 1);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int seen(String recordingId) {
        try (Cursor c = app().getContentResolver().query(VideoRecordingContentProvider.CONTENT_URI, null, "recordingid = ?", new String[]{recordingId}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("seen")) : -1;
        }
    }

    private static int count(Uri uri) {
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static Object field(VideoView view, String name) {
        try {
            Field f = VideoView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
