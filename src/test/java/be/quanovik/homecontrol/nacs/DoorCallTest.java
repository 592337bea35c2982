/*
 * Drives one incoming-call scenario end to end through DoorCalls, which registers the app with the
 * SIP gateway before each test. setUp records every media source the app prepares and every
 * AmsipCall the SIP stack reports as new or removed. The single test reuses those lists across
 * five calls in a row: answer and hang up, a busy refusal, ignore, a missed call, and a far-end
 * hang-up. Later steps index the lists by size, so each step relies on the calls before it having
 * been recorded in order.
 */
package be.quanovik.homecontrol.nacs;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.IncomingCallActivity;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.testing.TestApp;
import be.quanovik.homecontrol.views.nacs.CallVolumeSeekBar;

import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.VideoDisplay;
import com.beldanix.vbyantisip.AmSipManager;
import com.beldanix.vbyantisip.AmsipCall;
import com.beldanix.vbyantisip.IAmsipServiceListener;

import hosts.SipGateway;
import sip.ShadowAmsipTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Door station jobs: a ring opens the call screen (names, preview, ring tone); answer with video,
 * mute and speaker volume, hang up; ignore; the far end hanging up, ringing (a missed call) or
 * answered. And the rules: a second ring while a call is up is refused (486), the button comes
 * from X-Original-To or else from From, the call's state (established on answer, ended at close).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAmsipTask.class, instrumentedPackages = "com.beldanix.amsip")
public class DoorCallTest {

