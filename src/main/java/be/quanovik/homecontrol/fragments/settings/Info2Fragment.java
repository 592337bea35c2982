/*
 * Builds a read-only diagnostics list: app version, device identifiers, the Android build,
 * controller settings read from shared preferences and, when NACS is enabled in local mode,
 * gateway, SIP registration and online VDS entries. refreshView builds every row as a new View on
 * each call and passes the whole list to InfoAdapter, which hands those Views straight to the
 * ListView. A rebuild is triggered by the cursor loader finishing or resetting, which also
 * replaces mVdsList, by gateway availability callbacks posted to the UI thread, by the
 * find-gateway menu action and by command result code 0. The status and gateway listeners are
 * added in onResume and removed in onPause, while the bus registration lasts from onCreateView to
 * onDestroy.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.energy.utils.CurrencyUtils;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.DateUtils;
import be.quanovik.homecontrol.utils.ImproveSupport;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.views.SectionHeaderListItem;
import be.quanovik.homecontrol.views.SettingsListItem;

import com.beldanix.vbyantisip.AmSipManager;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Vector;

public class Info2Fragment extends NavigationFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AmSipManager.OnStatusChangedListener, GatewayAPI.GatewayAvailableListener {

    /**
     * Created with no data in onCreateView; refreshView only pushes rows into it when it is
     * non-null.
     */
    private InfoAdapter mAdapter;
    private ListView mListInfo;
    /**
     * Online VDS records from the latest loader result, sorted by name. It is null until the first
     * onLoadFinished, so refreshView skips the VDS rows until then.
     */
    private List<Vds> mVdsList;

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        FrameLayout view = (FrameLayout) _inflater.inflate(R.layout.fragment_settings_info, _container, false);

        mListInfo = (ListView) view.findViewById(R.id.listview);
        // Starts with null data, so getCount returns 0 until refreshView supplies the rows.
        mAdapter = new InfoAdapter(null);
        mListInfo.setAdapter(mAdapter);
        // The first build runs before the loader has delivered anything, so mVdsList can still be
        // null here and no VDS rows appear yet.
        refreshView();
        // Unregistered in onDestroy rather than onPause, so the bus subscription covers the whole
        // span from view creation to destruction.
        BusProvider.getBus().register(this);
        setHasOptionsMenu(true);
        // Loader id 0 with this fragment as callbacks; each result lands in onLoadFinished, which
        // rebuilds the list again.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.info);

        // Mirrored by the removals in onPause, so these callbacks arrive only while the fragment
        // is resumed.
        AmSipManager.addOnStatusChangedListeners(this);
        GatewayAPI.getInstance(getActivity()).addGatewayAvailableListener(this);
    }


    // Called by AmSipManager when the SIP registration status changes
    public void onStatusChanged(final RegistrationStatus _status) {
        onRegistrationStatusChanged(_status);
    }

    @Override
    public void onPause() {
        super.onPause();

        AmSipManager.removeOnStatusChangedListeners(this);
        GatewayAPI.getInstance(getActivity()).removeGatewayAvailableListener(this);
    }

    /**
     * Rebuilds every row from scratch in a fixed order: app, device, Android, status, then the
     * optional NACS section. The isAdded guard stops the build while the fragment is detached,
     * when getActivity and getString could not be used.
     */
    public void refreshView() {
        if (isAdded()) {
            Activity activity = getActivity();
            List<View> items = new Vector<>();

            SharedPreferences nhcPrefs = ResourceUtils.getNhcSharedPreferences(activity);
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi;

            items.add(SectionHeaderListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_app).toLowerCase()));

            // pi stays null if the package lookup throws, and the version text below then falls
            // back to empty strings.
            pi = null;
            try {
                pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Example: versionName "2.1.0" and versionCode 42 give the lowercased label followed
            // by ": 2.1.0#021dfe914 (42) rel".
            SettingsListItem item = SettingsListItem.create(activity, null).setHeaderText(getString(R.string.software_version).toLowerCase() + ": " +
                    (pi != null && pi.versionName != null ? pi.versionName.toLowerCase() : "") +
                    "#021dfe914" + " (" + (pi != null ? pi.versionCode : "") + ")" + " " + "rel");
            // ImproveSupport may adjust the item for debug mode
            ImproveSupport.setViewForDebugMode(item);
            items.add(item);

            // Device
            items.add(SectionHeaderListItem.create(activity, null).setHeaderText(getString(R.string.device).toLowerCase()));
            items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_mac).toLowerCase() + ": " + IdentifierUtils.getMacAddress(activity)));
            // Extra row only on builds where BuildConfig.IS_TOUCH is true; it carries just the
            // label and ": ".
            if (BuildConfig.IS_TOUCH) {
                items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.product_number).toLowerCase() + ": "));
            }
            items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.IP).toLowerCase() + ": " + IdentifierUtils.getIpAddress(activity)));

            // Android
            StringBuilder androidString = new StringBuilder();
            androidString.append(getString(R.string.settings_title_android).toLowerCase());
            androidString.append(": ");
            androidString.append(Build.VERSION.RELEASE);
            androidString.append(" (");
            androidString.append(Build.VERSION.SDK_INT);
            androidString.append(")");
            if (BuildConfig.IS_TOUCH) {
                // Only touch builds append the incremental build id to the Android row.
                String incremental = Build.VERSION.INCREMENTAL;
                // strip the "eng.<user>." prefix from engineering builds
                final String PREFIX_ENG = "eng" + '.' + Build.USER + '.';

                // Example: with Build.USER "builder", the incremental "eng.builder.1234" becomes
                // "1234". Any value without that exact prefix is appended unchanged.
                incremental = incremental.startsWith(PREFIX_ENG) ? incremental.substring(PREFIX_ENG.length()) : incremental;
                androidString.append(" ").append(incremental);
            }
            items.add(SettingsListItem.create(activity, null).setHeaderText(androidString.toString()));

            items.add(SectionHeaderListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_nhcstatus).toLowerCase()));

            StringBuilder nhcIpString = new StringBuilder();
            nhcIpString.append(getString(R.string.IP).toLowerCase());
            nhcIpString.append(": ");
            // Remote mode shows a fixed base URI string resource instead of the stored controller
            // address.
            if (isInRemoteMode()) {
                nhcIpString.append(getString(R.string.fifthplay_baseuri));
            } else {
                // Empty when "nhc_ip" has never been stored.
                nhcIpString.append(nhcPrefs.getString("nhc_ip", ""));
            }
            items.add(SettingsListItem.create(activity, null).setHeaderText(nhcIpString.toString()));

            items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_apiversion).toLowerCase() + ": " + nhcPrefs.getString("nhc_apiversion", "")));

            // The stored language code, "EN" by default, is used as a string resource name.
            // getIdentifier returns 0 when no resource has that name, and the language row is then
            // left out entirely.
            String c = nhcPrefs.getString("nhc_language", "EN");
            int resId = getResources().getIdentifier(c, "string", activity.getPackageName());
            StringBuilder lang = new StringBuilder();
            if (resId != 0) {
                lang.append(getString(R.string.language).toLowerCase());
                lang.append(": ");
                lang.append(getString(resId).toLowerCase());
                items.add(SettingsListItem.create(activity, null).setHeaderText(lang.toString()));
            }

            items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.currency).toLowerCase() + ": " + CurrencyUtils.getReadableCurrencyName(getActivity())));

            StringBuilder unitsString = new StringBuilder();
            unitsString.append(getString(R.string.units).toLowerCase());
            unitsString.append(": ");
            // 0 means metric, which is also the default when unset, and 1 means imperial. Any
            // other value leaves the row with just the label.
            int units = nhcPrefs.getInt("nhc_units", 0);
            if (units == 0) {
                unitsString.append(getString(R.string.metric).toLowerCase());
            } else if (units == 1) {
                unitsString.append(getString(R.string.imperial).toLowerCase());
            }
            items.add(SettingsListItem.create(activity, null).setHeaderText(unitsString.toString()));

            StringBuilder connectionTypeString = new StringBuilder();
            connectionTypeString.append(getString(R.string.connectionType).toLowerCase());
            connectionTypeString.append(": ");
            // Uses the same remote-mode check as the IP row, so the two rows always agree.
            if (isInRemoteMode()) {
                connectionTypeString.append(getString(R.string.connectionType_remote).toLowerCase());
            } else {
                connectionTypeString.append(getString(R.string.connectionType_local).toLowerCase());
            }

            items.add(SettingsListItem.create(activity, null).setHeaderText(connectionTypeString.toString()));


            // Last configuration Date
            StringBuilder lastConfigDate = new StringBuilder();
            String sLastConfig = nhcPrefs.getString("lastconfig", "");
            // A non-empty stored value is parsed and reformatted with sDateFormatLastConfig. An
            // empty or null value becomes "", so the row then shows only the label.
            sLastConfig = (sLastConfig != null && !sLastConfig.equals("")) ? DateUtils.formatDate(DateUtils.parseDate(sLastConfig), DateUtils.sDateFormatLastConfig) : "";
            lastConfigDate.append(getString(R.string.config_date).toLowerCase());
            lastConfigDate.append(": ");
            lastConfigDate.append(sLastConfig.toLowerCase());

            items.add(SettingsListItem.create(activity, null).setHeaderText(lastConfigDate.toString()));

            // The NACS section needs both NACS enabled and local mode. The local check here goes
            // through the network manager's static method, not isInRemoteMode.
            if (NacsManager.from(getActivity()).isNacsEnabled() && NikoNetworkManager.isInLocalMode()) {
                items.add(SectionHeaderListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_nacsstatus).toLowerCase()));

                StringBuilder foundGatewayString = new StringBuilder();
                foundGatewayString.append(getString(R.string.nacs_txt_diagnostics_found_gateway).toLowerCase());
                foundGatewayString.append(": ");
                // Reads the cached availability flag instead of probing, so the answer is only as
                // fresh as the last gateway lookup.
                boolean gatewayAvailableCache = GatewayAPI.getInstance(getActivity()).isGatewayAvailableCache();
                if (gatewayAvailableCache) {
                    foundGatewayString.append(getString(R.string.nacs_txt_diagnostics_yes).toLowerCase());
                } else {
                    foundGatewayString.append(getString(R.string.nacs_txt_diagnostics_no).toLowerCase());
                }
                items.add(SettingsListItem.create(activity, null).setHeaderText(foundGatewayString.toString()));

                // The gateway address row appears only when the cache reports a gateway.
                if (gatewayAvailableCache) {
                    final GatewayAPI gatewayAddress = GatewayAPI.getInstance(getActivity());
                    items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_gatewayip).toLowerCase() + ": " + gatewayAddress.getGatewayAddress()));
                }


                RegistrationStatus sipStatus = AmSipManager.getInstance(getActivity().getApplicationContext()).getStatus();
                StringBuilder nhcSipString = new StringBuilder();
                nhcSipString.append(getString(R.string.nacs_txt_diagnostics_sip_registration).toLowerCase());
                nhcSipString.append(": ");
                // Only RegistrationStatus.Connected shows yes; every other status shows no.
                nhcSipString.append((sipStatus == RegistrationStatus.Connected ? getString(R.string.nacs_txt_diagnostics_yes) : getString(R.string.nacs_txt_diagnostics_no)).toLowerCase());
                items.add(SettingsListItem.create(activity, null).setHeaderText(nhcSipString.toString()));

                // Each VDS adds two rows, its name and its addresses, in the loader's name order.
                if (mVdsList != null) {
                    for (Vds vds : mVdsList) {
                        items.add(SettingsListItem.create(activity, null).setHeaderText(getString(R.string.settings_title_vdsname).toLowerCase() + ": " + vds.getName()));

                        StringBuilder vdsIpString = new StringBuilder();
                        // The label depends on whether an RTSP address is set, but the value line
                        // always lists the address, RTSP and IP parts.
                        if (vds.getRtspAddress() == null) {
                            vdsIpString.append(getString(R.string.settings_title_vdsip).toLowerCase());
                            vdsIpString.append(": ");
                        } else {
                            vdsIpString.append("web address");
                            vdsIpString.append(": ");
                        }
                        vdsIpString.append(vds.getAddress() + " - RTSP: " + vds.getRtspAddress() + " - IP: " + vds.getIpAddress());

                        items.add(SettingsListItem.create(activity, null).setHeaderText(vdsIpString.toString()));
                    }
                }
            }

            // Replaces the adapter's list in one step, which calls notifyDataSetChanged so the
            // ListView redraws.
            if (mAdapter != null) {
                mAdapter.setData(items);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu titles are lowercased to match the rows. The find-gateway item is visible only when
        // NACS is enabled.
        inflater.inflate(R.menu.nacs_menu_diagnostics, menu);
        MenuItem item = menu.findItem(R.id.menu_findgateway);
        if (item != null) {
            item.setTitle(((String) item.getTitle()).toLowerCase());
            item.setVisible(NacsManager.from(getActivity()).isNacsEnabled());
        }

        item = menu.findItem(R.id.menu_showlogs);
        if (item != null) {
            item.setTitle(((String) item.getTitle()).toLowerCase());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_findgateway:
                // Redraws at once from cached state, then asks GatewayManager to reload the
                // gateway information.
                refreshView();
                GatewayManager.getInstance(getActivity()).reloadGatewayInfo(true);
                break;

            case R.id.menu_showlogs:
                // Opens the logs page through the navigation mechanism.
                startPage(new PageChange(LogsFragment.class));
                break;

            default:
                break;
        }
        // Always defers to the parent, so the return value is whatever the parent returns, even
        // for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Ends the bus subscription started in onCreateView.
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onGatewayAvailable(boolean available) {
        // The available flag itself is not used, because refreshView reads the cached state
        // anyway. runOnUiThread makes the rebuild run on the main thread whatever thread calls
        // this listener.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    // Otto subscription
    @Subscribe
    public void onRegistrationStatusChanged(RegistrationStatus _status) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects all columns of VDS rows whose online column equals "1", ordered by name.
        return new CursorLoader(getActivity(), VdsContentProvider.CONTENT_URI, null, "online = ?", new String[]{"1"}, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new list is built on each result instead of appending, so entries from an earlier
        // cursor do not pile up.
        mVdsList = new Vector<>();
        while (cursor.moveToNext()) {
            Vds vds = new Vds();
            vds.constructFromCursor(cursor);
            mVdsList.add(vds);
        }
        refreshView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Reset leaves an empty list rather than null, so the next refresh simply drops the VDS
        // rows.
        mVdsList = new Vector<>();
        refreshView();
    }

    @Override
    public void onCommandResult(int _requestCode, int _resultCode, Bundle _resultData) {
        super.onCommandResult(_requestCode, _resultCode, _resultData);

        // Only request code 0 triggers a rebuild; other codes are left to the parent's handling.
        switch (_requestCode) {
            case 0:
                refreshView();
                break;
        }
    }

    /**
     * Adapter over Views that are already built. getView ignores convertView and returns the
     * stored View, so rows are never recycled, and isEnabled returning false makes every row
     * non-clickable.
     */
    static class InfoAdapter extends BaseAdapter {
        private List<View> mData;

        public InfoAdapter(List<View> data) {
            setData(data);
        }

        public void setData(List<View> data) {
            mData = data;
            notifyDataSetChanged();
        }

        public int getCount() {
            // Null data counts as zero rows, which covers the state between construction and the
            // first refreshView.
            return mData == null ? 0 : mData.size();
        }

        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return mData.get(position);
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }
    }
}
