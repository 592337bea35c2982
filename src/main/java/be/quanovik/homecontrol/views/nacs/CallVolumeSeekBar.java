/*
 * A seek bar that sets the call speaker volume through the SIP audio service. init sets the range
 * to the service's maximum step and restores the saved step, or a default. It applies that step to
 * the service and mutes the audio stream at step 0. Each user drag then applies the new step,
 * updates an optional speaker icon and saves the step in the NACS preferences. Both constructors
 * call init(null), so a caller that wants the icon calls init again with the ImageView.
 */
package be.quanovik.homecontrol.views.nacs;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.vbyantisip.AmsipService;

public class CallVolumeSeekBar extends SeekBar implements
        SeekBar.OnSeekBarChangeListener
{

    private ImageView mImgIcon;

    //
    // CONSTRUCTORS
    //

    public CallVolumeSeekBar(final Context context) {
        super(context);

        init(null);
    }

    public CallVolumeSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(null);
    }

    //
    // PUBLIC METHODS
    //

    public void init(final ImageView imgIcon) {
        // A null argument keeps any icon set by an earlier call, so the constructors' init(null)
        // does not clear it.
        if (imgIcon != null) {
            mImgIcon = imgIcon;
        }

        // The layout preview has no running service, so setup stops here.
        if (isInEditMode()) {
            return;
        }

        AmsipService mService = AmsipService.getService();

        // Without a service the bar keeps its default range and has no change listener, so drags
        // do nothing until init runs again.
        if (mService == null) {
            return;
        }

        int maxVolumeStep = mService.getAudioMaxVolume();

        // Touch builds start at half the maximum. With a maximum of 7, the default is (int) 3.5 =
        // 3; other builds start at 7.
        int defaultVolume = (int) (maxVolumeStep * (BuildConfig.IS_TOUCH ? 0.5f : 1.0f));

        int volumeStep = ResourceUtils.getNacsSharedPreferences(getContext()).getInt("nacs_speaker_volume", defaultVolume);

        // Passing false applies the restored step without writing it back to preferences.
        setAudioVolumeStep(volumeStep, false);

        // setProgress clamps to the current maximum, so the service range is set first.
        setMax(maxVolumeStep);
        setProgress(volumeStep);

        // The listener is attached only after setProgress, so the restore above does not pass
        // through onProgressChanged.
        setOnSeekBarChangeListener(this);
    
        if (mImgIcon != null) {
            if (volumeStep == 0) {
                mImgIcon.setImageResource(R.drawable.ico_call_sound);
            } else {
                mImgIcon.setImageResource(R.drawable.ico_call_sound_active);
            }
        }
    }

    //
    // INTERFACE IMPLEMENTATIONS
    //

    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int step, final boolean fromUser) {
        // Programmatic changes are ignored; only drags apply the step, change the icon and persist
        // the value.
        if (fromUser) {
            if (mImgIcon != null) {
                if (step == 0) {
                    mImgIcon.setImageResource(R.drawable.ico_call_sound);
                } else {
                    mImgIcon.setImageResource(R.drawable.ico_call_sound_active);
                }
            }

            setAudioVolumeStep(step, true);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Unused
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Unused
    }

    //
    // HELPER METHODS
    //

    private void setAudioVolumeStep(final int step, final boolean executedByUser) {
        // Obtain References

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        AmsipService amsipService = AmsipService.getService();

        // Set New Audio Volume Level

        if (amsipService != null) {
            amsipService.setAudioVolume(step);
        }

        // Step 0 mutes the stream and any other step unmutes it, so the mute state follows the
        // slider.
        audioManager.setStreamMute(AudioCompatibility.mAudiomanager_stream_type, step == 0);

        if (executedByUser) {
            SharedPreferences sharedPreferences = ResourceUtils.getNacsSharedPreferences(getContext());
            sharedPreferences.edit().putInt("nacs_speaker_volume", step).commit();
        }
    }

}
