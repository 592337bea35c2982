/*
 * Singleton that keeps the app's support log: it listens for network changes, command service
 * status and service discovery, and turns them into timestamped history elements held in buffers
 * created with capacity 200. Connection snapshots go through addSupportConnectionInfo, which also
 * stores the latest one so later gateway events can extend it. Call events are kept in memory and
 * passed to HistoryCacheManager, whose disk write is debounced on a background HandlerThread. When
 * BuildConfig.IS_TOUCH is true, elements are not added to the logs, but latestConnection,
 * latestStatus and the clearing on network change still run.
 */
package be.quanovik.homecontrol.support;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService.Status;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger.CommandServiceMessengerListener;
import be.quanovik.homecontrol.nacs.gateway.ServiceDiscoveryListener;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.ConnectionInfoChangeListener;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.CircularBuffer;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.ArrayList;
import java.util.List;

public class History implements ConnectionInfoChangeListener, CommandServiceMessengerListener,
        ServiceDiscoveryListener {
    private static final String TAG = "History";
    protected CircularBuffer<IHistoryElement> historyElements = new CircularBuffer<IHistoryElement>(200);
    /**
     * In-memory call events; unlike the persisted call lines, these are cleared on every
     * connection change.
     */
    protected ArrayList<CallHistoryElement> callHistory = new ArrayList<CallHistoryElement>();
    protected SupportConnectionInfo latestConnection;
    protected Status latestStatus;
    protected static History instance;
    protected HistoryCacheManager mHistoryCacheManager;
    protected CircularBuffer<IHistoryElement> mDiscoveryHistoryLogs = new CircularBuffer<>(200);
    protected ArrayList<DiscoveredNetworkDevice> mDiscoveredNetworkDevices = new ArrayList<>();

    private final Handler mHandler;

    /**
     * Creates the instance on first call without synchronization; each creation starts a file-load
     * thread and a HandlerThread.
     */
    public static History getInstance() {
        if (instance == null) {
            instance = new History();
        }
        return instance;
    }

    protected History() {
        mHistoryCacheManager = new HistoryCacheManager(Application.getContext());

        // Loads the saved call lines on a separate thread; loadSavedFile replaces the manager's
        // list when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHistoryCacheManager.loadSavedFile();
            }
        }).start();

        // Looper thread that runs the debounced disk writes scheduled by addToCache.
        HandlerThread handlerThread = new HandlerThread("HistoryThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onConnectionInfoChange(ConnectionInfo connectionInfo) {
        NikoLog.d(TAG, "onConnectionInfoChange(): " + connectionInfo);
        // Only wifi and mobile networks are interesting.
        if (connectionInfo.TYPE == ConnectivityManager.TYPE_WIFI && !(latestConnection != null
                && latestConnection.NAME.equals(connectionInfo.NAME
        ) && latestConnection.TYPE == ConnectivityManager.TYPE_WIFI)) {
            History.getInstance().onEventOccurs(new BasicHistoryElement("Enter WiFi network: " + connectionInfo.NAME));
        } else if (connectionInfo.TYPE == ConnectivityManager
                .TYPE_MOBILE && !(latestConnection != null && latestConnection.TYPE == ConnectivityManager.TYPE_MOBILE
        )) {
            History.getInstance().onEventOccurs(new BasicHistoryElement("Enter mobile network: " + connectionInfo.NAME
            ));
        }
        // Every change is stored as a snapshot, then discovery data and in-memory calls from the
        // previous network are discarded.
        addSupportConnectionInfo(new SupportConnectionInfo(connectionInfo, NikoNetworkManager.getConnectionType(),
                NikoNetworkManager.getInstance().getCommandServiceStatus(), null));
        mDiscoveryHistoryLogs.clear();
        mDiscoveredNetworkDevices.clear();
        callHistory.clear();
    }

    @Override
    public void onWifiQualityChange(ConnectionInfo connectionInfo) {
        // Stores a snapshot when WiFi quality is 1 or less, or when the previous snapshot's
        // quality was 1 or less, so recovery from a weak signal is logged too; latestConnection is
        // read here unguarded when the first clause is false.
        if ((connectionInfo.TYPE == ConnectivityManager.TYPE_WIFI && connectionInfo.QUALITY <= 1)
                || (latestConnection.QUALITY <= 1)) {
            addSupportConnectionInfo(new SupportConnectionInfo(connectionInfo, NikoNetworkManager.getConnectionType()
                    , NikoNetworkManager.getInstance().getCommandServiceStatus(), null));
        }
    }


    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass,
                                              Status status) {
        // On CONNECTED, logs the active mode; mode stays empty if none of local, remote or
        // simulator applies.
        if (status.equals(Status.CONNECTED)) {
            String mode = "";
            if (NikoNetworkManager.isInLocalMode()) {
                mode = "local";
            } else if (NikoNetworkManager.isInRemoteMode()) {
                mode = "remote";
            } else if (NikoNetworkManager.isInSimulatorMode()) {
                mode = "simulator";
            }

            History.getInstance().onEventOccurs(new BasicHistoryElement("Connections successful : " + mode));
        } else if (status.equals(Status.DISCONNECTED)) {
            // A disconnect is logged only right after CONNECTED, so repeated DISCONNECTED events
            // produce one entry.
            if (latestStatus != null && latestStatus.equals(Status.CONNECTED)) {
                History.getInstance().onEventOccurs(new BasicHistoryElement("Disconnected from command service"));
            }
        }
        NikoLog.d(Topic.ANDROID, TAG, "addConnectionInfo for: " + status);
        // CONNECTION_INIT and DISCOVERING get no snapshot, but they still update latestStatus
        // below.
        if (status != Status.CONNECTION_INIT && status != Status.DISCOVERING) {
            addSupportConnectionInfo(new SupportConnectionInfo(
                    NikoNetworkManager.getInstance().getConnectionInfo(), NikoNetworkManager.getConnectionType(),
                    status,
                    null));
        }
        latestStatus = status;
    }

    /**
     * These listener callbacks are ignored by History.
     */
    public void onAlarmReceived(int id, int type, String message) {

    }

    public void onCommandResult(int commandId, int what, Bundle data) {

    }

    public void onCommandProgressed(int commandId, int what, float progress) {

    }

    public void onExecutingTasksChanged(int count) {

    }

    @Override
    public String toString() {
        return this.historyElements.toString();
    }

    /**
     * Returns the buffer's cloned() result, not the live buffer that keeps receiving events.
     */
    public CircularBuffer<IHistoryElement> getHistoryList() {
        return historyElements.cloned();
    }

    /**
     * Reads the persisted call lines on the caller's thread; as HistoryCacheManager.getSavedFile
     * shows, this also rewrites the file.
     */
    public List<String> getCallHistory() {
        return mHistoryCacheManager.getSavedFile();
    }

    /**
     * Stores latestConnection even when IS_TOUCH suppresses logging, so gateway events can still
     * extend it.
     */
    protected void addSupportConnectionInfo(SupportConnectionInfo connection) {
        latestConnection = connection;
        addHistoryElement(connection);
    }

    protected void addHistoryElement(IHistoryElement element) {
        if (!BuildConfig.IS_TOUCH) {
            historyElements.add(element);
        }
    }

    /**
     * Copies the latest snapshot with the gateway attached; with no prior snapshot, a marker line
     * is logged instead.
     */
    public void onGatewayFound() {
        NikoLog.d(TAG, "onGatewayFound()");
        History.getInstance()
                .onEventOccurs(new BasicHistoryElement("Gateway found: " +
                        NikoNetworkManager.getInstance().getGatewayFinderEvent().name));

        if (latestConnection != null) {
            addSupportConnectionInfo(new SupportConnectionInfo(latestConnection,
                    NikoNetworkManager.getInstance().getGatewayFinderEvent())
            );
        } else {
            addHistoryElement(new BasicHistoryElement("*** Gateway found but no connection history *** " +
                    NikoNetworkManager.getInstance().getGatewayFinderEvent().name));
        }
    }

    public void onEventOccurs(BasicHistoryElement element) {
        if (!BuildConfig.IS_TOUCH) {
            historyElements.add(element);
        }
    }

    public void onCallReceived(CallHistoryElement element) {
        if (!BuildConfig.IS_TOUCH) {
            callHistory.add(element);
            addToCache(element);
        }
    }

    /**
     * Each call cancels every pending message and schedules a write 3000 ms later, so a burst of
     * calls produces one write 3 seconds after the last call.
     */
    private void addToCache(IHistoryElement toAdd) {
        final String element = toAdd.getPrintableString(SupportInfo.DATE_FORMAT);
        mHistoryCacheManager.add(element);

        //schedule saving on disk
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs at background priority; any Throwable is printed so a failed write does
                    // not propagate out of the handler.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    mHistoryCacheManager.writeFile();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    public SupportConnectionInfo getLatestConnection() {
        return latestConnection;
    }

    /*
     * A local listener of a service discovery
     */
    @Override
    public void serviceAdded(String type, String name) {
        if (!BuildConfig.IS_TOUCH) {
            mDiscoveredNetworkDevices.add(new DiscoveredNetworkDevice(type, name));
            mDiscoveryHistoryLogs.add(new BasicHistoryElement("Service added: " + type + ", " + name));
        }
    }

    @Override
    public void serviceResolved(String type, String name) {
    }

    @Override
    public void serviceRemoved(String type, String name) {
        if (!BuildConfig.IS_TOUCH) {
            // Removal relies on DiscoveredNetworkDevice.equals and removes the first pair with the
            // same type and name.
            mDiscoveredNetworkDevices.remove(new DiscoveredNetworkDevice(type, name));
            mDiscoveryHistoryLogs.add(new BasicHistoryElement("Service removed: " + type + ", " + name));
        }
    }

    /**
     * Returns the live buffer, not a copy, unlike getHistoryList.
     */
    public CircularBuffer<IHistoryElement> getDiscoveryHistoryLogs() {
        return mDiscoveryHistoryLogs;
    }

    public ArrayList<DiscoveredNetworkDevice> getDiscoveredNetworkDevices() {
        return mDiscoveredNetworkDevices;
    }
}
