/*
 * Stand-in for the SIP SDK's microphone bridge (com.beldanix.amsip), which no registry serves.
 * In the SDK the native stack drives capture through this class; without that stack only the
 * settings the app sets and reads remain.
 */
package com.beldanix.amsip;

public class AudioInput {

	/** MediaRecorder.AudioSource the capture uses. */
	public static int mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
	/** True while a call's audio path is up. */
	public static boolean beready = false;
	/** Set to reopen capture under a new audio mode. */
	public static boolean restart = false;
}
