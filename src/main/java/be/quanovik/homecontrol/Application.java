/*
 * Sets up, once per process, the static clients that other code reaches without a context, and
 * keeps the application context in a static field for them. onCreate runs these inits before any
 * activity or service of the app starts. closeEverything hands the teardown of the controller
 * connection to the network manager.
 */
package be.quanovik.homecontrol;

import android.content.Context;

import be.quanovik.homecontrol.commandservice.utils.FifthplayNRTApi;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.pns.model.FifthplayPNSApi;
import be.quanovik.homecontrol.upgrade.api.ApiService;

import com.obravia.android.app.helper.HelperManager;

/**
 * Starts what every screen and service relies on: the network manager that holds the connection
 * to the controller, the remote (NRT) and push (PNS) clients and the helper library's context.
 */
public class Application extends android.app.Application {

    /**
     * Null until onCreate has run; other code reads it through getContext().
     */
    private static Context sContext;

    /**
     * True while an intercom call is shown (IncomingCallActivity), so no other call is announced.
     */
    public static boolean sInCall = false;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: History, built inside NikoNetworkManager.init, reads it.
        sContext = getApplicationContext();
        HelperManager.init(sContext);

        FifthplayNRTApi.init(sContext);
        FifthplayPNSApi.init(sContext);
        NikoNetworkManager.init(sContext);

        // Only the touch flavour creates the upgrade service here; the phone app skips it.
        if (BuildConfig.IS_TOUCH) {
            // Later calls pass no context (NikoNetworkManager.onSystemInfoSuccessful).
            ApiService.getInstance(sContext);
        }
    }

    /**
     * Closes the connection to the controller (local, remote or simulator).
     */
    public void closeEverything() {
        NikoNetworkManager.getInstance().closeEverything();
    }
}
