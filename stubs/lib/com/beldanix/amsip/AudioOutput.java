/*
 * Stand-in for the SIP SDK's playback bridge (com.beldanix.amsip), which no registry serves.
 * In the SDK the native stack drives playback through this class; without that stack only the
 * flags the app sets remain.
 */
package com.beldanix.amsip;

public class AudioOutput {

	/** True while a call's audio path is up. */
	public static boolean beready = false;
	/** Set to reopen playback under a new audio mode. */
	public static boolean restart = false;
}
