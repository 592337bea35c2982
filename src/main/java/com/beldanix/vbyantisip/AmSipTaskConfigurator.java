/*
 * Configures one shared AmsipTask SIP and media engine from the app's default SharedPreferences
 * and from the account held by AmSipManager. getInstance builds the single instance on the first
 * call and swaps in the latest manager on every call. init must run first, because it fetches the
 * task that every configure and start method then uses. Preferences are read at call time, so a
 * settings change only takes effect when the matching method is called again. startNetwork and
 * startRegistration return the engine's status codes, and destroy stops the task and clears it
 * until init runs again.
 */
package com.beldanix.vbyantisip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import be.quanovik.homecontrol.utils.Logger;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.H264MediaCodecDecoder;
import com.beldanix.amsip.H264MediaCodecEncoder;

public class AmSipTaskConfigurator {
    private static final String TAG = "AmSipTaskConfigurator";
    /**
     * Replaced on every getInstance call. Both processing-setup methods read mAccount from it, so
     * the most recently passed manager's account decides echo cancellation.
     */
    protected AmSipManager mAmSipManager;
    /**
     * Default preferences of the context from the first getInstance call only; later contexts are
     * ignored because the instance is never rebuilt.
     */
    protected SharedPreferences mConfiguration;
    /**
     * Null until init runs and again after destroy. The mutating methods use it without a check,
     * so calling one before init throws NullPointerException.
     */
    private AmsipTask mAmsipTask;

    private static AmSipTaskConfigurator mInstance;

    /**
     * The instance is created from amSipManager.mContext only when none exists, and the manager is
     * rebound every time. A null argument throws on the first call only; on later calls it is
     * stored and fails once mAccount is read.
     */
    public static AmSipTaskConfigurator getInstance(AmSipManager amSipManager) {
        if (mInstance == null) {
            mInstance = new AmSipTaskConfigurator(amSipManager.mContext);
        }
        mInstance.mAmSipManager = amSipManager;
        return mInstance;
    }

