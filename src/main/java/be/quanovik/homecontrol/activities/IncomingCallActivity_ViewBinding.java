/*
 * Binds the views of an IncomingCallActivity layout to that activity's fields by resource id, and
 * wires five buttons to the activity's click handlers. The constructor looks up every view under a
 * root view, stores each one in the matching target field, and attaches a debouncing listener to
 * each button that forwards to a method on the target. unbind reverses all of this. It clears the
 * target fields, then detaches the listeners through views kept in this class's own fields. It may
 * run only once per binding.
 */
package be.quanovik.homecontrol.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.FixedAspectRatioFrameLayout;
import be.quanovik.homecontrol.views.nacs.CallVolumeSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class IncomingCallActivity_ViewBinding implements Unbinder {
  private IncomingCallActivity target;

  /**
   * Each of these holds a button that got a click listener. They are kept apart from the target's
   * fields so that unbind can still reach them to detach the listener after those fields have been
   * set to null.
   */
  private View acceptCallView;
  private View ignoreView;
  private View muteView;
  private View opendoorView;
  private View manualactionView;

  /**
   * Searches from the activity's window decor view, so the activity's content view must already be
   * set; otherwise the required lookups below fail.
   */
  public IncomingCallActivity_ViewBinding(IncomingCallActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: a missing id makes Utils throw at bind time, and the quoted text
   * names the field and, for buttons, the handler method. The AsType variants also cast, so a
   * layout element of the wrong class fails here rather than at first use.
   */
  public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
    this.target = target;

    View view;
    target.mContainerActionsTop = Utils.findRequiredViewAsType(source, R.id.container_actions_top, "field 'mContainerActionsTop'", ViewGroup.class);
    target.mContainerActionsBottom = Utils.findRequiredViewAsType(source, R.id.container_actions_bottom, "field 'mContainerActionsBottom'", ViewGroup.class);
    target.mGroupActions = Utils.findRequiredView(source, R.id.group_actions, "field 'mGroupActions'");
    target.mWeight = Utils.findRequiredView(source, R.id.weight, "field 'mWeight'");
    target.mGroupContainer = Utils.findRequiredViewAsType(source, R.id.group_container, "field 'mGroupContainer'", RelativeLayout.class);
    target.mGroupPreview = Utils.findRequiredViewAsType(source, R.id.group_preview, "field 'mGroupPreview'", FixedAspectRatioFrameLayout.class);
    target.mGroupButtons = Utils.findRequiredViewAsType(source, R.id.group_buttons, "field 'mGroupButtons'", FrameLayout.class);
    target.mContainerControl = Utils.findRequiredViewAsType(source, R.id.container_control, "field 'mContainerControl'", LinearLayout.class);
    target.mContainerCall = Utils.findRequiredViewAsType(source, R.id.container_call, "field 'mContainerCall'", LinearLayout.class);
    // The same found view goes three places: the target field for the activity's own use, the
    // private field for unbind, and the view that hosts the listener.
    view = Utils.findRequiredView(source, R.id.btn_acceptcall, "field 'mBtnAcceptCall' and method 'onAcceptCallClick'");
    target.mBtnAcceptCall = view;
    acceptCallView = view;
    // ButterKnife's debouncing listener ignores clicks that arrive before the previous click's
    // re-enable has run on the main thread, so a quick burst of taps reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ignore, "field 'mBtnIgnore' and method 'onIgnoreCancelClick'");
    target.mBtnIgnore = view;
    ignoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIgnoreCancelClick();
      }
    });
    target.mBtnIgnoreLabel = Utils.findRequiredViewAsType(source, R.id.btn_ignore_label, "field 'mBtnIgnoreLabel'", TextView.class);
    // The volume button and its seek bar are bound as fields only, unlike the five buttons that
    // get listeners here.
    target.mBtnVolume = Utils.findRequiredView(source, R.id.btn_volume, "field 'mBtnVolume'");
    target.mBtnVolumeIcon = Utils.findRequiredViewAsType(source, R.id.ico_volume, "field 'mBtnVolumeIcon'", ImageView.class);
    target.mBtnVolumeSeekBar = Utils.findRequiredViewAsType(source, R.id.skb_volume, "field 'mBtnVolumeSeekBar'", CallVolumeSeekBar.class);
    view = Utils.findRequiredView(source, R.id.btn_mute, "field 'mBtnMute' and method 'onMuteUnmuteClick'");
    target.mBtnMute = view;
    muteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteUnmuteClick();
      }
    });
    target.mBtnMuteIcon = Utils.findRequiredViewAsType(source, R.id.ico_mute, "field 'mBtnMuteIcon'", ImageView.class);
    target.mBtnMuteLabel = Utils.findRequiredViewAsType(source, R.id.txt_mute, "field 'mBtnMuteLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_opendoor, "field 'mBtnOpendoor' and method 'onOpenDoorClick'");
    target.mBtnOpendoor = view;
    opendoorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenDoorClick();
      }
    });
    target.mBtnOpendoorIcon = Utils.findRequiredViewAsType(source, R.id.ico_btn_opendoor, "field 'mBtnOpendoorIcon'", ImageView.class);
    target.mBtnOpendoorLabel = Utils.findRequiredViewAsType(source, R.id.txt_btn_opendoor, "field 'mBtnOpendoorLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_manualaction, "field 'mBtnManualaction' and method 'onManualactionClick'");
    target.mBtnManualaction = view;
    manualactionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onManualactionClick();
      }
    });
    target.mBtnManualactionIcon = Utils.findRequiredViewAsType(source, R.id.btn_manualaction_icon, "field 'mBtnManualactionIcon'", ImageView.class);
    target.mBtnManualactionLabel = Utils.findRequiredViewAsType(source, R.id.btn_manualaction_label, "field 'mBtnManualactionLabel'", TextView.class);
    target.mTxtIncomingCall = Utils.findRequiredViewAsType(source, R.id.txt_incomingcall, "field 'mTxtIncomingCall'", TextView.class);
    target.mBlockPreviewContainer = Utils.findRequiredViewAsType(source, R.id.block_preview_container, "field 'mBlockPreviewContainer'", RelativeLayout.class);
    target.mVideoContainer = Utils.findRequiredViewAsType(source, R.id.video_container, "field 'mVideoContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    IncomingCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field means the activity no longer holds references into the view
    // hierarchy after unbinding.
    target.mContainerActionsTop = null;
    target.mContainerActionsBottom = null;
    target.mGroupActions = null;
    target.mWeight = null;
    target.mGroupContainer = null;
    target.mGroupPreview = null;
    target.mGroupButtons = null;
    target.mContainerControl = null;
    target.mContainerCall = null;
    target.mBtnAcceptCall = null;
    target.mBtnIgnore = null;
    target.mBtnIgnoreLabel = null;
    target.mBtnVolume = null;
    target.mBtnVolumeIcon = null;
    target.mBtnVolumeSeekBar = null;
    target.mBtnMute = null;
    target.mBtnMuteIcon = null;
    target.mBtnMuteLabel = null;
    target.mBtnOpendoor = null;
    target.mBtnOpendoorIcon = null;
    target.mBtnOpendoorLabel = null;
    target.mBtnManualaction = null;
    target.mBtnManualactionIcon = null;
    target.mBtnManualactionLabel = null;
    target.mTxtIncomingCall = null;
    target.mBlockPreviewContainer = null;
    target.mVideoContainer = null;

    // Listeners are removed through the saved views, because the target fields are already null.
    // Removing them drops the anonymous listeners, each of which holds a reference to the
    // activity.
    acceptCallView.setOnClickListener(null);
    acceptCallView = null;
    ignoreView.setOnClickListener(null);
    ignoreView = null;
    muteView.setOnClickListener(null);
    muteView = null;
    opendoorView.setOnClickListener(null);
    opendoorView = null;
    manualactionView.setOnClickListener(null);
    manualactionView = null;
  }
}
