/*
 * Connects the settings fragment's views to its fields. The constructor looks up each widget by
 * resource id in an inflated layout, checks its type and stores it in a field of the target.
 * unbind() later clears every one of those fields. The constructor must run after the layout is
 * inflated and before the fragment reads any of these fields, and unbind() may run only once per
 * binding instance.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AdvancedNacsSettings_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in; it becomes null once unbind() has run, and that is
   * how a second unbind is detected.
   */
  private AdvancedNacsSettings target;

  /**
   * source must be the root of a layout that contains every id below. If a view is missing or has
   * another type, findRequiredViewAsType throws, and the quoted description names the field in the
   * error, so the bind fails as a whole and no partly bound fragment results.
   */
  public AdvancedNacsSettings_ViewBinding(AdvancedNacsSettings target, View source) {
    this.target = target;

    // The label views are TextViews and the sliders are SeekBars; each txt_ id pairs with the skb_
    // id of the same setting.
    target.mTxtGainMic = Utils.findRequiredViewAsType(source, R.id.txt_gain_mic, "field 'mTxtGainMic'", TextView.class);
    target.mTxtGainSpeaker = Utils.findRequiredViewAsType(source, R.id.txt_gain_speaker, "field 'mTxtGainSpeaker'", TextView.class);
    target.mSkbGainMic = Utils.findRequiredViewAsType(source, R.id.skb_gain_mic, "field 'mSkbGainMic'", SeekBar.class);
    target.mSkbGainSpeaker = Utils.findRequiredViewAsType(source, R.id.skb_gain_speaker, "field 'mSkbGainSpeaker'", SeekBar.class);
    target.mTxtEchoThreshold = Utils.findRequiredViewAsType(source, R.id.txt_echo_threshold, "field 'mTxtEchoThreshold'", TextView.class);
    target.mTxtEchoSpeed = Utils.findRequiredViewAsType(source, R.id.txt_echo_speed, "field 'mTxtEchoSpeed'", TextView.class);
    target.mTxtEchoForce = Utils.findRequiredViewAsType(source, R.id.txt_echo_force, "field 'mTxtEchoForce'", TextView.class);
    target.mTxtEchoSustain = Utils.findRequiredViewAsType(source, R.id.txt_echo_sustain, "field 'mTxtEchoSustain'", TextView.class);
    target.mSkbEchoThreshold = Utils.findRequiredViewAsType(source, R.id.skb_echo_threshold, "field 'mSkbEchoThreshold'", SeekBar.class);
    target.mSkbEchoSpeed = Utils.findRequiredViewAsType(source, R.id.skb_echo_speed, "field 'mSkbEchoSpeed'", SeekBar.class);
    target.mSkbEchoForce = Utils.findRequiredViewAsType(source, R.id.skb_echo_force, "field 'mSkbEchoForce'", SeekBar.class);
    target.mSkbEchoSustain = Utils.findRequiredViewAsType(source, R.id.skb_echo_sustain, "field 'mSkbEchoSustain'", SeekBar.class);
    // The toggles are typed as CompoundButton, so the layout may use any checkable widget (switch,
    // toggle button, checkbox) for these ids without changing the fragment.
    target.mBtnVoice = Utils.findRequiredViewAsType(source, R.id.switch_voice, "field 'mBtnVoice'", CompoundButton.class);
    target.mSwitchEl = Utils.findRequiredViewAsType(source, R.id.switch_el, "field 'mSwitchEl'", CompoundButton.class);
    target.mSwitchEc = Utils.findRequiredViewAsType(source, R.id.switch_ec, "field 'mSwitchEc'", CompoundButton.class);
    target.mSwitchNs = Utils.findRequiredViewAsType(source, R.id.switch_ns, "field 'mSwitchNs'", CompoundButton.class);
    target.mSwitchHpf = Utils.findRequiredViewAsType(source, R.id.switch_hpf, "field 'mSwitchHpf'", CompoundButton.class);
    target.mSwitchComfortNoise = Utils.findRequiredViewAsType(source, R.id.switch_cm, "field 'mSwitchComfortNoise'", CompoundButton.class);
    target.mSwitchLoudSpeakerMode = Utils.findRequiredViewAsType(source, R.id.switch_lsm, "field 'mSwitchLoudSpeakerMode'", CompoundButton.class);
    target.mTxtRtcSupression = Utils.findRequiredViewAsType(source, R.id.txt_rtc_supression, "field 'mTxtRtcSupression'", TextView.class);
    target.mSkbRtcSupression = Utils.findRequiredViewAsType(source, R.id.skb_rtc_supression, "field 'mSkbRtcSupression'", SeekBar.class);
    target.mTxtRtcTargetLevel = Utils.findRequiredViewAsType(source, R.id.txt_rtc_targetlevel, "field 'mTxtRtcTargetLevel'", TextView.class);
    target.mSkbRtcTargetLevel = Utils.findRequiredViewAsType(source, R.id.skb_rtc_targetlevel, "field 'mSkbRtcTargetLevel'", SeekBar.class);
    target.mSwitchRtcMode = Utils.findRequiredViewAsType(source, R.id.switch_rtc_mode, "field 'mSwitchRtcMode'", CompoundButton.class);
    target.mTxtRtcCompression = Utils.findRequiredViewAsType(source, R.id.txt_rtc_compression, "field 'mTxtRtcCompression'", TextView.class);
    target.mSkbRtcCompression = Utils.findRequiredViewAsType(source, R.id.skb_rtc_compression, "field 'mSkbRtcCompression'", SeekBar.class);
    target.mBtnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'mBtnClose'", Button.class);
  }

  @Override
  public void unbind() {
    // this.target is read into a local and nulled before the fields are cleared, so the state
    // check that follows makes a repeated call fail loudly instead of running again.
    AdvancedNacsSettings target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the view fields means the fragment no longer holds references to a view hierarchy
    // it is discarding; any later access to these fields before the next bind gets null.
    target.mTxtGainMic = null;
    target.mTxtGainSpeaker = null;
    target.mSkbGainMic = null;
    target.mSkbGainSpeaker = null;
    target.mTxtEchoThreshold = null;
    target.mTxtEchoSpeed = null;
    target.mTxtEchoForce = null;
    target.mTxtEchoSustain = null;
    target.mSkbEchoThreshold = null;
    target.mSkbEchoSpeed = null;
    target.mSkbEchoForce = null;
    target.mSkbEchoSustain = null;
    target.mBtnVoice = null;
    target.mSwitchEl = null;
    target.mSwitchEc = null;
    target.mSwitchNs = null;
    target.mSwitchHpf = null;
    target.mSwitchComfortNoise = null;
    target.mSwitchLoudSpeakerMode = null;
    target.mTxtRtcSupression = null;
    target.mSkbRtcSupression = null;
    target.mTxtRtcTargetLevel = null;
    target.mSkbRtcTargetLevel = null;
    target.mSwitchRtcMode = null;
    target.mTxtRtcCompression = null;
    target.mSkbRtcCompression = null;
    target.mBtnClose = null;
  }
}
