/*
 * Callback contract for call creation, status, removal and registration events from the amsip
 * service.
 */
package com.beldanix.vbyantisip;

public interface IAmsipServiceListener {
	void onNewAmsipCallEvent(AmsipCall call);
	void onStatusAmsipCallEvent(AmsipCall call);
	void onRemoveAmsipCallEvent(AmsipCall call);
	void onRegistrationEvent(int expire, String server, int ack_code, String ack_string);
}
