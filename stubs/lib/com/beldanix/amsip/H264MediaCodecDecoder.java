/*
 * Stand-in for the SIP SDK's H.264 MediaCodec decoder (com.beldanix.amsip), which no registry
 * serves. The decoder itself runs inside the SDK's native library; only the codec choice the app
 * sets remains.
 */
package com.beldanix.amsip;

public class H264MediaCodecDecoder {

	/** The decoder chosen for H.264, or null for none. */
	public static AmsipMediaCodecFinder.AmsipCodec mMediaCodecInfo;
}
