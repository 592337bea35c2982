package be.quanovik.homecontrol.remote;

import android.view.View;
import android.widget.EditText;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoLoginFragment;
import be.quanovik.homecontrol.fragments.connection.StyleableNavigationFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.testing.TestApp;

import controller.HomeController;
import hosts.Cloud;
import hosts.PubSub;

/**
 * The hosts of remote access on this machine (the cloud, the pub/sub service and the controller
 * of gateway 101 behind it) and the app started on mobile data only, as away from home.
 */
final class Remote {

    final HomeController controller;
    final PubSub pubSub;
    final Cloud cloud;

    Remote() throws Exception {
        // a port of its own: the app is not to find this controller on the local network
        controller = new HomeController(HomeController.HOUSE, 18000).start();
        // The controller is already running when it is attached as gateway 101.
        pubSub = new PubSub().start("127.0.0.1", PubSub.PORT);
        pubSub.attach(101, controller);
        cloud = new Cloud(null, pubSub).start("127.0.0.1");
    }

    /**
     * Stops the cloud first and the controller last, the reverse of the start order.
     */
    void stop() {
        cloud.stop();
        pubSub.stop();
        controller.stop();
    }

    /** HomeActivity past its first run: with no Wi-Fi it opens the remote login page. */
    static HomeActivity startHome() {
        TestApp.pastFirstRun(false);
        return TestApp.startHome().get();
    }

    /** Types the credentials on the login page shown and taps the login button. */
    static void login(HomeActivity home, String user, String password) {
        // Reads the fields from whatever page is currently shown, so the login page must already
        // be on screen.
        View page = TestApp.shownPage(home).getView();
        ((EditText) page.findViewById(R.id.editText_login_email)).setText(user);
        ((EditText) page.findViewById(R.id.editText_login_password)).setText(password);
        page.findViewById(R.id.button_login).performClick();
        TestApp.idle();
    }

    /** The login page in the style the connection page opens it with once connected remotely (logout, push topics). */
    static View openAccountPage(HomeActivity home) {
        PageChange page = new PageChange(ConnectionInfoLoginFragment.class);
        page.putExtra(StyleableNavigationFragment.KEY_TYPE, 1);
        // Opens the page directly, then idles so its view exists before it is returned.
        home.openPage(page);
        TestApp.idle();
        return TestApp.shownPage(home).getView();
    }

    static void awaitStatus(AbstractCommandService.Status status) {
        // Polls for up to 30 s; the description includes the expected status, so a timeout names
        // it.
        TestApp.await("status " + status, 30000, () -> NikoNetworkManager.getInstance().getCommandServiceStatus() == status);
    }
}
