/*
 * Binds TabsNavigationHandler's seven view fields from a source view and sends clicks on its six
 * tab buttons to the handler's onClick. Each button is found as a required view, stored both in
 * the target field and in a private field here, and given a DebouncingOnClickListener that passes
 * the clicked view on. unbind clears the target fields and then uses the private copies to detach
 * those listeners, so it still works after the target's fields are null. The bottom bar is bound
 * but gets no listener.
 */
package be.quanovik.homecontrol.navigation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TabsNavigationHandler_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private TabsNavigationHandler target;

  /**
   * The six view fields below hold, in order, the home, control, favorites, energy, settings and
   * nacs buttons, so unbind can remove their listeners.
   */
  private View view2131296316;

  private View view2131296311;

  private View view2131296315;

  private View view2131296314;

  private View view2131296334;

  private View view2131296324;

  @UiThread
  public TabsNavigationHandler_ViewBinding(final TabsNavigationHandler target, View source) {
    this.target = target;

    View view;
    // The description string names both the field and the method, for use when the required view
    // cannot be found.
    view = Utils.findRequiredView(source, R.id.btn_home, "field 'mBtnHome' and method 'onClick'");
    target.mBtnHome = view;
    view2131296316 = view;
    // The debouncing wrapper filters rapid repeated clicks before passing the view to
    // target.onClick, which picks the tab by comparing that view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_control, "field 'mBtnControl' and method 'onClick'");
    target.mBtnControl = view;
    view2131296311 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_favorites, "field 'mBtnFavorites' and method 'onClick'");
    target.mBtnFavorites = view;
    view2131296315 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_energy, "field 'mBtnEnergy' and method 'onClick'");
    target.mBtnEnergy = view;
    view2131296314 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings' and method 'onClick'");
    target.mBtnSettings = view;
    view2131296334 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_nacs, "field 'mBtnNacs' and method 'onClick'");
    target.mBtnNacs = view;
    view2131296324 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The bar is only stored; it has no click handling.
    target.mTabDrawer = Utils.findRequiredView(source, R.id.bottom_drawer, "field 'mTabDrawer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    TabsNavigationHandler target = this.target;
    // Clearing target first makes a repeated unbind throw rather than detach listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnHome = null;
    target.mBtnControl = null;
    target.mBtnFavorites = null;
    target.mBtnEnergy = null;
    target.mBtnSettings = null;
    target.mBtnNacs = null;
    target.mTabDrawer = null;

    // Listeners are removed through the private copies, because the target's fields were already
    // set to null above.
    view2131296316.setOnClickListener(null);
    view2131296316 = null;
    view2131296311.setOnClickListener(null);
    view2131296311 = null;
    view2131296315.setOnClickListener(null);
    view2131296315 = null;
    view2131296314.setOnClickListener(null);
    view2131296314 = null;
    view2131296334.setOnClickListener(null);
    view2131296334 = null;
    view2131296324.setOnClickListener(null);
    view2131296324 = null;
  }
}
