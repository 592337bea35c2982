/*
 * Holds one MainThreadBus for navigation, created on the first getBus call and returned by every
 * later call.
 */
package be.quanovik.homecontrol.navigation;

import be.quanovik.homecontrol.utils.BusProvider;

public class NavigationBus {

    private static BusProvider.MainThreadBus sBus;

    public static BusProvider.MainThreadBus getBus() {
        if (sBus == null) {
            sBus = new BusProvider.MainThreadBus();
        }

        return sBus;
    }
}
