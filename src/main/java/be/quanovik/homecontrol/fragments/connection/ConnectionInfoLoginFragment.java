/*
 * Runs the sign-in and sign-out screen for remote mode and the push-notification subscription
 * toggle. The bound login button calls onLogin. In remote mode onLogin unsubscribes on a worker
 * thread, then on the main thread disconnects, blanks the saved password and returns to the home
 * connection UI. Otherwise it validates and saves the credentials and starts a remote connection.
 * onResume and command service status changes either go home when connected or call updatePnsUI,
 * which sets the button label, field locking and subscription box from remote mode. The
 * subscription checkbox starts a subscribe or unsubscribe task, and that task's Handler reply
 * clears the loading guard and reports failures in a dialog.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.pns.model.FifthplayPNSApi;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.pns.model.PnsTopic;
import be.quanovik.homecontrol.pns.model.SubscribeAsyncTask;
import be.quanovik.homecontrol.pns.model.UnsubscribeAsyncTask;
import be.quanovik.homecontrol.pns.view.SubscriptionLayout;
import be.quanovik.homecontrol.support.BasicHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import butterknife.ButterKnife;

import mobi.zennotix.utils.Connectivity;
import mobi.zennotix.utils.StringUtils;

public class ConnectionInfoLoginFragment extends StyleableNavigationFragment implements SubscriptionLayout.OnEventListener {
    private static final String TAG = "ConnectionInfoLoginFragment";
    /**
     * Dialog type codes passed to showErrorDialog, each choosing one set of title, message and
     * button strings.
     */
    private static final int UNSUBSCRIBE_ERROR = 1;
    private static final int SUBSCRIBE_ERROR = 2;
    private static final int LOGOUT_ERROR = 3;
    protected ViewGroup mRootLayout;
    protected EditText editTextLogin;
    protected EditText editTextPassword;
    protected Button buttonLogin;
    protected TextView tvForgotPassword;
    protected TextView tvNewUser;
    protected SubscriptionLayout mSubscriptionLayout;
    protected TextView mNotificationInfo;
    protected View mSpinner;
    /**
     * Re-entry guard for onCheckboxClicked. It is set when a task starts and cleared only by that
     * task's Handler reply.
     */
    boolean mIsLoadingPns = false;
    /**
     * Most recent error dialog, kept so hideError can close it when the view is recreated.
     */
    private AlertDialog mErrorDialog;

    @Override
    public void registerCommandServiceBehaviour() {
        registerCommandServiceMessengerListener(true);
    }

    /**
     * The view binding attaches this to the login button with debouncing. updatePnsUI relabels
     * that button as logout in remote mode, so the same click also signs out.
     */
    public void onLogin() {
        NikoLog.d(Topic.UI_UPDATE, TAG, "onLogin, isRemote: " + NikoNetworkManager.isInRemoteMode());
        /**        We are currently in remote mode, so this is a logout  */
        if (NikoNetworkManager.isInRemoteMode()) {
            showSpinner();
            // Taken before the thread starts because the fragment may be detached when the work
            // finishes, and then getActivity() would no longer give a context.
            final Context appContext = getActivity().getApplicationContext();
            // Created on the calling UI thread, so the block posted below runs on the main thread,
            // where the views and the network manager are touched.
            final Handler mainHandler = new Handler();
            new Thread(() -> {
                // Runs on the worker thread. Its result only decides whether a
                // failed-unsubscription history event is recorded; the logout goes ahead either
                // way.
                final boolean unsubscribe = FifthplayPNSApi.unsubscribeDevice(appContext);

                // The logout always completes. Only the screen updates depend on the fragment
                // still having its view, or being attached and resumed.
                mainHandler.post(() -> {
                    NikoLog.d(Topic.UI_UPDATE, TAG, "unsubscribe done: " + unsubscribe);
                    if (getView() != null) {
                        hideSpinner();
                    }
                    NikoNetworkManager.getInstance().disconnectFromCommandService();
                    // Only the password is overwritten, with an empty string. The saved username
                    // stays, so onViewCreated can prefill it next time.
                    RemoteCommandUtils.saveFifthplayPassword(appContext, "");
                    if (getNavigationActivity() != null && !isPaused) {
                        getNavigationActivity().forceHomeConnectionUI();
                    }
                    if (!unsubscribe) {
                        History.getInstance().onEventOccurs(new BasicHistoryElement("Log-out unsubscription failed"));
                    }
                });
            }).start();
            return;
        }

        // Username is checked before password. Each failed check marks its own field and returns
        // before anything is saved or disabled.
        String usernameInput = editTextLogin.getText().toString();

        if (StringUtils.isEmpty(usernameInput)) {
            editTextLogin.setError(getString(R.string.login_failed_no_credentials_error));
            return;
        } else {
            editTextLogin.setError(null);
        }

        String passwordInput = editTextPassword.getText().toString();

        if (StringUtils.isEmpty(passwordInput)) {
            editTextPassword.setError(getString(R.string.login_failed_no_credentials_error));
            return;
        } else {
            editTextPassword.setError(null);
        }

        // Credentials are stored before the connectivity check, so they persist even when the
        // attempt stops for lack of a connection.
        RemoteCommandUtils.saveFifthplayUsername(getActivity(), usernameInput);
        RemoteCommandUtils.saveFifthplayPassword(getActivity(), passwordInput);

        // Locks the form while the attempt proceeds. Only the no-connection path below unlocks it
        // again.
        editTextLogin.setEnabled(false);
        editTextPassword.setEnabled(false);
        buttonLogin.setEnabled(false);

        // Only a missing connection sets this. It is logged and used to unlock the form and
        // return; no dialog is shown for it.
        CommandServiceHolderListener.CommandServiceHolderError serviceError = null;
        if (!Connectivity.hasConnection(getActivity())) {
            serviceError = CommandServiceHolderListener.CommandServiceHolderError.NO_AVAILABLE_CONNECTIONS;
        }

        NikoLog.w(Topic.UI_UPDATE, TAG, "serviceError: " + serviceError);

        if (serviceError != null) {
            editTextLogin.setEnabled(true);
            editTextPassword.setEnabled(true);
            buttonLogin.setEnabled(true);
            return;
        }

        // Leaves this screen before connecting. The outcome reaches the app through command
        // service status callbacks, not through a return value.
        getNavigationActivity().onBackPressed();
        NikoNetworkManager.getInstance().connectRemotely();
    }

    private void showSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        mSpinner.setVisibility(View.GONE);
    }

    /**
     * Unknown type codes leave all three strings empty. The button has no listener, so tapping it
     * only dismisses the dialog. It returns early when detached because the builder needs the
     * activity.
     */
    private void showErrorDialog(int type) {
        if (getActivity() == null) {
            return;
        }

        String title = "";
        String message = "";
        String cancel = "";

        switch (type) {
            case UNSUBSCRIBE_ERROR: {
                title = getString(R.string.logged_in_view_alert_view_unable_to_unsubscribe_device_title);
                message = getString(R.string.logged_in_view_alert_view_unable_to_unsubscribe_device_message);
                cancel = getString(R.string.logged_in_view_alert_view_unable_to_unsubscribe_device_cancel);
                break;
            }
            case SUBSCRIBE_ERROR: {
                title = getString(R.string.logged_in_view_alert_view_unable_to_subscribe_device_title);
                message = getString(R.string.logged_in_view_alert_view_unable_to_subscribe_device_message);
                cancel = getString(R.string.logged_in_view_alert_view_unable_to_subscribe_device_cancel);
                break;
            }
            case LOGOUT_ERROR:
                title = getString(R.string.logged_in_view_alert_view_unable_to_log_out_title);
                message = getString(R.string.logged_in_view_alert_view_unable_to_log_out_message);
                cancel = getString(R.string.logged_in_view_alert_view_unable_to_log_out_cancel);
                break;
        }

        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(cancel, null)
                .create();
        mErrorDialog.show();
    }

    /**
     * Uses hide rather than dismiss, so the dialog object stays referenced in mErrorDialog.
     */
    private void hideError() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status callbacks are received only between onResume and onPause, which unregisters them.
        NikoNetworkManager.getInstance().registerCommandServiceMessengerListener(this, true);

        //Do not show the login page if we are already connected
        if (NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED && mCurrentType == TYPE_SPLASH_SCREEN) {
            showHome();
        } else {
            mSubscriptionLayout.setOnEventsListener(this);
            updatePnsUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NikoNetworkManager.getInstance().unregisterCommandServiceMessengerListener(this);
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandService, AbstractCommandService.Status status) {
        super.onCommandServiceStatusChanged(commandService, status);

        // Any status other than CONNECTED only refreshes the form for the current mode.
        if (status == AbstractCommandService.Status.CONNECTED) {
            showHome();
        } else {
            updatePnsUI();
        }
    }

    private void updatePnsUI() {
        // Callbacks from the network manager or the subscription Handler can arrive after detach,
        // when resources and views must not be touched.
        if (!isAdded()) {
            return;
        }

        if (NikoNetworkManager.isInRemoteMode()) {
            // Subscription state is derived from the stored topic list: an empty list shows OFF,
            // any topic shows ON. onCheckboxClicked uses the same test.
            mSubscriptionLayout.setStatus(PnsTopic.getTopicList().isEmpty() ? SubscriptionLayout.SubscriptionStatus.OFF : SubscriptionLayout.SubscriptionStatus.ON);
            buttonLogin.setText(R.string.logout_button_title);
            // Credentials are locked while signed in remotely and unlocked again in local mode.
            setTextEnabled(false);
            mSubscriptionLayout.setDisabled(false);
        } else {
            mSubscriptionLayout.setDisabled(true);
            buttonLogin.setText(R.string.login_button_title);
            setTextEnabled(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);
        setActionBarTitle(R.string.login_view_title);
        // Prefills both fields from the stored credentials, including the password blanked by a
        // previous logout.
        editTextLogin.setText(RemoteCommandUtils.getFifthplayUsername(getActivity()));
        editTextPassword.setText(RemoteCommandUtils.getFifthplayPassword(getActivity()));
        // ORs the underline flag into the existing paint flags, so the other flags are kept.
        tvForgotPassword.setPaintFlags(tvForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkInBrowser(getString(R.string.url_connectioninfo_forgot_password));
            }
        });
        tvNewUser.setPaintFlags(tvNewUser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkInBrowser(getString(R.string.url_connectioninfo_new_user));
            }
        });
    }

    @Override
    protected void applyStyleChanges(int type) {
        // Typeface and password masking are reapplied on every style change, before the
        // type-specific colours.
        editTextPassword.setTypeface(Typeface.DEFAULT);
        editTextPassword.setTransformationMethod(new PasswordTransformationMethod());

        // Only types 1 and 0 change colours and backgrounds. Any other value still gets the
        // padding, visibility and updatePnsUI steps below.
        switch (type) {
            case 1:
                mSubscriptionLayout.setCheckboxTheme(0);
                mSubscriptionLayout.setMainColor(android.R.color.white);
                buttonLogin.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case 0:
                mRootLayout.setBackgroundColor(getResources().getColor(R.color.control_bg));
                buttonLogin.setBackgroundResource(R.drawable.layerlist_login_text_bg_splash);
                editTextPassword.setBackgroundResource(R.drawable.layerlist_login_text_bg_splash);
                editTextLogin.setBackgroundResource(R.drawable.layerlist_login_text_bg_splash);
                mSubscriptionLayout.setCheckboxTheme(1);
                mSubscriptionLayout.setMainColor(android.R.color.black);
                editTextPassword.setTextColor(getResources().getColor(android.R.color.black));
                editTextLogin.setTextColor(getResources().getColor(android.R.color.black));
                buttonLogin.setTextColor(getResources().getColor(android.R.color.black));
                break;
        }
        // One dimension is used for all four sides of both fields, not only the left.
        int leftPadding = (int) getResources().getDimension(R.dimen.padding_large);

        editTextLogin.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
        editTextPassword.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);

        // The subscription box and its info text show only for the settings style in remote mode.
        final boolean mIsParticuliereInstallation = type == TYPE_SETTINGS_SCREEN && NikoNetworkManager.isInRemoteMode();
        // Visibility is set only here, so a later change of remote mode updates the box only after
        // another applyStyleChanges call.
        mSubscriptionLayout.setVisibility(mIsParticuliereInstallation ? View.VISIBLE : View.GONE);
        mNotificationInfo.setVisibility(mIsParticuliereInstallation ? View.VISIBLE : View.GONE);

        updatePnsUI();
    }

    /**
     * Any failure, such as no activity able to handle the URL, is only logged and the screen stays
     * as it is.
     */
    protected void openLinkInBrowser(final String url) {
        NikoLog.d(TAG, "openLinkInBrowser(): " + url);
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            NikoLog.w(TAG, "Cannot open url: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_connectioninfo_login, container, false);
        // Must run before hideSpinner, because mSpinner is null until the binding fills it.
        ButterKnife.bind(this, v);

        hideError();
        hideSpinner();

        return v;
    }

    /**
     * The checked argument is not read. The action is chosen from whether any topic is stored now,
     * so a click always toggles the current state.
     */
    @Override
    public void onCheckboxClicked(final boolean checked) {
        if (mIsLoadingPns) {
            return;
        }
        mIsLoadingPns = true;

        final boolean isSubscribed = !PnsTopic.getTopicList().isEmpty();
        final Context ctx = getActivity().getApplicationContext();

        // Created on the main thread, so replies are handled there. what 0 means success and any
        // other value means failure. Example: subscribed at click time with reply 0 stores
        // shouldBeEnabled false; with reply 1 it shows the unsubscribe error.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                mIsLoadingPns = false;
                updatePnsUI();
                final boolean error = msg.what != 0;
                if (!error) {
                    PnsSharedPref.setShouldBeEnabled(ctx, !isSubscribed);
                } else {
                    if (isSubscribed) {
                        showErrorDialog(UNSUBSCRIBE_ERROR);
                    } else {
                        showErrorDialog(SUBSCRIBE_ERROR);
                    }
                }
            }
        };

        // LOADING is shown only while the view exists; updatePnsUI replaces it when the reply
        // arrives.
        if (getView() != null) {
            mSubscriptionLayout.setStatus(SubscriptionLayout.SubscriptionStatus.LOADING);
        }

        if (isSubscribed) {
            new UnsubscribeAsyncTask(ctx, handler).execute();
        } else {
            new SubscribeAsyncTask(getActivity().getApplicationContext(), handler).execute();
        }
    }

    /**
     * Colours change only for the settings style. Enabled fields turn white and locked fields take
     * the login_button_text colour, so a locked state can be seen against the dark background.
     */
    public void setTextEnabled(boolean isEnabled) {
        editTextPassword.setEnabled(isEnabled);
        editTextLogin.setEnabled(isEnabled);

        if (mCurrentType == TYPE_SETTINGS_SCREEN) {
            int color = getResources().getColor(isEnabled ? android.R.color.white : R.color.login_button_text);
            editTextLogin.setTextColor(color);
            editTextPassword.setTextColor(color);
        }
    }
}
