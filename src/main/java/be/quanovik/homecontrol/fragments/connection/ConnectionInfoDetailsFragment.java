/*
 * Shows the connection type, network name, controller ip, serial and software version of the
 * current connection. The values are read again on every resume from NikoNetworkManager and the
 * controller's shared preferences, so returning to the page shows the current state. Each value is
 * shown as a lower-cased label, a colon and the value. applyStyleChanges only changes the root
 * background for the splash-screen style.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

import butterknife.ButterKnife;

/**
 * Details of the current connection: local, remote or simulator, the network the device is on and
 * the controller (ip, serial, software version). Opened from the info row of the connection page.
 */
public class ConnectionInfoDetailsFragment extends StyleableNavigationFragment {

    /**
     * Package-private with no findViewById in this class; applyStyleChanges reads it.
     */
    ViewGroup mRootLayout;

    private TextView mTxtType;
    private TextView mTxtNetwork;
    private TextView mTxtIp;
    private TextView mTxtSerial;
    private TextView mTxtSwVersion;

    public ConnectionInfoDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connectioninfo_details, container, false);
        ButterKnife.bind(this, view);
        mTxtType = (TextView) view.findViewById(R.id.connectionDetailType);
        mTxtNetwork = (TextView) view.findViewById(R.id.connectionDetailNetwork);
        mTxtIp = (TextView) view.findViewById(R.id.connectionDetailIp);
        mTxtSerial = (TextView) view.findViewById(R.id.connectionDetailSerial);
        mTxtSwVersion = (TextView) view.findViewById(R.id.connectionDetailSwVersion);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.settings_connection);
        // Filled on every resume, not once in onCreateView, so a change of connection made while
        // the page was away shows up on return.
        showDetails();
    }

    private void showDetails() {
        String type;
        switch (NikoNetworkManager.getConnectionType()) {
            case LOCAL:
                type = getString(R.string.connectionType_local);
                break;
            case REMOTE:
                type = getString(R.string.connectionType_remote);
                break;
            case SIMULATOR:
                type = getString(R.string.connectioninfo_details_simulator);
                break;
            default:
                // Any type other than local, remote or simulator is shown as a dash.
                type = "-";
                break;
        }
        mTxtType.setText(line(R.string.connectionType, type));

        ConnectionInfo info = NikoNetworkManager.getInstance().getConnectionInfo();
        // With no connection info the network line shows only its label and colon.
        mTxtNetwork.setText(line(R.string.connectioninfo_details_network, info != null ? info.NAME : ""));

        SharedPreferences nhc = ResourceUtils.getNhcSharedPreferences(getActivity());
        // Values not yet stored in the controller preferences are shown as empty strings after the
        // label.
        mTxtIp.setText(line(R.string.IP, nhc.getString(SharedPreferenceKeys.nhc_ip, "")));
        mTxtSerial.setText(line(R.string.connectioninfo_details_serial, nhc.getString(SharedPreferenceKeys.nhc_serial, "")));
        mTxtSwVersion.setText(line(R.string.software_version, nhc.getString(SharedPreferenceKeys.nhc_swversion, "")));
    }

    private String line(int labelResId, String value) {
        // For example, a label "Serial" and value "ABC" give "serial: ABC"; toLowerCase uses the
        // default locale, so the label's case follows that locale's rules.
        return getString(labelResId).toLowerCase() + ": " + value;
    }

    @Override
    protected void applyStyleChanges(int type) {
        // Style changes can arrive while the fragment is detached, when getResources would throw,
        // so they are dropped then.
        if (getActivity() == null) {
            return;
        }
        // Only the splash-screen style changes the background; other types leave it as the layout
        // set it.
        if (type == TYPE_SPLASH_SCREEN) {
            mRootLayout.setBackgroundColor(getResources().getColor(R.color.control_bg));
        }
    }
}
