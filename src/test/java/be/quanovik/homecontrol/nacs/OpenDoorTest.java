/*
 * Drives a ringing door-station call through the incoming-call screen and checks the results at
 * the simulated home controller. A DoorCalls fixture is registered before each test and stopped
 * after it, and it supplies both the SIP gateway and the controller. Every click on the screen is
 * followed by a polling wait on an action value at the controller, so the test never relies on the
 * effect being immediate. Action 2 is switched on and then off, and then action 1 opens the door;
 * this must end the call on the phone side and close the screen five seconds later.
 */
package be.quanovik.homecontrol.nacs;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.IncomingCallActivity;
import be.quanovik.homecontrol.testing.TestApp;

import hosts.SipGateway;
import sip.ShadowAmsipTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Door station job: open the door from a ringing call, and the manual action (light) on and off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAmsipTask.class, instrumentedPackages = "com.beldanix.amsip")
public class OpenDoorTest {

    /**
     * Shared by setUp, the test and tearDown; the helpers below read its controller and the test
     * reads its SIP gateway.
     */
    private DoorCalls calls;

    @Before
    public void setUp() throws Exception {
        // registered() is chained onto construction, so each test starts from a fixture on which
        // registration has already run.
        calls = new DoorCalls().registered();
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void lightOnAndOffThenOpenTheDoorAndTheCallEnds() throws Exception {
        // Rings as "V1_001" and waits for the incoming-call activity. The gateway's last call is
        // kept so that its answered and hung-up flags can be read later.
        IncomingCallActivity screen = calls.ring("V1_001").get();
        SipGateway.Call call = calls.sip.lastCall();

        // The manual action: the Ceiling light (action 2) on, then off.
        TestApp.await("the light button", 10000, () -> screen.findViewById(R.id.btn_manualaction).isEnabled());
        // Clicked only once the button is enabled. The first click takes action 2 to 100 and the
        // second click takes it back to 0.
        screen.findViewById(R.id.btn_manualaction).performClick();
        TestApp.await("the light on", 10000, () -> value(2) == 100);
        // The label text and the icon are checked together inside one wait, because both must
        // reflect the on state.
        TestApp.await("the light shown on", 10000, () -> ((android.widget.TextView) screen.findViewById(R.id.btn_manualaction_label))
                .getText().toString().equals("ceiling light") && lightShownOn(screen));
        screen.findViewById(R.id.btn_manualaction).performClick();
        TestApp.await("the light off", 10000, () -> value(2) == 0);

        // Open the door (action 1) without answering: the door opens, the call ends, the screen closes after 5 s.
        TestApp.await("the door button", 10000, () -> screen.findViewById(R.id.btn_opendoor).isEnabled());
        screen.findViewById(R.id.btn_opendoor).performClick();
        TestApp.await("the door opened", 10000, () -> value(1) == 100);
        // The call is never answered by the user, yet opening the door answers it (answered is
        // true) and the phone side then hangs up.
        TestApp.await("the call ended", 5000, () -> call.hungUpByPhone);
        assertTrue(call.answered);
        assertFalse(screen.isFinishing());
        // The screen is still open right after the hang-up. Advancing the clock by 5200 ms, just
        // past the 5 s delay, must finish it.
        TestApp.run(5200);
        assertTrue(screen.isFinishing());
    }

    private int value(int action) {
        // Reads value1 of the item with this id in the controller's "actions" list; the checks
        // treat 100 as on or open and 0 as off.
        return calls.controller.item("actions", action).get("value1").getAsInt();
    }

    private static boolean lightShownOn(IncomingCallActivity screen) {
        android.widget.ImageView icon = screen.findViewById(R.id.btn_manualaction_icon);
        // The icon counts as on only when its drawable was created from the active-lights resource
        // id.
        return shadowDrawable(icon) == R.drawable.ico_call_lights_active;
    }

    private static int shadowDrawable(android.widget.ImageView icon) {
        return org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
