/*
 * Holds one discovered gateway's address and name, stamped with the wall-clock time of its
 * creation.
 */
package be.quanovik.homecontrol.nacs.gateway;

/**
 * Gateway finder Result object
 */
public class GatewayFinderEvent {
	
	public String address;
	public String  name;
	
	public final long timestamp;

	public GatewayFinderEvent(String pAddress, String pName) {
		super();
		address = pAddress;
		name = pName;
		timestamp = System.currentTimeMillis();
	}
}
