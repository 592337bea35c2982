/*
 * Copies four child views of a recordings list row into fields of the target, finding each by
 * resource id under the given root view, and sets those fields back to null on unbind. The
 * one-argument constructor uses the target itself as that root.
 */
package be.quanovik.homecontrol.views.nacs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoRecordingsListItem_ViewBinding implements Unbinder {
  private VideoRecordingsListItem target;

  public VideoRecordingsListItem_ViewBinding(VideoRecordingsListItem target) {
    this(target, target);
  }

  /**
   * Each lookup throws if the id is missing or the view has another type, so a layout that lacks
   * any of the four ids fails here, when binding, and not later when a field is used.
   */
  public VideoRecordingsListItem_ViewBinding(VideoRecordingsListItem target, View source) {
    this.target = target;

    target.mImgPreview = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'mImgPreview'", ImageView.class);
    target.mTxtTitle = Utils.findRequiredViewAsType(source, R.id.textview_title, "field 'mTxtTitle'", TextView.class);
    target.mTxtSubTitle = Utils.findRequiredViewAsType(source, R.id.textview_subtitle, "field 'mTxtSubTitle'", TextView.class);
    target.mTxtDate = Utils.findRequiredViewAsType(source, R.id.textview_date, "field 'mTxtDate'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoRecordingsListItem target = this.target;
    // target is set to null by the first unbind, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgPreview = null;
    target.mTxtTitle = null;
    target.mTxtSubTitle = null;
    target.mTxtDate = null;
  }
}
