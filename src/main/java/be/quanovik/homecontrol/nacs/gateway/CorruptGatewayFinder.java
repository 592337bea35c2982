/*
 * Stands in for a gateway finder during the first pokes, then hands discovery over to an
 * MdnsGatewayFinder. mCounter counts poke calls and is never reset. Pokes 1 and 2 report the fixed
 * gateway. Poke 3 starts the mDNS finder with the context saved by the last network callback and
 * then pokes it. Poke 4 and later only forward the poke. Network callbacks report the fixed
 * gateway before the handover and go to the mDNS finder after it.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.Context;

/**
 * Reports a fixed gateway until it has been poked THRESHOLD times, then hands over to mDNS discovery.
 */
public class CorruptGatewayFinder implements IGatewayFinder {

    private static final int THRESHOLD = 3;
    private int mCounter = 0;

    private GatewayFinderListener mGatewayFinderListener;
    private Context mContext;

    private MdnsGatewayFinder mMdnsGatewayFinder = new MdnsGatewayFinder();

    @Override
    public void setGatewayFinderListener(GatewayFinderListener gatewayFinderListener) {
        mGatewayFinderListener = gatewayFinderListener;
        // Both finders share the listener, so discovery results reach the same place after the
        // handover.
        mMdnsGatewayFinder.setGatewayFinderListener(gatewayFinderListener);
    }

    @Override
    public void onNetworkAvailable(Context context) {
        mContext = context;
        if (mCounter < THRESHOLD) {
            if ( mGatewayFinderListener != null) {
                mGatewayFinderListener.onGatewayFound("192.168.97.65", "FP00112A214D5D");
            }
        } else {
            mMdnsGatewayFinder.onNetworkAvailable(context);
        }
    }

    @Override
    public void onNetworkUnavailable(Context context) {
        mContext = context;
        // Before the handover the mDNS finder was never started, so it is not told about the
        // network loss.
        if (mCounter >= THRESHOLD) {
            mMdnsGatewayFinder.onNetworkUnavailable(context);
        }
    }

    @Override
    public void poke(Context context) {
        mCounter++;
        if (mCounter < THRESHOLD) {
            if ( mGatewayFinderListener != null) {
                mGatewayFinderListener.onGatewayFound("192.168.97.65", "FP00112A214D5D");
            }
        } else {
            // The mDNS finder is started only once, exactly when the counter reaches THRESHOLD;
            // later pokes skip this.
            if (mCounter == THRESHOLD) {
                mMdnsGatewayFinder.onNetworkAvailable(mContext);
            }
            mMdnsGatewayFinder.poke(context);
        }
    }

    @Override
    public void onDestroy() {
        mMdnsGatewayFinder.onDestroy();
    }
}
