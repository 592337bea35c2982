/*
 * Chooses which command service the app binds to (local, remote or simulator) and reacts to
 * discovery results, screen on/off, network changes and service status reports by starting,
 * restarting or tearing down that binding. A process-wide singleton created by init holds the
 * current service class, its last known status and the static connection type. Every status
 * report, reschedule and network change passes through handleConnectionStatus, which updates that
 * state and then tells all messenger listeners. A local connection runs startLocalDiscovering,
 * then onDiscovered, then connectToCommandService, and finally CommandServiceMessenger.create; the
 * service's own status reports come back through onCommandServiceStatusChanged. Errors go to
 * holder listeners, and the last error other than START_CONNECTION_UI is kept so later non-forced
 * discovery can be skipped until it is cleared.
 */
package be.quanovik.homecontrol.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.commands.GetLiveCommand;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.asynctasks.local.DiscoveringAsyncTask;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.service.LocalCommandService;
import be.quanovik.homecontrol.commandservice.service.NhcManager;
import be.quanovik.homecontrol.commandservice.service.RemoteCommandService;
import be.quanovik.homecontrol.commandservice.service.SimulatorCommandService;
import be.quanovik.homecontrol.commandservice.service.SystemInfoCallback;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger.CommandServiceMessengerListener;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.interfaces.CommandServiceHolder;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.HomeControlSystem;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayFinderEvent;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.pns.model.SubscribeAsyncTask;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.tasks.ResetApplicationTask;
import be.quanovik.homecontrol.upgrade.api.ApiService;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import mobi.zennotix.utils.Connectivity;
import mobi.zennotix.utils.StringUtils;

/**
 * Entry point of the network module.
 */

public class NikoNetworkManager implements CommandServiceMessengerListener, CommandServiceHolder, ResetApplicationTask.OnResetApplicationListener, ConnectionInfoChangeListener, SystemInfoCallback
{
	// Constants
	public static final int NO_CHANNEL = -1;
	private static final String TAG = "NikoNetworkManager";
	/**
	 * Message code for the main handler; on receipt it disconnects only if no messenger listener
	 * is registered at that moment.
	 */
	private static final int MSG_DISCONNECT_COMMAND_SERVICE = 0;

	/**
	 * Kept in step with commandServiceClass by generateConnectionType, and also set ahead of
	 * binding by connectRemotely, connectToSimulator and startLocalDiscovering.
	 */
	public enum CONNECTION_TYPE {LOCAL, REMOTE, SIMULATOR, NONE}

	// Variables
	protected static NikoNetworkManager instance;
	/**
	 * Set true in connectToCommandService() just before binding and cleared in
	 * startCommandService; while true, connectToCommandService(Class) returns without doing
	 * anything.
	 */
	public static boolean isConnectingToService;
	public static boolean retryLocal;
	/**
	 * Iterated under a lock on this list in setConnectionInfo; the manager registers itself here
	 * in init, so its own onConnectionInfoChange runs on every real change.
	 */
	protected final List<ConnectionInfoChangeListener> connectionInfoChangeListeners;
	protected Context context;
	protected Class<? extends AbstractCommandService> commandServiceClass;
	/**
	 * Status that was current before the latest service report, saved in
	 * onCommandServiceStatusChanged.
	 */
	protected AbstractCommandService.Status commandServiceStatusPrev;
	/**
	 * Written by service reports and also locally (DISCOVERING, DISCOVERED, DISCONNECTED,
	 * STOPPED), so startLocalDiscovering can tell that a discovery is already running.
	 */
	protected AbstractCommandService.Status commandServiceStatus;
	/**
	 * startCommandService creates the service only while this is true;
	 * disconnectFromCommandService sets it back to true.
	 */
	protected boolean shouldReloadCommandService = true;
	/**
	 * Cached once the acceptance preference has been read as true, so later registrations skip the
	 * preference lookup.
	 */
	protected boolean isNikoTacAccepted = false;
	/**
	 * Static so the static isIn...Mode helpers can read it without the instance.
	 */
	public static CONNECTION_TYPE connectionType = CONNECTION_TYPE.NONE;
	/**
	 * Connection info from before the latest change; while it is null, onConnectionInfoChange only
	 * logs and starts nothing.
	 */
	protected ConnectionInfo prevConnectionInfo;
	protected ConnectionInfo connectionInfo;
	/**
	 * Last gateway seen; onGatewayFound replaces it only when the address or name differs.
	 */
	protected GatewayFinderEvent gatewayFinderEvent;
	protected SharedPreferences mNikoSharedPreferences;
	// command service
	private CommandServiceMessenger commandServiceMessenger;
	/**
	 * Listeners for status, results, progress and alarms; an empty list is the condition for the
	 * MSG_DISCONNECT_COMMAND_SERVICE handler to disconnect.
	 */
	private final List<CommandServiceMessengerListener> commandServiceMessengerListeners;
	private final List<CommandServiceHolderListener> commandServiceHolderListeners;
	/**
	 * Last holder error other than START_CONNECTION_UI; while it holds a real error, non-forced
	 * CONNECTION_INIT skips local discovery on non-touch builds.
	 */
	private CommandServiceHolderListener.CommandServiceHolderError mLastCommandServiceHolderError;
	private int[] currentOngoingCommandList;
	private HashSet<Integer> currentRunningCommands = new HashSet<>();
	// Handler
	protected Handler handler;
	/**
	 * Registered in the constructor for screen on and off only; it switches the rerun scheduler
	 * between foreground and background scheduling.
	 */
	protected BroadcastReceiver screenLockBroadcastReceiver;
	protected FlowReRunScheduler mFlowRerunScheduler;

	// ----------------------------------------------------
	// >> Constructor/Cleanup

