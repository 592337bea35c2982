/*
 * Callback receiving each discovered gateway's IP address and name.
 */
package be.quanovik.homecontrol.nacs.gateway;

public interface GatewayFinderListener {
	void onGatewayFound(String pIpAddress, String pName);
}
