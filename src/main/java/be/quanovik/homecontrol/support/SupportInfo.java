/*
 * Gathers a support report for the home control app into static fields and turns it into numbered
 * text sections. The asynchronous reload runs the private reload on a background thread; it fills
 * the shared static fields with locations, actions, online video door stations and their buttons,
 * SIP registration, gateway data, preferences, ringtone volume and history, then reports the
 * result through OnInfoLoadedListener. toEmail builds nine sections from those fields, and
 * getDetailedLogAttachment writes discovered devices, discovery history, logcat and remote logs to
 * a PrintWriter. The formatting methods never reload anything, so reload has to finish before they
 * run.
 */
package be.quanovik.homecontrol.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.SparseArray;

import be.quanovik.homecontrol.contentproviders.AbstractActionItemsContentProvider;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.gateway.MdnsGatewayFinder;
import be.quanovik.homecontrol.nacs.gateway.VdsAPI;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.CircularBuffer;
import be.quanovik.homecontrol.utils.DateUtils;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.beldanix.vbyantisip.AmsipService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.utils.database.DatabaseUtils;

/**
 * Holds all state in static fields and exposes static methods only; the private constructor throws
 * so the class cannot be instantiated.
 */
public class SupportInfo {
    private static final String TAG = "SupportInfo";

    /* This class contains a number of "sections" which give specific information about the support metrics */
    public static final int SECTION_1_MOBILE_DEVICE = 1;
    /**
     * Each section constant is both the heading number in toEmail and the parentSection prefix
     * passed to the formatter, so section 2 produces lines such as "2.1", "2.2".
     */
    public static final int SECTION_2_MOBILE_DEVICE_NETWORK_STATUS = 2;
    public static final int SECTION_3_NHC_STATUS = 3;
    public static final int SECTION_4_GATEWAY_STATUS = 4;
    public static final int SECTION_5_CONTROLLER_INFO = 5;
    public static final int SECTION_6_ACCESS_CONTROL_STATUS = 6;
    public static final int SECTION_7_VDS_STATUS = 7;
    public static final int SECTION_8_CONNECTIVITY_HISTORY = 8;
    public static final int SECTION_9_CALL_HISTORY = 9;

    /**
     * Locations keyed by their database id; reload fills it before the actions query so each
     * action can be attached through its location id.
     */
    protected static SparseArray<SupportLocation> locations;
    static CircularBuffer<IHistoryElement> historyElements;
    static List<String> callHistory;
    static ArrayList<Vds> listVDS;
    static GatewayAPI gtwapi;
    static String gatewayVersion;
    static String gatewayAddress;
    static DeviceInfo deviceInfo;
    static ConnectionInfo latestCI;
    static SharedPreferences sharedPreferencesNHC;
    static SharedPreferences sharedPreferencesNACS;
    static int numberOfAction;
    static String amsipRegistration;
    static int ringtoneVolume;
    /**
     * These two start non-null so getDetailedLogAttachment can iterate them even if reload has not
     * run yet; reload replaces both.
     */
    static CircularBuffer<IHistoryElement> discoveryElements = new CircularBuffer<>(1);
    static ArrayList<DiscoveredNetworkDevice> discoveredDevices = new ArrayList<>();
    /**
     * Section 7 text, built once at the end of the VDS queries in reload and inserted as is by
     * toEmail.
     */
    private static String vdsListString;
    /**
     * Assigned only in toEmail (as the application context) and read by the last step of reload,
     * gatewayStatus and accessControl.
     */
    private static Context mContext;


