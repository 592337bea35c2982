/*
 * Narrow view of the SIP service that lets other code start the layer, reach its AmsipTask and end
 * a call.
 */
package com.beldanix.vbyantisip;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.SessionAnswer;

/**
 * What callers outside the service need from the running SIP service (AmsipService).
 */
public interface IAmsipService {
	int StartAmsipLayer();
	AmsipTask getAmsipTask();
	void terminateCall(SessionAnswer answer);
}
