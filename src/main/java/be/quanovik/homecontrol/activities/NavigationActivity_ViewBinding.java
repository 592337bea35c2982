/*
 * Connects NavigationActivity's snackbar views and an optional dismiss control. The constructor
 * fills the four snackbar fields through required lookups under the source view. It attaches a
 * debounced listener calling onBtnDismissClick only if a txt_dismiss view exists. unbind clears
 * those fields and the listener, and throws if called twice.
 */
package be.quanovik.homecontrol.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.SnackbarView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NavigationActivity_ViewBinding implements Unbinder {
  private NavigationActivity target;

  private View txtDismissView;

  public NavigationActivity_ViewBinding(NavigationActivity target) {
    // Uses the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public NavigationActivity_ViewBinding(final NavigationActivity target, View source) {
    this.target = target;

    View view;
    target.mSnackbarView = Utils.findRequiredViewAsType(source, R.id.snackbar, "field 'mSnackbarView'", SnackbarView.class);
    target.mTxtSnackbarMessage = Utils.findRequiredViewAsType(source, R.id.txt_message, "field 'mTxtSnackbarMessage'", TextView.class);
    target.mTxtSnackbarSteps = Utils.findRequiredViewAsType(source, R.id.txt_steps, "field 'mTxtSnackbarSteps'", TextView.class);
    target.mSnackbarProgress = Utils.findRequiredViewAsType(source, R.id.pb_snackbar, "field 'mSnackbarProgress'", ProgressBar.class);
    // Plain findViewById is used here, unlike the required lookups, so layouts without a dismiss
    // control bind without error.
    view = source.findViewById(R.id.txt_dismiss);
    if (view != null) {
      txtDismissView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBtnDismissClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    NavigationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSnackbarView = null;
    target.mTxtSnackbarMessage = null;
    target.mTxtSnackbarSteps = null;
    target.mSnackbarProgress = null;

    // The dismiss view may never have been found, so its listener is cleared only when present.
    if (txtDismissView != null) {
      txtDismissView.setOnClickListener(null);
      txtDismissView = null;
    }
  }
}