    /**
     * Pattern gives day/month/two-digit year, a dash, then 24-hour time with seconds; shared by
     * the configuration date and both history formatters.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy - HH:mm:ss");

    private SupportInfo() throws Exception {
        throw new Exception("Don't call the constructor: static class");
    }

    /* Reload all data and initiate gateway refresh */
    public static void reload(final Context context, final OnInfoLoadedListener callback) {
        // doInBackground runs the blocking private reload off the main thread; onPostExecute hands
        // the result to the callback on the main thread.
        AsyncTask<Context, Void, Boolean> task = new AsyncTask<Context, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                return SupportInfo.reload(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The callback receives false only when the context was null, since the private
                // reload otherwise returns true.
                callback.OnSupportInfoLoaded(aBoolean);
            }
        };
        task.execute(context);
    }

    /**
     * Returns false for a null context and leaves every field untouched; otherwise it refreshes
     * all static fields in order and returns true.
     */
    private static boolean reload(Context context){
        if (context == null){
            return false;
        }

        // Connection and call history are taken from the History singleton first, before the
        // blocking discovery step below.
        historyElements = History.getInstance().getHistoryList();
        callHistory = History.getInstance().getCallHistory();

        // Starts an mDNS gateway search and keeps it running for ten seconds by sleeping this
        // background thread, then shuts it down; an interrupt only prints the stack trace and the
        // finder is still destroyed.
        MdnsGatewayFinder mdnsFinder = new MdnsGatewayFinder();
        mdnsFinder.startup(context);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mdnsFinder.onDestroy();

        //Retrieve locations
        ContentResolver cr = context.getContentResolver();
        // Every location and action query filters on the system value read from the "nhc_serial"
        // preference by getSystem.
        String[] args = new String[]{SupportInfo.getSystem(context)};
        // A fresh SparseArray on each reload, so locations from an earlier run never mix with the
        // new ones.
        locations = new SparseArray<>();
        Cursor cursr = cr.query(LocationsContentProvider.CONTENT_URI, null, "system = ? ", args, "id");
        if(cursr.moveToFirst())
            do{
                SupportLocation loc = new SupportLocation(cursr);
                locations.put(loc.id, loc);
            }while(cursr.moveToNext());
        cursr.close();

        //Retrieve actions and add to locations
        cursr = cr.query(AbstractActionItemsContentProvider.CONTENT_URI, null, "system = ? ", args, "location");
        // Actions are walked in location order; an action whose location id has no entry in
        // locations is skipped and not counted anywhere.
        if(cursr.moveToFirst())
            do{
                SupportAction act = new SupportAction(cursr);
                SupportLocation loc = locations.get(DatabaseUtils.getInt(cursr, "location", "actions"));
                if (loc != null){
                    loc.addAction(act);
                }
            }while(cursr.moveToNext());
        cursr.close();

        // Retrieve Video Door Stations and their Buttons
        listVDS = new ArrayList<>();
        // Only VDS rows with online = "1" are loaded, sorted by name; each gets a new empty button
        // list before its buttons are queried by vid.
        String[] args2 = new String[]{"1"};
        cursr = cr.query(VdsContentProvider.CONTENT_URI, null, "online = ? ", args2, "name");
        if (cursr.moveToFirst()) {
            do {
                Vds vds = new Vds();
                vds.constructFromCursor(cursr);
                vds.buttons = new ArrayList<>();
                listVDS.add(vds);
                String[] args3 = new String[]{vds.getVid()};
                Cursor cursr2 = cr.query(VdsButtonContentProvider.CONTENT_URI, null, "vid = ?", args3, null);
                if (cursr2.moveToFirst()) {
                    do {
                        VdsButton newVdsButton = new VdsButton();
                        newVdsButton.constructFromCursor(cursr2);
                        //get a cursor with the call action configured for this button
                        String[] tmpId1 = new String[]{""+ newVdsButton.metadata.get("x-act-1"), SupportInfo.getSystem(context)};
                        Cursor actionCursor = cr.query(ActionsContentProvider.CONTENT_URI, null, "id = ? AND system = ?", tmpId1, null);
                        actionCursor.moveToFirst();
                        if (actionCursor.getCount() != 0) {
                            Action callAction = new Action();
                            callAction.constructFromCursor(actionCursor);
                            String rawActionName = callAction.getName();
                            // Keeps only the text after the first "#call#" marker, e.g.
                            // "Hall#call#Front door" becomes "Front door"; the doorlock name below
                            // is trimmed the same way after "#door#".
                            String actionNameWithoutPrefix = rawActionName.substring(rawActionName.indexOf("#call#") + "#call#".length());
                            callAction.setName(actionNameWithoutPrefix);
                            newVdsButton.setAction(callAction);
                        }
                        actionCursor.close();

                        //get a cursor with the doorlock action configured for this button
                        String[] tmpId2 = new String[]{""+ newVdsButton.metadata.get("lock-act-1"), SupportInfo.getSystem(context)};
                        Cursor doorlockCursor = cr.query(ActionsContentProvider.CONTENT_URI, null, "id = ? AND system = ?", tmpId2, null);
                        doorlockCursor.moveToFirst();
                        if (doorlockCursor.getCount() != 0) {
                            Action doorlock = new Action();
                            doorlock.constructFromCursor(doorlockCursor);
                            String rawName = doorlock.getName();
                            String name = rawName.substring(rawName.indexOf("#door#") + "#door#".length());
                            doorlock.setName(name);
                            newVdsButton.setDoorlock(doorlock);
                        }
                        doorlockCursor.close();

                        vds.buttons.add(newVdsButton);
                    } while (cursr2.moveToNext());
                }
                cursr2.close();
            } while (cursr.moveToNext());
        }
        cursr.close();
        // Formatted right after listVDS is complete because videoDoorStation reads listVDS;
        // toEmail later uses this cached text instead of calling it again.
        vdsListString = SupportInfo.videoDoorStation(SECTION_7_VDS_STATUS);

        // Retrieve AmSIP registration info
        if(AmsipService.getService() == null || AmsipService.getService().getStatus() == null)
            amsipRegistration = "No";
        else
            amsipRegistration = AmsipService.getService().getStatus() == RegistrationStatus.Connected ? "Yes" : "No";


        // Retrieve important preferences
        gtwapi = GatewayAPI.getInstance(context);
        // Version and address are copied into fields here so gatewayStatus reports what was known
        // at reload time.
        gatewayVersion = gtwapi.getGatewayVersion();
        gatewayAddress = gtwapi.getGatewayAddress();

        deviceInfo = DeviceInfo.create(context);
        sharedPreferencesNHC = ResourceUtils.getNhcSharedPreferences(context);
        sharedPreferencesNACS = ResourceUtils.getNacsSharedPreferences(context);

        // Reset before summing, so a second reload does not add to the previous total; e.g.
        // locations with 3 and 4 actions give 7.
        numberOfAction = 0;
        for (int i = 0 ; i < locations.size() ; i++){
            SupportLocation loc = locations.valueAt(i);
            numberOfAction += loc.numberOfActions();
        }

        //get Connectivity info
        latestCI = History.getInstance().getLatestConnection();

        //Ringtone volume
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The raw ring stream volume is stored; accessControl later reports it multiplied by ten
        // as a percentage.
        int currentRingtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        ringtoneVolume = currentRingtoneVolume;

        // Replaces the discovery buffer with the result of cloned() on the History discovery logs.
        discoveryElements = History.getInstance().getDiscoveryHistoryLogs().cloned();

        discoveredDevices = History.getInstance().getDiscoveredNetworkDevices();

        // Asks the gateway for fresh version info; toEmail section 5 prints getVersionInfo from
        // the same instance.
        GatewayAPI.getInstance(mContext).updateVersionInfo();
        
        return true;
    }

    /* String used to be sent in email (personal info) */
    public static String toEmail(Context context){
        // Sets mContext before the sections are built, because gatewayStatus, accessControl and
        // section 5 fetch their singletons with it.
        mContext = context.getApplicationContext();
        // Sections 1 to 4, 6, 8 and 9 are formatted now from the static fields; sections 5 and 7
        // come from the gateway version info and the text cached by reload.
        String supportInfo = "\n"
                + SECTION_1_MOBILE_DEVICE + ". " + "Mobile Device:\n" +
                "---\n" +
                SupportInfo.mobileDevice(SECTION_1_MOBILE_DEVICE) + "\n\n" +
                SECTION_2_MOBILE_DEVICE_NETWORK_STATUS + ". " + "Mobile Device Network Status:\n" +
                "---\n" +
                SupportInfo.mobileDeviceNetworkStatus(SECTION_2_MOBILE_DEVICE_NETWORK_STATUS) + "\n\n" +
                SECTION_3_NHC_STATUS + ". " + "Last known NHC status in app:\n" +
                "---\n" +
                SupportInfo.nikoHomeControl(SECTION_3_NHC_STATUS) + "\n\n" +
                SupportInfo.SECTION_4_GATEWAY_STATUS + ". " + "Last known gateway status in app:\n" +
                "---\n" +
                SupportInfo.gatewayStatus(SECTION_4_GATEWAY_STATUS) + "\n\n" +
                SECTION_5_CONTROLLER_INFO + "." + " Controller Information:\n" +
                "---\n" +
                GatewayAPI.getInstance(mContext).getVersionInfo() + "\n\n" +
                SECTION_6_ACCESS_CONTROL_STATUS + "." + "Last known Access Control status in app:\n" +
                "---\n" +
                SupportInfo.accessControl(SECTION_6_ACCESS_CONTROL_STATUS) + "\n\n" +
                SECTION_7_VDS_STATUS + ". " + "Video Door stations seen by the gateway:\n" +
                "---\n" +
                vdsListString + "\n\n" +
                SECTION_8_CONNECTIVITY_HISTORY + ". " + "Connectivity history:\n" +
                "---\n" +
                SupportInfo.connectivityHistory(SECTION_8_CONNECTIVITY_HISTORY) + "\n\n" +
                SECTION_9_CALL_HISTORY + ". " + "Call history:\n" +
                "---\n" +
                SupportInfo.callHistory(SECTION_9_CALL_HISTORY);

        return supportInfo;
    }

    /* File attachment used to be sent in email (no personal info) */
    public static void getDetailedLogAttachment(final PrintWriter writer) {
        // Numbers its four sections with a local counter starting at 1, independent of the
        // SECTION_ constants used by toEmail.
        writer.write("\n\n");

        int section = 1; // SECTION_1_DISCOVERED_DEVICES
        writer.print(section);
        writer.print(". Devices on the current network:\n");
        writer.print("---\n");
        discoveredDevices(section, writer);

        section++; // SECTION_2_DISCOVERY_HISTORY
        writer.print("\n\n");
        writer.print(section);
        writer.print(". Discovery history:\n");
        writer.print("---\n");
        discoveryHistory(section, writer);

        section++; // SECTION_3_LOGCAT
        writer.print("\n\n");
        writer.print(section);
        writer.print(". Logcat:\n");
        writer.print("---\n");
        SupportInfo.getLogcat(writer);

        section++; // SECTION_4_LOGCAT_REMOTE
        writer.print("\n\n");
        writer.print(section);
        writer.print(". Remote logs:\n");
        writer.print("---\n");
        SupportInfo.getRemoteLogs(writer);
    }

    /* Retrieve mobile device info */
    static String mobileDevice(final int parentSection){
        // Six numbered lines built from the DeviceInfo made in reload; deviceInfo has to be set,
        // so reload must have run first.
        return  parentSection + ".1 Mac address: " + deviceInfo.sip_username + "\n" +
                parentSection + ".2 Device: "+ deviceInfo.device_name + "\n" +
                parentSection + ".3 Operating System: "+ deviceInfo.OS + "\n" +
                parentSection + ".4 Language: "+ deviceInfo.language + "\n" +
                parentSection + ".5 App version: "+ deviceInfo.appVersion + "\n"+
                parentSection + ".6 Device IP: "+ deviceInfo.ip + "\n";
    }
    /* Reads the entire logcat up to now and writes it to the log writer */
    private static void getLogcat(final PrintWriter writer) {
        Process process;
        try {
            // The -d option makes logcat dump the main and events buffers in threadtime format and
            // exit, so the read loop ends when the output stream closes.
            process = Runtime.getRuntime().exec("logcat -v threadtime -b main -b events -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;

            // Copies the dump line by line with '\n' endings; an IOException is logged as a
            // warning and whatever was already written stays in the writer.
            while ((line = bufferedReader.readLine()) != null) {
                writer.print(line);
                writer.print('\n');
            }
        } catch (IOException e) {
            NikoLog.w(Topic.ANDROID, TAG, "Reading logcat error: " + e.getMessage());
        }
    }

    private static void getRemoteLogs(final PrintWriter writer) {
        final MemoryLogging logging = MemoryLogging.getInstance();
        // Writes each element of the MemoryLogging remote log buffer on its own line, in the order
        // forEach visits them.
        logging.getRemoteLogs().forEach(new CircularBuffer.Callback<String>() {
            @Override
            public void call(final String element) {
                writer.print(element);
                writer.print('\n');
            }
        });
    }

    /* Retrieve network connection status: LTE, WiFi and if connected, signal strength. */
    static String mobileDeviceNetworkStatus(final int parentSection) {
        String nType, nName;
        // Without a connection recorded in History the section is a single unnumbered line.
        if(latestCI == null)
            return "No information available";
        else{
            StringBuilder completeNetworkStatus = new StringBuilder();

            int networkType = latestCI.TYPE;
            switch(networkType){
                case ConnectivityManager.TYPE_ETHERNET:
                    nType = "Ethernet";
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    nType = "Mobile Data";
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    nType = "WiFi";
                    break;

                default:
                    nType = "Unknown";
                    break;
            }
            // An empty network name is reported as "Unknown"; any other value is printed as
            // stored.
            nName = "".equals(latestCI.NAME) ? "Unknown" : latestCI.NAME;

            // Lines are numbered with a post-incremented counter, so type is .1, name is .2 and,
            // for WiFi only, signal strength is .3 shown out of 5, e.g. "2.3 Network signal
            // strength: 4/5".
            int counter = 1;
            completeNetworkStatus.append(parentSection).append(".").append(counter++).append(" Network type: ").append(nType).append("\n");
            completeNetworkStatus.append(parentSection).append(".").append(counter++).append(" Network name: ").append(nName).append("\n");
            // If WiFi, network signal should be added:
            if (latestCI.TYPE == ConnectivityManager.TYPE_WIFI){
                completeNetworkStatus.append(parentSection).append(".").append(counter++).append(" Network signal strength: ").append(latestCI.QUALITY).append("/").append(5).append("\n");
            }
            return completeNetworkStatus.toString();
        }
    }


    /* Report on detection, version and action / location information */
    static String nikoHomeControl(final int parentSection){
        StringBuilder completeNiko = new StringBuilder();

        String connType;
        // Local mode is checked before remote and simulator; when none applies the section is only
        // a single "Failed" discovery line and the preference lines are skipped.
        if(NikoNetworkManager.isInLocalMode()){
            connType = "Local";
        }
        else if(NikoNetworkManager.isInRemoteMode()){
            connType = "Remote";
        }
        else if(NikoNetworkManager.isInSimulatorMode()){
            connType = "Simulator";
        }
        else{
            int counter = 1;
            String isGtwRunning = "Failed";
            completeNiko.append(parentSection).append(".").append(counter++).append(" Niko Home Control Discovery: ").append(isGtwRunning).append("\n");
            return completeNiko.toString();
        }

        // In a known mode six lines follow: discovery, IP, software version, configuration date,
        // connection type and action count taken from reload.
        int counter = 1;
        //NHC Discovered or Not
        String isNHCFound = "Found";
        completeNiko.append(parentSection).append(".").append(counter++).append(" Niko Home Control Discovery: ").append(isNHCFound).append("\n");

        //Niko Home Control IP
        String gtwIp = sharedPreferencesNHC.getString("nhc_ip", "Unknown");
        completeNiko.append(parentSection).append(".").append(counter++).append(" IP: ").append(gtwIp).append("\n");

        //NHC Software Version
        String nhcVersion = sharedPreferencesNHC.getString("nhc_swversion", "Unknown");
        completeNiko.append(parentSection).append(".").append(counter++).append(" Configured with config software version: ").append(nhcVersion).append("\n");

        //When was config last updated?
        long lastUpdate = DateUtils.parseDate(sharedPreferencesNHC.getString("lastconfig", "0"));
        String pLastUpdate = "Unknown";
        // A parsed value of 0 prints "Unknown"; any other value is formatted with DATE_FORMAT.
        if(lastUpdate != 0)
            pLastUpdate = DATE_FORMAT.format(lastUpdate);
        completeNiko.append(parentSection).append(".").append(counter++).append(" Configuration date: ").append(pLastUpdate).append("\n");

        //Status of connection to Niko Home Control
        completeNiko.append(parentSection).append(".").append(counter++).append(" Connection type: ").append(connType).append("\n");

        //Number of Action Items on NHC
        completeNiko.append(parentSection).append(".").append(counter++).append(" Number of actions visible for smartphone: ").append(numberOfAction).append("\n");
        return completeNiko.toString();
    }

    /* Retrieve gateway discovery, name, version and IP*/
    static String gatewayStatus(final int parentSection){
        StringBuilder completeGtwInfo = new StringBuilder();
        int counter = 1;
        // When available, the name line appears only if getGatewayName is non-null, so IP and
        // version shift: with a name they are .3 and .4, without one .2 and .3; IP and version
        // fall back to "Unknown" when the fields are null.
        if (gtwapi.isAvailable()) {
            //Gateway found
            String isGtwRunning = "Yes";
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway found: ").append(isGtwRunning).append(" \n");

            //Gateway name or IP, Gateway Version
            String g = "Unknown";
            String gtwIp = SupportInfo.gatewayAddress != null ? SupportInfo.gatewayAddress : g;
            String gtwVersion = SupportInfo.gatewayVersion != null ? SupportInfo.gatewayVersion : g;
            String gtwName = GatewayAPI.getInstance(mContext).getGatewayName();
            if (gtwName != null) {
                //Gateway name
                completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway name: ").append(gtwName).append("\n");
            }
            //Gateway IP
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway IP: ").append(gtwIp).append("\n");
            //Gateway version
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway Version: ").append(gtwVersion).append("\n");
        }
        else{
            //Gateway found
            String isGtwRunning = "No";
            // The unavailable branch always prints four lines, with name, version and IP as "N/A"
            // in that order.
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway found: ").append(isGtwRunning).append(" \n");

            //Gateway name
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway name: N/A\n");
            //Gateway version
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway Version: N/A\n");

            //Gateway IP
            completeGtwInfo.append(parentSection).append(".").append(counter++).append(" Gateway IP: N/A\n");
        }
        return completeGtwInfo.toString();
    }

    /* Get relevant access control info */
    static String accessControl(final int parentSection){
        // Four numbered lines: the "nacs_enabled" preference (default false), whether
        // GatewayManager has a VDS list, the SIP status cached by reload, and ringtone volume
        // times ten, e.g. volume 7 prints "70%".
        int counter = 1;
        StringBuilder completeAccessStatus = new StringBuilder();

        //Access Control enabled
        String accessControlEnabled = sharedPreferencesNACS.getBoolean("nacs_enabled", false) ? "Yes" : "No";
        completeAccessStatus.append(parentSection).append(".").append(counter++).append(" Access control enabled: ").append(accessControlEnabled).append("\n");

        //VDS List Found on Gateway
        String vdsListFound;
        vdsListFound = GatewayManager.getInstance(mContext).hasVDSList() ? "Yes" : "No";
        completeAccessStatus.append(parentSection).append(".").append(counter++).append(" VDS List Found on Gateway: ").append(vdsListFound).append("\n");

        //Sip Registration status = AmsipService.getService().getStatus()
        completeAccessStatus.append(parentSection).append(".").append(counter++).append(" Sip registration status: ").append(amsipRegistration).append("\n");

        //Ringtone Volume
        completeAccessStatus.append(parentSection).append(".").append(counter++).append(" Ringtone Volume: ").append(ringtoneVolume * 10).append("%\n");
        return completeAccessStatus.toString();
    }

    /*Get VDS & VDS info*/
    static String videoDoorStation(final int parentSection){
        StringBuilder completeVDS = new StringBuilder();

        // A null or empty list gives the single text "No VDS found" without any numbering.
        if (listVDS == null || listVDS.size() == 0){
            completeVDS.append("No VDS found");
        }
        else{
            for (int i = 0 ; i < listVDS.size() ; i++){
                // Each VDS is numbered i + 1 and its details use a pre-incremented counter, so IP,
                // MAC, version and status become .1 to .4, e.g. "7.2.3 VDS Version".
                int counter = 0; //number of info per vds
                Vds vds = listVDS.get(i);

                //VDS name found on Gateway
                completeVDS.append(parentSection).append(".").append(i + 1).append(" VDS ").append(vds.getName()).append("\n");

                //VDS IP
                completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(++counter).append(" VDS IP: ").append(vds.getContentValues().getAsString("address")).append(":\n");

                //VDS MAC
                String mac = vds.getContentValues().getAsString("vid");
                // The MAC stays "Unknown" unless the vid contains "_000"; then the part before the
                // first '_' is split into pairs, e.g. vid "001122334455_0001" gives
                // "00:11:22:33:44:55".
                StringBuilder pMac = new StringBuilder("Unknown");
                if(mac != null && mac.contains("_000")){
                    String[] macArr = mac.split("_");
                    if(macArr.length > 0 && macArr[0] != null){
                        mac = macArr[0];
                        pMac.setLength(0);
                        for (int mCount = 0; mCount < mac.length(); mCount++) {
                            pMac.append(mac.charAt(mCount));
                            // A colon follows every odd index except the last character, so pairs
                            // are separated without a trailing colon.
                            if(mCount % 2 == 1 && mCount < mac.length() - 1)
                                pMac.append(":");
                        }
                    }
                }
                completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(++counter).append(" VDS MAC: ").append(pMac).append("\n");

                //Video Door Station version found on Gateway
                String videoDoorStVersion = VdsAPI.getVersion(vds);
                if (videoDoorStVersion == null)
                    videoDoorStVersion = "Unknown";
                completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(++counter).append(" VDS Version: ").append(videoDoorStVersion).append("\n");

                //VDS is online or offline.
                completeVDS.append(parentSection).append(".").append(i+1).append(".").append(++counter).append(" VDS Status: ").append(vds.isOnline() ? "ONLINE" : "OFFLINE").append("\n");


                for(VdsButton btn : vds.buttons){
                    // The "subscribed" value is unboxed to int; only 1 prints "Yes" for receiving
                    // calls.
                    int subscribed = btn.getContentValues().getAsInteger("subscribed");
                    // Buttons continue the counter after the four detail lines, so the first
                    // button is .5 and its call, action and doorlock lines are .5.1 to .5.3.
                    counter++;

                    //Button name, call action configured and lock action configured (else say none).
                    completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(counter).append(" Button \"").append(btn.bname).append("\"\n");

                    //Receive calls from this button (yes/no)
                    completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(counter).append(".").append(1).append(" Receive calls from this button: ").append(subscribed == 1 ? "Yes" : "No").append("\n");

                    //Call action configured
                    completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(counter).append(".").append(2).append(" Configured action during call: ");
                    // Call action and doorlock names are the marker-stripped names set in reload,
                    // or "None" when no matching action was found.
                    if(btn.getAction() != null)
                        completeVDS.append(btn.getAction().getName());
                    else
                        completeVDS.append("None");
                    completeVDS.append("\n");

                    //Lock action configured
                    completeVDS.append(parentSection).append(".").append(i + 1).append(".").append(counter).append(".").append(3).append(" Configured doorlock: ");
                    if(btn.getDoorlock() != null)
                        completeVDS.append(btn.getDoorlock().getName());
                    else
                        completeVDS.append("None");
                    completeVDS.append("\n");

                }
                completeVDS.append("\n");
            }
        }
        return completeVDS.toString();
    }

    /* create history of connection events. */
    static String connectivityHistory(final int id){
        final StringBuilder sb = new StringBuilder();
        // The anonymous callback keeps its own subId, and only BasicHistoryElement entries are
        // printed and counted, so numbering stays consecutive when other element types are
        // skipped.
        historyElements.forEach(new CircularBuffer.Callback<IHistoryElement>() {
            int subId = 0;

            @Override
            public void call(IHistoryElement arg) {
                if (arg instanceof BasicHistoryElement) {
                    sb.append(id)
                            .append(".").append(++subId)
                            .append(" ").append(arg.getPrintableString(DATE_FORMAT))
                            .append("\n");
                }
            }
        });
        return sb.toString();
    }

    static String callHistory(final int parentSection){
        StringBuilder sb = new StringBuilder();

        // Call entries are printed in list order, numbered from 1; an empty list gives an empty
        // string.
        for(int i = 0 ; i < callHistory.size() ; i++) {
            sb.append(parentSection)
                    .append(".").append(i + 1)
                    .append(" ").append(callHistory.get(i))
                    .append("\n");
        }
        return sb.toString();
    }

    /* create history of discovery events. */
    /* Used in detailed attachment, not in email. */
    private static void discoveryHistory(final int id, final PrintWriter writer){
        // Same numbering as connectivityHistory, but over the discovery buffer and written
        // straight to the writer.
        discoveryElements.forEach(new CircularBuffer.Callback<IHistoryElement>() {
            int subId = 0;

            @Override
            public void call(IHistoryElement arg) {
                if (arg instanceof BasicHistoryElement) {
                    writer.print(id);
                    writer.print('.');
                    writer.print(++subId);
                    writer.print(' ');
                    writer.print(arg.getPrintableString(DATE_FORMAT));
                    writer.print('\n');
                }
            }
        });
    }

    /* Used in detailed attachment, not in email. */
    private static void discoveredDevices(final int section, final PrintWriter writer){
        // Each device is written through its toString, numbered from 1 in list order.
        for(int i = 0 ; i< discoveredDevices.size() ; i++){
            writer.print(section);
            writer.print('.');
            writer.print(i+1);
            writer.print(' ');
            writer.print(discoveredDevices.get(i).toString());
            writer.print('\n');
        }
    }

    protected static String getSystem(Context c){
        // Serial stored in the NHC preferences, used as the "system" value that scopes location
        // and action queries.
        return ResourceUtils.getNhcSharedPreferences(c).getString("nhc_serial", "");
    }

    /**
     * Implemented by callers of the asynchronous reload; called on the main thread with the result
     * of the private reload.
     */
    public interface OnInfoLoadedListener {
        void OnSupportInfoLoaded(boolean loadedSuccessfully);
    }

}