	/**
	 * Initial Flow Re-Run at app start
	 * Screen ON Foreground Flow Re-Run
	 * Screen OFF Background Flow Re-Run
	 */
	@SuppressLint("HandlerLeak")
	private NikoNetworkManager(final Context context)
	{
		BusProvider.getBus().register(this);
		// Store context variable
		this.context = context;

		commandServiceMessengerListeners = new ArrayList<CommandServiceMessengerListener>();
		commandServiceHolderListeners = new ArrayList<CommandServiceHolderListener>();
		connectionInfoChangeListeners = new ArrayList<ConnectionInfoChangeListener>();
		// Local is the default target, and the status starts as STOPPED, so the first registration
		// can start a connection attempt.
		commandServiceClass = LocalCommandService.class;
		commandServiceStatus = AbstractCommandService.Status.STOPPED;
		shouldReloadCommandService = true;
		shouldReloadCommandService = true;

		// Prepare shared preferences
		mNikoSharedPreferences = ResourceUtils.getNikoSharedPreferences(context);

		// Prepare handler
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// The listener count is checked when the message is handled, not when it is sent,
				// so a listener that registers in between keeps the service bound.
				if (msg.what == MSG_DISCONNECT_COMMAND_SERVICE)
				{
					if (commandServiceMessengerListeners.size() == 0)
					{
						NikoLog.d(TAG, "MSG_DISCONNECT_COMMAND_SERVICE");
						disconnectFromCommandService();
					}
				}
			}
		};

		// Screen off moves the scheduler to background rescheduling and screen on moves it to
		// foreground; both modes end in handleBackgroundSchedule through the callback below.
		screenLockBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					{
						Logger.log("NikoNetworkManager", "ACTION_SCREEN_OFF");

						mFlowRerunScheduler.doBackgroundReschedule();
					}
					else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
					{
						Logger.log("NikoNetworkManager", "ACTION_SCREEN_ON");
						mFlowRerunScheduler.doForegroundReschedule();
					}
				}
			}
		};

		final IntentFilter screenLockBroadcastFilter = new IntentFilter();
		screenLockBroadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenLockBroadcastFilter.addAction(Intent.ACTION_SCREEN_ON);

		context.registerReceiver(screenLockBroadcastReceiver, screenLockBroadcastFilter);

		// A Handler built without a Looper posts to the constructing thread's looper, so scheduler
		// callbacks from any thread run handleBackgroundSchedule on that thread.
		final Handler backgroundScheduleHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				handleBackgroundSchedule();
			}
		};

		// Both callbacks send the same empty message, so a foreground or a background reschedule
		// triggers the same handleBackgroundSchedule work.
		mFlowRerunScheduler = FlowReRunScheduler.createInstance(context, new FlowReRunSchedulerCallback()
		{
			@Override
			public void onBackgroundReScheduleHappened()
			{
				backgroundScheduleHandler.sendEmptyMessage(0);
			}

			@Override
			public void onForegroundReScheduleHappened()
			{
				backgroundScheduleHandler.sendEmptyMessage(0);
			}
		});

		// Starts the scheduler at once, so a connection check runs without waiting for a screen
		// event.
		mFlowRerunScheduler.doForegroundReschedule();
	}

	/**
	 * Builds the singleton on the first call with a non-null context. It registers the Wi-Fi RSSI
	 * and scan receiver, then History as a messenger listener (with stopConnection false, which
	 * can already start a local attempt), then History and this instance as connection-info
	 * listeners. Each call then refreshes connection info. On the first call prevConnectionInfo is
	 * still null, so onConnectionInfoChange only logs.
	 */
	public static NikoNetworkManager init(Context context)
	{
		if (instance == null && context != null)
		{
			// Create wifi receiver
			final IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			context.registerReceiver(new NetworkReceiver(), filter);

			instance = new NikoNetworkManager(context);
			instance.registerCommandServiceMessengerListener(History.getInstance(), false);
			instance.registerConnectionInfoChangeListener(History.getInstance());
			instance.registerConnectionInfoChangeListener(instance);
		}

		instance.setConnectionInfo(ConnectionInfoHelper.create(context));

		return instance;
	}

	/**
	 * Returns null until init has created the instance.
	 */
	public static NikoNetworkManager getInstance()
	{
		return NikoNetworkManager.instance;
	}

	// ----------------------------------------------------
	// >> Interface usage

	public synchronized void registerCommandServiceHolderListener(CommandServiceHolderListener listener)
	{
		// Ignores duplicates, so registering twice still gives one callback per event.
		if (!commandServiceHolderListeners.contains(listener))
			commandServiceHolderListeners.add(listener);
	}

	public synchronized void unregisterCommandServiceHolderListener(CommandServiceHolderListener listener)
	{
		commandServiceHolderListeners.remove(listener);
	}

	/**
	 * Adds the listener (no duplicates) and may then start a connection. stopConnection true only
	 * registers. Example with status STOPPED on Wi-Fi: the connection UI is requested and a local
	 * CONNECTION_INIT starts discovery. On mobile data only, with Local as the class, the class is
	 * cleared, the type becomes NONE, the current connection is re-checked and an error such as
	 * REMOTE_NO_LOGIN_CREDENTIALS may be broadcast.
	 */
	public synchronized void registerCommandServiceMessengerListener(CommandServiceMessengerListener listener, boolean stopConnection)
	{
		Log.d(TAG, "registerCommandServiceMessengerListener - " + listener.getClass().toString());

		if (!commandServiceMessengerListeners.contains(listener))
			commandServiceMessengerListeners.add(listener);

		//Prevent background scan popup to appear if NikoTac is not accepted by the User
		if (!BuildConfig.IS_TOUCH && !isNikoTacAccepted)
		{
			// The listener was already added above, so it still receives notifications even though
			// no connection is started.
			if (!mNikoSharedPreferences.getBoolean("niko_tacaccepted", false))
			{
				isNikoTacAccepted = false;
				Log.w(TAG, "TAC is not accepted, return...");
				return;
			}
			else
			{
				isNikoTacAccepted = true;
				Log.d(TAG, "TAC is accepted...");
			}
		}

		NikoLog.d(Topic.NETWORK, TAG, "commandServiceStatus: " + (commandServiceStatus));

		if (Connectivity.hasConnection(context))
		{
			// Acts only when nothing is in progress or connected; a DISCOVERING or CONNECTED
			// status leaves the binding alone.
			if (commandServiceStatus == null || commandServiceStatus == AbstractCommandService.Status.DISCONNECTED || commandServiceStatus == AbstractCommandService.Status.STOPPED)
			{
				if (!stopConnection)
				{
					startConnectionUI();
					if (Connectivity.hasWIFIConnection(context) || RemoteCommandUtils.hasEthernetConnection(context) || BuildConfig.IS_TOUCH)
					{
						handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, false);
					}
					else if (commandServiceClass == LocalCommandService.class)
					{
						commandServiceClass = null;
						connectionType = CONNECTION_TYPE.NONE;
						checkCurrentConnection();
						detectErrorAndBroadcast();
					}
				}
			}
		}
	}

	/**
	 * Central state machine. In order it requests the connection UI, resets live energy on
	 * CONNECTED, leaves simulator mode when another service reports, applies per-class rules, then
	 * notifies every messenger listener. Local DISCONNECTED and STOPPED call this method again
	 * with CONNECTION_INIT. Listeners therefore first receive CONNECTION_INIT from the inner call
	 * and then the original status from the outer call.
	 */
	protected synchronized void handleConnectionStatus(Class<? extends AbstractCommandService> commandService, AbstractCommandService.Status status, boolean forceUpdate)
	{
		NikoLog.d(Topic.NETWORK, TAG, "handleConnectionStatus: commandService: " + commandService + ", status:" + status + ",connectionType: " + connectionType);

		// Non-touch builds show the connection UI for every non-connected local state; touch
		// builds never get this prompt from here.
		if (!BuildConfig.IS_TOUCH
				&& (status == AbstractCommandService.Status.DISCONNECTED ||
				status == AbstractCommandService.Status.STOPPED ||
				status == AbstractCommandService.Status.CONNECTION_INIT)
				)
		{
			startConnectionUI();
		}

		if (status == AbstractCommandService.Status.CONNECTED)
		{
			// Runs on CONNECTED from any service class, including remote and simulator.
			EnergyLiveBroadcaster.reset();
		}

		// Leave simulator mode when another service reports its status
		if (commandService != SimulatorCommandService.class)
		{
			// Also fires for a null class and for the DISCOVERING report from
			// startLocalDiscovering, so starting local discovery always drops a simulator binding.
			if (isInSimulatorMode())
				disconnectFromCommandService();
		}

		// Localcommandservice
		if (commandService == LocalCommandService.class)
		{
			switch (status)
			{
				case CONNECTED:
					connectionType = CONNECTION_TYPE.LOCAL;

					break;

				// Drops the binding (except on touch builds) and immediately retries discovery
				// through CONNECTION_INIT with the same forceUpdate.
				case DISCONNECTED:
					if (!BuildConfig.IS_TOUCH)
						disconnectFromCommandService();
					handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, forceUpdate);
					break;

				case CONNECTION_INIT:
					// Skipped while the simulator is the chosen class unless forced; that return
					// also skips the listener notification at the end.
					if (!(commandServiceClass == SimulatorCommandService.class) || forceUpdate)
					{
						ConnectivityLogger.logLine("LOCAL_DISCOVERY", "ENTRY");
						// Needs Ethernet or Wi-Fi, plus either a touch build, no stored error,
						// START_CONNECTION_UI, or forceUpdate. Example: after DISCOVERING_FAILS
						// has been stored, a plain CONNECTION_INIT skips discovery, while
						// startLocalConnection clears the error and forces it.
						if ((RemoteCommandUtils.hasEthernetConnection(context) || RemoteCommandUtils.hasWifiConnection(context)) &&
								(BuildConfig.IS_TOUCH || mLastCommandServiceHolderError == null || mLastCommandServiceHolderError == CommandServiceHolderListener.CommandServiceHolderError.START_CONNECTION_UI || forceUpdate))
						{
							ConnectivityLogger.logLine("LOCAL_DISCOVERY", "WIFI ENABLED");
							startLocalDiscovering();
						}
						else
						{
							if (!RemoteCommandUtils.hasWifiConnection(context))
								ConnectivityLogger.logLine("LOCAL_DISCOVERY", "NO WIFI");
							NikoLog.w(Topic.NETWORK, TAG, "mLastCommandServiceHolderError already detected: " + mLastCommandServiceHolderError + ", skip discovery...");
						}
					}
					else
					{
						NikoLog.w(Topic.NETWORK, TAG, "Already connected with simulator mode, skip discovery...");
						return;
					}

					break;

				// Handled like DISCONNECTED: unbind on non-touch builds, then retry discovery.
				case STOPPED:
					if (!BuildConfig.IS_TOUCH)
						disconnectFromCommandService();
					handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, forceUpdate);
					break;

			}
		}

		// Remotecommandservice
		else if (commandService == RemoteCommandService.class)
		{
			switch (status)
			{
				case CONNECTED:
					connectionType = CONNECTION_TYPE.REMOTE;

					NikoLog.d(Topic.NETWORK, TAG, "Should enable PNS ? " + PnsSharedPref.getShouldBeEnabled(context));
					NikoLog.d(Topic.NETWORK, TAG, "Already Subscribed to " + PnsSharedPref.getSubscribedTopics(context));
					// A remote connection starts the push subscription task only when the stored
					// preference asks for it.
					if (PnsSharedPref.getShouldBeEnabled(context))
					{
						// Enable PNS
						new SubscribeAsyncTask(context).execute();
					}

					break;

				case DISCONNECTED:
					// Clearing the class means later reschedules replay a null class, which does
					// not reconnect remotely.
					commandServiceClass = null;
					connectionType = CONNECTION_TYPE.NONE;
					ConnectivityLogger.logLine("REMOTE_LOGIN", "EXIT");
					break;
			}
		}

		// Simulatorcommandservice
		else if (commandService == SimulatorCommandService.class)
		{
			switch (status)
			{
				case CONNECTED:
					connectionType = CONNECTION_TYPE.SIMULATOR;
					break;

				case DISCONNECTED:
					// Same clean-up as remote: no chosen class and type NONE after the simulator
					// disconnects.
					commandServiceClass = null;
					connectionType = CONNECTION_TYPE.NONE;
					ConnectivityLogger.logLine("DEMO_MODE", "EXIT");
					break;

			}
		}

		else if (commandService == null && !(RemoteCommandUtils.hasWifiConnection(context)))
		{
			ConnectivityLogger.logLine("LOCAL_DISCOVERY", "NO WIFI");
		}

		// Notify!
		for (CommandServiceMessengerListener ear : commandServiceMessengerListeners)
		{
			android.util.Log.d("LISTENERS", "first element = " + ear.getClass().getSimpleName());
			// Every listener gets each status, including DISCOVERING and DISCOVERY_TIMEOUT, which
			// have no case in the per-class switches.
			ear.onCommandServiceStatusChanged(commandService, status);
		}
	}

	/**
	 * Runs on the handler thread for each reschedule. In local or NONE mode, a CONNECTED service
	 * is asked to announce the reschedule. Any other status replays the current class and status
	 * with forceUpdate true. Example: Local plus DISCONNECTED leads to unbind and a forced
	 * CONNECTION_INIT, so discovery runs even with a stored error.
	 */
	protected void handleBackgroundSchedule()
	{
		// In Remote or Simulated mode the registered commandServiceMessengerListeners are not required
		if (isInRemoteMode() || isInSimulatorMode())
			return;

		// Send BackgroundRescheduleHappened only when CommandServiceStatus.Connected

		NikoLog.d(Topic.UI_UPDATE, TAG, "handleBackgroundSchedule()");

		switch (commandServiceStatus)
		{
			case CONNECTED:
				if (commandServiceMessenger != null)
					commandServiceMessenger.sendOnConnectionFlowRescheduleHappened();
				break;

			default:
				handleConnectionStatus(commandServiceClass, commandServiceStatus, true);
				break;
		}
	}

	/**
	 * Broadcast only; notifyCommandServiceHolderListeners never stores START_CONNECTION_UI as the
	 * last error.
	 */
	protected void startConnectionUI()
	{
		NikoLog.d(Topic.UI_UPDATE, TAG, "startConnectionUI()");

		notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError.START_CONNECTION_UI);
	}
	// ----------------------------------------------------
	// >> Manager private methods (convenience)

	protected void connectToLocalCommandService()
	{

		NikoLog.d(Topic.NETWORK, TAG, "connectToLocalCommandService() - Connect to command service - Local");
		connectToCommandService(LocalCommandService.class);
	}

	/**
	 * Marks remote mode and clears the stored error before binding, so an onDiscoveringFailed
	 * arriving meanwhile sees remote mode and returns early.
	 */
	public void connectRemotely()
	{
		NikoLog.d(Topic.NETWORK, TAG, "connectRemotely()");

		ConnectivityLogger.logLine("REMOTE_LOGIN", "ENTRY");
		ConnectivityLogger.logLineToGoogleAnalytics("REMOTE_LOGIN", "ENTRY", "APP_STATE");

		connectionType = CONNECTION_TYPE.REMOTE;
		setLastCommandServiceHolderError(null);

		// Local discovery is stopped before the remote service is bound.
		NhcManager.getInstance(context).stopDiscovering();
		connectToRemoteCommandService();
	}

	protected void setLastCommandServiceHolderError(CommandServiceHolderListener.CommandServiceHolderError error)
	{
		NikoLog.d(Topic.NETWORK, TAG, "setLastCommandServiceHolderError: " + error);
		mLastCommandServiceHolderError = error;
	}

	public CommandServiceHolderListener.CommandServiceHolderError getLastCommandServiceHolderError()
	{
		return mLastCommandServiceHolderError;
	}

	protected void connectToRemoteCommandService()
	{
		Log.d(TAG, "Connect to command service - Remote");
		connectToCommandService(RemoteCommandService.class);
	}

	/**
	 * A missing connection takes precedence over missing credentials. When both checks pass
	 * nothing is broadcast and the stored error is left unchanged.
	 */
	protected void detectErrorAndBroadcast()
	{
		NikoLog.d(Topic.NETWORK, TAG, "detectErrorAndBroadcast()");

		// Detect error
		CommandServiceHolderListener.CommandServiceHolderError error = null;

		String username = RemoteCommandUtils.getFifthplayUsername(context);
		String password = RemoteCommandUtils.getFifthplayPassword(context);

		// Check for connection
		if (!Connectivity.hasConnection(context))
			error = CommandServiceHolderListener.CommandServiceHolderError.NO_AVAILABLE_CONNECTIONS;
			// Check for credentials
		else if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password))
			error = CommandServiceHolderListener.CommandServiceHolderError.REMOTE_NO_LOGIN_CREDENTIALS;

		// Broadcast if needed
		if (error != null)
			notifyCommandServiceHolderListeners(error);
	}

	/**
	 * Stores the error before calling listeners, so a listener reading
	 * getLastCommandServiceHolderError sees the new value; START_CONNECTION_UI is the one value
	 * not stored.
	 */
	public synchronized void notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError error)
	{
		NikoLog.d(Topic.NETWORK, TAG, "notifyCommandServiceHolderListeners " + error);

		if (error != CommandServiceHolderListener.CommandServiceHolderError.START_CONNECTION_UI)
			setLastCommandServiceHolderError(error);

		for (CommandServiceHolderListener ear : commandServiceHolderListeners)
		{
			ear.onCommandServiceHolderError(error);
		}
	}

	/**
	 * Starts a local search unless one is running. Any local binding is dropped first, which sets
	 * STOPPED; the status is then set to DISCOVERING before it is reported, so a re-entrant call
	 * hits the guard above.
	 */
	protected void startLocalDiscovering()
	{
		NikoLog.d(Topic.NETWORK, TAG, "startLocalDiscovering()");

		if (commandServiceStatus == AbstractCommandService.Status.DISCOVERING)
		{
			NikoLog.w(Topic.NETWORK, TAG, "still discovering, return...");
			ConnectivityLogger.logLine("LOCAL_DISCOVERY", "ALREADY DISCOVERING");
			return;
		}

		if (commandServiceClass != null && commandServiceClass.equals(LocalCommandService.class))
			disconnectFromCommandService();

		connectionType = CONNECTION_TYPE.LOCAL;

		commandServiceStatus = AbstractCommandService.Status.DISCOVERING;
		handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.DISCOVERING, false);

		// Start searching
		final NhcManager nhcManager = NhcManager.getInstance(context);
		// The callbacks below are the only places that move the status out of DISCOVERING.
		nhcManager.startDiscovering(new DiscoveringAsyncTask.OnDiscoveringListener()
		{
			@Override
			public void onDiscovered(HomeControlSystem homeControlSystem)
			{
				NikoLog.d(Topic.NETWORK, TAG, "onDiscovered(): " + homeControlSystem);

				// Connect
				commandServiceStatus = AbstractCommandService.Status.DISCOVERED;
				connectToLocalCommandService();

				// NACS
				GatewayManager.getInstance(context).setGatewayAddress(homeControlSystem.getIpAddress().getHostAddress());

				ConnectivityLogger.logLine("LOCAL_DISCOVERY", "IP-INTERFACE FOUND SUCCESS");
				ConnectivityLogger.logLine("LOCAL_DISCOVERY", "EXIT");
			}

			@Override
			public void onDiscoveringFailed()
			{
				NikoLog.d(Topic.NETWORK, TAG, "onDiscoveringFailed()");

				// Ignored once the user has moved to remote or simulator mode, so a late failure
				// does not overwrite that state.
				if (isInRemoteMode() || isInSimulatorMode())
					return;

				// DISCONNECTED lets the next attempt pass the DISCOVERING guard. The broadcast
				// below stores DISCOVERING_FAILS, which blocks non-forced discovery on non-touch
				// builds. Touch builds report DISCONNECTED again, which starts a new discovery
				// because touch ignores the stored error.
				commandServiceStatus = AbstractCommandService.Status.DISCONNECTED;
				notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError.DISCOVERING_FAILS);
				ConnectivityLogger.logLine("LOCAL_DISCOVERY", "IP-INTERFACE NOT-FOUND AFTER 3 ATTEMPTS");
				ConnectivityLogger.logLine("LOCAL_DISCOVERY", "EXIT");

				if (BuildConfig.IS_TOUCH)
					handleConnectionStatus(
							LocalCommandService.class,
							commandServiceStatus,
							false
					);
			}

			@Override
			public void onDiscoveryTimeout()
			{
				// Only reported to listeners; commandServiceStatus stays DISCOVERING, so
				// startLocalDiscovering returns early until another status is written.
				handleConnectionStatus(
						LocalCommandService.class,
						AbstractCommandService.Status.DISCOVERY_TIMEOUT,
						false
				);
			}

			@Override
			public void onCocoIncompatibility()
			{
				// Only frees the DISCOVERING guard; no listener is notified here, unlike in
				// setCocoIncompatible.
				commandServiceStatus = AbstractCommandService.Status.DISCONNECTED;
			}
		});
	}

	// ----------------------------------------------------
	// >> Interface Methods

	public synchronized void unregisterCommandServiceMessengerListener(CommandServiceMessengerListener listener)
	{
		commandServiceMessengerListeners.remove(listener);
	}

	/**
	 * Returns early while access control still needs user consent, for a null class, or while a
	 * bind is in progress. Otherwise it records the class and tears down the old binding, which
	 * sets the type to NONE. It then derives the type from the class and binds.
	 */
	public void connectToCommandService(Class<? extends AbstractCommandService> commandServiceClass)
	{
		NikoLog.d(TAG, "connectToCommandService()");

		if (NacsManager.from(context).shouldAskUserToEnable())
		{
			Log.v(TAG, "shouldAskUserToEnable(), return...");
			return;
		}

		if (commandServiceClass == null || isConnectingToService)
		{
			Log.d(TAG, "already connected: " + isConnectingToService);
			return;
		}

		this.commandServiceClass = commandServiceClass;

		disconnectFromCommandService();

		generateConnectionType();

		connectToCommandService();

		Log.d(TAG, "Command service status changed - Custom");
	}

	/**
	 * Any class other than the three known ones leaves connectionType unchanged.
	 */
	protected void generateConnectionType()
	{
		if (commandServiceClass == null)
			connectionType = CONNECTION_TYPE.NONE;
		else if (commandServiceClass == LocalCommandService.class)
			connectionType = CONNECTION_TYPE.LOCAL;
		else if (commandServiceClass == RemoteCommandService.class)
			connectionType = CONNECTION_TYPE.REMOTE;
		else if (commandServiceClass == SimulatorCommandService.class)
			connectionType = CONNECTION_TYPE.SIMULATOR;
	}

	public Class<? extends AbstractCommandService> getConnectedCommandService()
	{
		return commandServiceClass;
	}

	/**
	 * Unbinds and restores Local as the default target for the next connection attempt.
	 */
	public void reset()
	{
		Log.v(TAG, "reset()");
		disconnectFromCommandService();
		commandServiceClass = LocalCommandService.class;
	}

	public void flushCommandQueue()
	{
		if (commandServiceMessenger != null)
			commandServiceMessenger.sendFlushMessage();
	}

	/**
	 * Binds the service stored in commandServiceClass. It creates a messenger with this manager as
	 * listener, runs the reset task with this as its callback, then creates the service. If a
	 * messenger already exists nothing happens, so callers must disconnect first to switch
	 * service.
	 */
	public void connectToCommandService()
	{
		Log.v(TAG, "connectToCommandService");

		if (NacsManager.from(context).shouldAskUserToEnable())
		{
			Log.v(TAG, "shouldAskUserToEnable(), return...");
			return;
		}

		Log.v(TAG, "commandServiceMessenger == null: " + (commandServiceMessenger == null));
		if (commandServiceMessenger == null)
		{
			// Bind the command service
			isConnectingToService = true;
			commandServiceMessenger = new CommandServiceMessenger(context, this);
			new ResetApplicationTask(context, this, false, false).execute();
			startCommandService();
		}
	}

	/**
	 * Clears the in-progress flag before checking conditions, so a failed precondition does not
	 * leave connectToCommandService(Class) blocked.
	 */
	private synchronized void startCommandService()
	{
		NikoLog.d(TAG, "startCommandService(), commandServiceMessenger != null : " + (commandServiceMessenger != null));
		NikoLog.d(TAG, "startCommandService(), commandServiceClass != null : " + (commandServiceClass != null));
		NikoLog.d(TAG, "startCommandService(), shouldReloadCommandService : " + shouldReloadCommandService);
		isConnectingToService = false;
		if (commandServiceMessenger != null && commandServiceClass != null && shouldReloadCommandService)
		{
			commandServiceMessenger.create(commandServiceClass);
			isConnectingToService = false;
		}
	}

	/**
	 * Resets type, reload flag, gateway and status even when no messenger exists. The messenger is
	 * set to null after destroy, so command calls return false until the next bind. The reset task
	 * runs without a listener here.
	 */
	public void disconnectFromCommandService()
	{
		Log.v(TAG, "disconnectFromCommandService");
		connectionType = CONNECTION_TYPE.NONE;
		shouldReloadCommandService = true;

		GatewayManager.getInstance(context).disconnectFromGateway();

		commandServiceStatus = AbstractCommandService.Status.STOPPED;

		Log.v(TAG, "commandServiceMessenger == null: " + (commandServiceMessenger == null));
		// Unbind the command service
		if (commandServiceMessenger != null)
		{
			commandServiceMessenger.destroy();
			commandServiceMessenger = null;
			new ResetApplicationTask(context, null, false, false).execute();
		}
	}

	/**
	 * With no running service this is treated as a fresh local start; otherwise the running
	 * service's class is replayed with the stored status.
	 */
	public void checkCurrentConnection()
	{
		NikoLog.d(Topic.NETWORK, TAG, "checkCurrentConnection()");
		if (AbstractCommandService.getCurrentRunningService() == null)
			handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, false);
		else
			handleConnectionStatus(AbstractCommandService.getCurrentRunningService().getClass(), commandServiceStatus, false);
	}

	/**
	 * Requires Wi-Fi or Ethernet; clearing the stored error and forcing is the path that overrides
	 * a previously stored error.
	 */
	public void startLocalConnection()
	{
		NikoLog.d(Topic.NETWORK, TAG, "startLocalConnection()");

		if (!RemoteCommandUtils.hasWifiConnection(context) && !RemoteCommandUtils.hasEthernetConnection(context))
		{
			NikoLog.d(Topic.NETWORK, TAG, "startLocalConnection() -> Stopped because no WiFi available");
			return;
		}

		setLastCommandServiceHolderError(null);
		handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, true);
	}

	/**
	 * Start a command for result.
	 *
	 * @param commandId the command id
	 * @param commandClass the subclass of command
	 */
	public boolean startCommandForResult(int commandId, Class<? extends Command> commandClass)
	{
		// False while no service is bound; otherwise the messenger's own result is returned.
		if (commandServiceMessenger == null)
		{
			NikoLog.d(TAG, "startCommandForResult : commandServiceMessenger = null");
			return false;
		}

		Logger.log(TAG, "startCommandForResult: " + commandId + " : " + commandClass.getSimpleName());


		return commandServiceMessenger.startCommandForResult(commandId, commandClass);
	}

	public boolean startCommandForResult(int commandId, Class<? extends Command> commandClass, Bundle bundle)
	{
		if (commandServiceMessenger == null)
		{
			NikoLog.d(TAG, "startCommandForResult : commandServiceMessenger = null");
			return false;
		}

		Logger.log(TAG, "startCommandForResult: " + commandId + " : " + commandClass.getSimpleName());

		return commandServiceMessenger.startCommandForResult(commandId, commandClass, bundle);
	}

	public boolean startCommandForResult(int commandId, Class<? extends Command> commandClass, Bundle bundle, Bundle extras)
	{
		if (commandServiceMessenger == null)
		{
			NikoLog.d(TAG, "startCommandForResult : commandServiceMessenger = null");
			return false;
		}

		Logger.log(TAG, "startCommandForResult: " + commandId + " : " + commandClass.getSimpleName());

		return commandServiceMessenger.startCommandForResult(commandId, commandClass, bundle, extras);
	}

	/**
	 * False while no service is bound; otherwise the messenger's answer.
	 */
	public boolean cancelCommand(int commandId)
	{
		if (commandServiceMessenger == null)
		{
			NikoLog.d(TAG, "cancelCommand : commandServiceMessenger = null");
			return false;
		}
		return commandServiceMessenger.cancelCommand(commandId);
	}

	public boolean cancelAllCommand()
	{
		if (commandServiceMessenger == null)
		{
			NikoLog.d(TAG, "cancelAllCommand : commandServiceMessenger = null");
			return false;
		}
		return commandServiceMessenger.cancelAllCommand();
	}

	/**
	 * Passes the messenger's executing-task count to every messenger listener.
	 */
	public void onExecutingTasksChanged(int nbExecutingTasks)
	{
		Logger.log("SOCKET_Queue", nbExecutingTasks + " tasks executing");

		for (CommandServiceMessengerListener ear : commandServiceMessengerListeners)
		{
			ear.onExecutingTasksChanged(nbExecutingTasks);
		}
	}

	/**
	 * Listeners see the result first; ids 0 and 6 then trigger extra manager-level work.
	 */
	public synchronized void onCommandResult(int commandId, int resultCode, Bundle data)
	{
		for (CommandServiceMessengerListener ear : commandServiceMessengerListeners)
		{
			ear.onCommandResult(commandId, resultCode, data);
		}

		Log.d(TAG, "onCommandResult: " + commandId);

		// Implement some of the commandresults here globally
		switch (commandId)
		{
			case 0:
				checkSystemInfoConfigDate();
				break;

			case 6:
				// Auto refresh for global electricity energy
				refreshLive();
				break;
		}
	}

	/**
	 * Forwards only while bound; otherwise nothing is sent.
	 */
	protected void checkSystemInfoConfigDate()
	{
		Log.d(TAG, "checkSystemInfoConfigDate()");
		if (commandServiceMessenger != null)
		{
			commandServiceMessenger.sendOnSystemInfoConfigDateChanged();
		}
	}

	public void sendRefreshLocationsAndActions()
	{
		if (commandServiceMessenger != null)
			commandServiceMessenger.sendRefreshLocationsAndActions();
	}

	/**
	 * Sets the reload flag to false and then unbinds.
	 */
	public void closeEverything()
	{
		NikoLog.d(TAG, "closeEverything()");
		shouldReloadCommandService = false;
		disconnectFromCommandService();
	}

	/**
	 * Works like connectRemotely: marks simulator mode, clears the stored error, stops discovery
	 * and then binds the simulator service.
	 */
	public void connectToSimulator()
	{
		NikoLog.d(Topic.NETWORK, TAG, "connectToSimulator()");

		ConnectivityLogger.logLine("DEMO_MODE", "ENTRY");
		ConnectivityLogger.logLineToGoogleAnalytics("DEMO_MODE", "ENTRY", "APP_STATE");

		connectionType = CONNECTION_TYPE.SIMULATOR;
		setLastCommandServiceHolderError(null);

		NhcManager.getInstance(context).stopDiscovering();
		connectToCommandService(SimulatorCommandService.class);
	}

	// ----------------------------------------------------
	// >> Callbacks

	@Override
	public void onSystemInfoSuccessful(boolean isInitial)
	{
		// Check IP address for Touch
		if (BuildConfig.IS_TOUCH)
			ApiService.getInstance(null).checkIP();

		// On touch builds an IP check is requested first. With access control disabled it only
		// logs. Otherwise gateway availability is checked: success passes the current system's IP
		// to GatewayManager with the DIRECT_GW label; failure broadcasts and stores
		// GATEWAY_NOT_AVAILABLE.
		NikoLog.d(Topic.NETWORK, TAG, "onSystemInfoSuccessful(): isInitial: " + isInitial);

		// NACS mods
		// Make sure gateway is enabled
		if (!NacsManager.from(context).isNacsEnabled())
		{
			ConnectivityLogger.logLine("LOCAL_LOGIN", "ACCESS_CONTROL_DISABLED");
			return;
		}

		// Check if gateway is available
		GatewayManager.getInstance(context).checkGatewayAvailable(new GatewayAPI.GatewayAvailableListener()
		{
			@Override
			public void onGatewayAvailable(boolean success)
			{
				if (success)
				{
					NikoLog.d(Topic.NETWORK, TAG, "Gateway is available, connecting...!");

					// Pass the system's IP address to the gateway manager
					HomeControlSystem system = NhcManager.getInstance(context).getCurrentHomeControlSystem();
					GatewayManager.getInstance(context).onGatewayFound(system.getIpAddress().getHostAddress(), "DIRECT_GW");
				}
				else
				{
					NikoLog.w(Topic.NETWORK, TAG, "Gateway is NOT available!");
					NikoNetworkManager.this.notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError.GATEWAY_NOT_AVAILABLE);
				}
			}
		});
	}

	/**
	 * Looks up the current system's serial (empty if none is stored) and queries its energy
	 * channels on a background task. Each channel of type global and energy electricity becomes
	 * the broadcaster's global channel and gets command 11, with the same bundle passed as
	 * arguments and extras. If several channels match, the last one read stays set; if none match,
	 * NO_CHANNEL is set.
	 */
	private void refreshLive()
	{
		NikoLog.d(Topic.NETWORK, TAG, "refreshLive()");

		final Context ctx = Application.getContext();
		final String system = ResourceUtils.getNhcSharedPreferences(ctx).getString("nhc_serial", "");

		final AsyncTask<Void, Void, Void> retrieveGlobalEnergyChannel = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				Cursor c = ctx.getContentResolver().query(
						EnergyChannelsContentProvider.CONTENT_URI,
						null,
						"system = ?", new String[]{
								system
						},
						"energy ASC, type ASC"
				);

				boolean foundElectricityGlobal = false;

				// An empty result skips the loop, so foundElectricityGlobal stays false and
				// NO_CHANNEL is set below.
				if (c.getCount() > 0)
				{
					NikoLog.d(Topic.NETWORK, TAG, "Found " + c.getCount() + " energy channels");

					c.moveToFirst();
					do
					{
						EnergyChannel channel = new EnergyChannel();
						channel.constructFromCursor(c);
						NikoLog.d(Topic.NETWORK, TAG, "Energy channel found with id " + channel.getId() + " and name " + channel.getName());
						if (channel.getType() == EnergyChannel.TYPE_GLOBAL && channel.getEnergy() == EnergyChannel.ENERGY_ELECTRICITY)
						{
							// Global electricity channel
							NikoLog.d(Topic.NETWORK, TAG, "Found  global electricity energy channel with id " + channel.getId());

							EnergyLiveBroadcaster.setChannelGlobal(channel.getId());

							Bundle bundle = GetLiveCommand.createGetLiveBundle(channel.getId(),
									false
							);
							NikoNetworkManager.getInstance()
									.startCommandForResult(
											11,
											GetLiveCommand.class,
											bundle,
											bundle
									);
							foundElectricityGlobal = true;
						}
					}
					while (c.moveToNext());
				}
				c.close();

				if (!foundElectricityGlobal)
				{
					EnergyLiveBroadcaster.setChannelGlobal(NO_CHANNEL);
				}

				return null;
			}
		};
		retrieveGlobalEnergyChannel.execute();
	}

	/**
	 * The status becomes DISCONNECTED and SYSTEMINFO_FAILED is stored, so non-forced discovery is
	 * skipped on non-touch builds until the error is cleared.
	 */
	@Override
	public void onSystemInfoFailed()
	{
		NikoLog.d(Topic.NETWORK, TAG, "onSystemInfoFailed()");

		commandServiceStatus = AbstractCommandService.Status.DISCONNECTED;
		notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError.SYSTEMINFO_FAILED);
	}

	/**
	 * COCO DETECTION
	 */
	public void setCocoIncompatible(boolean isCoco)
	{

		// True stops all reschedules and stores COCO_FORBIDEN. False restarts foreground
		// scheduling and clears the stored error only if it is COCO_FORBIDEN, so other errors
		// stay.
		if (isCoco)
		{
			mFlowRerunScheduler.stop();
			this.notifyCommandServiceHolderListeners(CommandServiceHolderListener.CommandServiceHolderError.COCO_FORBIDEN);
		}
		else
		{
			mFlowRerunScheduler.doForegroundReschedule();
			if (mLastCommandServiceHolderError == CommandServiceHolderListener.CommandServiceHolderError.COCO_FORBIDEN)
				mLastCommandServiceHolderError = null;
		}
	}

	// ----------------------------------------------------
	// >> Getters/setters

	@Override
	public void onResetApplicationFinished(boolean success)
	{

	}

	/**
	 * Reads the static type, so it works before init and without an instance.
	 */
	public static boolean isInRemoteMode()
	{
		return connectionType == CONNECTION_TYPE.REMOTE;
	}

	public static boolean isInSimulatorMode()
	{
		return connectionType == CONNECTION_TYPE.SIMULATOR;
	}

	public static boolean isInLocalMode()
	{
		return connectionType == CONNECTION_TYPE.LOCAL;
	}

	public static boolean isNotConnected()
	{
		return connectionType == CONNECTION_TYPE.NONE;
	}

	public static CONNECTION_TYPE getConnectionType()
	{
		return connectionType;
	}

	public AbstractCommandService.Status getCommandServiceStatus()
	{
		return commandServiceStatus;
	}

	/**
	 * Saves the previous and new status before dispatch, so the methods called from
	 * handleConnectionStatus read the new status.
	 */
	@Override
	public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandClazz, AbstractCommandService.Status commandStatus)
	{
		NikoLog.d(Topic.NETWORK, TAG, "onCommandServiceStatusChanged - class: " + commandClazz + ", " + commandStatus.toString());

		commandServiceStatusPrev = commandServiceStatus;
		commandServiceStatus = commandStatus;

		handleConnectionStatus(commandClazz, commandStatus, false);
	}

	/**
	 * Forwards each alarm to every messenger listener in registration order.
	 */
	@Override
	public void onAlarmReceived(int id, int type, String message)
	{
		NikoLog.d(Topic.UI_UPDATE, TAG, "onAlarmReceived(" + id + "," + type + "): " + message);

		for (CommandServiceMessengerListener ear : commandServiceMessengerListeners)
			ear.onAlarmReceived(id, type, message);
	}

	/**
	 * Forwards progress unchanged to every messenger listener.
	 */
	@Override
	public void onCommandProgressed(int commandId, int what, float progress)
	{
		for (CommandServiceMessengerListener ear : commandServiceMessengerListeners)
			ear.onCommandProgressed(commandId, what, progress);
	}

	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}

	/**
	 * When equals reports the same connection, only a Wi-Fi QUALITY change updates the field and
	 * fires onWifiQualityChange; nothing else is stored. A different connection (including the
	 * first one, since equals(null) is false) shifts the current value into prevConnectionInfo
	 * before listeners run.
	 */
	public void setConnectionInfo(ConnectionInfo connectionInfo)
	{

		if (connectionInfo.equals(this.connectionInfo))
		{
			if (connectionInfo.TYPE == ConnectivityManager.TYPE_WIFI && connectionInfo.QUALITY != this.connectionInfo.QUALITY)
			{
				NikoLog.d(Topic.NETWORK, getClass().getSimpleName(), "ConnectionInfoChanged to " + connectionInfo);
				this.connectionInfo = connectionInfo;
				for (ConnectionInfoChangeListener ear : connectionInfoChangeListeners)
				{
					ear.onWifiQualityChange(connectionInfo);
				}
			}
			return;
		}

		NikoLog.d(Topic.NETWORK, getClass().getSimpleName(), "ConnectionInfo changed to " + connectionInfo);

		prevConnectionInfo = this.connectionInfo;
		this.connectionInfo = connectionInfo;
		// The index loop runs under the list's monitor, which the synchronized register and
		// unregister methods do not take.
		synchronized (connectionInfoChangeListeners)
		{
			for (int i = 0; i < connectionInfoChangeListeners.size(); i++)
			{
				connectionInfoChangeListeners.get(i).onConnectionInfoChange(connectionInfo);
			}
		}

	}

	/**
	 * Logs the network kind (-1 means none). It then acts only if a previous value exists and
	 * differs. Example: switching from mobile to Wi-Fi stores wifi_mode true, clears the error and
	 * starts a local CONNECTION_INIT that is not blocked. Switching from Wi-Fi to mobile on a
	 * non-touch build reports local DISCONNECTED, which unbinds and skips discovery for lack of
	 * Wi-Fi.
	 */
	@Override
	public void onConnectionInfoChange(ConnectionInfo connectionInfo)
	{
		NikoLog.d(Topic.NETWORK, TAG, "onConnectionInfoChange(): " + connectionInfo);
		String connectionInfoStr = null;

		switch (connectionInfo.TYPE)
		{

			case ConnectivityManager.TYPE_WIFI:
				connectionInfoStr = "Device is connected via WiFi with SSID " + connectionInfo.NAME;
				break;

			case ConnectivityManager.TYPE_ETHERNET:
				connectionInfoStr = "Device is connected to Ethernet";
				break;

			case ConnectivityManager.TYPE_MOBILE:
				connectionInfoStr = "Device is connected via Mobile Network " + connectionInfo.NAME;
				break;

			// Not connected
			case -1:
				connectionInfoStr = "Device is not connected to any network";
				break;
		}

		if (connectionInfoStr != null)
			ConnectivityLogger.logLine("", connectionInfoStr);


		if (!connectionInfo.equals(prevConnectionInfo) && prevConnectionInfo != null)
		{

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			// Check Wifi or Ethernet
			if (connectionInfo.TYPE == ConnectivityManager.TYPE_WIFI || connectionInfo.TYPE == ConnectivityManager.TYPE_ETHERNET)
			{
				editor.putBoolean("wifi_mode", true).commit();
				NikoLog.d(Topic.NETWORK, TAG, "onConnectionInfoChange() should discover...");
				setLastCommandServiceHolderError(null);
				handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.CONNECTION_INIT, false);
			}
			else
			{
				// Disconnect from command service (and gateway!)
				if (!BuildConfig.IS_TOUCH)
					handleConnectionStatus(LocalCommandService.class, AbstractCommandService.Status.DISCONNECTED, false);

				editor.putBoolean("wifi_mode", false).commit();
			}

		}
	}

	/**
	 * Ignores duplicates, like the other register methods.
	 */
	public synchronized void registerConnectionInfoChangeListener(ConnectionInfoChangeListener listener)
	{
		if (!connectionInfoChangeListeners.contains(listener))
			connectionInfoChangeListeners.add(listener);
	}

	/**
	 * Wi-Fi quality changes need no action from the manager itself.
	 */
	@Override
	public void onWifiQualityChange(ConnectionInfo connectionInfo)
	{

	}

	public synchronized void unregisterConnectionInfoChangeListener(ConnectionInfoChangeListener listener)
	{
		this.connectionInfoChangeListeners.remove(listener);
	}

	public GatewayFinderEvent getGatewayFinderEvent()
	{
		return gatewayFinderEvent;
	}

	/**
	 * Compares address and name with the stored event; only a new gateway replaces it and notifies
	 * History, so repeated reports of the same gateway are dropped.
	 */
	public void onGatewayFound(GatewayFinderEvent event)
	{
		if (gatewayFinderEvent == null || !event.address.equals(gatewayFinderEvent.address) || !event.name.equals(gatewayFinderEvent.name))
		{
			gatewayFinderEvent = event;
			History.getInstance().onGatewayFound();
		}
	}
}
