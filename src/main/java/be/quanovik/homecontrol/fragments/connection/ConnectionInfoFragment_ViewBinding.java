/*
 * Fills the view fields of ConnectionInfoFragment from the view tree passed as source, and
 * releases them again. The constructor looks up each field by its layout ID.
 * findRequiredViewAsType fails at bind time when a view is missing or has a different type, so any
 * change to a layout ID or field type must be mirrored here. unbind clears the target reference
 * before nulling the fields, which turns a second call into an IllegalStateException.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Butterknife view injection bindings of {@link ConnectionInfoFragment}.
 */
public class ConnectionInfoFragment_ViewBinding implements Unbinder {
    /**
     * Held only until unbind; null marks the binding as cleared.
     */
    private ConnectionInfoFragment target;

    public ConnectionInfoFragment_ViewBinding(ConnectionInfoFragment target, View source) {
        this.target = target;

        // Each requested type must match the field's declared type; mConnectionInfoButtonLayout
        // and the three buttons are looked up as ConnectionMenuItem so their style and state
        // methods can be called.
        target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.connectionRootLayout, "field 'mRootLayout'", RelativeLayout.class);
        target.mSimulatorButtonLayout_splash = Utils.findRequiredViewAsType(source, R.id.connectionButtonParentSimulator_splash, "field 'mSimulatorButtonLayout_splash'", ViewGroup.class);
        target.mConnectionTvSimulator_splash = Utils.findRequiredViewAsType(source, R.id.connectionTvSimulator_splash, "field 'mConnectionTvSimulator_splash'", TextView.class);
        target.mConnectionLayoutLogoParent = Utils.findRequiredViewAsType(source, R.id.ConnectionLayoutLogoParent, "field 'mConnectionLayoutLogoParent'", LinearLayout.class);
        target.mConnectionInfoButtonLayout = Utils.findRequiredViewAsType(source, R.id.connectionButtonParentConnectionInfo, "field 'mConnectionInfoButtonLayout'", ConnectionMenuItem.class);
        target.mConnectionButtonLayout = Utils.findRequiredViewAsType(source, R.id.connectionButtonLayout, "field 'mConnectionButtonLayout'", ViewGroup.class);
        target.mLocalButton = Utils.findRequiredViewAsType(source, R.id.localbutton, "field 'mLocalButton'", ConnectionMenuItem.class);
        target.mRemoteButton = Utils.findRequiredViewAsType(source, R.id.remotebutton, "field 'mRemoteButton'", ConnectionMenuItem.class);
        target.mSimulatorButton = Utils.findRequiredViewAsType(source, R.id.simulatorbutton, "field 'mSimulatorButton'", ConnectionMenuItem.class);
    }

    @Override
    public void unbind() {
        ConnectionInfoFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Once every bound field is nulled, the fragment must not touch these fields until it is
        // bound again.
        target.mRootLayout = null;
        target.mSimulatorButtonLayout_splash = null;
        target.mConnectionTvSimulator_splash = null;
        target.mConnectionLayoutLogoParent = null;
        target.mConnectionInfoButtonLayout = null;
        target.mConnectionButtonLayout = null;
        target.mLocalButton = null;
        target.mRemoteButton = null;
        target.mSimulatorButton = null;
    }
}
