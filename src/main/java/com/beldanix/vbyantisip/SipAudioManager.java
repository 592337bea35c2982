/*
 * Singleton that drives the device audio for calls: it switches the AudioManager mode, stream
 * volume, speakerphone, Bluetooth SCO and the capture source, and plays a ring tone with
 * vibration. getInstance then init must run before any other method, because init fills mAManager
 * and mConfiguration, which nearly every method uses. mInCallAudioMode is the shared state that
 * pairs setAudioInCallMode with setAudioNormalMode and tells stopPlayer whether a call owns the
 * audio mode. Speaker switching writes the static capture source on AudioInput, with mode and
 * source values read from AudioCompatibility.
 */
package com.beldanix.vbyantisip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;

import java.lang.reflect.Method;

public class SipAudioManager {
    private static final String TAG = "SipAudioManager";

    /**
     * Durations in milliseconds that alternate off and on, starting with off: no delay, 300 on,
     * 200 off, 300 on, 200 off, so one pass lasts 1000 ms.
     */
    public static final long[] VIBRATE_PATTERN = new long[]{0, 300, 200, 300, 200};

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    protected static SipAudioManager mInstance;
    /**
     * One player reused across rings: playRingtone resets it, stopPlayer only stops it, and
     * destroy releases it.
     */
    protected MediaPlayer mPlayer_ringtone;


    protected Context mContext;
    protected AudioManager mAManager;
    protected SharedPreferences mConfiguration;
    protected Vibrator mVibrator;

    /**
     * True between setAudioInCallMode and setAudioNormalMode, so repeated calls to either method
     * do nothing.
     */
    protected boolean mInCallAudioMode = false;
    /**
     * Stream volume saved on entering in-call mode, then written back on leaving it.
     */
    protected int mOriginalAudioVolume = 0;


    protected SipAudioManager(Context context) {
        mContext = context;
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static SipAudioManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new SipAudioManager(context);

        return mInstance;
    }

    public void init() {
        // Both lookups must come before initCodecs, whose background thread reads mConfiguration.
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        SipAudioConfigurator.configure(mContext);
        initCodecs();
        setVibrator();
    }

    protected void setVibrator() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // hasVibrator is looked up by reflection; drop the vibrator if the device has none
        try {
            Class<?> cl = mVibrator.getClass();
            Method m = cl.getMethod("hasVibrator");
            if (m.invoke(mVibrator).equals(Boolean.FALSE)) {
                mVibrator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 16 and above, scans the H.264 codecs on a separate thread so init returns at once,
     * passing the two hardware encoder and decoder preference flags, which default to false.
     * Nothing waits for the thread, and a failure is only printed.
     */
    protected void initCodecs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AmsipMediaCodecFinder.ListAllMediaCodec("video/avc",
                                1,
                                mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false),
                                mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false)
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @SuppressLint("NewApi")
    public void setSpeakerModeOn() {
        Log.i(TAG, "AudioMode: setSpeakerModeOn");
        // The mode is changed only when the internal mode differs from the speaker mode; when the
        // two are equal, neither this method nor setSpeakerModeOff touches the mode.
        if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
        mAManager.setSpeakerphoneOn(true);

        overrideAudioMode();
    }

    @SuppressLint("MissingPermission")
    public void overrideAudioMode() {
        // Picks the capture source in three steps: the compatibility default, then the
        // key_mode_voice preference if set, then a fixed 1 on touch builds, which beats both.
        int voicecmd = AudioCompatibility.mAudiomanager_audio_source_speakermode;
        //default audio source depending on if speaker/earmic
        voicecmd = mConfiguration.getInt("key_mode_voice", voicecmd);
        if (BuildConfig.IS_TOUCH) {
            voicecmd = 1; //1 is default MediaRecorder AudioSource, 7 is communication
        }

        // The shared static is written and logged only when the value actually changes.
        if (voicecmd != AudioInput.mAudiomanager_audio_source) {
            Log.i(TAG, "setSpeakerModeOn:" + voicecmd);
            AudioInput.mAudiomanager_audio_source = voicecmd;
        }
    }

    @SuppressLint("NewApi")
    public void setSpeakerModeOff() {
        Log.i(TAG, "AudioMode: setSpeakerModeOff");
        //using both manager mode as audio source...
        if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);

        mAManager.setSpeakerphoneOn(false);
        // Puts the capture source back to the internal one, whatever overrideAudioMode chose last.
        if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
            Log.i(TAG, "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
        }
    }

    public void setAudioVolume(int i) {
        // A flag value of 0 changes the volume without showing the system volume panel.
        mAManager.setStreamVolume(AudioCompatibility.mAudiomanager_stream_type, i, 0);
    }

    public int getAudioMaxVolume() {
        return mAManager.getStreamMaxVolume(AudioCompatibility.mAudiomanager_stream_type);
    }

