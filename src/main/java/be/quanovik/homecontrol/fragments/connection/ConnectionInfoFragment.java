/*
 * Shows the connection screen, where the user picks a local, remote or simulator connection and
 * sees its progress. Two inputs drive the buttons. Connection info updates decide which buttons
 * are enabled. Command service status changes, whether they arrive through the
 * CommandServiceHolderListener callbacks or are read in onResume, go through handleStatus, which
 * marks a button as connecting, connected or showing details and may open the home page.
 * applyStyleChanges switches the layout between the two styles kept in mCurrentType and sets the
 * enabled state again. Every remote attempt goes through tryRemote, and each listener registration
 * is paired with a removal in a later lifecycle callback.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.service.NhcManager;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.ConnectionInfoChangeListener;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import butterknife.ButterKnife;

import mobi.zennotix.utils.Connectivity;

/**
 * Fragment that informs the user about the connection status. It also allows the user to manually
 * reconnect and change the connection to remote/local control.
 */
public class ConnectionInfoFragment extends StyleableNavigationFragment implements
        CommandServiceHolderListener {

    /**
     * Log tag passed to NikoLog for every message from this fragment.
     */
    private static final String TAG = "ConnectionInfoFragment";

    /**
     * Whether this fragment should try to connect to the NHC Remote Interface.
     * Read from the arguments in onCreate(), and is true by default.
     */
    public static boolean shouldTryRemote = true;

    /**
     * Set in onViewCreated and checked by every UI update that handleStatus and the error callback
     * post, so status callbacks that arrive before the view exists skip the button changes.
     */
    protected boolean isViewCreated;

    protected TextView mConnectionTvSimulator_splash;
    protected LinearLayout mConnectionLayoutLogoParent;
    /**
     * Enabled state for the local and remote buttons, computed from the last ConnectionInfo and
     * kept here so applyStyleChanges can set it again after restyling.
     */
    private boolean canLocal;
    private boolean canRemote;
    /**
     * Container of the connection buttons, which style 1 pins to the top of the root layout.
     */
    protected ViewGroup mConnectionButtonLayout;
    protected ViewGroup mSimulatorButtonLayout_splash;
    protected RelativeLayout mRootLayout;
    protected ConnectionMenuItem mConnectionInfoButtonLayout;
    protected ConnectionMenuItem mLocalButton;
    protected ConnectionMenuItem mRemoteButton;
    protected ConnectionMenuItem mSimulatorButton;
    /**
     * Kept in a field so the same instance registered in onCreateView can be unregistered in
     * onDestroyView.
     */
    protected ConnectionInfoChangeListener connectionInfoChangeListener;


    /**
     * Registers for command service status and error callbacks, then reads the arguments.
     * shouldTryRemote is static, so the value read here applies to every instance: arguments
     * without that key set it back to true, while a fragment created without arguments leaves the
     * last value in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (commandServiceHolder != null) {
            commandServiceHolder.registerCommandServiceHolderListener(this);
        }
        if (getArguments() != null) {
            shouldTryRemote = getArguments().getBoolean("shouldTryRemote", true);
            // The style falls back to the current mCurrentType when the key is absent.
            mCurrentType = getArguments().getInt("style", mCurrentType);
        }
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Marks the views as usable for the UI-thread updates posted by handleStatus and
        // onCommandServiceHolderError.
        isViewCreated = true;
        setHasOptionsMenu(true);
        // The snackbar is hidden only when the host is a NavigationActivity, since the cast needs
        // that type.
        if(getAbstractActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getAbstractActivity()).hideSnackbar();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connectioninfo, container, false);

        // Binding must come before the listener setup below, which dereferences the bound button
        // fields.
        ButterKnife.bind(this, view);

        mLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button state is not changed here; handleStatus updates it when a status
                // change arrives.
                NikoNetworkManager.getInstance().startLocalConnection();
            }
        });

        mRemoteButton.setOnEventsListener(new ConnectionMenuItem.OnEventListener() {


            @Override
            public void onClick() {
                // Read once per click; together with the remote mode flag, it decides between
                // opening the login page and trying to connect.
                boolean connected = NikoNetworkManager.getInstance().getCommandServiceStatus() ==  AbstractCommandService.Status.CONNECTED;
                // True only for the settings style. In that style, a remote connection that is
                // already up sends the user to the login page instead of reconnecting.
                boolean settingsStyle = mCurrentType == TYPE_SETTINGS_SCREEN;
                final boolean remote = NikoNetworkManager.isInRemoteMode();
                // Only the combination of remote mode, CONNECTED and the settings style opens the
                // login page and returns. For example, a click in remote mode while still
                // connecting, or in any other style, falls through to tryRemote.
                if (remote) {
                    if (connected) {
                        if (settingsStyle) {
                            // open the login page in the current style
                            Bundle b = new Bundle();
                            b.putInt("StyleableNavigationFragment.TYPE", mCurrentType);
                            PageChange pageChange = new PageChange(ConnectionInfoLoginFragment.class, b);
                            getNavigationActivity().openPage(pageChange);
                            return;
                        }
                    }
                }
                // The remote attempt is made only while a navigation activity is available;
                // otherwise the click is only logged.
                if (getNavigationActivity() != null) {
                    tryRemote();
                } else {
                    NikoLog.w(Topic.UI_UPDATE, TAG, "mRemoteButton2Layout onClick() - getNavigationActivity() is null!");
                }
            }

            @Override
            public void onArrowClick() {
                // The arrow always opens the login page in the current style, whatever the
                // connection state, unlike onClick, which first checks mode, status and style.
                Bundle b = new Bundle();
                b.putInt("StyleableNavigationFragment.TYPE", mCurrentType);
                PageChange pageChange = new PageChange(ConnectionInfoLoginFragment.class, b);
                getNavigationActivity().openPage(pageChange);
            }
        });


        connectionInfoChangeListener = new ConnectionInfoChangeListener() {
            @Override
            public void onConnectionInfoChange(ConnectionInfo info) {
                // Local is enabled only for TYPE 9 or 1, and remote for any TYPE other than -1.
                // For example, TYPE 0 enables the remote button and disables the local one.
                canLocal = (info.TYPE == 9) || (info.TYPE == 1);
                canRemote = (info.TYPE != -1);

                NikoLog.i(Topic.UI_UPDATE, TAG, "Local connection " + (canLocal ? "en" : "dis") + "abled");
                NikoLog.i(Topic.UI_UPDATE, TAG, "Remote connection " + (canRemote ? "en" : "dis") + "abled");

                // The buttons are set directly here and again inside applyStyleChanges, which
                // reads the same two fields.
                mLocalButton.setEnabled(canLocal);
                mRemoteButton.setEnabled(canRemote);

                // Restyling is skipped once the fragment is detached; applyStyleChanges also
                // returns on its own when there is no activity.
                if (!isDetached()) {
                    applyStyleChanges(mCurrentType);
                }

            }

            // Wi-Fi quality changes do not affect this screen.
            @Override
            public void onWifiQualityChange(ConnectionInfo info) {

            }
        };
        // Registering first and then replaying the current info at once gives the buttons their
        // enabled state without waiting for the next change. With no info yet, both flags keep
        // their default of false.
        NikoNetworkManager.getInstance().registerConnectionInfoChangeListener(connectionInfoChangeListener);
        ConnectionInfo connectionInfo = NikoNetworkManager.getInstance().getConnectionInfo();
        if (connectionInfo != null) {
            connectionInfoChangeListener.onConnectionInfoChange(connectionInfo);
        }

        mConnectionInfoButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the connection details page in the same style as this page.
                openFragmentInSameStyle(ConnectionInfoDetailsFragment.class);
            }
        });

        // One listener serves both simulator entries, the splash link and the regular button; in
        // styles 0 and 1, applyStyleChanges leaves only one of them visible.
        View.OnClickListener simulatorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NikoNetworkManager.getInstance().connectToSimulator();
            }
        };
        mSimulatorButton.setOnClickListener(simulatorClickListener);
        mSimulatorButtonLayout_splash.setOnClickListener(simulatorClickListener);
        return view;
    }

    /**
     * Switches the layout between style 0 and style 1, then restyles the three buttons and sets
     * their enabled state. Any other style value changes only the buttons.
     */
    @Override
    protected void applyStyleChanges(int style) {
        // getResources needs an attached activity, so nothing is restyled before attach or after
        // detach.
        if (getActivity() == null) {
            return;
        }
        switch (style) {
            case 0:
                //Show the splash simulator layout and the logo, and hide the connection info button
                mSimulatorButtonLayout_splash.setVisibility(View.VISIBLE);
                mSimulatorButton.setVisibility(View.GONE);
                // Underlines the whole current text of the simulator link by wrapping it in a
                // SpannableString with one span from 0 to its length.
                SpannableString content = new SpannableString(mConnectionTvSimulator_splash.getText());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                mConnectionTvSimulator_splash.setText(content);
                mConnectionLayoutLogoParent.setVisibility(View.VISIBLE);
                mConnectionInfoButtonLayout.setVisibility(View.GONE);
                // Only style 0 sets the root background; style 1 leaves the background as the
                // layout or an earlier call set it.
                mRootLayout.setBackgroundColor(getResources().getColor(R.color.control_bg));
                break;
            case 1:
                mSimulatorButtonLayout_splash.setVisibility(View.GONE);
                mSimulatorButton.setVisibility(View.VISIBLE);

                mConnectionLayoutLogoParent.setVisibility(View.GONE);

                //Change RelativeLayout params so that the connection buttons are located at the top of the screen
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mConnectionButtonLayout.getLayoutParams();
                // The rule is added to the container's existing params, and setLayoutParams is
                // called again so the changed params take effect.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mConnectionButtonLayout.setLayoutParams(params);

                mConnectionInfoButtonLayout.setVisibility(View.VISIBLE);
                break;
        }

        // Each restyle is followed by setting enabled again from canLocal and canRemote, so every
        // style change ends with the state from the last connection info.
        mLocalButton.applyStyleChange(style);
        mLocalButton.setEnabled(this.canLocal);

        mRemoteButton.applyStyleChange(style);
        mRemoteButton.setEnabled(this.canRemote);

        mSimulatorButton.applyStyleChange(style);
        // The simulator button is always enabled, whatever the connection info says.
        mSimulatorButton.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so connection info updates stop before the
        // views go away.
        NikoNetworkManager.getInstance().unregisterConnectionInfoChangeListener(connectionInfoChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The same removal also runs in onPause and onDetach.
        if (commandServiceHolder != null) {
            commandServiceHolder.unregisterCommandServiceHolderListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // While paused the fragment gets no status callbacks; onResume registers again and catches
        // up by reading the current status.
        if (commandServiceHolder != null) {
            commandServiceHolder.unregisterCommandServiceHolderListener(this);
        }
        // Releases the navigation lock that onResume sets for the splash style, so the lock is
        // held only while this page is resumed.
        if (this.mCurrentType == TYPE_SPLASH_SCREEN && getNavigationActivity().getNavigationHandler() != null) {
            getNavigationActivity().getNavigationHandler().setLock(false);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        if (commandServiceHolder != null) {
            commandServiceHolder.unregisterCommandServiceHolderListener(this);
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Style is applied first, so the buttons are restyled and enabled before their state is
        // reset and the current status is drawn.
        applyStyleChanges(this.mCurrentType);
        if (commandServiceHolder != null) {
            commandServiceHolder.registerCommandServiceHolderListener(this);
        }
        // In the splash style the navigation handler is locked while this page is resumed; onPause
        // unlocks it.
        if (this.mCurrentType == TYPE_SPLASH_SCREEN && getNavigationActivity().getNavigationHandler() != null) {
            getNavigationActivity().getNavigationHandler().setLock(true);
        }

        //reset state of buttons
        mLocalButton.onDisconnected();
        mRemoteButton.onDisconnected();
        mSimulatorButton.onDisconnected();

        // Reads the current status instead of waiting for a callback. Passing false means a
        // CONNECTED status opens home only when the app is in local mode and this is the splash
        // style.
        handleStatus(NikoNetworkManager.getInstance().getCommandServiceStatus(), false);
    }


    /**
     * Maps a command service status and the current connection type to the three button states,
     * and may start a remote attempt or open home. Button changes run on the UI thread through
     * runOnUiThread, and only once the view exists and a navigation activity is present; otherwise
     * they are skipped. showHomeOnConnected is true for status callbacks and false when called
     * from onResume.
     */
    protected void handleStatus(final AbstractCommandService.Status status, boolean showHomeOnConnected) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "handleStatus: " + status + ", connection: " + NikoNetworkManager.getConnectionType());
        switch (status) {
            //Check connection status
            case STOPPED:
                //if only a mobile connection is available and remote should be tried -> tryRemote()
                if (Connectivity.hasMobileConnection(getActivity()) && !Connectivity.hasWIFIConnection(getActivity()) && shouldTryRemote) {
                    tryRemote();
                }
            // STOPPED has no break and falls through here, so after a possible remote attempt the
            // buttons are also reset to disconnected.
            case DISCONNECTED:
                if (isViewCreated && getNavigationActivity() != null) {
                    getNavigationActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLocalButton.onDisconnected();
                            mRemoteButton.onDisconnected();
                            mSimulatorButton.onDisconnected();
                        }
                    });
                }
                break;
            // Connecting and discovering share one branch: the button for the connection type in
            // progress shows connecting, and the other two show disconnected.
            case CONNECTING:
            case DISCOVERING:
                switch (NikoNetworkManager.getConnectionType()) {
                    case LOCAL:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onConnecting();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onDisconnected();
                                }
                            });
                        }
                        break;
                    case SIMULATOR:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onDisconnected();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onConnecting();
                                }
                            });
                        }
                        break;
                    case REMOTE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onDisconnected();
                                    mRemoteButton.onConnecting();
                                    mSimulatorButton.onDisconnected();
                                }
                            });
                        }
                        break;
                    // Connection type NONE is drawn the same way as LOCAL here.
                    case NONE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onConnecting();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onDisconnected();
                                }
                            });
                        }
                        break;
                }
                break;
            // Uses the same mobile-only check as STOPPED, but without resetting the buttons
            // afterwards.
            case CONNECTION_INIT:
                if (Connectivity.hasMobileConnection(getActivity()) && !Connectivity.hasWIFIConnection(getActivity()) && shouldTryRemote) {
                    tryRemote();
                }
                break;
            // A discovery timeout shows detailed info on the button of the connection type that
            // timed out and hides it on the other two.
            case DISCOVERY_TIMEOUT:
                switch (NikoNetworkManager.getConnectionType()) {
                    case LOCAL:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Local and NONE pass the NAME of the current connection info,
                                    // or null when there is none; remote and simulator pass null.
                                    String ssid = NikoNetworkManager.getInstance().getConnectionInfo() != null ? NikoNetworkManager.getInstance().getConnectionInfo().NAME : null;
                                    mLocalButton.showDetailedInfo(ssid);
                                    mRemoteButton.hideDetailedInfo();
                                    mSimulatorButton.hideDetailedInfo();
                                }
                            });
                        }
                        break;
                    case NONE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String ssid = NikoNetworkManager.getInstance().getConnectionInfo() != null ? NikoNetworkManager.getInstance().getConnectionInfo().NAME : null;
                                    mLocalButton.showDetailedInfo(ssid);
                                    mRemoteButton.hideDetailedInfo();
                                    mSimulatorButton.hideDetailedInfo();
                                }
                            });
                        }
                        break;
                    case REMOTE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.hideDetailedInfo();
                                    mRemoteButton.showDetailedInfo(null);
                                    mSimulatorButton.hideDetailedInfo();
                                }
                            });
                        }
                        break;
                    case SIMULATOR:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.hideDetailedInfo();
                                    mRemoteButton.hideDetailedInfo();
                                    mSimulatorButton.showDetailedInfo(null);
                                }
                            });
                        }
                        break;
                }
                break;
            // A completed connection marks the matching button as connected, and NONE again counts
            // as local.
            case CONNECTED:
                switch (NikoNetworkManager.getConnectionType()) {
                    case LOCAL:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onConnected();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onDisconnected();
                                    // The snackbar is hidden for local, NONE and simulator
                                    // connections, but not in the remote branch.
                                    getNavigationActivity().hideSnackbar();
                                }
                            });
                        }
                        break;
                    case NONE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onConnected();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onDisconnected();
                                    getNavigationActivity().hideSnackbar();
                                }
                            });
                        }
                        break;
                    case REMOTE:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onDisconnected();
                                    mRemoteButton.onConnected();
                                    mSimulatorButton.onDisconnected();
                                }
                            });
                        }
                        break;
                    case SIMULATOR:
                        if (isViewCreated && getNavigationActivity() != null) {
                            getNavigationActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLocalButton.onDisconnected();
                                    mRemoteButton.onDisconnected();
                                    mSimulatorButton.onConnected();
                                    getNavigationActivity().hideSnackbar();
                                }
                            });
                        }
                        break;
                }
                // Home opens when this is called from a status callback, or for a local-mode
                // connection on the splash style. For example, onResume on the settings style with
                // a connected service only redraws the buttons.
                if (status == AbstractCommandService.Status.CONNECTED) {
                    if (showHomeOnConnected || (NikoNetworkManager.isInLocalMode() && mCurrentType == TYPE_SPLASH_SCREEN)) {
                        showHome();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every status change is handled with showHomeOnConnected set to true, so reaching CONNECTED
     * while this page listens opens home.
     */
    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass, AbstractCommandService.Status commandServiceStatus) {
        handleStatus(commandServiceStatus, true);
    }


    @Override
    public void onCommandServiceHolderError(CommandServiceHolderError commandServiceHolderError) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "onCommandServiceHolderError: " + commandServiceHolderError);
        // A failed discovery while on Wi-Fi starts a remote attempt; any other error only updates
        // the buttons.
        if (commandServiceHolderError == CommandServiceHolderError.DISCOVERING_FAILS && RemoteCommandUtils.hasWifiConnection(getActivity())) {
            tryRemote();
        }
        if(getNavigationActivity() != null) {
            getNavigationActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Buttons are reset only when the service is stopped or disconnected, or when
                    // getCocoIncompatible returns true; otherwise the current button state stays,
                    // for example after a remote attempt just started above.
                    if (ConnectionInfoFragment.this.isViewCreated && (NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.STOPPED ||
                            NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.DISCONNECTED ||
                            NhcManager.getInstance(getActivity()).getCocoIncompatible())) {
                        mLocalButton.onDisconnected();
                        mRemoteButton.onDisconnected();
                        mSimulatorButton.onDisconnected();
                    }
                }
            });
        }
    }

    /**
     * Connects to the remote interface if fifthplay credentials are stored,
     * otherwise opens the login page to ask for them.
     */
    private void tryRemote() {
        //check if fifthplay credentials are there, if not there ask them
        if (!RemoteCommandUtils.getFifthplayUsername(getActivity()).equals("") && !RemoteCommandUtils.getFifthplayPassword(getActivity()).equals("")) {
            // Three paths reach here: the remote button click, a stopped or initialising service
            // on mobile-only data, and a discovery failure on Wi-Fi.
            NikoNetworkManager.getInstance().connectRemotely();
        } else {
            openFragmentInSameStyle(ConnectionInfoLoginFragment.class);
        }
    }
}
