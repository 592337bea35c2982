/*
 * Stand-in for the Google Analytics v2/v3 SDK, which no registry serves (an analytics service,
 * not rebuilt). Nothing is collected, so there is never anything to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager sInstance;

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public void dispatch() {
    }
}