    public void setAudioNormalMode() {
        Log.i(TAG, "setAudioNormalMode()");
        if (!mInCallAudioMode)
            return;

        Log.i(TAG, "AudioMode: MODE_NORMAL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");
        // The steps undo setAudioInCallMode in reverse: the saved volume first, then un-soloing
        // the stream, then the normal mode, and finally audio focus is given up.
        mAManager.setStreamVolume(AudioCompatibility.mAudiomanager_stream_type, mOriginalAudioVolume, 0);
        mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, false);
        mAManager.setMode(AudioManager.MODE_NORMAL);
        mInCallAudioMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                mAManager.abandonAudioFocus(null);
            } catch (Exception e) {
                Log.i(TAG, "AudioMode: requestAudioFocus failure");
            }
        }
    }

    public void setAudioInCallMode() {
        Log.i(TAG, "setAudioInCallMode()");
        if (mInCallAudioMode)
            return;

        Log.i(TAG, "AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                mAManager.requestAudioFocus(
                        null,
                        AudioCompatibility.mAudiomanager_stream_type,
                        AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception e) {
                Log.i(TAG, "AudioMode: requestAudioFocus failure");
            }
        }
        // A negative value turns this extra mode step off; otherwise that mode is set just before
        // the internal mode.
        if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);
        }
        mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
        mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, true);
        // The current volume must be read before the next line raises it to the maximum, or the
        // maximum would be saved and later restored.
        mOriginalAudioVolume = mAManager.getStreamVolume(AudioCompatibility.mAudiomanager_stream_type);
        mAManager.setStreamVolume(AudioCompatibility.mAudiomanager_stream_type, mAManager.getStreamMaxVolume(AudioCompatibility.mAudiomanager_stream_type), 0);

        // Raises the restart flags on AudioInput and AudioOutput once the new mode and stream are
        // in place.
        AudioInput.restart = true;
        AudioOutput.restart = true;
        mInCallAudioMode = true;
    }

    public void stopPlayer() {
        Log.i(TAG, "stopPlayer()");
        if (mVibrator != null)
            mVibrator.cancel();

        if (mPlayer_ringtone != null) {
            // The player is stopped but kept, so playRingtone can reset and reuse it.
            mPlayer_ringtone.stop();
            // The ringtone's mode goes back to normal, unless a call's audio has taken over.
            if (!mInCallAudioMode)
                mAManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void vibrate(int repeat) {
        Log.d(TAG, "vibrate(): " + repeat);
        if (mVibrator != null)
            mVibrator.vibrate(VIBRATE_PATTERN, repeat);
        else
            Log.d(TAG, "no vibrator");
    }

    @SuppressLint("NewApi")
    public boolean isBluetoothScoAvailableOffCall() {
        return mAManager.isBluetoothScoAvailableOffCall();
    }

    @SuppressLint("NewApi")
    public void startRoutingAudioToBluetooth() {
        // The order is SCO flag then start; stopRoutingAudioToBluetooth tears down in the opposite
        // order.
        mAManager.setBluetoothScoOn(true);
        mAManager.startBluetoothSco();
    }

    public void stopRoutingAudioToBluetooth() {
        mAManager.stopBluetoothSco();
        mAManager.setBluetoothScoOn(false);
    }

    public void playRingtone(int tone) {
        Log.i(TAG, "Request to play ring tone, checking ringer mode: " + getRingerMode());
        try {
            // If creating or resetting the player fails, it is dropped and the method returns
            // before any mode change.
            if (mPlayer_ringtone == null) {
                mPlayer_ringtone = new MediaPlayer();
            } else {
                Log.i(TAG, "reusing mPlayer_ringtone");
                mPlayer_ringtone.reset();
            }

        } catch (Exception e) {
            e.printStackTrace();
            mPlayer_ringtone = null;
            return;
        }

        mPlayer_ringtone.setAudioStreamType(AudioManager.STREAM_RING);
        // The ringtone mode is set before the source is loaded; stopPlayer later switches it back
        // unless a call has taken the audio over.
        mAManager.setMode(AudioManager.MODE_RINGTONE);

        try {
            Log.i(TAG, "AudioMode: Mode: MODE_RINGTONE");
            mPlayer_ringtone.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + tone));

            mPlayer_ringtone.prepare();
            // Looping is off, so the tone plays once per call to this method.
            mPlayer_ringtone.setLooping(false);
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer_ringtone = null;
            return;
        }

        try {
            // The nacs_ringtone_muted preference defaults to false; when it is true, the player
            // stays prepared but never starts.
            if (!ResourceUtils.getNacsSharedPreferences(mContext).getBoolean("nacs_ringtone_muted", false)) {
                Log.i(TAG, "Not muted, start playing");
                mPlayer_ringtone.start();
            } else {
                Log.i(TAG, "Not in demo and muted, not playing");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer_ringtone = null;
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer_ringtone = null;
        }
    }

    public int getRingerMode() {
        return mAManager.getRingerMode();
    }

    public void destroy() {
        Log.i(TAG, "destroy()");
        stopPlayer();
        // Runs after stopPlayer has stopped it; releasing and nulling the player makes the next
        // playRingtone build a new one.
        if (mPlayer_ringtone != null) {
            mPlayer_ringtone.release();
            mPlayer_ringtone = null;
        }
    }

}
