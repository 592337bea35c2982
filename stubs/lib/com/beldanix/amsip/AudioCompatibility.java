/*
 * Stand-in for the SIP SDK's audio settings table (com.beldanix.amsip), which no registry serves.
 * Written from its callers: the audio manager mode, stream and record source used during a call.
 * This stand-in uses the platform's voice-communication settings on every device.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class AudioCompatibility {

	/** AudioManager mode during a call on the earpiece, and on the loudspeaker. */
	public static int mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
	public static int mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
	/** AudioRecord source on the earpiece, and on the loudspeaker. */
	public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	/** Stream whose volume the call plays on. */
	public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	/** A mode to pass through before the call mode, or -1 for none. */
	public static int mAudiomanager_wa_galaxyS = -1;

	public static void configureAudioManagerMode(Context context) {
		mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
		mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
		mAudiomanager_wa_galaxyS = -1;
	}

	public static void configureAudioManagerStreamType() {
		mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	}

	public static void configureAudioRecordAudioSource() {
		mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	}

	/**
	 * The sample rate to use for a wanted rate. Every rate the callers ask for (8000, 16000) is
	 * one the platform records at, so it is kept.
	 */
	public static int getRate(int rate) {
		return rate;
	}
}
