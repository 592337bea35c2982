/*
 * Connects the fragment's view fields and click handlers to the inflated layout, and later undoes
 * that. The constructor looks up each required view by id, assigns it to the fragment, and gives
 * the four buttons debounced listeners that call the handlers. It keeps its own references to the
 * clickable views, so unbind can detach the listeners after clearing the fragment's fields. unbind
 * may run only once.
 */
package be.quanovik.homecontrol.fragments.nacs;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoRecordingDetailFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private VideoRecordingDetailFragment target;

  /**
   * Held apart from the target's fields so that unbind can still reach the listeners after those
   * fields are nulled.
   */
  private View nextButtonView;
  private View prevButtonView;
  private View playButtonView;
  private View pauseButtonView;

  public VideoRecordingDetailFragment_ViewBinding(final VideoRecordingDetailFragment target,
      View source) {
    this.target = target;

    // Throws if the id is missing from the layout or the view is not of the given class; the
    // string names the field in the error message.
    target.mGroupFrame = Utils.findRequiredViewAsType(source, R.id.group_frame, "field 'mGroupFrame'", LinearLayout.class);
    target.mGroupControls = Utils.findRequiredViewAsType(source, R.id.group_controls, "field 'mGroupControls'", LinearLayout.class);
    target.mWeight = Utils.findRequiredView(source, R.id.weight, "field 'mWeight'");
    target.mCornerTopLeft = Utils.findRequiredViewAsType(source, R.id.img_corner_top_left, "field 'mCornerTopLeft'", ImageView.class);
    target.mCornerTopRight = Utils.findRequiredViewAsType(source, R.id.img_corner_top_right, "field 'mCornerTopRight'", ImageView.class);
    target.mCornerBottomLeft = Utils.findRequiredViewAsType(source, R.id.img_corner_bottom_left, "field 'mCornerBottomLeft'", ImageView.class);
    target.mVideoBg = Utils.findRequiredView(source, R.id.video_bg, "field 'mVideoBg'");
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_container, "field 'mVideoView'", VideoView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mProgressBar'", ProgressBar.class);
    View view;
    // The description names both the field and the handler, for the error raised when the view is
    // missing.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mBtnNext' and method 'onNextClick'");
    target.mBtnNext = view;
    nextButtonView = view;
    // The debouncing listener suppresses repeat clicks that come in quick succession, so a double
    // tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_prev, "field 'mBtnPrev' and method 'onPrevClick'");
    target.mBtnPrev = view;
    prevButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_play, "field 'mBtnPlay' and method 'onPlayClick'");
    target.mBtnPlay = view;
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pause, "field 'mBtnPause' and method 'onPauseClick'");
    target.mBtnPause = view;
    pauseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPauseClick();
      }
    });
    target.mTxtLocation = Utils.findRequiredViewAsType(source, R.id.txt_location, "field 'mTxtLocation'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoRecordingDetailFragment target = this.target;
    // A second call throws, because the first call has cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's fields are cleared, so it stops referencing views of the discarded layout.
    target.mGroupFrame = null;
    target.mGroupControls = null;
    target.mWeight = null;
    target.mCornerTopLeft = null;
    target.mCornerTopRight = null;
    target.mCornerBottomLeft = null;
    target.mVideoBg = null;
    target.mVideoView = null;
    target.mProgressBar = null;
    target.mBtnNext = null;
    target.mBtnPrev = null;
    target.mBtnPlay = null;
    target.mBtnPause = null;
    target.mTxtLocation = null;

    // Listeners are removed so the buttons no longer call into the fragment.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    prevButtonView.setOnClickListener(null);
    prevButtonView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    pauseButtonView.setOnClickListener(null);
    pauseButtonView = null;
  }
}
