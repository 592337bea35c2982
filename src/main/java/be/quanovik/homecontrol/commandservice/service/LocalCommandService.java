/*
 * Runs a foreground service that holds a TCP socket to the local home controller and executes
 * commands over it. onStartCommand starts a ConnectingAsyncTask unless a connection is already
 * active. onConnected opens a writer and reader on the socket, starts a ReadingAsyncTask and
 * requests the initial system info. Incoming objects with a cmd key go to responseQueue, where
 * executeCommand waits up to the command's timeout; event objects go to handleEvent. The system
 * info result triggers either the start-up sequence or a retry, and resetService closes tasks,
 * socket, streams and pending replies.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.activities.common.service.OngoingNotificationHandler;
import be.quanovik.homecontrol.commands.GetSystemInfoCommand;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.asynctasks.local.ConnectingAsyncTask;
import be.quanovik.homecontrol.commandservice.asynctasks.local.ReadingAsyncTask;
import be.quanovik.homecontrol.commandservice.utils.CommandMessageHelper;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.commandservice.utils.LocalCommandUtils;
import be.quanovik.homecontrol.energy.CancelLineEvent;
import be.quanovik.homecontrol.models.HomeControlSystem;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.zennotix.api.utils.Utils;
import mobi.zennotix.utils.IOUtils;

public class LocalCommandService extends AbstractCommandService implements ConnectingAsyncTask.OnConnectingListener,
		ReadingAsyncTask.OnReadingListener,
		CommandServiceMessenger.CommandServiceMessengerListener {

	private static final String TAG = "LocalCommandService";
	/**
	 * Incremented before each alert, so every notification gets a new id and earlier alerts are
	 * not replaced; being static, the count carries across service instances.
	 */
	private static int NOTIFICATION_ID_ALERTS = 1;
	/**
	 * Counts failed system info replies since the last fresh request; getSystemInfo resets it to
	 * 0, and onCommandResult compares it against MAX_SYSTEM_INFO_RETRY.
	 */
	protected int mSystemInfoCounter = 0;
	/**
	 * True while the outstanding system info request is the first one after connecting; it is
	 * cleared once a successful reply has been handled.
	 */
	protected boolean mIsInitialSystemInfo = false;
	public static final int MAX_SYSTEM_INFO_RETRY = 100;


	private Socket serverSocket;
	private PrintWriter out;
	private BufferedReader in;

	private ConnectingAsyncTask connectingAsyncTask;
	/**
	 * Fed by onDataReceived and drained one reply per executeCommand call.
	 */
	private final BlockingQueue<String> responseQueue;
	private ReadingAsyncTask readingAsyncTask;
	/**
	 * Set to the network manager on connect and cleared on connection failure or loss; it is told
	 * about system info success or final failure.
	 */
	protected SystemInfoCallback mSystemInfoListener;

	public LocalCommandService() {
		NikoLog.d(TAG, "init LocalCommandService");
		responseQueue = new LinkedBlockingQueue<>();
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Done at creation, so the service is in the foreground with the shared ongoing
        // notification before any connection starts.
        startForeground(101010, OngoingNotificationHandler.Companion.getInstance(getApplication()).getNotification());
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Status currentStatus = getStatus();

		// A null status counts as idle, so only null, DISCONNECTED or STOPPED start a new
		// connection; CONNECTING or CONNECTED leave the current attempt alone.
		if (currentStatus != null && currentStatus != Status.DISCONNECTED && currentStatus != Status.STOPPED) {
			NikoLog.d(Topic.NETWORK, TAG, "Connection already started...");
		} else {
			HomeControlSystem homeControlSystem = NhcManager.getInstance(getApplicationContext()).getCurrentHomeControlSystem();
			// A null current system is handled inside startConnecting, which then resets and
			// reports DISCONNECTED.
			startConnecting(homeControlSystem);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onSystemInfoConfigReceived() {

		be.quanovik.homecontrol.utils.Log.e(TAG, "onSystemInfoConfigReceived");

		// Locations and actions are reloaded only when the last system info command reported a
		// change.
		if(GetSystemInfoCommand.isChanged){
			refreshLocationsAndActions();
		}
	}

	/**
	 * Records whether this request is the initial one, but outside local mode it returns first, so
	 * mIsInitialSystemInfo keeps its old value.
	 */
	protected void getSystemInfo(boolean isInitialSystemInfo) {
		NikoLog.d(TAG,"getSystemInfo(): "+isInitialSystemInfo);
		if (!NikoNetworkManager.isInLocalMode() ) {
			NikoLog.d(TAG,"getSystemInfo(): isInLocalMode = " + NikoNetworkManager.isInLocalMode());
			return;
		}
		mIsInitialSystemInfo = isInitialSystemInfo;
		mSystemInfoCounter = 0;
		getSystemInfo();
	}

	@Override
	protected void getSystemInfo() {
		NikoLog.d(TAG,"getSystemInfo(): isInLocalMode: " + NikoNetworkManager.isInLocalMode());
		if (!NikoNetworkManager.isInLocalMode() ) {
			NikoLog.d(TAG,"getSystemInfo(): isInLocalMode = " + NikoNetworkManager.isInLocalMode());
			return;
		}
		// Every fresh request restarts the retry count; retries from onCommandResult call
		// super.getSystemInfo directly, so the count keeps growing across them.
		mSystemInfoCounter = 0;
		super.getSystemInfo();
	}

	@Override
	protected void schedulePeriodicSystemInfoMessage() {
		NikoLog.d(TAG, "schedulePeriodicSystemInfoMessage(): isInLocalMode: " + NikoNetworkManager.isInLocalMode());
		if (!NikoNetworkManager.isInLocalMode() ) {
			NikoLog.d(TAG,"getSystemInfo(): isInLocalMode = " + NikoNetworkManager.isInLocalMode());
			return;
		}
		// Fetches system info now and posts the next periodic message 60 seconds later; outside
		// local mode the early return posts nothing further.
		getSystemInfo();
		incomingHandler.sendMessageDelayed(CommandMessageHelper.obtainPeriodicSystemInfoMessage(), 60000);
	}

	@Override
	protected void cancelPeriodicSystemInfoMessage() {
		NikoLog.d(TAG, "cancelPeriodicSystemInfoMessage()");
		// Removes every pending MSG_PERIODIC_SYSTEM_INFO message.
		incomingHandler.removeMessages(MSG_PERIODIC_SYSTEM_INFO);
	}

	@Override
	protected void onConnectionFlowRescheduleHappened() {
		NikoLog.d(TAG, "onConnectionFlowRescheduleHappened()");
		ConnectivityLogger.logLine("LOCAL_LOGIN", "ENTRY");
		// A rescheduled connection flow asks for system info as a non-initial request, so the full
		// start-up sequence is not repeated.
		getSystemInfo(false);
	}

	public void onDestroy() {
		Log.e("SOCKET-IN", "onDestroy");
		// Closes tasks, socket and streams and stops listening for command results before the base
		// class is destroyed.
		resetService();
		NikoNetworkManager.getInstance().unregisterCommandServiceMessengerListener(this);
		super.onDestroy();
	}

	@Override
	protected String executeCommand(long tag, Command cmd, Bundle params) {
		NikoLog.d(TAG, "executeCommand()");
		String result = null;

		// Send the command message
		LocalCommandUtils.sendCommand(cmd.getCommand(), params, out);

		// poll waits up to this many milliseconds and returns null when nothing arrives; the head
		// of the queue is taken as this command's reply, with no matching by command name.
		long delay = cmd.getTimeout();

		try {
			// Wait for the response
			result = responseQueue.poll(delay, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage() + "");
		}

		// When something went wrong, loosing connection is the only thing we can do, except for cancelled commands =>
		// no response from niko home control, but still connection oké
		// except also when you do a system info commando = high probability on timeout
		if (result == null && !cmd.isCancelled() && !cmd.getCommand().equals("systeminfo")) {

			// A missed reply for a command that is neither cancelled nor systeminfo is treated as
			// a dropped connection, and null is still returned to the caller.
			ConnectivityLogger.logLine("LOCAL_LOGIN", "COMMAND_TIMED_OUT");

			this.onConnectionLost();
		}

		return result;

	}

	/**
	 * A connection has been made!
	 *
	 * @param socket The connection socket
	 */
	@Override
	public void onConnected(Socket socket) {
		//Sockets made
		flushCommandQueue();

		Status currentStatus = getStatus();

		// If a stop was requested while connecting, the new socket is discarded: resetService
		// closes it and the status is put back to STOPPED.
		if (currentStatus == Status.STOPPED) {
			NikoLog.d(TAG, "onConnected: STOPPED");
			resetService();
			setStatus(Status.STOPPED);
		} else {
			Log.d(LocalCommandService.class.getSimpleName(), "onConnected");

			//register listeners
			NikoNetworkManager.getInstance().registerCommandServiceMessengerListener(this, true);
			// The network manager serves both as the messenger listener just registered and as the
			// system info callback.
			mSystemInfoListener = NikoNetworkManager.getInstance();

			// Cleared so that a later startConnecting is not refused because a connecting task
			// still appears to exist.
			connectingAsyncTask = null;

			this.serverSocket = socket;
			try {
				out = new PrintWriter(serverSocket.getOutputStream());
				in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));

				// Reading starts before the initial system info request, so its reply can reach
				// responseQueue.
				startRead(in);

				// Directly fetch system info, this will reload locations and actions, enable eventing, ...
				getSystemInfo(true);

			} catch (Exception e) {
				Log.e(LocalCommandService.class.getSimpleName(),
					"Cannot start communications ("
						+ e.getMessage() + ").");
				Log.e("SOCKET-IN", e.getClass().getSimpleName() + ": " + e.getMessage());
				// Any failure while opening the streams ends here, so CONNECTED is only set after
				// both streams opened without an exception.
				setStatus(Status.DISCONNECTED);
				resetService();
				return;
			}
			setStatus(Status.CONNECTED);
		}
	}

	@Override
	public void onConnectingFailed() {
		Log.e("SOCKET-IN", "onConnectingFailed");
		Log.d(LocalCommandService.class.getSimpleName(), "onConnectingFailed");
		// Stops command result callbacks and drops the system info callback before resetting, so
		// no retry or start-up sequence follows a failed connect.
		NikoNetworkManager.getInstance().unregisterCommandServiceMessengerListener(this);

		mSystemInfoListener = null;

		setStatus(Status.DISCONNECTED);

		resetService();
	}

	@Override
	public void onDataReceived(JsonElement data) {
		Log.d(LocalCommandService.class.getSimpleName(), "onDataReceived: " + data.toString());
		try {
			// Arrays, primitives and objects with neither key are ignored, and a cmd key takes
			// precedence over event.
			if (data.isJsonObject()){
				JsonObject json = data.getAsJsonObject();
				//Check if it's a request or a response
				if (json.has("cmd")) {

					//Yup, it's a response, add to queue so the executing command can continue
					responseQueue.add(data.toString());

				} else if (json.has("event")) {
					//It's an event
					handleEvent(json);
				}
			}
		} catch (Exception e) {
			// Errors from event handling are logged here rather than passed back to the reading
			// task.
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onConnectionLost() {

		Log.e("SOCKET-IN", "onConnectionLost");
		NikoNetworkManager.getInstance().unregisterCommandServiceMessengerListener(this);

		mSystemInfoListener = null;

		NikoNetworkManager nikoNetworkManager = NikoNetworkManager.getInstance();
		// With retryLocal set, the service is reset without a status change. Otherwise it becomes
		// DISCONNECTED and is reset only if not already STOPPED or DISCONNECTED, so a repeated
		// loss report does nothing.
		if(nikoNetworkManager.retryLocal){
			resetService();
		}else{
			Status currentStatus = getStatus();

			if (currentStatus != Status.STOPPED && currentStatus != Status.DISCONNECTED) {
				setStatus(Status.DISCONNECTED);

				resetService();
			}
		}

	}

	//override for logging
	@Override
	protected void setStatus(Status newStatus) {

		Status oldStatus = getStatus();
		// EXIT is logged only on a transition out of CONNECTED, pairing with the ENTRY line logged
		// when connecting starts.
		if (oldStatus == Status.CONNECTED && (newStatus == Status.DISCONNECTED || newStatus == Status.STOPPED)) {
			ConnectivityLogger.logLine("LOCAL_LOGIN", "EXIT");
		}


		super.setStatus(newStatus);
	}

	protected void resetService() {
		NikoLog.d(Topic.NETWORK, TAG, "resetService");
		// Each step checks for null, so calling this repeatedly or before any connection only
		// closes what exists.
		if (connectingAsyncTask != null) {
			connectingAsyncTask.cancel(true);
			connectingAsyncTask = null;
		}

		if (readingAsyncTask != null) {
			readingAsyncTask.cancel(true);
			readingAsyncTask = null;
		}

		if (serverSocket != null) {
			try {
				Log.e("SOCKET-OUT","Closing socket");
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				//not much we can do
			}
		}

		IOUtils.close(in);
		IOUtils.close(out);
		// Dropping queued replies keeps a stale answer from being taken by the next command.
		responseQueue.clear();
	}

	protected void startConnecting(final HomeControlSystem homeControlSystem) {
		NikoLog.d(Topic.NETWORK, TAG, "startConnecting: " + homeControlSystem);
		// Refuses when there is no system, a connecting task already exists, or a stop was
		// requested; each case reports DISCONNECTED, even after STOPPED, and resets.
		if(homeControlSystem == null || connectingAsyncTask != null || getStatus() == Status.STOPPED){
			NikoLog.w(Topic.NETWORK, TAG, "startConnecting issue, resetService!");
			setStatus(Status.DISCONNECTED);
			resetService();
		}else {
			Log.d(LocalCommandService.class.getSimpleName(), "startConnecting");
			ConnectivityLogger.logLine("LOCAL_LOGIN", "ENTRY");

			ConnectivityLogger.logLineToGoogleAnalytics("LOCAL_LOGIN", "ENTRY","APP_STATE");

            setStatus(Status.CONNECTING);
            connectingAsyncTask = new ConnectingAsyncTask(this);
            // The task connects to the system's IP address and reports back through onConnected or
            // onConnectingFailed.
            Utils.executeParallel(connectingAsyncTask, homeControlSystem.getIpAddress());
		}
	}

	protected void startRead(BufferedReader in) {
		// At most one reader runs at a time, and none is started after a stop request.
		if (readingAsyncTask == null && getStatus() != Status.STOPPED) {
			Log.d(LocalCommandService.class.getSimpleName(), "startRead");

			readingAsyncTask = new ReadingAsyncTask(in, this);
			Utils.executeParallel(readingAsyncTask);
		}
	}

	@Subscribe
	public void cancelLine(CancelLineEvent cancelLineEvent) {
		// Nothing happens when no reader is running.
		if (readingAsyncTask != null) {
			readingAsyncTask.cancelLine();
		}
	}

	@Override
	protected void onEventHandled(Class eventClass, int eventType) {

	}


	// region ---> CommandServiceMessengerListener <---
	@Override
	public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> serviceClass, AbstractCommandService.Status serviceStatus) {

	}

	@Override
	public void onExecutingTasksChanged(int executingCommands) {

	}

	@Override
	public void onCommandResult(int command, int result, Bundle data) {
		NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): REQ:"+command+", RESP: "+result);
		// Only command 0 is handled. The log calls it SYSTEM_INFO, and RESULT_SUCCESS is
		// treated as success.
		switch(command) {
			case 0:
				NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): SYSTEM_INFO result: "+result );
				if (result == RESULT_SUCCESS) {
					NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): SYSTEM_INFO - SUCCESSFUL " );
					// Only the first success after connecting starts eventing and loads locations,
					// actions, tariffs, alarms and energy; later successes just log and notify the
					// listener.
					if (mIsInitialSystemInfo) {
						// If this is the initial systeminfo request (after connection)
						// then do everything we need to do ( eventing, locations, actions, etc )
						NikoLog.d(Topic.NETWORK, TAG, "SYSTEM_INFO - initial, init everything ... " );
					    startEventing();
						refreshLocationsAndActions();
						readTariffData();
						getAlarms();
						listEnergy();
					} else {
						NikoLog.d(Topic.NETWORK, TAG, "SYSTEM_INFO - NOT initial " );
					}
					ConnectivityLogger.logLine("LOCAL_LOGIN", "SYSTEMINFO RECEIVED");

					if (mSystemInfoListener != null) {
					      mSystemInfoListener.onSystemInfoSuccessful(mIsInitialSystemInfo);
					}
					// Cleared after notifying, so the listener still receives whether this was the
					// initial request.
					mIsInitialSystemInfo = false;
				} else {
					NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): SYSTEM_INFO - FAILED " );
					ConnectivityLogger.logLine("LOCAL_LOGIN", "SYSTEMINFO NO_REPLY "+ (mSystemInfoCounter+1) + "/3");
					// For example, from 0 the first failure raises the count to 1 and retries.
					// Retries continue until the 100th failure, when the count reaches
					// MAX_SYSTEM_INFO_RETRY and the listener is told instead.
					mSystemInfoCounter++;
					if (mSystemInfoCounter < MAX_SYSTEM_INFO_RETRY) {
						NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): SYSTEM_INFO - RETRY " );
						ConnectivityLogger.logLine("LOCAL_LOGIN", "RETRY SYSTEMINFO ATTEMPT "+ (mSystemInfoCounter+1) + "/3");
						// Calls the base method directly, skipping the override that would reset
						// mSystemInfoCounter to 0 and check local mode.
						super.getSystemInfo();
					} else {
						NikoLog.d(Topic.NETWORK, TAG, "onCommandResult(): SYSTEM_INFO - NOTIFY ERROR LISTENER " );
						// Retries exhausted, let the listener know
						if (mSystemInfoListener != null) {
							mSystemInfoListener.onSystemInfoFailed();
						}
						ConnectivityLogger.logLine("LOCAL_LOGIN", "SYSTEMINFO FAILED AFTER 3 ATTEMTPS");

					}

				}
				break;
		}
	}

	@Override
	public void onCommandProgressed(int commandId, int what, float progress) {

	}

	// endregion <--- CommandServiceMessengerListener --->


	private void sendNotification(String message) {
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = getString(R.string.default_notification_channel_id);
		Log.d(TAG, "Launching Notification: " + TAG + " - Message: " + message);

		NotificationCompat.Builder alertNotificationBuilder = new NotificationCompat.Builder(this
			, channelId)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(message)
			.setDefaults(Notification.DEFAULT_ALL)
			.setSmallIcon(
				R.drawable.ic_logo_niko_notifications)
			.setAutoCancel(true);

		// Notification channels exist only from Android O on; creating a channel whose id already
		// exists does not add a second one, so this can run on every alert.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel(channelId, channelId,
				NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Niko general notifications");
			mNotificationManager.createNotificationChannel(channel);

		}

		Intent notIntent = new Intent(this, HomeActivity.class);

		// SINGLE_TOP with CLEAR_TOP brings an existing HomeActivity forward instead of stacking a
		// new one.
		notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// With request code 0 and no flags, every alert gets a PendingIntent for the same
		// HomeActivity intent.
		PendingIntent resultPendingIntent =
			PendingIntent.getActivity(this, 0, notIntent, 0);

		alertNotificationBuilder.setContentIntent(resultPendingIntent);
		NOTIFICATION_ID_ALERTS = NOTIFICATION_ID_ALERTS + 1;

		mNotificationManager.notify(NOTIFICATION_ID_ALERTS,
			alertNotificationBuilder.build());
	}

	@Override
	public void onAlarmReceived(int alarmId, int type, String message) {
		// Each alarm becomes a separate notification showing only its message; the alarm id and
		// type are not used.
		sendNotification(message);
	}
}
