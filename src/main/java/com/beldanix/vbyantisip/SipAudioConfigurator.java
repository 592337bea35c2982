package com.beldanix.vbyantisip;

import android.content.Context;

/**
 * Configure audio mode, stream type and record source of the amsip audio layer.
 */
public class SipAudioConfigurator {

	public static void configure(Context context) {
		com.beldanix.amsip.AudioCompatibility.configureAudioManagerMode(context);
		com.beldanix.amsip.AudioCompatibility.configureAudioManagerStreamType();
		com.beldanix.amsip.AudioCompatibility.configureAudioRecordAudioSource();
		// Assigned after the three configure calls, so AudioInput gets the internal source value
		// they leave.
		com.beldanix.amsip.AudioInput.mAudiomanager_audio_source = com.beldanix.amsip.AudioCompatibility.mAudiomanager_audio_source_internal;
	}	
}
