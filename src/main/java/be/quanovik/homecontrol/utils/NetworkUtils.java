/*
 * Filters the device's network interfaces down to those that are up and are not loopback.
 */
package be.quanovik.homecontrol.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    /**
     * The network interfaces that are up, excluding loopback (the ones to broadcast discovery on).
     */
    public static List<NetworkInterface> getConnectedNetworkInterfaces() throws SocketException {
        List<NetworkInterface> result = new ArrayList<>();
        for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // isUp and isLoopback can throw SocketException, which is passed on to the caller.
            if (netInterface.isUp() && !netInterface.isLoopback()) {
                result.add(netInterface);
            }
        }
        return result;
    }
}