    private AmSipTaskConfigurator(Context context) {
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /*** Methods that mutate AmSipTask ***/
    public void init() {
        // The task is stored before aminit, so the field is set even when initialisation fails. A
        // non-zero aminit result returns early with no audio or H264 registration, and nothing is
        // reported to the caller.
        mAmsipTask = AmsipTask.getAmsipTask();
        int flags = 6;
        if (mAmsipTask.aminit(flags) != 0) {
            return;
        }
        mAmsipTask.registeraudio();
        // Hardware H264 is considered only when AmsipMediaCodecFinder reports codecs loaded. Each
        // direction is handled on its own, so a device with encoders but no decoders gets only the
        // encoder setup.
        if (AmsipMediaCodecFinder.codec_loaded == true) {
            if (AmsipMediaCodecFinder.AvcEncoders.size() > 0) {
                // The registration result only controls the log line. The first encoder info is
                // assigned to the static field even when registration returns a negative value.
                if (mAmsipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT) >= 0)
                    Log.i(TAG, "MediaCodec Encoder H264 available!");

                // only the first encoder found is used
                H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                Log.i(TAG, "H264MediaCodecEncoder H264 default selected = " + H264MediaCodecEncoder.mMediaCodecInfo.info.getName() + " (" + H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat + ")");
            }
            if (AmsipMediaCodecFinder.AvcDecoders.size() > 0) {
                if (mAmsipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT) >= 0)
                    Log.i(TAG, "MediaCodec Decoder H264 available!");

                // only the first decoder found is used
                H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                Log.i(TAG, "H264MediaCodecDecoder H264 default selected = " + H264MediaCodecDecoder.mMediaCodecInfo.info.getName() + " (" + H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat + ")");
            }

            // These switches run after registration and whichever branches above ran. Both
            // MediaCodec filters end up disabled and the x264 encoder filter enabled.
            mAmsipTask.amoptiondisablefilter("MSH264MediaCodecEnc");
            mAmsipTask.amoptionenablefilter("MSX264Enc");
            mAmsipTask.amoptiondisablefilter("MSH264MediaCodecDec");

        }
    }

    /**
     * Uses the engine's own echo options rather than the WebRTC module, and exactly one of three
     * branches runs. In earpiece mode the canceller is off and limitation gets flag 0. In speaker
     * mode with key_echo_limiter (default true), the canceller is off and limitation gets flag 1.
     * Otherwise limitation gets flag 0 and the canceller follows the account, using (1, 160, 3200)
     * when enabled. A null earpiece_mode throws NullPointerException when unboxed.
     */
    public void amsipapm_configure(Boolean earpiece_mode) {
        if (earpiece_mode) {
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            Log.i(TAG, "earpiece_mode: echo canceller disabled");
            try {
                // The four limitation values are stored as strings. If any of them fails to parse,
                // the catch skips amoptionsetecholimitation, so this branch then makes no
                // limitation call at all.
                Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
                Float speed = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
                Float force = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
                Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
                mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
                Log.i(TAG, "earpiece_mode: echo limitation disabled");
            } catch (Exception e) {

            }
        } else if (Boolean.valueOf(mConfiguration.getBoolean("key_echo_limiter", true))) {
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            Log.i(TAG, "speaker_mode: echo canceller enabled");
            try {
                Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
                Float speed = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
                Float force = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
                Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
                mAmsipTask.amoptionsetecholimitation(1, threshold, speed, force, sustain);
                Log.i(TAG, "speaker_mode: echo limitation enabled");
            } catch (Exception e) {

            }
        } else {
            try {
                Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
                Float speed = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
                Float force = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
                Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
                mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
                Log.i(TAG, "speaker_mode: echo limitation disabled");
            } catch (Exception e) {

            }
            // Reached only when key_echo_limiter is false. Here the account setting, not a
            // preference, decides the canceller.
            if (!mAmSipManager.mAccount.isEchoCancellation()) {
                mAmsipTask.amoptionenableechocanceller(0, 0, 0);
                Log.i(TAG, "speaker_mode: echo canceller disabled");
            } else {
                mAmsipTask.amoptionenableechocanceller(1, 160, 3200);
                Log.i(TAG, "speaker_mode: echo canceller enabled");
            }
        }
    }

    public void configureUserAgent() {
    }

    /**
     * Builds ten processing values from the account and preferences, logs them, and passes them
     * after a leading 1. Echo cancellation is on when either the account or key_echo_limiter asks
     * for it. For example, an account flag of false with the preference missing still gives aec =
     * 1.
     */
    public void webrtcapm_configure(Boolean earpiece_mode) {
        int aec = 0;
        if (mAmSipManager.mAccount.isEchoCancellation() || mConfiguration.getBoolean("key_echo_limiter", true)) {
            aec = 1;
        } else {
            aec = 0;
        }
        // AGC is always passed as enabled; the preference is read but not applied
        int agc = 1;
        mConfiguration.getBoolean("key_agc", false);
        int noise_supression = 0;
        if (mConfiguration.getBoolean("key_noisesuppression", true)) {
            noise_supression = 1;
        }
        int hpf = 0;
        if (mConfiguration.getBoolean("key_highpassfilter", false)) {
            hpf = 1;
        }

        int comfortnoise = 0;
        if (mConfiguration.getBoolean("ext_key_comfortnoise", true)) {
            comfortnoise = 1;
        }

        // Routing mode is 4 when ext_key_loudspeakerphone is true or absent, and 3 otherwise; both
        // codes go straight to the engine.
        int routing_mode = 0;
        if (mConfiguration.getBoolean("ext_key_loudspeakerphone", true)) {
            routing_mode = 4;
        } else {
            routing_mode = 3;
        }
        // These three settings are parsed without a catch, so a non-numeric stored value throws
        // NumberFormatException out of this method before the engine is touched. Missing keys fall
        // back to 3, 5 and 9.
        int rtc_supression = Integer.parseInt(mConfiguration.getString("ext_key_rtc_supression", "3"));
        int rtc_targetlevel = Integer.parseInt(mConfiguration.getString("ext_key_rtc_targetlevel", "5"));
        // The mapping is inverted: a true preference (also the default) yields mode 1, and false
        // yields 2.
        int rtc_mode = 2;
        if (mConfiguration.getBoolean("ext_key_rtc_mode", true)) {
            rtc_mode = 1;
        }
        int rtc_compression = Integer.parseInt(mConfiguration.getString("ext_key_rtc_compression", "9"));

        // Written through the app-wide Logger under the SipSettings tag instead of this class's
        // logcat TAG.
        Logger.log("SipSettings", "aec: " + aec + "; comfort noise: " + comfortnoise + "; routingMode: " + routing_mode
                + " | noise supression: " + noise_supression + "; supression: " + rtc_supression
                + " | agc: " + agc + "; agcMode: " + rtc_mode + "; targetLevel: " + rtc_targetlevel + "; compression: " + rtc_compression
                + " | hpf: " + hpf  );


        mAmsipTask.amoptionenablewebrtcapm(1, aec, comfortnoise, routing_mode, noise_supression, rtc_supression, agc, rtc_mode, rtc_targetlevel, rtc_compression, hpf);
        Log.i(TAG, "speaker_mode: audio processing (aec/ns/agc/hpf) enabled");
    }

    /**
     * Both gains start at 1.0, so a missing or unparsable setting leaves unity gain. Parsing stops
     * at the first failure: output "1.5" with input "x" applies output 1.5 and input 1.0. The gain
     * call runs in every case; only the log depends on a non-unity value.
     */
    public void configureSpeakerModeOn() {
        Float output_gain = (float) 1.0;
        Float input_gain = (float) 1.0;
        try {
            output_gain = Float.valueOf(mConfiguration.getString("key_outputgain_speakeron", "1.0"));
            input_gain = Float.valueOf(mConfiguration.getString("key_inputgain_speakeron", "1.0"));
        } catch (Exception e) {
            Log.i(TAG, "setSpeakerModeOn: Exception for gain settings");
        }
        mAmsipTask.amoptionsetvolumegain(input_gain,output_gain);
        // The Float values unbox for comparison with the double 1.0. Since 1.0f converts exactly,
        // the defaults never log.
        if (output_gain != 1.0 || input_gain != 1.0) {
            Log.i(TAG, "setSpeakerModeOn: amoptionsetvolumegain enabled (input="+input_gain+"output="+output_gain+")");
        }
    }

    /**
     * Same flow as configureSpeakerModeOn but with the _speakeroff keys, so the two modes keep
     * separate gain pairs.
     */
    public void configureSpeakerModeOff() {
        Float output_gain = (float) 1.0;
        Float input_gain = (float) 1.0;
        try {
            output_gain = Float.valueOf(mConfiguration.getString("key_outputgain_speakeroff", "1.0"));
            input_gain = Float.valueOf(mConfiguration.getString("key_inputgain_speakeroff", "1.0"));
        } catch (Exception e) {
            Log.i(TAG, "setSpeakerModeOff: Exception for gain settings");
        }
        mAmsipTask.amoptionsetvolumegain(input_gain,output_gain);
        if (output_gain != 1.0 || input_gain != 1.0) {
            Log.i(TAG, "setSpeakerModeOff: amoptionsetvolumegain enabled (input="+input_gain+"output="+output_gain+")");
        }
    }

    /**
     * A key_apm_alternative of "0", or a missing key, selects WebRTC processing; any other string
     * selects the engine's own echo options. Earpiece mode is always false here, so the earpiece
     * branch of amsipapm_configure is never reached from this method.
     */
    protected void configureApmSettings() {
        Boolean earpiece_mode = false;
        if (mConfiguration.getString("key_apm_alternative","0").equalsIgnoreCase("0")) {
            webrtcapm_configure(earpiece_mode);
        } else {
            amsipapm_configure(earpiece_mode);
        }
    }

    /**
     * Rebuilds the codec tables in three steps: hardware H264, then audio slots, then video slots.
     * Audio slot numbers come from audiocodecindex in the order of the checks below, so that code
     * order sets the offer priority.
     */
    public void configureCodecs() {
        int audiocodecindex = 0;

        //*** First Initialise the codec infos
        H264MediaCodecEncoder.mMediaCodecInfo = null;
        // Both static infos are cleared first. When codecs are not loaded or a list is empty, that
        // side stays null instead of keeping a value from an earlier call.
        H264MediaCodecDecoder.mMediaCodecInfo = null;
        if (AmsipMediaCodecFinder.codec_loaded == true) {
            if (AmsipMediaCodecFinder.AvcEncoders.size() > 0) {
                // Unlike in init, the registration results are ignored here. The filter switches
                // below repeat the ones in init.
                mAmsipTask.registermsh264mediaencoder(android.os.Build.VERSION.SDK_INT);
                H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                Log.i(TAG, "H264MediaCodecEncoder H264 default selected = " + H264MediaCodecEncoder.mMediaCodecInfo.info.getName() + " (" + H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat + ")");
            }
            if (AmsipMediaCodecFinder.AvcDecoders.size() > 0) {
                mAmsipTask.registermsh264mediadecoder(android.os.Build.VERSION.SDK_INT);
                H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                Log.i(TAG, "H264MediaCodecDecoder H264 default selected = " + H264MediaCodecDecoder.mMediaCodecInfo.info.getName() + " (" + H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat + ")");
            }

            mAmsipTask.amoptiondisablefilter("MSH264MediaCodecEnc");
            mAmsipTask.amoptionenablefilter("MSX264Enc");
            mAmsipTask.amoptiondisablefilter("MSH264MediaCodecDec");
        }

        // reset all audio codec slots before enabling the selected ones
        mAmsipTask.amcodecinfomodify(0, 0, "PCMU/8000", 0, 0, 0);
        mAmsipTask.amcodecinfomodify(1, 0, "PCMU/8000", 0, 0, 0);
        mAmsipTask.amcodecinfomodify(2, 0, "PCMU/8000", 0, 0, 0);
        mAmsipTask.amcodecinfomodify(3, 0, "PCMU/8000", 0, 0, 0);
        mAmsipTask.amcodecinfomodify(4, 0, "PCMU/8000", 0, 0, 0);

        // Each enabled codec takes the next free slot. For example, with only Opus and PCMA
        // enabled, Opus gets slot 0 and PCMA slot 1, while slots 2 to 4 stay disabled from the
        // reset above.
        if (mConfiguration.getBoolean("key_audiocodec_silkwb", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "SILK/16000", 0, 0, 0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_opus", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "OPUS/48000", 65, 0, 1);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_speex16", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "speex/16000", 6, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_silknb", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "SILK/8000", 0, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_speex8", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "speex/8000", 6, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_ilbc", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "iLBC/8000", 30, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_g729", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "g729/8000", 0, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_pcmu", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "PCMU/8000", 0, 0,0);
            audiocodecindex++;
        };

        if (mConfiguration.getBoolean("key_audiocodec_pcma", false)) {
            mAmsipTask.amcodecinfomodify(audiocodecindex, 1, "PCMA/8000", 0, 0,0);
            audiocodecindex++;
        }


        // no codec selected: fall back to a default list
        if (audiocodecindex == 0) {
            // Runs only when no codec preference is true. It overwrites the disabled reset of
            // slots 0 to 4 with these five enabled entries.
            mAmsipTask.amcodecinfomodify(0, 1, "SILK/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(2, 1, "iLBC/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(3, 1, "PCMU/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(4, 1, "PCMA/8000", 0, 0, 0);
        }

        mAmsipTask.amcodecattrmodify(0, 0);

        //*** Now the video codecs
        mAmsipTask.amvideocodecinfomodify(0, 0, "VP8/90000", 0, 0, 0);
        if (mConfiguration.getBoolean("key_videocodec_vp8", false)) {
            mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
        };

        mAmsipTask.amvideocodecinfomodify(1, 0, "H264/90000", 1, 0, 0);
        mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);

        mAmsipTask.amvideocodecinfomodify(2, 0, "MP4V-ES/90000", 0, 0, 0);
        if (mConfiguration.getBoolean("key_videocodec_mp4v", false)) {
            mAmsipTask.amvideocodecinfomodify(2, 1, "MP4V-ES/90000", 0, 0, 0);
        };

        mAmsipTask.amvideocodecinfomodify(3, 0, "H263-1998/90000", 0, 0, 0);
        if (mConfiguration.getBoolean("key_videocodec_h2631998", false)) {
            mAmsipTask.amvideocodecinfomodify(3, 1, "H263-1998/90000", 0, 0, 0);
        }

    }

    /**
     * Both video rates come from string preferences defaulting to "128", and any value
     * Integer.valueOf rejects falls back to 128. When wifi_mode is false or absent, both are
     * forced to 64 whatever is stored. For example, an upload setting of "256" applies 256 only
     * when wifi_mode is true.
     */
    public void configureUpDownRate() {
        String videouploadrate_def = "128";
        String videodownloadrate_def = "128";
        String custom_videouploadrate = mConfiguration.getString("key_videouploadrate", videouploadrate_def);
        String custom_videodownloadrate = mConfiguration.getString("key_videodownloadrate", videodownloadrate_def);
        int uploadrate = 128;
        try {
            if (custom_videouploadrate != null) {
                uploadrate = Integer.valueOf(custom_videouploadrate);
            }
        } catch (Exception e) {
            uploadrate = 128;
        }
        int downloadrate = 128;
        try {
            if (custom_videodownloadrate != null) {
                downloadrate = Integer.valueOf(custom_videodownloadrate);
            }
        } catch (Exception e) {
            downloadrate = 128;
        }

        if (!mConfiguration.getBoolean("wifi_mode", false)) {
            uploadrate = 64;
            downloadrate = 64;
        }
        mAmsipTask.amvideocodecattrmodify(uploadrate, downloadrate);
}

    /**
     * Sets the engine rate to AudioCompatibility.getRate(16000) if any of these five wideband
     * codec preferences is true, and to AudioCompatibility.getRate(8000) otherwise. A non-zero
     * result is only logged.
     */
    public void configureAudioRate()
    {
        boolean has_g722 = mConfiguration.getBoolean("key_audiocodec_g722", false);
        boolean has_isac = mConfiguration.getBoolean("key_audiocodec_isac16", false);
        boolean has_speex16 = mConfiguration.getBoolean("key_audiocodec_speex16", false);
        boolean has_silkwb = mConfiguration.getBoolean("key_audiocodec_silkwb", false);
        boolean has_opus = mConfiguration.getBoolean("key_audiocodec_opus", false);
        if (has_g722 || has_isac || has_speex16 || has_silkwb|| has_opus) {
            if (mAmsipTask.amoptionsetrate(AudioCompatibility.getRate(16000)) != 0) {
                Log.e(TAG,"amoptionsetrate failed\n");
            }
        } else {
            if(mAmsipTask.amoptionsetrate(AudioCompatibility.getRate(8000))!=0) {
                Log.e(TAG,"amoptionsetrate failed\n");
            }

        }
    }

    /**
     * Applies transport options in sequence. Each non-zero result is logged and the method
     * continues, so one failed option does not stop the rest. The device model, release, device
     * and brand are written to logcat with an HW-INFO: prefix.
     */
    public void configureNetworkStuffs(AmsipAccount account) {
        if (mAmsipTask.amoptionenablerport(1)!=0) {
            Log.e(TAG,"amoptionenablerport failed\n");
        }

        String modelinfo = "HW-INFO:" + Build.MODEL;
        Log.i(TAG, modelinfo);
        modelinfo = "HW-INFO:" + Build.VERSION.RELEASE;
        Log.i(TAG, modelinfo);
        modelinfo = "HW-INFO:" + Build.DEVICE;
        Log.i(TAG, modelinfo);
        modelinfo = "HW-INFO:" + Build.BRAND;
        Log.i(TAG, modelinfo);


        if(mAmsipTask.amoptionsetdnscapabilities(2)!=0) {
            Log.e(TAG,"amoptionsetdnscapabilities failed\n");
        }

        if(mAmsipTask.amoptionsetinitialaudioport(18066)!=0) {
            Log.e(TAG,"amoptionsetinitialaudioport failed\n");
        }

        int recorderindex = 0;
        // retry with the default sound card on failure
        if(mAmsipTask.amoptionselectinsoundcard(recorderindex)!=0) {
            if(mAmsipTask.amoptionselectinsoundcard(0)!=0) {
                Log.e(TAG,"amoptionselectinsoundcard failed\n");
            }
        }
        int playerindex= 0;

        if(mAmsipTask.amoptionselectoutsoundcard(playerindex)!=0) {
            if(mAmsipTask.amoptionselectoutsoundcard(0)!=0) {
                Log.e(TAG,"amoptionselectoutsoundcard failed\n");
            }
        }

        // The method list and the extension list are each sent as one comma-separated string, in
        // the form SIP Allow and Supported headers use.
        if(mAmsipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE")!=0) {
            Log.e(TAG,"amoptionsetallowedmethods failed\n");
        }

        if(mAmsipTask.amoptionsetsupportedextensions("100rel, replaces")!=0) {
            Log.e(TAG,"amoptionsetsupportedextensions failed\n");
        }

        if(mAmsipTask.amoptionenablesessiontimers(0)!=0) {
            Log.e(TAG,"amoptionenablesessiontimers failed\n");
        }

        // The account domain is passed as the gateway; startRegistration uses the same domain.
        if(mAmsipTask.amoptionsetipv4forgateway(account.getDomain())!=0) {
            Log.e(TAG,"amoptionsetipv4forgateway failed\n");
        }

        // Applied only when the preference is non-empty, through amoptionenableturnserver with
        // flag 1; its return value is not checked.
        String stunserver = mConfiguration.getString("key_stunserver", null);
        if (stunserver!=null && stunserver.length()>0){
            mAmsipTask.amoptionenableturnserver(stunserver,1);
        };


        if (mAmsipTask.amoptionenablesymmetricrtp(1)!=0) {
            Log.e(TAG,"amoptionenablesymmetricrtp failed\n");
        }
    }

    /**
     * Nothing is sent when the account password is null, but an empty password string is still
     * passed on along with the account's user id.
     */
    public void configureUsernamePassword(AmsipAccount account) {
        String password = account.getPasswd();
        if(password!=null) {
            if(mAmsipTask.amoptionsetpassword("", account.getUserid(),password)!=0) {
                Log.e(TAG,"amoptionsetpassword failed\n");
            }
        }
    }

    /**
     * Matches key_encryption (default "RTP") ignoring case. "optional SRTP" enables optional
     * encryption. "SRTP" turns the optional mode off and sets the audio and video profiles to
     * RTP/SAVP. Any other value only turns the optional mode off. In the SRTP branch, result is
     * overwritten, so only the video profile call's status reaches the log.
     */
    public void configureEncryption() {
        String use_encryption = mConfiguration.getString("key_encryption", "RTP");
        int result = 0;
        if (use_encryption.equalsIgnoreCase("optional SRTP")) {
            result = mAmsipTask.amoptionenableoptionnalencryption(1);
        } else if (use_encryption.equalsIgnoreCase("SRTP")) {
            result = mAmsipTask.amoptionenableoptionnalencryption(0);
            result = mAmsipTask.amoptionsetaudioprofile("RTP/SAVP");
            result = mAmsipTask.amoptionsetvideoprofile("RTP/SAVP");
        } else {
            result = mAmsipTask.amoptionenableoptionnalencryption(0);
        }
        if(result!=0) {
            Log.e(TAG,"amoptionenableoptionnalencryption failed\n");
        }
    }

    /**
     * Tries the standard SIP port 5060 first and falls back to port 0 when that returns a negative
     * value. If the second attempt also fails, its negative result goes back to the caller.
     */
    public int startNetwork(AmsipAccount account) {
        int result = mAmsipTask.amnetworkstart(account.getTransport(),5060);
        if (result < 0) {
            // retry on any free port
            result = mAmsipTask.amnetworkstart(account.getTransport(), 0);
        }
        return result;
    }

    /**
     * The registrar is the account domain prefixed with "sip:". Identity, outbound proxy and
     * register interval pass through unchanged, and the engine status is returned as is.
     */
    public int startRegistration(AmsipAccount account) {
        return mAmsipTask.amregisterstart(account.getIdentity(), "sip:"+account.getDomain(), account.getOutboundProxy(), account.getRegisterInterval());
    }
    /*** End Methods that mutate AmSipTask ***/


    public void destroy() {
        // Stops the engine only if init ran, and clears the field either way, so a second destroy
        // does nothing. The singleton stays alive, so getInstance returns this same object and
        // init must run again before reuse.
        if (mAmsipTask != null) {
            mAmsipTask.stop();
        }
        mAmsipTask = null;
    }

}
