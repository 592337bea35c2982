/*
 * Runs the doorbell flow end to end. A HomeController on port 8080 plays the home controller; the
 * panel connects and syncs its actions, and the door-station settings page lists the bell. The
 * bell's panel-side settings are then written straight into the actions provider. A press of
 * action 1 pushed by the controller must start IncomingPushActivity, which rings, switches audio
 * to ringtone mode, toggles manual action 7, opens door lock 2 and closes itself. The same intent
 * is reused for the Ignore button and for the 45-second timeout.
 */
package be.quanovik.homecontrol.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.fragments.settings.VdsListFragment;
import be.quanovik.homecontrol.models.PushButton;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.views.ExplodedListView;

import com.google.gson.JsonParser;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bell listed in the panel's door-station settings; the push screen when the controller reports a subscribed push button pressed. */
@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {

    private HomeController controller;

    @After
    public void stopController() {
        // Null when the test failed before the controller was assigned.
        if (controller != null) controller.stop();
    }

    @Test
    public void pressedBellRingsOpensDoorSwitchesManualActionAndCloses() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media player gets empty media info so that preparing the ring tone succeeds
        // without a real sound file. The create listener collects the players, so players.get(0)
        // is the ring tone later on.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = new HomeController(HomeController.HOUSE, 8080).start();
        pastFirstRun(false);
        wifiConnected();
        Touch1Activity touch = Robolectric.buildActivity(Touch1Activity.class).setup().get();
        // The sync check below only makes sense once the command service reports CONNECTED.
        await("connected", 20000, () -> NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED);
        // The sync is complete once the actions provider holds all 10 of the controller's actions;
        // the bell row read below must exist by then.
        await("synced", 20000, () -> rows(ActionsContentProvider.CONTENT_URI, null) == 10);
        // the panel's door-station settings list the controller's bell (a #bell# toggle)
        touch.findViewById(R.id.btn_settings).performClick();
        // Under Robolectric the settings click only records the intent, so HomeActivity is built
        // from that recorded intent by hand.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(touch).getNextStartedActivity()).setup().get();
        home.openPage(new PageChange(VdsListFragment.class));
        await("bell listed", 10000, () -> shownPage(home) instanceof VdsListFragment
                && ((ExplodedListView) home.findViewById(R.id.list_bell)).getAdapter().getCount() == 1);
        // the panel's settings for the doorbell (action 1): subscribed, door lock 2, manual action 7 (on)
        try (Cursor row = app().getContentResolver().query(ActionsContentProvider.CONTENT_URI, null, "id = 1", null, null)) {
            // Reads the synced row for action 1 into a PushButton, so that saveMetadata writes the
            // panel-side settings back for that same action.
            row.moveToFirst();
            PushButton bell = new PushButton(app());
            bell.constructFromCursor(row);
            bell.setSubscribed(true);
            bell.setDoorlock(2);
            bell.setManualAction(7);
            bell.setRingtone(1);
            bell.saveMetadata();
        }

        // value1 100 on action 1 is the controller reporting the bell pressed; the panel reacts
        // because the bell is now subscribed.
        controller.push("listactions", JsonParser.parseString("[{\"id\":1,\"value1\":100}]"));
        Application application = (Application) app();
        // The push screen is started from the application context, so the test polls the
        // application's shadow and not an activity's.
        await("push screen started", 10000, () -> shadowOf(application).peekNextStartedActivity() != null);
        Intent press = shadowOf(application).getNextStartedActivity();
        assertEquals(IncomingPushActivity.class.getName(), press.getComponent().getClassName());
        ActivityController<IncomingPushActivity> pushScreen = Robolectric.buildActivity(IncomingPushActivity.class, press).setup();
        Activity push = pushScreen.get();
        TextView manual = push.findViewById(R.id.btn_manualaction_label);
        // The door button's enabled state and the manual action's label load asynchronously, so
        // the test waits for both before checking the caption.
        await("actions loaded", 10000, () -> push.findViewById(R.id.btn_opendoor).isEnabled() && manual.getText().toString().equals("kitchen light"));
        // The caption is the incoming-call text, a newline, then the action's name, Doorbell.
        assertEquals(push.getString(R.string.nacs_txt_incomingcall) + "\nDoorbell", ((TextView) push.findViewById(R.id.txt_incomingcall)).getText().toString());
        // players.get(0) is the first player created after the listener was set, which is the ring
        // tone.
        assertTrue("ring tone plays", players.get(0).isPlaying());
        assertEquals(AudioManager.MODE_RINGTONE, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getMode());

        push.findViewById(R.id.btn_manualaction).performClick();
        // Manual action 7 was saved as on, so one press toggles it and the controller's value1 for
        // it drops to 0.
        await("manual action off", 10000, () -> controller.item("actions", 7).get("value1").getAsInt() == 0);
        push.findViewById(R.id.btn_opendoor).performClick();
        // The door opens when lock 2's value1 reaches 100 on the controller.
        await("door opened", 4000, () -> controller.item("actions", 2).get("value1").getAsInt() == 100);
        assertEquals("door unlocked", ((TextView) push.findViewById(R.id.txt_btn_opendoor)).getText().toString());
        // Advancing the main looper by 5 s runs the delayed close that was scheduled when the door
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("closes 5 s after the door opened", push.isFinishing());
        // Destroying the screen must put the audio mode back to normal and release the player,
        // which the shadow reports as END.
        pushScreen.pause().stop().destroy();
        assertEquals("audio mode back to normal", AudioManager.MODE_NORMAL, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getMode());
        assertEquals("ring tone released", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A second screen from the same intent checks that Ignore finishes it immediately.
        Activity ignored = Robolectric.buildActivity(IncomingPushActivity.class, press).setup().get();
        ignored.findViewById(R.id.btn_ignore).performClick();
        assertTrue(ignored.isFinishing());

        Activity unanswered = Robolectric.buildActivity(IncomingPushActivity.class, press).setup().get();
        // Advancing 44 s and then 1 s more pins the unanswered timeout to exactly 45 s: it has not
        // closed at 44 s but has at 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("closes after 45 s", unanswered.isFinishing());
    }
}
