/*
 * Contract for a gateway finder that is started and stopped with network availability and reports
 * to a GatewayFinderListener.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.Context;

public interface IGatewayFinder {
    void onNetworkAvailable(Context context);
    void onNetworkUnavailable(Context context);
    void poke(Context context);
    void onDestroy();
    void setGatewayFinderListener(GatewayFinderListener listener);
}
