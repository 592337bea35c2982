/*
 * Binds the login fragment's views. The constructor finds each required view in the inflated
 * layout, checks its type and stores it in the fragment's field; unbind clears those fields again.
 * A missing or wrongly typed view fails the lookup with the description string given for that
 * field. The login button also gets a debouncing click listener that calls onLogin. The button's
 * view is kept here so unbind can remove that listener.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.pns.view.SubscriptionLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ConnectionInfoLoginFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private ConnectionInfoLoginFragment target;

    /**
     * Held only so unbind can detach the click listener after the fragment's field is cleared.
     */
    private View buttonLoginView;

    public ConnectionInfoLoginFragment_ViewBinding(final ConnectionInfoLoginFragment target, View source) {
        this.target = target;

        View view;
        target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.connectionLoginRootLayout, "field 'mRootLayout'", ViewGroup.class);
        target.editTextLogin = Utils.findRequiredViewAsType(source, R.id.editText_login_email, "field 'editTextLogin'", EditText.class);
        target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.editText_login_password, "field 'editTextPassword'", EditText.class);
        // Looked up once as a plain View because it serves both the buttonLogin field and the
        // click binding.
        view = Utils.findRequiredView(source, R.id.button_login, "field 'buttonLogin' and method 'onLogin'");
        target.buttonLogin = Utils.castView(view, R.id.button_login, "field 'buttonLogin'", Button.class);
        buttonLoginView = view;
        // Drops clicks that arrive before the previous click's posted reset has run, so a quick
        // double tap starts one login or logout.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogin();
            }
        });
        target.tvForgotPassword = Utils.findRequiredViewAsType(source, R.id.tv_connectionInfoLogin_forgotPassword, "field 'tvForgotPassword'", TextView.class);
        target.tvNewUser = Utils.findRequiredViewAsType(source, R.id.tv_connectionInfoLogin_newUser, "field 'tvNewUser'", TextView.class);
        target.mSubscriptionLayout = Utils.findRequiredViewAsType(source, R.id.pns_subscription_box, "field 'mSubscriptionLayout'", SubscriptionLayout.class);
        target.mNotificationInfo = Utils.findRequiredViewAsType(source, R.id.remote_notifications_info, "field 'mNotificationInfo'", TextView.class);
        target.mSpinner = Utils.findRequiredView(source, R.id.connection_info_progressbar, "field 'mSpinner'");
    }

    @Override
    public void unbind() {
        ConnectionInfoLoginFragment target = this.target;
        if (target == null) {
            // Calling unbind twice is rejected instead of silently clearing fields that may be
            // bound again.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mRootLayout = null;
        target.editTextLogin = null;
        target.editTextPassword = null;
        target.buttonLogin = null;
        target.tvForgotPassword = null;
        target.tvNewUser = null;
        target.mSubscriptionLayout = null;
        target.mNotificationInfo = null;
        target.mSpinner = null;

        buttonLoginView.setOnClickListener(null);
        buttonLoginView = null;

    }
}