    private DoorCalls calls;
    /**
     * Every data source a MediaPlayer is prepared with, in order. Entry 0 is the ring tone of the
     * first ring.
     */
    private final List<DataSource> tones = new CopyOnWriteArrayList<>();
    private AudioManager audio;
    /**
     * New AmsipCalls seen by the listener, one per call that reaches the app. The busy ring must
     * not add one.
     */
    private final List<AmsipCall> appCalls = new CopyOnWriteArrayList<>();
    /**
     * Calls the stack has removed. Its size counts released calls: 2 after the ignored call.
     */
    private final List<AmsipCall> removed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Without media info, ShadowMediaPlayer cannot prepare a source. Reporting 3000 ms
        // duration and no preparation delay lets playback start while the source is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tones.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        audio = (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);
        // registered() returns only once the SIP registration holds. The listener below is
        // therefore added after registration and sees only door calls.
        calls = new DoorCalls().registered();
        AmSipManager.getInstance(TestApp.app()).addListener(new IAmsipServiceListener() {
            public void onNewAmsipCallEvent(AmsipCall call) {
                if (call != null) { // null: a tick of the event loop
                    appCalls.add(call);
                }
            }

            public void onStatusAmsipCallEvent(AmsipCall call) {
            }

            public void onRemoveAmsipCallEvent(AmsipCall call) {
                removed.add(call);
            }

            public void onRegistrationEvent(int expire, String server, int code, String reason) {
            }
        });
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void ringAnswerMuteVolumeHangUpThenIgnoreMissedAndFarEndHangingUp() throws Exception {
        // Ring: the call screen over the lock screen, names, live preview, ring tone.
        IncomingCallActivity screen = calls.ring("V1_001").get();
        // ring() locks the keyguard first, so this checks that the call screen is allowed over the
        // lock screen.
        assertTrue(shadowOf(screen).getShowWhenLocked());
        TextView caption = screen.findViewById(R.id.txt_incomingcall);
        TestApp.await("the names", 10000, () -> caption.getText().toString().contains("Front door Bell"));
        ImageView preview = screen.findViewById(R.id.preview_view);
        TestApp.await("the preview", 20000, () -> preview.getDrawable() != null);
        VdsButton button = screen.getIntent().getParcelableExtra("button");
        // Builds the android.resource URI of the button's ringtone resource, the source the app is
        // expected to have prepared first.
        Uri tone = Uri.parse("android.resource://" + TestApp.app().getPackageName() + "/" + button.getRingtone(TestApp.app()).fileRes);
        assertEquals(DataSource.toDataSource(TestApp.app(), tone), tones.get(0));
        SipGateway.Call call = calls.sip.lastCall();
        // Only the provisional 180 has been sent. Nothing is answered until the accept button is
        // tapped.
        assertEquals("[180]", call.answers.toString());
        AmsipCall sipCall = appCalls.get(0);
        assertEquals(1, appCalls.size());

        // Busy: a second visitor while this call rings is refused.
        calls.doorStation.ring("V1_002");
        // Waits for a newer SIP call than the ringing one that got 486. The next line checks that
        // this refused ring never produced a second AmsipCall.
        TestApp.await("busy", 5000, () -> calls.sip.lastCall() != call && calls.sip.lastCall().answers.contains(486));
        assertEquals(1, appCalls.size());

        // The call stream's volume before the call (the call screen sets it when it opens).
        audio.setStreamVolume(AudioCompatibility.mAudiomanager_stream_type, 2, 0);
        // Answer: two-way call, established, speaker on, in-call audio, video shown.
        tap(screen, R.id.btn_acceptcall);
        TestApp.await("the answer", 5000, () -> call.answered);
        assertEquals("[180, 200]", call.answers.toString());
        // Per the class comment, mState becomes the established state on answer. Here that is 2,
        // and the released call later reaches 3.
        assertEquals(2, sipCall.mState);
        FrameLayout videoContainer = screen.findViewById(R.id.video_container);
        VideoDisplay video = (VideoDisplay) videoContainer.getChildAt(0);
        // Needs both frames decoded by the shadowed stack and a drawable on the VideoDisplay that
        // the screen placed in video_container.
        TestApp.await("video", 5000, () -> DoorCalls.stack().frames() > 0 && video.getDrawable() != null);
        TestApp.await("in-call audio", 5000, () -> audio.getMode() == AudioCompatibility.mAudiomanager_mode_internal && audio.isSpeakerphoneOn());

        // Mute and unmute the microphone; set the speaker volume.
        tap(screen, R.id.btn_mute);
        // Muting sets the stack's input gain to 0, and the label switches to the lowercased unmute
        // text. Unmuting restores gain 1.
        TestApp.await("muted", 5000, () -> DoorCalls.stack().inputGain() == 0f);
        assertEquals(TestApp.app().getString(R.string.nacs_btn_unmute_me).toLowerCase(),
                ((TextView) screen.findViewById(R.id.txt_mute)).getText().toString());
        tap(screen, R.id.btn_mute);
        TestApp.await("unmuted", 5000, () -> DoorCalls.stack().inputGain() == 1f);
        CallVolumeSeekBar volume = screen.findViewById(R.id.skb_volume);
        // Calls the listener directly with fromUser true. Progress 3 must reach the call stream,
        // as the next assertion reads back.
        volume.onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioCompatibility.mAudiomanager_stream_type));

        // Hang up: BYE to the door station, screen closed, audio back to normal, not a missed call.
        tap(screen, R.id.btn_ignore);
        TestApp.await("the hang-up", 5000, () -> call.hungUpByPhone);
        DoorCalls.awaitFinished(screen);
        TestApp.await("normal audio", 5000, () -> audio.getMode() == AudioManager.MODE_NORMAL && !audio.isSpeakerphoneOn());
        // The volume is back to the 2 set before answering, not the 3 set during the call, so the
        // screen restores the pre-call volume.
        assertEquals(2, audio.getStreamVolume(AudioCompatibility.mAudiomanager_stream_type));
        TestApp.await("the call released", 5000, () -> sipCall.mState == 3 && removed.contains(sipCall));
        // A null description marks a call that was not missed.
        assertNull(sipCall.description);

        // Ignore: the screen (the Office button, named by X-Original-To) closes and nothing is sent.
        IncomingCallActivity ignored = calls.ring("V1_002").get();
        // ring("V1_002") sends X-Original-To, so the screen's button is the Office button V1_002.
        assertEquals("V1_002", ((VdsButton) ignored.getIntent().getParcelableExtra("button")).bid);
        SipGateway.Call unanswered = calls.sip.lastCall();
        tap(ignored, R.id.btn_ignore);
        DoorCalls.awaitFinished(ignored);
        // Gives the app 300 ms in which a late 200 or BYE could still be sent. The answers must
        // then still be only [180].
        TestApp.run(300);
        assertEquals("[180]", unanswered.answers.toString());
        // Ignoring sent nothing, so the call is released here by the SIP gateway hanging it up.
        calls.sip.hangUp(unanswered);
        // The last recorded AmsipCall is the ignored one, and removed now holds the first call and
        // this one.
        TestApp.await("the ignored call released", 5000, () -> appCalls.get(appCalls.size() - 1).mState == 3 && removed.size() == 2);

        // Without X-Original-To the button comes from From: the Office's station rings as its first
        // button. The door station gives up while it rings: the screen closes, a missed call.
        List<SipGateway.Call> made = calls.sip.call("V1_002", "c9", false);
        IncomingCallActivity missed = DoorCalls.callScreen().get();
        // With no X-Original-To, the button is taken from From, so V1_002's station resolves to
        // its first button, V1_001.
        assertEquals("V1_001", ((VdsButton) missed.getIntent().getParcelableExtra("button")).bid);
        android.os.Vibrator vibrator = (android.os.Vibrator) TestApp.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        calls.sip.hangUp(made.get(0));
        DoorCalls.awaitFinished(missed);
        AmsipCall missedCall = appCalls.get(appCalls.size() - 1);
        TestApp.await("the missed call released", 5000, () -> removed.contains(missedCall));
        // A call the far end gave up while ringing is released with the missed-call text as its
        // description.
        assertEquals(TestApp.app().getString(R.string.missed_call), missedCall.description);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The far end hangs up an answered call: the screen closes, audio back to normal.
        IncomingCallActivity answered = calls.ring("V1_001").get();
        SipGateway.Call third = calls.sip.lastCall();
        tap(answered, R.id.btn_acceptcall);
        TestApp.await("the answer", 5000, () -> third.answered);
        calls.sip.hangUp(third);
        DoorCalls.awaitFinished(answered);
        // false here means the BYE came from the door station side, not from the phone.
        assertFalse(third.hungUpByPhone);
        TestApp.await("normal audio", 5000, () -> audio.getMode() == AudioManager.MODE_NORMAL);
        // An answered call ended by the far end is not a missed call, so its description stays
        // null.
        assertNull(appCalls.get(appCalls.size() - 1).description);
    }

    /** A tap, then the main looper runs (ButterKnife lets the next tap through only after that). */
    private static void tap(IncomingCallActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs the tasks posted to the main looper by the click before the next tap.
        TestApp.idle();
    }
}
