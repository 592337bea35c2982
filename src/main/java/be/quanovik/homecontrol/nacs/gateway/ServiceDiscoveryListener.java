/*
 * Receives mDNS service additions, removals and resolutions as plain type and host-name strings,
 * as forwarded by MdnsGatewayFinder.
 */
package be.quanovik.homecontrol.nacs.gateway;

public interface ServiceDiscoveryListener {

    void serviceAdded(String serviceType, String hostName);

    void serviceRemoved(String serviceType, String hostName);

    void serviceResolved(String serviceType, String hostName);

}
