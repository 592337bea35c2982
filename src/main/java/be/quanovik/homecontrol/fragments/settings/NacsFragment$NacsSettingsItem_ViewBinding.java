/*
 * Fills the six annotated view fields of NacsFragment.NacsSettingsItem from the inflated row,
 * looking each one up by id and expected type. ButterKnife's findRequiredViewAsType throws if a
 * view is missing or of another type, so the row layout must contain all six ids.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.actioncontrols.VolumeView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NacsFragment$NacsSettingsItem_ViewBinding implements Unbinder {
  private NacsFragment.NacsSettingsItem target;

  public NacsFragment$NacsSettingsItem_ViewBinding(NacsFragment.NacsSettingsItem target,
      View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.textview, "field 'textView'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'imageView'", ImageView.class);
    target.volumeView = Utils.findRequiredViewAsType(source, R.id.volumeview, "field 'volumeView'", VolumeView.class);
    target.imgAction = Utils.findRequiredViewAsType(source, R.id.img_action, "field 'imgAction'", ImageView.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txtDescription, "field 'txtDescription'", TextView.class);
    target.txtNumberVds = Utils.findRequiredViewAsType(source, R.id.txtNumberVds, "field 'txtNumberVds'", TextView.class);
  }

  @Override
  public void unbind() {
    NacsFragment.NacsSettingsItem target = this.target;
    // unbind may run only once: the first call clears the stored target, and a second call then
    // throws instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.imageView = null;
    target.volumeView = null;
    target.imgAction = null;
    target.txtDescription = null;
    target.txtNumberVds = null;
  }
}
