/*
 * Android service that runs home control commands through PubNub. Login is a chain of background
 * steps. onStartCommand calls doLogin when not connected, and GetNhcIdAsyncTask returns the
 * gateway id and online state. RequestChannelAsyncTask then returns the channel settings,
 * createPubNub subscribes to the event channel, and the connect callback reaches
 * onPubnubConnected, which sets CONNECTED and starts the background sync. executeCommand publishes
 * each command with a fresh correlation id and blocks on blockingMap until PubnubCallback puts the
 * matching reply or the timeout passes. Sync progress comes from backgroundSyncCommandList, which
 * is refilled whenever the status becomes CONNECTING, and is posted on the Otto bus. Login
 * failures, timeouts and disconnects broadcast a CommandServiceHolderError and leave the status
 * DISCONNECTED.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;

import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatHVACCommand;
import be.quanovik.homecontrol.commands.GetAlarmsCommand;
import be.quanovik.homecontrol.commands.GetSystemInfoCommand;
import be.quanovik.homecontrol.commands.ListActionsCommand;
import be.quanovik.homecontrol.commands.ListEnergyCommand;
import be.quanovik.homecontrol.commands.ListLocationsCommand;
import be.quanovik.homecontrol.commands.ListThermostatCommand;
import be.quanovik.homecontrol.commands.ListThermostatHVACCommand;
import be.quanovik.homecontrol.commands.ReadTarrifDataCommand;
import be.quanovik.homecontrol.commands.StartEventsCommand;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.PubnubConfig;
import be.quanovik.homecontrol.commandservice.asynctasks.remote.GetNhcIdAsyncTask;
import be.quanovik.homecontrol.commandservice.asynctasks.remote.RequestChannelAsyncTask;
import be.quanovik.homecontrol.commandservice.events.SyncProgress;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.utils.BlockingHashMap;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.MemoryLogging;

import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Random;

import mobi.zennotix.api.utils.Utils;

import org.json.JSONObject;

public class RemoteCommandService extends AbstractCommandService implements
        GetNhcIdAsyncTask.OnGetNhcIdListener, RequestChannelAsyncTask.OnChannelRequestedListener {

    protected static final String TAG = "RemoteCommandService";
    /**
     * Becomes true after a reply arrives once the sync list is empty; only setStatus(CONNECTING)
     * sets it back to false.
     */
    private boolean isSyncFinished;

    /* PRIVATE */
    protected static long TIMEOUT = 20 * 1000;
    protected HandlerThread mEventHandlerThread;
    protected static final Class[] EVT_REQUIRED = new Class[]{ExecuteActionsCommand.class, ExecuteThermostatCommand.class, ExecuteThermostatHVACCommand.class};
    /**
     * Gateway id from GetNhcIdAsyncTask; 0 means none, and executeCommand returns null while it is
     * 0. resetService sets it back to 0.
     */
    protected int nhcId;
    protected GetNhcIdAsyncTask getNhcIdAsyncTask;
    /**
     * Sync commands still to run, in order; the head is the next one to send, and the remaining
     * size drives SyncProgress.
     */
    protected ArrayList<Class> backgroundSyncCommandList = new ArrayList<Class>();
    /**
     * Complete sync list, used to refill backgroundSyncCommandList each time the status becomes
     * CONNECTING.
     */
    private final ArrayList<Class> allSyncCommands = new ArrayList<Class>();
    private Pubnub pubnub;
    /**
     * Package-private so PubnubCallback can put replies keyed by correlation id; executeCommand
     * takes them. Created in onCreate.
     */
    BlockingHashMap<String,String> blockingMap;
    protected PubnubCallback pubnubCallback;
    private PubnubConfig pubnubConfig;
    Random rand = new Random();

    public RemoteCommandService() {
        super();

        backgroundSyncCommandList.add(GetSystemInfoCommand.class);
        backgroundSyncCommandList.add(ListLocationsCommand.class);
        backgroundSyncCommandList.add(ListActionsCommand.class);
        backgroundSyncCommandList.add(ListThermostatCommand.class);
        backgroundSyncCommandList.add(ListThermostatHVACCommand.class);
        backgroundSyncCommandList.add(GetAlarmsCommand.class);
        backgroundSyncCommandList.add(ReadTarrifDataCommand.class);
        backgroundSyncCommandList.add(ListEnergyCommand.class);
        backgroundSyncCommandList.add(StartEventsCommand.class);
        allSyncCommands.addAll(backgroundSyncCommandList);

        // Nine commands were added, so the static SyncProgress total is 9.
        SyncProgress.setsTotal(backgroundSyncCommandList.size());
    }

    public void onCreate() {
        super.onCreate();
        BusProvider.getBus().register(this);

        blockingMap = new BlockingHashMap<String,String>();
        pubnubCallback = new PubnubCallback(this);

        mEventHandlerThread = new HandlerThread("Remote");
        mEventHandlerThread.start();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called everytime the Service is sent a command
        Status status = getStatus();

        // A null status counts as not connected, so the first start also triggers a login.
        if (status == Status.DISCONNECTED || status == Status.STOPPED || status == null) {
            doLogin();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        mEventHandlerThread.quit();
        resetService();
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    protected void schedulePeriodicSystemInfoMessage() {
    }

    protected void cancelPeriodicSystemInfoMessage() {
    }

    protected boolean executeCommandsParallel() {
        return true;
    }

    @Override
    protected void onEventHandled(Class cmd, int events) {
    }

    @Override
    protected String executeCommand(final long debugId, final Command cmd, final Bundle extras) {
        // Without a gateway id or a live connection, nothing is published and null is returned
        // without calling onTimeout.
        if (nhcId == 0 ||
                getStatus() == Status.DISCONNECTED ||
                getStatus() == Status.STOPPED) return null;

        // Chains the background sync: when cmd is the head it is removed and the new head is sent
        // at once, before this reply arrives. Example: after onPubnubConnected sends
        // GetSystemInfoCommand, its execution here leaves 8 entries, sends ListLocationsCommand
        // and posts progress 9 - 8 = 1. Any other command leaves the list unchanged but still
        // calls sendCommand for the current head.
        if (!backgroundSyncCommandList.isEmpty()) {
            if (backgroundSyncCommandList.get(0) == cmd.getClass()) {
                backgroundSyncCommandList.remove(cmd.getClass());
            }
            if (!backgroundSyncCommandList.isEmpty()) {
                sendCommand(backgroundSyncCommandList.get(0));
            }
            updateProgress(false);
        }

        // ####### Here the requests to the pubnub channel happens ####### //
        long startTime = System.currentTimeMillis();

        // Publishes asynchronously and returns the id at once; the wait below ends when
        // PubnubCallback stores the reply under this id, or after TIMEOUT, 20 * 1000 = 20000 ms.
        final String newCorrelationID = sendCommandToPubnub(cmd, extras);

        //Wait for the response with this correlation ID
        String answer = blockingMap.take(newCorrelationID,TIMEOUT);

        //Log execution time
        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;
        Log.d(TAG, "Execution time for " + cmd.getCommand() + " " + executionTime + " ms");

        // No reply in time: onTimeout stops the service and broadcasts COMMAND_TIMEOUT, and the
        // caller gets null.
        if (answer == null) {
            Log.e(TAG, "TIMEOUT - No response from Pubnub");
            onTimeout();
        } else {
            // Passing true once the list is empty marks the sync finished; the flag then stays set
            // until the next CONNECTING.
            if (!isSyncFinished) {
                updateProgress(backgroundSyncCommandList.isEmpty());
            }
        }
        return answer;
    }

    protected String sendCommandToPubnub(final Command cmd, final Bundle extras) {
        //generate ID
        final String newCorrelationID = this.generateCorrelationID();

        // The correlation id goes into the published message so the reply can be matched in
        // blockingMap.
        final JSONObject jsonCmd = Command.getAsPubnubJsonObject(cmd.getCommand(), extras, pubnubConfig,newCorrelationID);

        // Both callbacks only log; a failed publish is not reported to executeCommand, whose wait
        // then ends by timeout.
        pubnub.publish(pubnubConfig.cmdChannel, jsonCmd, new com.pubnub.api.Callback() {
            public void successCallback(String channel, Object response) {
                super.successCallback(channel, response);
                try {
                    String message = new JSONObject(jsonCmd.optString("payload")).optString("data").toString();
                    Log.d("SOCKET-OUT", message);
                    MemoryLogging.getInstance().logRemote("Command sent ("+newCorrelationID+"): "+message);
                } catch(Exception ignored) {
                    Log.e("SOCKET-OUT-ERROR", jsonCmd.toString());
                }
            }

            public void errorCallback(String channel, PubnubError error) {
                super.errorCallback(channel, error);
                MemoryLogging.getInstance().logRemoteError("Command failed: channel:" + channel + " , error" + error.getErrorString());
                Log.e(TAG, String.valueOf(jsonCmd) + " -> Triggered an error: " + error);
            }
        });

        return newCorrelationID;
    }

    protected String generateCorrelationID() {
        // Current milliseconds plus a random int that may be negative, so an id can contain "--";
        // for example, a random value of -5 gives "<millis>--5".
        return System.currentTimeMillis() + "-" + rand.nextInt();
    }

    protected void updateProgress(boolean syncFinished) {
        // Only ever sets the flag; clearing happens in setStatus(CONNECTING).
        if (syncFinished) this.isSyncFinished = true;

        SyncProgress progress = getSyncProgress();
        BusProvider.getBus().post(progress);
    }

    /**
     * Otto calls this producer when a subscriber registers, so a new subscriber gets the current
     * progress at once.
     */
    @Produce
    public SyncProgress getSyncProgress() {
        // Done count is total minus remaining, for example 9 - 6 = 3; the sync is also reported
        // finished whenever the status is not CONNECTED.
        return new SyncProgress(SyncProgress.getTotal() - backgroundSyncCommandList.size(), isSyncFinished || getStatus() != Status.CONNECTED);
    }

    protected void doLogin() {
        // A login already in progress is not restarted; the task reference is cleared by both
        // GetNhcId callbacks and by resetService while the task is running.
        if (getNhcIdAsyncTask == null) {
            // CONNECTING also clears isSyncFinished and refills the sync list before the login
            // starts.
            setStatus(Status.CONNECTING);

            getNhcIdAsyncTask = new GetNhcIdAsyncTask(this, this);
            String base64Cred = RemoteCommandUtils.getBase64Cred(getApplicationContext());
            Utils.executeParallel(getNhcIdAsyncTask, base64Cred);
        }
    }

    protected void resetService() {
        MemoryLogging.getInstance().logRemote("Reset");

        // Only unsubscribes; the Pubnub instance and its config are kept until createPubNub
        // replaces them.
        if (pubnub != null)
            pubnub.unsubscribeAll();
        nhcId = 0;
        blockingMap.clear();

        // Only a task that is still running is cancelled and forgotten.
        if (getNhcIdAsyncTask != null && getNhcIdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            getNhcIdAsyncTask.cancel(true);
            getNhcIdAsyncTask = null;
        }
    }

    public void onGetNhcIdListenerSuccess(int pNhcId, boolean pIsOnline, int errorCode) {
        Log.d(TAG, "Found NHC ID : " + pNhcId + " -  isOnline: " + pIsOnline);
        getNhcIdAsyncTask = null;

        // The id is stored before the status and error checks, so it is kept even when the login
        // stops here.
        nhcId = pNhcId;

        if (getStatus() == Status.STOPPED) return;

        // errorCode 1 maps to COCO_FORBIDEN and 2 to REMOTE_DISABLED; both end the login as
        // DISCONNECTED without calling resetService.
        if (errorCode == 1) {
            onCommandServiceError(CommandServiceHolderListener.CommandServiceHolderError.COCO_FORBIDEN);
            setStatus(Status.DISCONNECTED);
            return;
        }
        if (errorCode == 2) {
            onCommandServiceError(CommandServiceHolderListener.CommandServiceHolderError.REMOTE_DISABLED);
            setStatus(Status.DISCONNECTED);
            return;
        }

        if (!pIsOnline) {
            onCommandServiceError(CommandServiceHolderListener.CommandServiceHolderError.REMOTE_NHC_OFFLINE);
            setStatus(Status.DISCONNECTED);
        } else {
            // Remote mode stores the loopback address as the NHC IP and the gateway id as the
            // serial in NhcManager's stored values.
            NhcManager.getInstance(getApplicationContext()).setNhcIpAddress("127.0.0.1");
            NhcManager.getInstance(getApplicationContext()).setNhcSerial(String.valueOf(nhcId));

            nhcId = pNhcId;

            requestChannel();
        }
    }

    private void requestChannel() {
        Log.d(TAG, "requestChannel for gateway " + nhcId);
        String base64Cred = RemoteCommandUtils.getBase64Cred(getApplicationContext());
        // Unlike the id task, this one runs through AsyncTask.execute rather than
        // Utils.executeParallel; its result comes back in onRequestChannelResults.
        new RequestChannelAsyncTask(this).execute(nhcId + "", base64Cred);
    }

    public void onRequestChannelResults(String s) {
        Log.e(TAG, "requestChannel - onPostExecute s: " + s);

        // A null result means the channel request failed, and the service is stopped without an
        // error broadcast.
        if (s != null) {
            JSONObject oResultJSon = null;
            try {
                oResultJSon = new JSONObject(s);

                String oMessage = oResultJSon.optString("Message");
                // An absent or empty "Message" means success. Otherwise its text is mapped to an
                // error and the service is stopped.
                if (oMessage == null || oMessage.equals("")) {
                    createPubNub(oResultJSon);
                } else {
                    // For example, "Authorization has been denied for this request." maps to
                    // REMOTE_WRONG_LOGIN_CREDENTIALS, which also clears the saved password.
                    CommandServiceHolderListener.CommandServiceHolderError error = getErrorFromMessage(oResultJSon.optString("Message"));
                    onCommandServiceError(error);
                    stop();
                }

            } catch (Exception ignored) {
                // A response that is not valid JSON stops the service without broadcasting an
                // error.
                Log.d(TAG, ignored.toString());
                stop();
            }
        } else {
            stop();
        }
    }

    @Override
    protected void onSystemInfoConfigReceived() {
    }

    @Override
    protected void onConnectionFlowRescheduleHappened() {
    }


    public void onCommandServiceError(CommandServiceHolderListener.CommandServiceHolderError pHolderError) {
        Log.d(TAG, "onMobileCommandServiceError " + pHolderError);
        // Wrong credentials clear the saved password to "" before the error is broadcast.
        if (pHolderError == CommandServiceHolderListener.CommandServiceHolderError.REMOTE_WRONG_LOGIN_CREDENTIALS) {
            RemoteCommandUtils.saveFifthplayPassword(getApplicationContext(), "");
        }

        super.broadcastError(pHolderError);
    }

    private void stop() {
        MemoryLogging.getInstance().logRemote("stop");

        setStatus(Status.DISCONNECTED);
        resetService();
    }

    protected void setStatus(Status status) {
        MemoryLogging.getInstance().logRemote("Status:"+status);

        // A new connection attempt restarts sync tracking: the flag is cleared and all 9 commands
        // are queued again, so progress starts at 0.
        if (status.equals(Status.CONNECTING)) {
            isSyncFinished = false;
            backgroundSyncCommandList.clear();
            backgroundSyncCommandList.addAll(allSyncCommands);
        } else if (status.equals(Status.CONNECTED)) {
        }
        super.setStatus(status);
    }

    protected void createPubNub(JSONObject result) {
        try {
            // Builds the channel and client settings from the channel response and the gateway id;
            // publishing later uses its cmdChannel.
            pubnubConfig = PubnubConfig.fromJSON(result, nhcId);
            pubnub = pubnubConfig.createPubnub();
            // Subscribing to the event channel leads, through PubnubCallback.connectCallback, to
            // onPubnubConnected.
            pubnub.subscribe(pubnubConfig.eventChannel, pubnubCallback);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // A failure while building or subscribing stops the service and broadcasts
            // UNKNOWN_ERROR.
            stop();
            broadcastError(CommandServiceHolderListener.CommandServiceHolderError.UNKNOWN_ERROR);
        }
    }

    public static CommandServiceHolderListener.CommandServiceHolderError getErrorFromMessage(String pInput) {
        // First tries an exact match against each error's toString, then one known server text;
        // anything else becomes UNKNOWN_ERROR.
        for (CommandServiceHolderListener.CommandServiceHolderError oError : CommandServiceHolderListener.CommandServiceHolderError.values()) {
            if (oError.toString().equals(pInput)) {
                return oError;
            }
        }
        if (pInput.equals("Authorization has been denied for this request.")) {
            return CommandServiceHolderListener.CommandServiceHolderError.REMOTE_WRONG_LOGIN_CREDENTIALS;
        }
        return CommandServiceHolderListener.CommandServiceHolderError.UNKNOWN_ERROR;
    }

    @Override
    public void onGetNhcIdListenerFailed(String error) {
        // The failure text is mapped through getErrorFromMessage before the status drops to
        // DISCONNECTED and the service is reset.
        onCommandServiceError(getErrorFromMessage(error));
        Log.d(TAG, "Fail to get NHC ID");
        getNhcIdAsyncTask = null;
        setStatus(Status.DISCONNECTED);
        resetService();
    }

    private void onTimeout() {
        // Stopping first means listeners of the COMMAND_TIMEOUT error already see the status
        // DISCONNECTED.
        stop();
        onCommandServiceError(CommandServiceHolderListener.CommandServiceHolderError.COMMAND_TIMEOUT);
    }

    //Pubnub Callback
    public void onPubnubConnected() {
        MemoryLogging.getInstance().logRemote("Pubnub connected");

        setStatus(Status.CONNECTED);
        // Sends only the head; each following sync command is sent from executeCommand when the
        // previous one starts.
        if (backgroundSyncCommandList.isEmpty()) return;
        sendCommand(backgroundSyncCommandList.get(0));
    }

    public void onPubnubDisconnected() {
        MemoryLogging.getInstance().logRemoteError("Pubnub disconnected");

        setStatus(Status.DISCONNECTED);
        // stop also resets the service before UNKNOWN_ERROR is broadcast.
        stop();
        broadcastError(CommandServiceHolderListener.CommandServiceHolderError.UNKNOWN_ERROR);
    }

}
