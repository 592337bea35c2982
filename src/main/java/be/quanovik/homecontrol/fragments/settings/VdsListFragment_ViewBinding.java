/*
 * Finds the seven views of the list layout by id and stores them in the list fragment's
 * package-private fields. It throws if any id is missing or, for the five typed fields, if the
 * view has another class. The list fragment uses these fields right after binding, so its layout
 * must contain all seven ids. unbind nulls every field and the stored target, so it can run only
 * once; a second call throws IllegalStateException.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.ExplodedListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VdsListFragment_ViewBinding implements Unbinder {
  private VdsListFragment target;

  @UiThread
  public VdsListFragment_ViewBinding(VdsListFragment target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyview, "field 'mEmptyView'", TextView.class);
    target.mGroupVds = Utils.findRequiredViewAsType(source, R.id.group_vds, "field 'mGroupVds'", LinearLayout.class);
    target.mGroupBell = Utils.findRequiredViewAsType(source, R.id.group_bell, "field 'mGroupBell'", LinearLayout.class);
    target.mListVds = Utils.findRequiredViewAsType(source, R.id.list_vds, "field 'mListVds'", ExplodedListView.class);
    target.mListBell = Utils.findRequiredViewAsType(source, R.id.list_bell, "field 'mListBell'", ExplodedListView.class);
    // These two are found as plain Views without a class check, which is enough because the
    // fragment only changes their visibility.
    target.mSpaceVds = Utils.findRequiredView(source, R.id.space_vds, "field 'mSpaceVds'");
    target.mTxtVdsTitle = Utils.findRequiredView(source, R.id.txt_vds_title, "field 'mTxtVdsTitle'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VdsListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyView = null;
    target.mGroupVds = null;
    target.mGroupBell = null;
    target.mListVds = null;
    target.mListBell = null;
    target.mSpaceVds = null;
    target.mTxtVdsTitle = null;
  }
}
