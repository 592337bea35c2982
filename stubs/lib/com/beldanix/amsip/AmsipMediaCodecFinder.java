/*
 * Stand-in for the SIP SDK's H.264 MediaCodec lookup (com.beldanix.amsip), which no registry
 * serves. The MediaCodec H.264 filters it feeds live in the SDK's native library, which can't be
 * had, so no codec is ever loaded and the lists stay empty.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class AmsipMediaCodecFinder {

	/** A codec and the colour format chosen for it. */
	public static class AmsipCodec {
		public MediaCodecInfo info;
		public int mColorFormat;
	}

	/** True once the native MediaCodec filters are loaded. */
	public static boolean codec_loaded = false;
	public static List<AmsipCodec> AvcEncoders = new ArrayList<AmsipCodec>();
	public static List<AmsipCodec> AvcDecoders = new ArrayList<AmsipCodec>();

	/**
	 * Looks up the codecs for mime. Without the native filters there is nothing they could be
	 * used by, so none are listed.
	 */
	public static void ListAllMediaCodec(String mime, int count, boolean hwEncoder, boolean hwDecoder) {
	}
}
