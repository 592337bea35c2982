/*
 * Builds the advanced audio settings screen and keeps each control in sync with the default
 * SharedPreferences. Each seek bar or switch is described by a SeekBarInfo or CheckBoxInfo, which
 * is stored as the view's tag. That lets this object act as the single listener for all controls
 * and recover each control's key, range and label. Seek-bar values are stored as English-formatted
 * strings, switches as booleans and voice mode as an int. After each stored change, the running
 * AmsipService, if any, is told to reload its settings. onCreateView must run first, because it
 * binds the views and sets mPreferences.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.utils.Logger;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.vbyantisip.AmsipService;

import java.text.NumberFormat;
import java.util.Locale;

public class AdvancedNacsSettings implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Maps an integer seek-bar position p to the value start + p * step. For example, the sustain
     * bar (0 to 1000, step 25) has 40 positions, and position 12 means 300.
     */
    static class SeekBarInfo {
        double start;
        double step;
        double max;
        double maxProgress;
        String key;
        String valueSuffix;
        double initialValue;
        TextView txtTitle;
        /**
         * Holds the label text itself, which is printed before the current value.
         */
        CharSequence titleRes;
        SeekBar seekbar;

        public SeekBarInfo(double start, double step, double max, String key,
                           String valueSuffix, double initialValue, TextView txtValue, CharSequence titleRes, SeekBar seekbar) {
            this.start = start;
            this.step = step;
            this.max = max;
            // Number of steps from start to max. For the target level bar this is (31 - 1) / 1 =
            // 30. It is truncated to int when set as the bar's max.
            this.maxProgress = (max - start) / step;
            this.key = key;
            this.valueSuffix = valueSuffix;
            this.initialValue = initialValue;
            this.txtTitle = txtValue;
            this.titleRes = titleRes;
            this.seekbar = seekbar;
        }
    }

    /**
     * Describes a switch by its preference key, its default when nothing usable is stored, and the
     * label text shown on it.
     */
    static class CheckBoxInfo {
        String key;
        boolean initialValue;
        CharSequence titleRes;
        CompoundButton compoundButton;

        public CheckBoxInfo(String key, boolean initialValue, CharSequence titleRes, CompoundButton compoundButton) {
            this.key = key;
            this.initialValue = initialValue;
            this.titleRes = titleRes;
            this.compoundButton = compoundButton;
        }

    }

    /**
     * Assigned by ButterKnife.bind in onCreateView; all of these stay null until that call.
     */
    @BindView(R.id.btn_close)
    Button mBtnClose;

    @BindView(R.id.txt_gain_mic)
    TextView mTxtGainMic;
    @BindView(R.id.txt_gain_speaker)
    TextView mTxtGainSpeaker;
    @BindView(R.id.skb_gain_mic)
    SeekBar mSkbGainMic;
    @BindView(R.id.skb_gain_speaker)
    SeekBar mSkbGainSpeaker;
    @BindView(R.id.switch_echo_limiter)
    CompoundButton mSwitchEl;
    @BindView(R.id.btn_voice_mode)
    CompoundButton mBtnVoice;
    @BindView(R.id.txt_echo_threshold)
    TextView mTxtEchoThreshold;
    @BindView(R.id.skb_echo_threshold)
    SeekBar mSkbEchoThreshold;
    @BindView(R.id.txt_echo_speed)
    TextView mTxtEchoSpeed;
    @BindView(R.id.skb_echo_speed)
    SeekBar mSkbEchoSpeed;
    @BindView(R.id.txt_echo_force)
    TextView mTxtEchoForce;
    @BindView(R.id.skb_echo_force)
    SeekBar mSkbEchoForce;
    @BindView(R.id.txt_echo_sustain)
    TextView mTxtEchoSustain;
    @BindView(R.id.skb_echo_sustain)
    SeekBar mSkbEchoSustain;
    @BindView(R.id.switch_echo_cancellation)
    CompoundButton mSwitchEc;
    @BindView(R.id.switch_noise_suppression)
    CompoundButton mSwitchNs;
    @BindView(R.id.switch_highpass_filter)
    CompoundButton mSwitchHpf;
    @BindView(R.id.switch_comfort_noise)
    CompoundButton mSwitchComfortNoise;
    @BindView(R.id.switch_loud_speaker_mode)
    CompoundButton mSwitchLoudSpeakerMode;
    @BindView(R.id.switch_rtc_mode)
    CompoundButton mSwitchRtcMode;
    @BindView(R.id.txt_rtc_supression)
    TextView mTxtRtcSupression;
    @BindView(R.id.skb_rtc_supression)
    SeekBar mSkbRtcSupression;
    @BindView(R.id.txt_rtc_target_level)
    TextView mTxtRtcTargetLevel;
    @BindView(R.id.skb_rtc_target_level)
    SeekBar mSkbRtcTargetLevel;
    @BindView(R.id.txt_rtc_compression)
    TextView mTxtRtcCompression;
    @BindView(R.id.skb_rtc_compression)
    SeekBar mSkbRtcCompression;

    /**
     * Set in onCreateView; every read and write of a setting goes through it.
     */
    private SharedPreferences mPreferences;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, final DialogFragment hasBack) {
        final View contentView = inflater.inflate(R.layout.fragment_settings_advancednacs, container,
                false);
        ButterKnife.bind(this, contentView);

        // The close button is visible only when a dialog is passed, so its click handler, which
        // dismisses hasBack, can only be reached when hasBack is non-null.
        mBtnClose.setVisibility(hasBack != null ? View.VISIBLE : View.GONE);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasBack.dismiss();
            }
        });

        mPreferences = PreferenceManager.getDefaultSharedPreferences(contentView.getContext().getApplicationContext());

        Logger.log("Changing UI to current settings");

        // Mic gain runs from 0 to 4 in steps of 0.01. The default of 1.0 lands on position 100.
        initSeekBar(new SeekBarInfo(0.0D, 0.01D, 4D,
                "key_inputgain_speakeron", "", 1.0D, mTxtGainMic, contentView.getResources().getString(R.string.nacs_txt_advanced_gain_mic),
                mSkbGainMic));
        initSeekBar(new SeekBarInfo(0.0D, 0.1D, 20D,
                "key_outputgain_speakeron", "", 1.0D, mTxtGainSpeaker, contentView.getResources().getString(R.string.nacs_txt_advanced_gain_speaker),
                mSkbGainSpeaker));
        initSeekBar(new SeekBarInfo(0.0D, 0.01D, 0.3D, "key_threshold", "", 0.02D, mTxtEchoThreshold, contentView.getResources().getString(R.string.nacs_txt_advanced_echo_threshold),
                mSkbEchoThreshold));
        initSeekBar(new SeekBarInfo(0.0D, 0.01D, 0.3D, "key_speed", "", 0.02D, mTxtEchoSpeed, contentView.getResources().getString(R.string.nacs_txt_advanced_echo_speed),
                mSkbEchoSpeed));
        initSeekBar(new SeekBarInfo(0.0D, 5.0D, 100D,
                "key_force", "", 50.0D, mTxtEchoForce, contentView.getResources().getString(R.string.nacs_txt_advanced_echo_force),
                mSkbEchoForce));
        // Sustain runs from 0 to 1000 ms in steps of 25. The default of 300 lands on position 12.
        initSeekBar(new SeekBarInfo(0.0D, 25D, 1000D, "key_sustain",
                "ms", 300D, mTxtEchoSustain, contentView.getResources().getString(R.string.nacs_txt_advanced_echo_sustain),
                mSkbEchoSustain));


        // Below Honeycomb the voice-mode switch stays unchecked and disabled.
        mBtnVoice.setChecked(false);
        mBtnVoice.setEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBtnVoice.setEnabled(true);
            int defaultValue = AudioCompatibility.mAudiomanager_audio_source_speakermode;
            // The switch is checked only when the stored int equals VOICE_COMMUNICATION. With
            // nothing stored, it is compared against the AudioCompatibility default instead.
            mBtnVoice.setChecked(mPreferences.getInt("key_mode_voice", defaultValue) == MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            mBtnVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This switch bypasses onCompoundButtonUpdated, so toggling it stores
                    // VOICE_COMMUNICATION or MIC but does not call updateSettings.
                    mPreferences.edit().putInt("key_mode_voice", isChecked ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC).commit();
                }
            });
        }

        // Each init writes its value back and may call updateSettings once. The echo limiter call
        // also sets the enabled state of the four echo bars initialised above.
        initCompoundButton(new CheckBoxInfo("key_echo_limiter", true, "Echo limiter", mSwitchEl));
        initCompoundButton(new CheckBoxInfo("key_echocancellation", true, "Echo cancellation", mSwitchEc));
        initCompoundButton(new CheckBoxInfo("key_noisesuppression", true, "Noise suppression", mSwitchNs));
        initCompoundButton(new CheckBoxInfo("key_highpassfilter", false, "High pass filter", mSwitchHpf));
        initCompoundButton(new CheckBoxInfo("ext_key_comfortnoise", true, "Comfort noise", mSwitchComfortNoise));
        initCompoundButton(new CheckBoxInfo("ext_key_loudspeakerphone", true, "Loud speaker mode", mSwitchLoudSpeakerMode));

        initSeekBar(new SeekBarInfo(0.0D, 1D, 3D,
                "ext_key_rtc_supression", "", 3D, mTxtRtcSupression, "Noise supression agressiveness",
                mSkbRtcSupression));
        // The target level starts at 1, so position = value - 1. The default of 5 lands on
        // position 4.
        initSeekBar(new SeekBarInfo(1.0D, 1D, 31D,
                "ext_key_rtc_targetlevel", "dB fs", 5D, mTxtRtcTargetLevel, "Target peak level",
                mSkbRtcTargetLevel));
        initCompoundButton(new CheckBoxInfo("ext_key_rtc_mode", true, "AGC adaptive mode", mSwitchRtcMode));
        initSeekBar(new SeekBarInfo(0.0D, 1D, 90D,
                "ext_key_rtc_compression", "", 9D, mTxtRtcCompression, "Compression gain",
                mSkbRtcCompression));

        Logger.log("UI ready!");

        return contentView;
    }

    private void initCompoundButton(CheckBoxInfo info) {
        // Storing the info as the tag lets the shared onCheckedChanged find this switch's key and
        // label.
        info.compoundButton.setTag(info);
        boolean checked;
        // Android's getBoolean throws ClassCastException when the key holds another type. The
        // catch then falls back to the default.
        try {
            checked = mPreferences.getBoolean(info.key, info.initialValue);
        } catch (Exception ex) {
            checked = info.initialValue;
        }
        info.compoundButton.setChecked(checked);
        // Called during init as well, so the resolved value is committed and the dependent bars
        // are enabled or disabled before the listener is attached. Attaching the listener last
        // keeps setChecked above from triggering a second update.
        onCompoundButtonUpdated(info, checked);
        info.compoundButton.setOnCheckedChangeListener(this);
    }

    private void onCompoundButtonUpdated(CheckBoxInfo info, boolean checked) {
        // A switch without a CheckBoxInfo tag is ignored.
        if (info == null) {
            return;
        }
        // commit is synchronous, so the value is stored before updateSettings below runs.
        mPreferences.edit().putBoolean(info.key, checked).commit();
        info.compoundButton.setText(info.titleRes);
        // The echo limiter switch gates the four echo seek bars.
        if (info.compoundButton.equals(mSwitchEl)) {
            mSkbEchoForce.setEnabled(checked);
            mSkbEchoSpeed.setEnabled(checked);
            mSkbEchoSustain.setEnabled(checked);
            mSkbEchoThreshold.setEnabled(checked);
        }
        // In RTC mode the target level is adjustable and compression is not; with the mode off it
        // is the reverse.
        if (info.compoundButton.equals(mSwitchRtcMode)) {
            mSkbRtcTargetLevel.setEnabled(checked);
            mSkbRtcCompression.setEnabled(!checked);
        }

        // When no service is running, the preference is still saved, but nothing is reloaded or
        // logged.
        AmsipService service = AmsipService.getService();
        if (service != null) {
            service.updateSettings();
            Logger.log(info.titleRes + " (" + info.key + ") changed to " + checked);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onCompoundButtonUpdated((CheckBoxInfo) buttonView.getTag(), isChecked);
    }

    private void initSeekBar(SeekBarInfo info) {
        info.seekbar.setTag(info);
        double curValue;
        try {
            // Values are stored as strings. A missing key uses the default text, such as "1.0",
            // and a non-numeric or non-string value falls back to initialValue.
            curValue = Double.valueOf(mPreferences.getString(info.key, "" + info.initialValue));
        } catch (Exception ex) {
            curValue = info.initialValue;
        }
        // The quotient is rounded, so one that double arithmetic leaves just below a whole number
        // still lands on its own step.
        int currentSelected = (int) Math.round((curValue - info.start) / info.step);
        // The max is set before the progress, so a position above the bar's previous max is not
        // clamped. For example, a mic gain of 2.0 needs position 200.
        info.seekbar.setMax((int) info.maxProgress);
        info.seekbar.setProgress(currentSelected);
        // Writes the value for this position back in the normalised format and fills in the label.
        onSeekBarUpdated(info, currentSelected);
        // Attached last; programmatic setProgress calls are in any case filtered out in
        // onProgressChanged.
        info.seekbar.setOnSeekBarChangeListener(this);
    }

    private void onSeekBarUpdated(SeekBarInfo info, int progress) {
        if (info == null) {
            return;
        }
        // The English locale gives a '.' decimal separator that Double.valueOf can parse back.
        // Turning off grouping keeps 1000 from becoming "1,000", and two fraction digits round
        // floating-point noise such as 0.030000000000000002 to "0.03".
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
        double val = info.start + progress * info.step;
        mPreferences.edit().putString(info.key, nf.format(val)).commit();
        // For example, target level at position 4 gives value 1 + 4 * 1 = 5 and the label "Target
        // peak level (5dB fs; default 5.0)". The default is shown via plain double-to-string
        // conversion.
        info.txtTitle.setText(info.titleRes + " (" + nf.format(val) + info.valueSuffix + "; default " + info.initialValue + ")");
        AmsipService service = AmsipService.getService();
        if (service != null) {
            service.updateSettings();
            Logger.log(info.titleRes + " (" + info.key + ") changed to " + val);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; progress set by initSeekBar does not pass through here
        // again.
        if (!fromUser) {
            return;
        }
        onSeekBarUpdated((SeekBarInfo) seekBar.getTag(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
