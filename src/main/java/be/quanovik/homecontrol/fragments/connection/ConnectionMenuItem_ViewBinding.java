/*
 * Connects the nine view fields of a ConnectionMenuItem to the child views with matching ids, and
 * later clears them, following ButterKnife's Unbinder contract. The constructor does every lookup
 * at once. unbind may run only once, and it drops the references the item holds to those views.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ConnectionMenuItem_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected and rejected.
   */
  private ConnectionMenuItem target;

  /**
   * Uses the item as its own view root, which only compiles because ConnectionMenuItem is a View.
   */
  public ConnectionMenuItem_ViewBinding(ConnectionMenuItem target) {
    this(target, target);
  }

  public ConnectionMenuItem_ViewBinding(ConnectionMenuItem target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent under source or the view is of
    // another type, so the layout and these fields must agree.
    target.mLayoutDetailInfo = Utils.findRequiredViewAsType(source, R.id.connectionDetailInfo, "field 'mLayoutDetailInfo'", LinearLayout.class);
    target.mTvConnectionDetail1 = Utils.findRequiredViewAsType(source, R.id.connectionDetailInfoText1, "field 'mTvConnectionDetail1'", TextView.class);
    target.mTvConnectionDetail2 = Utils.findRequiredViewAsType(source, R.id.connectionDetailInfoText2, "field 'mTvConnectionDetail2'", TextView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.connectionTv, "field 'mTvTitle'", TextView.class);
    target.mConnectionProgressBar = Utils.findRequiredViewAsType(source, R.id.connectionProgressBar, "field 'mConnectionProgressBar'", ProgressBar.class);
    target.mConnectionStatusImage = Utils.findRequiredViewAsType(source, R.id.connectionStatusImageView, "field 'mConnectionStatusImage'", ImageView.class);
    target.mConnectionIv = Utils.findRequiredViewAsType(source, R.id.connectionIv, "field 'mConnectionIv'", ImageView.class);
    target.mNavArrow = Utils.findRequiredViewAsType(source, R.id.connectionNavArrow, "field 'mNavArrow'", ImageView.class);
    target.mButtonLayoutSub = Utils.findRequiredViewAsType(source, R.id.connectionButtonParentSub, "field 'mButtonLayoutSub'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ConnectionMenuItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later call fails at the check above.
    this.target = null;

    target.mLayoutDetailInfo = null;
    target.mTvConnectionDetail1 = null;
    target.mTvConnectionDetail2 = null;
    target.mTvTitle = null;
    target.mConnectionProgressBar = null;
    target.mConnectionStatusImage = null;
    target.mConnectionIv = null;
    target.mNavArrow = null;
    target.mButtonLayoutSub = null;
  }
}
