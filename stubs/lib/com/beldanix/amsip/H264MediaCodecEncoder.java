/*
 * Stand-in for the SIP SDK's H.264 MediaCodec encoder (com.beldanix.amsip), which no registry
 * serves. The encoder itself runs inside the SDK's native library; only the codec choice the app
 * sets remains.
 */
package com.beldanix.amsip;

public class H264MediaCodecEncoder {

	/** The encoder chosen for H.264, or null for none. */
	public static AmsipMediaCodecFinder.AmsipCodec mMediaCodecInfo;
}
