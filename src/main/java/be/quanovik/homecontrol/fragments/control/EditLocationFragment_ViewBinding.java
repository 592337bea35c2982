/*
 * Connects EditLocationFragment's three view fields to their views in the inflated layout. The
 * constructor looks up each required view by id with the expected type, and unbind sets every
 * field and the stored target back to null.
 */
package be.quanovik.homecontrol.fragments.control;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EditLocationFragment_ViewBinding implements Unbinder {
  private EditLocationFragment target;

  public EditLocationFragment_ViewBinding(EditLocationFragment target, View source) {
    this.target = target;

    // ButterKnife's required lookup fails with an error naming the field if the id is missing or
    // the view is of another type.
    target.imageViewIcon = Utils.findRequiredViewAsType(source, R.id.imageView_icon, "field 'imageViewIcon'", ImageView.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'mTextName'", TextView.class);
    target.gridViewIcons = Utils.findRequiredViewAsType(source, R.id.gridView_icons, "field 'gridViewIcons'", GridView.class);
  }

  @Override
  public void unbind() {
    EditLocationFragment target = this.target;
    // Calling unbind a second time throws, because the target was already cleared by the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewIcon = null;
    target.mTextName = null;
    target.gridViewIcons = null;
  }
}
