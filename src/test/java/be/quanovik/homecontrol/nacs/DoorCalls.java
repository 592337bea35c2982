/*
 * Builds the whole environment for door-call tests: a HomeController, a Gateway carrying JSON-RPC
 * and SIP on HOST, and a DoorStation on the loopback. The SipGateway gets the gateway and the door
 * station, so a ring at the station becomes a SIP call to the phone. registered() must be called
 * once before ring(), because it runs the app from HomeActivity until both the gateway and the
 * app's AmsipService report the registration. callScreen() turns the next activity intent the app
 * starts into a built IncomingCallActivity. stop() shuts the hosts down in reverse order of
 * starting.
 */
package be.quanovik.homecontrol.nacs;

import android.app.Activity;
import android.content.Intent;

import be.quanovik.homecontrol.activities.IncomingCallActivity;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.testing.TestApp;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.vbyantisip.AmsipService;

import controller.HomeController;
import hosts.DoorStation;
import hosts.Gateway;
import hosts.SipGateway;
import sip.ShadowAmsipTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started from HomeActivity against the stand-ins of the home controller, the gateway
 * (JSON-RPC and SIP, on the controller's address) and the door station, up to its SIP
 * registration; then rings at the door station. Test classes using it need
 * {@code @Config(shadows = ShadowAmsipTask.class, instrumentedPackages = "com.beldanix.amsip")}.
 */
final class DoorCalls {

    /**
     * The gateway and the SIP gateway listen on this address, while the door station stays on
     * 127.0.0.1.
     */
    static final String HOST = "192.0.2.1";

    final HomeController controller;
    final Gateway gateway;
    final DoorStation doorStation;
    final SipGateway sip;
    final String clientId;

    DoorCalls() throws Exception {
        // If the doorcalls.log property is set, its value is a file path that receives
        // Robolectric's log output.
        if (System.getProperty("doorcalls.log") != null) org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(System.getProperty("doorcalls.log"));
        controller = new HomeController().start();
        gateway = new Gateway();
        // The door lock and the manual action of the Bell button are actions of the house.
        gateway.button("V1_001").getJSONObject("metadata").put("lock-act-1", "1").put("x-act-1", "2");
        gateway.start(HOST);
        doorStation = new DoorStation().start("127.0.0.1", DoorStation.PORT);
        // Needs both the gateway and the door station, so it is started after both.
        sip = new SipGateway(gateway, doorStation).start(HOST);
        clientId = IdentifierUtils.getClientId(TestApp.app());
    }

    /** From the app's start until the phone is registered with the gateway. */
    DoorCalls registered() {
        TestApp.pastFirstRun(true);
        TestApp.wifiConnected();
        Activity shown = TestApp.startHome().get();
        // If the home activity finished itself at start, the activity it launched next is started
        // in its place.
        if (shown.isFinishing()) {
            TestApp.startNext(shown);
        }
        // Registration can take long, hence 150 s. Both sides must agree: the SIP gateway has this
        // client registered and the app's status is Connected.
        TestApp.await("SIP registration", 150000, () -> sip.isRegistered(clientId) && status() == RegistrationStatus.Connected);
        return this;
    }

    static RegistrationStatus status() {
        AmsipService service = AmsipService.getService();
        // Null until AmsipService exists, so the wait above keeps polling instead of throwing.
        return service == null ? null : service.getStatus();
    }

    static ShadowAmsipTask stack() {
        return Shadow.extract(AmsipTask.getAmsipTask());
    }

    /** A visitor presses the button; the call screen the app starts, as the system would show it. */
    ActivityController<IncomingCallActivity> ring(String bid) throws Exception {
        // The phone lies locked.
        shadowOf((android.app.KeyguardManager) TestApp.app().getSystemService(android.content.Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        doorStation.ring(bid);
        return callScreen();
    }

    static ActivityController<IncomingCallActivity> callScreen() {
        // A one-element array, because the lambda cannot assign a local variable but can fill an
        // array slot.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns. Any started activity other than
        // IncomingCallActivity is dropped while polling, until the call screen's intent shows up.
        TestApp.await("the call screen", 10000,
                () -> (next[0] = shadowOf((android.app.Application) TestApp.app()).getNextStartedActivity()) != null
                        && next[0].getComponent().getClassName().equals(IncomingCallActivity.class.getName()));
        // setup() takes the activity through create, start and resume with the intent the app
        // sent, including its button extra.
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, next[0]).setup();
        TestApp.idle();
        return screen;
    }

    static void awaitFinished(Activity screen) {
        TestApp.await("the call screen to close", 10000, screen::isFinishing);
    }

    void stop() {
        sip.stop();
        doorStation.stop();
        gateway.stop();
        controller.stop();
    }
}
