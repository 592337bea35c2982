/*
 * Copies the view with ID connectionDetailRootLayout from the source view into the mRootLayout
 * field of ConnectionInfoDetailsFragment, and clears that field again on unbind.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ConnectionInfoDetailsFragment_ViewBinding implements Unbinder {
  private ConnectionInfoDetailsFragment target;

  public ConnectionInfoDetailsFragment_ViewBinding(ConnectionInfoDetailsFragment target,
      View source) {
    this.target = target;

    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.connectionDetailRootLayout, "field 'mRootLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ConnectionInfoDetailsFragment target = this.target;
    // unbind may run only once per binding, because target is nulled first and a second call
    // throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLayout = null;
  }
}
