/*
 * Reports a fixed gateway address and identifier to the listener whenever the network becomes
 * available or poke is called; network loss and destroy do nothing, so it never stops or forgets
 * the gateway.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.Context;

public class FakeGatewayFinder implements IGatewayFinder {

    private GatewayFinderListener mGatewayFinderListener;

    @Override
    public void setGatewayFinderListener(GatewayFinderListener gatewayFinderListener) {
        mGatewayFinderListener = gatewayFinderListener;
    }

    @Override
    public void onNetworkAvailable(Context context) {
        // If no listener has been set, the call reports nothing and does not fail.
        if ( mGatewayFinderListener != null) {
            mGatewayFinderListener.onGatewayFound("192.168.97.65", "FP00112A214D5D");
        }
    }

    @Override
    public void onNetworkUnavailable(Context context) {
        // ignore
    }

    @Override
    public void poke(Context context) {
        if ( mGatewayFinderListener != null) {
            mGatewayFinderListener.onGatewayFound("192.168.97.65", "FP00112A214D5D");
        }
    }

    @Override
    public void onDestroy() {
        // ignore
    }
}
