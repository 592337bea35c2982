/*
 * Binds VdsListItem's preview image and name text. The constructor finds R.id.img_preview and
 * R.id.txt_name in the source view and assigns them. unbind clears both and drops the target, so a
 * second unbind throws IllegalStateException.
 */
package be.quanovik.homecontrol.views.nacs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VdsListItem_ViewBinding implements Unbinder {
  private VdsListItem target;

  /**
   * Uses the item itself as the lookup root, the form that needs no separate source view.
   */
  public VdsListItem_ViewBinding(VdsListItem target) {
    this(target, target);
  }

  public VdsListItem_ViewBinding(VdsListItem target, View source) {
    this.target = target;

    target.mImgPreview = Utils.findRequiredViewAsType(source, R.id.img_preview, "field 'mImgPreview'", ImageView.class);
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mTxtName'", TextView.class);
  }

  @Override
  public void unbind() {
    VdsListItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgPreview = null;
    target.mTxtName = null;
  }
}
