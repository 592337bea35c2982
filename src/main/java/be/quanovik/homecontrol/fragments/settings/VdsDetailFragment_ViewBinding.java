/*
 * Finds the five views of the detail layout by id and stores them in the fragment's
 * package-private fields, throwing if any of them is absent. unbind nulls those fields and the
 * stored target, so it works once; a second call throws IllegalStateException.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VdsDetailFragment_ViewBinding implements Unbinder {
  private VdsDetailFragment target;

  @UiThread
  public VdsDetailFragment_ViewBinding(VdsDetailFragment target, View source) {
    this.target = target;

    // For the three typed fields, the lookup also throws when the view has a different class; the
    // quoted string names the field in that error.
    target.mImgPreview = Utils.findRequiredViewAsType(source, R.id.img_preview, "field 'mImgPreview'", ImageView.class);
    target.mBtnRefresh = Utils.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh'");
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mTxtName'", TextView.class);
    target.mBtnRename = Utils.findRequiredView(source, R.id.btn_rename, "field 'mBtnRename'");
    target.mGroupBells = Utils.findRequiredViewAsType(source, R.id.group_bells, "field 'mGroupBells'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VdsDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgPreview = null;
    target.mBtnRefresh = null;
    target.mTxtName = null;
    target.mBtnRename = null;
    target.mGroupBells = null;
  }
}
