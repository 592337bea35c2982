/*
 * Runs as a bound Android service that takes Messenger requests from clients, builds Command
 * objects from a class name by reflection and runs each one in a SendCommandAsyncTask, then
 * returns success, failure, progress and queue-size messages to every registered client. Requests
 * that arrive while the status is not CONNECTED are parked in taskQueue and started when
 * setStatus(CONNECTED) runs. They are discarded on DISCONNECTED or STOPPED. Running tasks are
 * tracked in executingTasks, and when their number passes QUEUE_LIMIT all of them are cancelled
 * and the status is forced to DISCONNECTED. Pushed JSON events go through HandleEventTask, which
 * writes action, thermostat, energy and alarm rows to content providers on a background thread and
 * then calls onEventReceived on the main thread. Subclasses supply the transport through
 * executeCommand and the hooks for system info scheduling and handled events.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.app.ActivityOptions;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.activities.IncomingPushActivity;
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
import be.quanovik.homecontrol.commandservice.exceptions.CommandTimeoutException;
import be.quanovik.homecontrol.commandservice.utils.CommandMessageHelper;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.Alarm;
import be.quanovik.homecontrol.models.PushButton;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.DateUtils;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

import mobi.zennotix.api.utils.Utils;
import mobi.zennotix.json.utils.JsonUtils;

/**
 * Subclasses must implement executeCommand, which runs on an AsyncTask worker thread. They may
 * intercept any incoming message by returning true from onHandleMessage before the switch in
 * handleMessage sees it.
 */
public abstract class AbstractCommandService extends Service {

    private static final String TAG = "AbstractCommandService";

    /**
	 * The current running service
	 */
	private static AbstractCommandService runningService;
	
	/**
	 * Retrieve the current running service object.
	 * If the service isn't running this will return {@code null}
	 */
	public static AbstractCommandService getCurrentRunningService() {
		// Assigned in onCreate, which first stops any older instance it finds there. onDestroy
		// only changes the status, so the field is not reset to null here.
		return runningService;
	}

	/**
	 * Client Messages
	 */
	/** Register a new client*/
	public static final int MSG_REGISTER_CLIENT = 1;
	/** Unregister an existing client*/
	public static final int MSG_UNREGISTER_CLIENT = 2;
	/** Execute a command*/
	public static final int MSG_EXECUTE = 3;

	/**
	 * Service Messages
	 */
	/** Execution succeeded*/
	public static final int RESULT_SUCCESS = 4;
	/** Execution failed*/
	public static final int RESULT_FAILED = 5;
	/** Service status*/
	public static final int RESULT_STATUS = 6;
	/** Alarm received */
	public static final int RESULT_ALARM = 7;
	/** Gives feedback about a taskprogresses*/
	public static final int RESULT_PROGRESS = 8;
	/** Gives a broadcast with a new queue size.*/
	public static final int RESULT_EXECUTINGTASKS_CHANGE = 10;

	
	/**
	 * Local Service message
	 */
	/** Cancel a task*/
	public static final int MSG_CANCEL = 9;
	/** Cancel all tasks*/
	public static final int MSG_CANCEL_ALL = 12;
	/** Cancel all tasks silently*/
	public static final int MSG_CANCEL_ALL_SILENT = 11;
	/** Flush the executing tasks queue*/
	public static final int MSG_FLUSH_QUEUE = 13;
	/** Sent to itself when the system info config has been received */
	public static final int MSG_SYSTEM_INFO_REFRESH_MESSAGE = 14;
	/**
	 * Schedule the periodic system info message
	 */
	public static final int MSG_PERIODIC_SYSTEM_INFO = 15;
	/**
	 * Cancel the periodic system info message
	 */
	public static final int MSG_PERIODIC_SYSTEM_INFO_CANCEL = 16;
	/**
	 * Get the locations and the actions
	 */
	public static final int MSG_REFRESH_LOCATIONS_ACTIONS = 17;
	/**
	 * The MSG_CONNECTION_FLOW_RESCHEDULE message has happened
	 */
	public static final int MSG_CONNECTION_FLOW_RESCHEDULE_HAPPENED = 18;
	/**
	 * An error occured inside the AbstractCommandService
	 */
	public static final int ON_ERROR = 19;
	
	/**
	 * Upper bound on executingTasks. addExecutingTask flushes every task and sets DISCONNECTED
	 * when the count goes above it. On a touch build the 21st concurrent task triggers this, and
	 * on other builds the 51st does.
	 */
	public final int QUEUE_LIMIT;
	
    /**
     * Each client is the replyTo Messenger of a MSG_REGISTER_CLIENT message. A Messenger that is
     * registered twice appears twice and receives every broadcast twice.
     */
    protected ArrayList<Messenger> clients; //client stack
    private Messenger messenger;
    protected IncomingHandler incomingHandler;
    /**
     * Null until the first setStatus call. While it is null, MSG_EXECUTE queues commands because
     * null is not CONNECTED, and broadcastStatus sends nothing.
     */
    private Status status;

    /**
     * Holds the tasks that have been started and have not yet reached onPostExecute or
     * onCancelled. Its size is what RESULT_EXECUTINGTASKS_CHANGE reports in arg1.
     */
    private final ArrayList<SendCommandAsyncTask> executingTasks =
                        new ArrayList<SendCommandAsyncTask>();

    protected final JsonParser jsonParser = new JsonParser();

    /**
     * Commands received while not CONNECTED. setStatus drains the list when the status becomes
     * CONNECTED and clears it without replying when the status becomes DISCONNECTED or STOPPED.
     */
    private final ArrayList<SendCommandHolder> taskQueue = new ArrayList<SendCommandHolder>();

    /**
     * Static switch that turns on the verbose logging guarded by isDebuggerConnected() even when
     * no debugger is attached.
     */
    public static boolean isDebuggerConnected = false;
    
    /**
     * QUEUE_LIMIT is final, so it is fixed per build flavour at construction and cannot change
     * while the service runs.
     */
    public AbstractCommandService() {
        // maximum number of executing tasks before the queue is flushed
        if(BuildConfig.IS_TOUCH) {
            QUEUE_LIMIT = 20;
        } else {
            QUEUE_LIMIT = 50;
        }
    }
    
    /**
     * Gates only logging. Command handling behaves the same either way.
     */
    protected static boolean isDebuggerConnected() {
        return AbstractCommandService.isDebuggerConnected || Debug.isDebuggerConnected();
	}
    
    @Override
    public void onCreate() {
    	// Only one instance is kept. A previous instance gets STOPPED, which clears its pending
    	// queue and tells its clients, and is then asked to stop itself.
    	if (AbstractCommandService.runningService != null) {
    		// stop service
    		AbstractCommandService.runningService.setStatus(Status.STOPPED);
    		AbstractCommandService.runningService.stopSelf();
    	}
        super.onCreate();
		AbstractCommandService.runningService = this;
        // The Handler is created without a Looper argument, so it binds to the thread running
        // onCreate, the main thread. All client messages and self-sent messages are therefore
        // handled there one at a time.
        incomingHandler = new IncomingHandler();
        messenger = new Messenger(incomingHandler);
        clients = new ArrayList<Messenger>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	NikoLog.d(Topic.NETWORK, "AbstractCommandService", "onDestroy()");
        setStatus(Status.STOPPED);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Final so that every client goes through the same Messenger and IncomingHandler.
        // Subclasses customise handling through onHandleMessage instead.
        return messenger.getBinder();
    }

    /**
     * Hook called first for every incoming message. Returning true consumes the message, so the
     * default switch in handleMessage is skipped.
     */
    protected boolean onHandleMessage(Message msg){
        Log.d("AbstractCommandService_", "" + msg.what);
        return false;
    }

    /**
     * Posting through the handler, instead of calling handleMessage directly, defers the work
     * until the current message is done and lets background threads enqueue commands safely onto
     * the main thread.
     */
    protected final void sendMessageToSelf(Message msg){
        incomingHandler.sendMessage(msg);
    }

    /**
     * Default dispatcher, reached only when onHandleMessage returned false. Unknown what codes
     * fall through the switch and are ignored.
     */
    public final void  handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EXECUTE:{
                if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "MSG_EXECUTE");
                boolean success = true;
                
                // An execute request carries the command class name under "className", optional
                // constructor arguments under "contructor_params" and optional run arguments under
                // "command_params". arg1 is a request code that is echoed in every reply so
                // clients can match results.
                if(msg.getData() != null && msg.getData().containsKey("className")) {
                	
                    if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "construct Command "+ msg.getData().getString("className"));
                    try {
                        //construct the command
                        Command command = null;
                        Bundle constructorParams;
                        if(msg.getData().containsKey("contructor_params")){
                            constructorParams = msg.getData().getBundle("contructor_params");
                        }else{
                            constructorParams = new Bundle();
                        }
                        // Sets the app class loader before reading the Bundle so that Parcelable
                        // values inside it can be unmarshalled into the app's own classes.
                        constructorParams.setClassLoader(AbstractCommandService.this.getClassLoader());
                        Class<?> cl = Class.forName(msg.getData().getString("className"));

                        // Only a public constructor taking exactly one Bundle is accepted, and the
                        // first match wins. If none exists, command stays null.
                        Constructor<?>[] cons = cl.getConstructors();
                        for(Constructor<?> con : cons)
                        {
                            Class<?>[] types = con.getParameterTypes();
                            if(types.length == 1 && types[0] == Bundle.class)
                            {
                                command = (Command) con.newInstance(constructorParams);
                                break;
                            }
                        }

                        Bundle bundle;
                        if(msg.getData().containsKey("command_params")){
                            bundle = msg.getData().getBundle("command_params");
                        }else{
                            bundle = new Bundle();
                        }
                        bundle.setClassLoader(AbstractCommandService.this.getClassLoader());
						// A null command is still queued here; setStatus later answers it with
						// RESULT_FAILED. On the connected path a null command makes the
						// SendCommandAsyncTask constructor throw, the catch below turns that into
						// an immediate RESULT_FAILED.
						if(status != Status.CONNECTED){
							SendCommandHolder holder = new SendCommandHolder();
							holder.requestCode = msg.arg1;
							holder.command = command;
							holder.commandParams = bundle;
							taskQueue.add(holder);
						}
						else if(status != Status.DISCONNECTED && status != Status.STOPPED) { //check if the connection is already canceled

	                        //create new AsyncExecute
	                        SendCommandAsyncTask sendCommandAsyncTask =
	                                new SendCommandAsyncTask(command, msg.arg1);

	                        // The executor choice comes from executeCommandsParallel, which
	                        // defaults to false. In either case the task is counted right after it
	                        // is submitted.
	                        if(executeCommandsParallel()){
	                            Utils.executeParallel(sendCommandAsyncTask, bundle);
	                            addExecutingTask(sendCommandAsyncTask);
	                        }else{
	                            Utils.executeSequentially(sendCommandAsyncTask, bundle);
	                            addExecutingTask(sendCommandAsyncTask);
	                        }
	                    }
	
	                } catch(Exception e) {
	                    if (isDebuggerConnected()) Log.e(AbstractCommandService.class.getSimpleName(), e.getMessage(), e);
	                    success = false;
	                }
	                
                } else {
                	if (isDebuggerConnected()) Log.e(CommandMessageHelper.class.getSimpleName(), "missing class name!");
                	success = false;
                }

                //We failed to execute this command. Send a fail message to the clients
                if(!success)
                {
                    if (isDebuggerConnected()) Log.e(AbstractCommandService.class.getSimpleName(), "execution of task failed");
                    // The fail reply has what RESULT_FAILED, arg1 set to the caller's request code
                    // and an empty data Bundle.
                    Message failMsg = Message.obtain(null, RESULT_FAILED, msg.arg1, 0);
                    sendMessageToClients(failMsg);
                }
                break;
            }
            case MSG_REGISTER_CLIENT:{
                if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "MSG_REGISTER_CLIENT: "+String.valueOf(msg.replyTo.getClass()));
                clients.add(msg.replyTo);
                // Sends the current status to the new client only, so it learns the connection
                // state without waiting for the next change.
                broadcastStatus(status, msg.replyTo);
                break;
            }
            case MSG_UNREGISTER_CLIENT:{
                if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "MSG_UNREGISTER_CLIENT");
                // Removes one occurrence. Removing the last client cancels the pending periodic
                // system-info message and stops the service.
                clients.remove(msg.replyTo);
                if(clients.size() == 0){
                    //Stop periodic message senders
                    incomingHandler.removeMessages(MSG_PERIODIC_SYSTEM_INFO);
                    stopSelf();
                }
                break;
            }
            case MSG_CANCEL:{
                // Every task with a matching request code is cancelled, because several tasks can
                // share a code, for example repeated ListActionsCommand requests with code 4.
                for (SendCommandAsyncTask task : executingTasks) {
                    if (task.requestCode == msg.arg1) {
                        task.cancel();
                    }
                }
                break;
            }
            case MSG_CANCEL_ALL_SILENT:{
                Logger.log(getClass().getSimpleName(), "MSG_CANCEL_ALL_SILENT");
                for (SendCommandAsyncTask task : executingTasks) {
                    // Silent cancellation does not interrupt the worker thread. The task still
                    // reports its result through onCancelled.
                    task.cancelSilent();
                }
                break;
            }
            case MSG_CANCEL_ALL:{
                Logger.log(getClass().getSimpleName(), "MSG_CANCEL_ALL");
                for (SendCommandAsyncTask task : executingTasks) {
                    task.cancel();
                }
                break;
            }
            case MSG_SYSTEM_INFO_REFRESH_MESSAGE:{
                Logger.log(getClass().getSimpleName(), "MSG_SYSTEM_INFO_REFRESH_MESSAGE");
                onSystemInfoConfigReceived();
                break;
            }
            case MSG_FLUSH_QUEUE:{
                // The same synchronized flush that addExecutingTask uses when the limit is
                // exceeded. It leaves the status and taskQueue unchanged.
                flushCommandQueue();
                break;
            }
            case MSG_PERIODIC_SYSTEM_INFO:{
                Log.d(TAG, "handleMessage: MSG_PERIODIC_SYSTEM_INFO");
                schedulePeriodicSystemInfoMessage();
                break;
            }
            case MSG_PERIODIC_SYSTEM_INFO_CANCEL:{
                Log.d(TAG, "handleMessage: MSG_PERIODIC_SYSTEM_INFO_CANCEL");
                cancelPeriodicSystemInfoMessage();
                break;
            }
            case MSG_REFRESH_LOCATIONS_ACTIONS:{
                Log.d(TAG, "handleMessage: MSG_REFRESH_LOCATIONS_ACTIONS");
                refreshLocationsAndActions();
                break;
            }
            case MSG_CONNECTION_FLOW_RESCHEDULE_HAPPENED:{
                Log.d(TAG, "handleMessage: MSG_CONNECTION_FLOW_RESCHEDULE_HAPPENED");
                onConnectionFlowRescheduleHappened();
                break;
            }
        }
    }

    /**
     * Events without an "event" key are dropped. Parsing and database writes happen on the
     * AsyncTask thread, and onEventReceived follows on the main thread.
     */
    protected final void handleEvent(JsonObject data) {
        Log.d(TAG, "handleEvent(): " + data);
        if(data != null && data.has("event")) {
            new HandleEventTask(this).execute(data);
        }
    }

    /**
     * Override this in your service to handle incoming events.
     */
    public void onEventReceived(String event){
        // HandleEventTask passes a name here only for "endconfig" and "confirmalarm". Other events
        // arrive as null and do nothing. "endconfig" requests fresh system info and marks
        // GetSystemInfoCommand as changed, and "confirmalarm" re-requests the alarm list.
        Log.d(TAG, "onEventReceived(): " + event);
        if("endconfig".equals(event)) {
            getSystemInfo();
            GetSystemInfoCommand.isChanged = true;
        }else if("confirmalarm".equals(event)){
            refreshAlarms();
        }
    }

    private void sendMessageToClients(Message msg)
    {
        // Walking backwards lets a dead client be removed without skipping the next one.
        // Message.obtain(msg) makes a fresh copy for each client because a Message can only be
        // sent once.
        for(int i=clients.size()-1; i>=0; i--){
            try {
                clients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                // Only a RemoteException, meaning the client process is gone, removes a client.
                // Other exceptions are swallowed and the client is kept.
                clients.remove(i);
                if (isDebuggerConnected()) Log.e(AbstractCommandService.class.getSimpleName(), "client " + i + " is dead");
            }catch(Exception e){

            }
        }
    }

    /**
     * Every change is broadcast to all clients before the queue is processed, so clients see
     * CONNECTED before the replies to their queued commands.
     */
    protected void setStatus(Status status) {
        Log.d(AbstractCommandService.class.getSimpleName(), (status == null ? "null" : status.name()));
        this.status = status;
        broadcastStatus(this.status);
        if(this.status == Status.CONNECTED){
            if(taskQueue.size() > 0){
                // The queue is copied and cleared before the loop so that any commands queued
                // during the loop are not mixed with the batch. If the status leaves CONNECTED
                // partway through, for example when QUEUE_LIMIT is exceeded, the remaining copied
                // holders are dropped without a reply.
                ArrayList<SendCommandHolder> pending = new ArrayList<SendCommandHolder>(taskQueue);
                taskQueue.clear();
                for(SendCommandHolder holder : pending){
                    if(this.status != Status.CONNECTED){
                        break;
                    }
                    // The holder of a command whose class had no Bundle constructor gets its
                    // RESULT_FAILED here, delayed until the connection came up.
                    if(holder.command == null){
                        sendMessageToClients(Message.obtain(null, RESULT_FAILED, holder.requestCode, 0));
                        continue;
                    }
                    SendCommandAsyncTask sendCommandAsyncTask =
                            new SendCommandAsyncTask(holder.command, holder.requestCode);
                    // Queued commands are started with AsyncTask.execute directly and do not
                    // consult executeCommandsParallel.
                    sendCommandAsyncTask.execute(holder.commandParams);
                    Log.d("AbstractCommandService_2", "Running "+sendCommandAsyncTask.command.getCommand());
                    addExecutingTask(sendCommandAsyncTask);
                }
            }
        }else if(this.status == Status.DISCONNECTED || this.status == Status.STOPPED){
            // Queued requests are dropped without sending RESULT_FAILED to their clients.
            taskQueue.clear();
        }
    }

    protected Status getStatus() {
        return status;
    }

    private void broadcastStatus(Status status) {
        broadcastStatus(status, null);
    }

    /**
     * The status travels in the data Bundle under the key "Status", taken from the enum's simple
     * class name, as the enum constant's name. A null status sends nothing.
     */
    private void broadcastStatus(Status status, Messenger client) {
        if (status == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(Status.class.getSimpleName(), status.name());
        Message msg = Message.obtain(null, RESULT_STATUS);
        msg.setData(bundle);
        if (client == null) {
			sendMessageToClients(msg);
		} else {
			// A direct send to one client swallows every failure and leaves the client in the
			// list. The broadcast path removes clients that are dead.
			try {
				client.send(msg);
			} catch (Exception e) {
				// the client is no longer there
			}
		}
    }
    
    /**
     * Send a message to the listening activities with information for the error that occured
     */
    protected void broadcastError(CommandServiceHolderListener.CommandServiceHolderError error) {
    	// Logged before the null check, so a null error still shows in the log. The error object
    	// travels in msg.obj, not in the data Bundle.
    	Log.d(TAG, "broadcast error "+error+" to "+clients.size()+" clients");
    	if (error == null) return;
		Message msg = Message.obtain(null, ON_ERROR);
		msg.obj = error;
		sendMessageToClients(msg);
	}

    /**
     * Each pass removes the head, and removeExecutingTask both cancels and removes it, so the loop
     * ends when the list is empty. Each removal broadcasts the shrinking size. Cancelled tasks
     * later call removeExecutingTask again from onCancelled, which finds nothing to remove but
     * broadcasts the size once more.
     */
    public synchronized void flushCommandQueue(){
        Log.d("AbstractCommandService_flush","Flushing the queue");
        while(executingTasks.size() != 0){
            removeExecutingTask(executingTasks.get(0));
        }

    }
    /**
     * Crossing the limit flushes all tasks, including the one just added, and sets DISCONNECTED,
     * which also empties taskQueue. Otherwise clients receive the new count in arg1, for example 3
     * after the third concurrent command.
     */
    private void addExecutingTask(SendCommandAsyncTask task){
            executingTasks.add(task);
            if (executingTasks.size() > QUEUE_LIMIT) {
                Log.d("AbstractCommandService_","QUEUE SIZE EXCEEDED:"+executingTasks.toString());
                flushCommandQueue();
                setStatus(Status.DISCONNECTED);
            }else{
                Log.d("AbstractCommandService_",executingTasks.size()+" tasks are waiting");
                sendMessageToClients(Message.obtain(null, RESULT_EXECUTINGTASKS_CHANGE, executingTasks.size(), 0));
            }
    }
    /**
     * cancel is called even when the task completed normally. The AsyncTask cancel then has no
     * effect, but command.cancel() is still invoked. The timing log measures from onPreExecute, so
     * time spent waiting in the executor counts.
     */
    private void removeExecutingTask(SendCommandAsyncTask task){
        task.cancel();
            executingTasks.remove(task);
            Log.d("AbstractCommandService_", executingTasks.size() + " tasks are waiting");
            Log.d("AbstractCommandService_time", (System.currentTimeMillis() - task.timestampStarted) + " ms to run "+task.command.getCommand());
            sendMessageToClients(Message.obtain(null, RESULT_EXECUTINGTASKS_CHANGE, executingTasks.size(), 0));

    }

    // Handlers of incoming messages from clients.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A false return hands the message to the default switch. A true return means the
            // subclass has fully handled it.
            if(onHandleMessage(msg) == false){
                AbstractCommandService.this.handleMessage(msg);
            }
        }
    }

    /**
     * Lets a Command report progress back to its own task, which republishes it to the clients.
     */
    public interface OnPublishProgressListener {
        void onPublishProgress(float progress);
    }

    /**
     * Lifecycle on one command: onPreExecute on the main thread stamps the start time,
     * doInBackground runs the checks and executeCommand and builds the reply, then onPostExecute
     * or onCancelled on the main thread untracks the task and sends the reply to the clients.
     */
    class SendCommandAsyncTask extends AsyncTask<Bundle, Float, Message> implements OnPublishProgressListener {

    	protected final Command command;
    	protected final int requestCode;
    	/**
    	 * Set when onTaskPreExecute throws, so doInBackground can turn it into a failure reply
    	 * instead of running the command.
    	 */
    	protected Exception thrownException;
    	protected boolean isSilentCanceled;
        protected long timestampStarted;
        
        @Override
        public String toString() {
        	return this.command.getCommand()+" started at: "+new Date(timestampStarted);
        }
        
        /**
         * Registers the task as the command's progress listener. onPostExecute and onCancelled
         * detach it again. A null command throws, which the MSG_EXECUTE handler reports as
         * RESULT_FAILED.
         */
        public SendCommandAsyncTask(Command command, int requestCode) {
            if(command == null)
                throw  new IllegalArgumentException("inCommand object is NULL");

            this.command = command;
            this.command.setOnPublishProgressListener(this);
            this.requestCode = requestCode;
        }

        /**
         * Interrupts the worker thread. A task cancelled before doInBackground begins replies with
         * a cancellation exception.
         */
        public boolean cancel() {
    		command.cancel();
    		isSilentCanceled = false;
    		return super.cancel(true);
        }

        /**
         * Does not interrupt, and marks the cancel as silent so doInBackground skips the
         * cancellation error and still runs the command when it has not started yet.
         */
        public boolean cancelSilent() {
    		command.cancel();
    		isSilentCanceled = true;
    		return super.cancel(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The start time is taken when the task is submitted on the main thread. With the
            // sequential executor, time spent behind earlier tasks therefore counts against the
            // command's timeout.
            timestampStarted = System.currentTimeMillis();
            try{
            	command.onTaskPreExecute(AbstractCommandService.this.getApplicationContext());
            }catch(Exception e){
            	thrownException = e;
            }
            if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "onPreExecute " + command.getClass().getSimpleName());
        }

        @Override
        protected Message doInBackground(Bundle... bundles) {
        	if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "doInBackground " + command.getClass().getSimpleName());
        	// Checks run in order: a failure in onTaskPreExecute, then a non-silent cancel, then
        	// the timeout. The first one that applies decides the reply without running
        	// executeCommand.
        	if (thrownException != null) {
                return handleCommandResult(thrownException);
            } else if (isCancelled() && !isSilentCanceled) {
            	return handleCommandResult(new Exception("Command has been cancelled right honouroble gentleman!"));
        	}

            //TIMEOUT check
            if(System.currentTimeMillis() > timestampStarted + command.getTimeout()){
                Throwable t = new CommandTimeoutException();
                Log.d("AbstractCommandService_timout", "Timeout: " + command.getCommand());
                ConnectivityLogger.logLine("LOCAL_LOGIN", "COMMAND_TIMED_OUT");
                return handleCommandResult(t);
            }

        	if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "doInBackground " + command.getClass().getSimpleName());
        	Object result;
        	try {
        		Bundle commandsParams = bundles[0];
            	// let the command fill in all the params it needs
            	command.getCommandParams(commandsParams);
            	result = executeCommand(timestampStarted, command, commandsParams);
        	} catch (Exception e) {
                if (isDebuggerConnected()) Log.e(AbstractCommandService.class.getSimpleName(), e.getMessage(), e);
            	// Exceptions from the command or the transport become the result object, which
            	// handleCommandResult reports as a failure.
            	result = e;
			}
        	return handleCommandResult(result);
        }

		@Override
        public void onPublishProgress(float progress) {
			// Called from the command, possibly on the worker thread. publishProgress moves the
			// value to onProgressUpdate on the main thread.
			publishProgress(progress);
        }
        
		@Override
        protected void onProgressUpdate(Float... values) {
        	super.onProgressUpdate(values);
        	if (values.length != 0) {
        		Float value = values[0];
        		if (value != null) {
	        		// Progress goes to every client as RESULT_PROGRESS with the request code in
	        		// arg1 and the value under "progress". Clients filter by request code.
	        		Message msg = Message.obtain(null, RESULT_PROGRESS, requestCode, 0);
	    			Bundle bundle = new Bundle();
	    	        bundle.putFloat("progress", value.floatValue());
	    	        msg.setData(bundle);
	        		AbstractCommandService.this.sendMessageToClients(msg);
        		}
        	}
        }
        
		/**
		 * Runs on the worker thread, so the command's post-execute callbacks also run there. A
		 * result counts as success only when it is not null and not an Exception, and the command
		 * then gets result.toString().
		 */
		private Message handleCommandResult(Object result) {
			if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), "onPostExecute " + command.getClass().getSimpleName());
			boolean success = result != null;
			if (result instanceof Exception) {
				success = false;
			}
			
			int responseType = RESULT_FAILED;
			Bundle responseBundle = new Bundle();
			if (success) {
				try {
					// If the success callback throws, the error callback gets that exception and
					// the reply stays RESULT_FAILED. Whatever either callback put into
					// responseBundle is sent to the clients.
					command.onTaskPostExecuteWithSuccess(AbstractCommandService.this.getApplicationContext(), responseBundle, result.toString());
					if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), command.getClass().getSimpleName()+" succeeded");
					responseType = RESULT_SUCCESS;
				} catch (Exception e) {
					command.onTaskPostExecuteWithError(AbstractCommandService.this.getApplicationContext(), responseBundle, e);
					if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), e.getMessage(), e);
				}
			} else {
				if (result == null) {
					// A null result from executeCommand is reported to the command as a
					// CommandTimeoutException.
					result = new CommandTimeoutException();
				}
				command.onTaskPostExecuteWithError(AbstractCommandService.this.getApplicationContext(), responseBundle, (Exception) result);
				if (isDebuggerConnected()) Log.d(AbstractCommandService.class.getSimpleName(), command.getClass().getSimpleName()+" failed with exception");
			}
			Message message = Message.obtain(null, responseType, requestCode, 0);
			message.setData(responseBundle);
			return message;
		}
		
		@Override
		protected void onCancelled(Message message) {
			super.onCancelled(message);
			AbstractCommandService.this.removeExecutingTask(this);
			AbstractCommandService.this.sendMessageToClients(message);
			command.setOnPublishProgressListener(null);
		};
		
        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);
            // Untracks the task before replying, so the RESULT_EXECUTINGTASKS_CHANGE count is
            // already reduced when the client sees the result.
            AbstractCommandService.this.removeExecutingTask(this);
            AbstractCommandService.this.sendMessageToClients(message);
            command.setOnPublishProgressListener(null);
        }
    }

    /**
     * Called on the AsyncTask worker thread with the time from onPreExecute. Returning null counts
     * as a timeout, and a thrown exception counts as a failure.
     */
    protected abstract String executeCommand(long timestampStarted, Command command, Bundle bundle);

    private class HandleEventTask extends AsyncTask<JsonObject, Void, String> {

        /**
         * The service to call back in onPostExecute. It is skipped only when it is null or the
         * task was cancelled.
         */
        private final AbstractCommandService listener;
        /**
         * Read once, when the task is created on the main thread. Every row written and every
         * alarm broadcast by this task is tagged with this value.
         */
        private final String system;

        public HandleEventTask(AbstractCommandService listener) {
            this.listener = listener;
            system = NhcManager.getInstance(AbstractCommandService.this).getNhcSerial();
        }

        @Override
        protected String doInBackground(JsonObject... params) {
            JsonObject object = null;
            if(params != null && params.length > 0 && params[0] != null) {
                object = params[0];
            }

            if(object != null) {
                // The event name is compared lower-cased using DateUtils.sLocale, so "ListActions"
                // and "listactions" are handled alike.
                String event = JsonUtils.getString(object, "event").toLowerCase(DateUtils.sLocale);
                if("endconfig".equals(event)) {
                    return event;
                } else
                if(object.has("data")) {
                    if("listactions".equals(event)) {
                        JsonArray actionArray = null;
                        if(object.get("data").isJsonArray()) {
                            actionArray = object.getAsJsonArray("data");
                            updateActions(AbstractCommandService.this, actionArray);
                        }
                    } else if("getlive".equals(event)) {
                        JsonElement data = object.get("data");
                        if(data.isJsonArray()) {
                            JsonArray array = data.getAsJsonArray();
                            for(int i = 0; i < array.size(); i++) {
                                JsonObject item = array.get(i).getAsJsonObject();
                                saveEnergyLive(AbstractCommandService.this, item);
                            }
                        } else if(data.isJsonObject()) {
                            JsonObject item = data.getAsJsonObject();
                            saveEnergyLive(AbstractCommandService.this, item);
                        }
                    } else if("listthermostat".equals(event)) {
                        JsonArray actionArray = null;
                        if(object.get("data").isJsonArray()) {
                            actionArray = object.getAsJsonArray("data");
                            updateThermoStats(AbstractCommandService.this, actionArray);
                        }
                    } else if("listthermostathvac".equals(event)) {
                        JsonArray actionArray = null;
                        if(object.get("data").isJsonArray()) {
                            actionArray = object.getAsJsonArray("data");
                            updateThermoStatsHVAC(AbstractCommandService.this, actionArray);
                        }
                    }else if("getalarms".equals(event)) {
                        JsonElement data = object.get("data");
                        if(data.isJsonArray()) {
                            JsonArray array = data.getAsJsonArray();
                            for(int i = 0; i < array.size(); i++) {
                                JsonObject item = array.get(i).getAsJsonObject();
                                saveAlarm(AbstractCommandService.this, item);
                            }
                        } else if(data.isJsonObject()) {
                            JsonObject item = data.getAsJsonObject();
                            saveAlarm(AbstractCommandService.this, item);
                        }
                    } else if("clearconfig".equals(event)){
                        // Returning null here has the same effect as an unhandled event:
                        // onEventReceived gets null and does nothing.
                        return null;
                    }else if("confirmalarm".equals(event)){
                        JsonObject data = null;
                        // The confirm event expects "data" to be a single object, unlike
                        // getalarms, which accepts an array or an object.
                        data = object.getAsJsonObject("data");
                        confirmAlarm(AbstractCommandService.this, data);
                        return event;
                    }
                }
            }
            return null;
        }
        protected void updateActions(Context context, JsonArray actions){
            // The task is registered on the bus only for the duration of the loop.
            BusProvider.getBus().register(this);
            ContentValues values = new ContentValues();
            for(int i = 0; i < actions.size(); i++){
                JsonObject action = null;
                try{
                    // Array elements that are not JSON objects are skipped rather than aborting
                    // the whole batch.
                    action = actions.get(i).getAsJsonObject();
                }catch(Exception e){
                    action = null;
                }
                if(action != null){
                    int id = JsonUtils.getInt(action, "id");
                    // Integer.MAX_VALUE marks a missing field. "value1" is written to "value"
                    // unconditionally, while value2 and value3 are written only when present.
                    int value = JsonUtils.getInt(action, "value1", Integer.MAX_VALUE);
                    int value2 = JsonUtils.getInt(action, "value2", Integer.MAX_VALUE);
                    int value3 = JsonUtils.getInt(action, "value3", Integer.MAX_VALUE);
                    values.put("value", value);

                    if(value2 != Integer.MAX_VALUE){
                        values.put("value2", value2);
                    }
                    if(value3 != Integer.MAX_VALUE){
                        values.put("value3", value3);
                    }

                    // Clears the sending flag so the row is no longer shown as waiting for its
                    // command.
                    values.put("is_sending", false);
                    Uri itemUri = Uri.withAppendedPath(ActionsContentProvider.CONTENT_URI, String.valueOf(id));
                    // Matches the row by id in the URI, skips rows of thermostat type and
                    // restricts the update to the current system.
                    String where = "type" + " <> ? " + "AND " + "system" + " = ?";
                    String[] selectionArgs = new String[]{String.valueOf(AbstractActionItem.Type.THERMOSTAT.toInt()), system};
                    context.getContentResolver().update(itemUri, values, where, selectionArgs);
                    if(BuildConfig.IS_TOUCH){
                        PushButton pushButton = new PushButton(context);
                        pushButton.setSystem(system);
                        pushButton.constructFromJSON(action);
                        // Only on touch builds, and only when the reported value is above 50, the
                        // button is subscribed and the popup is not already on screen.
                        if(pushButton.getValue() > 50 && pushButton.isSubscribed() && IncomingPushActivity.showing == false){
                            Intent incomingPush = new Intent(context, IncomingPushActivity.class);
                            // NEW_TASK is needed because the activity is started from a service
                            // context. SINGLE_TOP reuses the activity if it is already on top.
                            incomingPush.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            incomingPush.putExtra("id", pushButton.getId());
                            incomingPush.putExtra("system", pushButton.getSystem());
                            // ActivityOptions.makeCustomAnimation needs API level 16, so older
                            // devices start the activity without the fade.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                ActivityOptions options = ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out);
                                startActivity(incomingPush, options.toBundle());
                            } else {
                                startActivity(incomingPush);
                            }

                        }
                    }
                    // The same ContentValues is reused for each element, so it is cleared after
                    // each update.
                    values.clear();
                    // The subclass is told the id whose state the event reported, keyed by the
                    // command class that changes actions.
                    onEventHandled(ExecuteActionsCommand.class, id);
                }

            }
            BusProvider.getBus().unregister(this);
        }
        protected void saveEnergyLive(Context context, JsonObject item) {
            ContentValues values = new ContentValues();
            values.put("channel", JsonUtils.getInt(item, "channel"));
            // The reading comes from the "v" key and is stamped with the local receive time rather
            // than a time from the event.
            values.put("value", JsonUtils.getInt(item, "v"));
            values.put("timestamp", System.currentTimeMillis());
            values.put("system", system);

            try {
                // Insertion errors are only logged, so one bad row does not stop the remaining
                // items of a getlive array.
                context.getContentResolver().bulkInsert(EnergyLiveContentProvider.CONTENT_URI, new ContentValues[]{values});
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        protected void updateThermoStats(Context context, JsonArray thermostats){
            ContentValues values = new ContentValues();
            for(int i = 0; i < thermostats.size(); i++) {
                JsonObject thermoStat = thermostats.get(i).getAsJsonObject();
                int id = JsonUtils.getInt(thermoStat, "id");
                // Absent fields keep the Integer.MAX_VALUE sentinel and are left out, so only the
                // columns the event reported are updated.
                int measured = JsonUtils.getInt(thermoStat, "measured", Integer.MAX_VALUE);
                int setpoint = JsonUtils.getInt(thermoStat, "setpoint", Integer.MAX_VALUE);
                int mode = JsonUtils.getInt(thermoStat, "mode", Integer.MAX_VALUE);
                int overrule = JsonUtils.getInt(thermoStat, "overrule", Integer.MAX_VALUE);
                int ecosave = JsonUtils.getInt(thermoStat, "ecosave", Integer.MAX_VALUE);

                if(measured != Integer.MAX_VALUE){
                    values.put("thermostat_measured", measured);
                }

                if(setpoint != Integer.MAX_VALUE){
                    values.put("thermostat_setpoint", setpoint);
                }
                if(mode != Integer.MAX_VALUE){
                    values.put("thermostat_mode", mode);
                }
                if(overrule != Integer.MAX_VALUE){
                    values.put("thermostat_overrule", overrule);
                }
                if(ecosave != Integer.MAX_VALUE){
                    values.put("thermostat_ecosave", ecosave);
                }
                Uri thermostatUri = Uri.withAppendedPath(ThermoStatsContentProvider.CONTENT_URI, String.valueOf(id));
                String selection = "system = ?";
                String[] selectionArgs = new String[] {system};
                context.getContentResolver().update(thermostatUri, values, selection, selectionArgs);

                values.clear();
                // The subclass is notified once for each thermostat in the array, keyed by the
                // thermostat command class.
                onEventHandled(ExecuteThermostatCommand.class, id);
            }
        }
        protected void updateThermoStatsHVAC(Context context, JsonArray thermostats){
            ContentValues values = new ContentValues();
            for(int i = 0; i < thermostats.size(); i++) {
                JsonObject thermoStat = thermostats.get(i).getAsJsonObject();
                ThermostatHVAC thermostatHVAC = new ThermostatHVAC();
                int id = JsonUtils.getInt(thermoStat, "id");
                int measured = JsonUtils.getInt(thermoStat, "measured", Integer.MAX_VALUE);
                int setpoint = JsonUtils.getInt(thermoStat, "setpoint", Integer.MAX_VALUE);
                int mode = JsonUtils.getInt(thermoStat, "mode", Integer.MAX_VALUE);
                int overrule = JsonUtils.getInt(thermoStat, "overrule", Integer.MAX_VALUE);
                // This variant reads the eco flag from the "eco" key, not "ecosave".
                int ecosave = JsonUtils.getInt(thermoStat, "eco", Integer.MAX_VALUE);
                int power = JsonUtils.getInt(thermoStat, "HVACPower", Integer.MAX_VALUE);
                int setpointState = JsonUtils.getInt(thermoStat, "setpointstate", Integer.MAX_VALUE);
                int fanspeed = JsonUtils.getInt(thermoStat, "fanspeed", Integer.MAX_VALUE);
                int protect = JsonUtils.getInt(thermoStat, "protect", Integer.MAX_VALUE);

                if(measured != Integer.MAX_VALUE){
                    values.put("thermostathvac_measured", measured);
                }
                if(setpoint != Integer.MAX_VALUE){
                    values.put("thermostathvac_setpoint", setpoint);
                }
                if(mode != Integer.MAX_VALUE){
                    values.put("thermostathvac_mode", mode);
                }
                if(overrule != Integer.MAX_VALUE){
                    values.put("thermostathvac_overrule", overrule);
                }
                if(ecosave != Integer.MAX_VALUE){
                    // Stored as a boolean: for example 0 or 1 gives false, and 2 or more gives
                    // true.
                    if(ecosave > 1){
                        values.put("thermostathvac_ecosave", true);
                    }else{
                        values.put("thermostathvac_ecosave", false);
                    }
                }
                if(power != Integer.MAX_VALUE){
                    // The power column is true only for the two codes listed here. Any other
                    // reported value stores false.
                    if(power == 2 || power == 0x82) {
                        values.put("thermostathvac_power", true);
                    }else{
                        values.put("thermostathvac_power", false);
                    }
                }
                if(setpointState != Integer.MAX_VALUE){
                    values.put("thermostathvac_setpoint_state", setpointState);
                }
                if(fanspeed != Integer.MAX_VALUE){
                    values.put("thermostathvac_fanspeed", fanspeed);
                }
                if(protect != Integer.MAX_VALUE){
                    // Stored as a boolean with the same rule as eco: values above 1 are true.
                    if(protect > 1){
                        values.put("thermostathvac_protect", true);
                    }else{
                        values.put("thermostathvac_protect", false);
                    }
                }
                Uri thermostatUri = Uri.withAppendedPath(ThermoStatsHVACContentProvider.CONTENT_URI, String.valueOf(id));
                String selection = "system = ?";
                String[] selectionArgs = new String[] {system};
                context.getContentResolver().update(thermostatUri, values, selection, selectionArgs);
                values.clear();
                // The subclass is notified per id, keyed by the HVAC thermostat command class.
                onEventHandled(ExecuteThermostatHVACCommand.class, id);
            }
        }
        protected void saveAlarm(Context context, JsonObject alarmObject) {
            Alarm alarm = new Alarm();
            alarm.constructFromJSON(alarmObject);
            alarm.setSystem(system);
            // An alarm without a timestamp of its own gets the local time of receipt.
            if(alarm.getTimestamp() == 0)
                alarm.setTimestamp(System.currentTimeMillis());
            context.getContentResolver().insert(AlarmContentProvider.CONTENT_URI, alarm.getContentValues());
            Bundle bundle = new Bundle();
            bundle.putInt("id", alarm.getId());
            bundle.putInt("type", alarm.getType());
            bundle.putString("message", alarm.getMessage());
            bundle.putString("system", system);
            // Each saved alarm is also pushed to every client as RESULT_ALARM carrying "id",
            // "type", "message" and "system". It is sent from the worker thread.
            Message msg = Message.obtain(null, AbstractCommandService.RESULT_ALARM);
            msg.setData(bundle);
            sendMessageToClients(msg);
        }
        protected void confirmAlarm(Context context, JsonObject alarmObject){
            int id = JsonUtils.getInt(alarmObject, "id", Integer.MAX_VALUE);
            int type = JsonUtils.getInt(alarmObject, "type", Integer.MAX_VALUE);

            // Both id and type must be present. The update then sets confirmed to 1 on the alarm
            // row matching id, type and the current system.
            if(id != Integer.MAX_VALUE && type != Integer.MAX_VALUE){
                ContentValues values = new ContentValues();
                values.put("confirmed", 1);
                StringBuilder sb = new StringBuilder();
                sb.append("id");
                sb.append(" = ?");
                sb.append(" AND ");
                sb.append("type");
                sb.append(" = ?");
                sb.append(" AND ");
                sb.append("system");
                sb.append(" = ?");
                String where = sb.toString();
                String[] selectionArgs = new String[] {String.valueOf(id), String.valueOf(type), system};
                context.getContentResolver().update(AlarmContentProvider.CONTENT_URI, values, where, selectionArgs);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread. s is the event name only for "endconfig" and
            // "confirmalarm", and null for the others.
            if(listener != null && !isCancelled()) {
                listener.onEventReceived(s);
            }
        }
    }

    /**
     * Holds a request received while not connected until setStatus(CONNECTED) turns it into a
     * SendCommandAsyncTask. command can be null, and that is answered with RESULT_FAILED.
     */
    private final class SendCommandHolder{
        /**
         * The commandId of the command
         */
        protected int requestCode;
        /**
         * The command that needs to be executed
         */
        protected Command command;
        /**
         * The command data
         */
        protected Bundle commandParams;
    }

    /**
     * Only CONNECTED, DISCONNECTED and STOPPED change behaviour in this class. The other states
     * are only stored and broadcast.
     */
    public enum Status {
		CONNECTION_INIT,
		DISCOVERING,
		DISCOVERED,
		CONNECTING,
		CONNECTED,
		DISCONNECTED,
		STOPPED,
		DISCOVERY_TIMEOUT,
	}

    /**
     * Call when an event has been handled.
     */
    protected abstract void onEventHandled(Class commandClass, int id);

    /**
     * Invoked on the main thread when MSG_SYSTEM_INFO_REFRESH_MESSAGE arrives.
     */
    protected abstract void onSystemInfoConfigReceived();

    /**
     * Posts five separate command requests in this order. Each one is queued or executed on its
     * own when the handler reaches it.
     */
    protected void refreshLocationsAndActions(){
        Log.d(TAG, "refreshLocationsAndActions()");
        getLocations();
        getActions();
        getThermostats();
        getThermostatsHVAC();
        listEnergy();
    }

    protected void refreshAlarms(){
    	NikoLog.d(Topic.NETWORK, "AbstractCommandService", "refreshAlarms()");
		// Uses request code 9, the same code getAlarms and sendCommand use for GetAlarmsCommand.
		sendMessageToSelf(CommandMessageHelper.obtainMessage(9, GetAlarmsCommand.class));
    }

    protected void getSystemInfo(){
        sendMessageToSelf(CommandMessageHelper.obtainMessage(0, GetSystemInfoCommand.class));
    }

    /**
     * Maps the class to the same fixed request code the dedicated methods use. For example,
     * ReadTarrifDataCommand gets 13, and any class not listed gets -1.
     */
    protected void sendCommand(Class<? extends Command> c) {
        final int requestCode;
        if(c.equals(GetSystemInfoCommand.class)) {
            requestCode = 0;
        } else if(c.equals(ListLocationsCommand.class)) {
            requestCode = 3;
        } else if(c.equals(ListActionsCommand.class)) {
            requestCode = 4;
        } else if(c.equals(ListThermostatCommand.class)) {
            requestCode = 8;
        } else if(c.equals(ListThermostatHVACCommand.class)){
            requestCode = 14;
        }else if(c.equals(GetAlarmsCommand.class)){
            requestCode = 9;
        }else if(c.equals(ReadTarrifDataCommand.class)){
            requestCode = 13;
        }else if(c.equals(ListEnergyCommand.class)){
            requestCode = 6;
        }else if(c.equals(StartEventsCommand.class)){
            requestCode = 1;
        }else {
            requestCode = -1;
        }
        sendMessageToSelf(CommandMessageHelper.obtainMessage(requestCode, c));
    }

    protected void getLocations(){

        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "getLocations()");
    	sendMessageToSelf(CommandMessageHelper.obtainMessage(3, ListLocationsCommand.class));
	}
	
    protected void getActions(){

        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "getActions()");
    	sendMessageToSelf(CommandMessageHelper.obtainMessage(4, ListActionsCommand.class));
    }

    protected void getThermostats(){

        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "getThermostats()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(8, ListThermostatCommand.class));
    }

    protected void getThermostatsHVAC(){

        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "getThermostatsHVAC()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(14, ListThermostatHVACCommand.class));
    }

    protected void startEventing(){
        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "startEventing()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(1, StartEventsCommand.class));
    }

    protected void getAlarms(){
        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "getAlarms()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(9, GetAlarmsCommand.class));
    }

    /**
     * Request a new energy list
     */
    protected void listEnergy(){
        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "listEnergy()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(6, ListEnergyCommand.class));
    }

    /**
     * Request for reading the tarrif settings
     */
    protected void readTariffData(){
        NikoLog.d(Topic.NETWORK, "AbstractCommandService", "readTariffData()");
        sendMessageToSelf(CommandMessageHelper.obtainMessage(13, ReadTarrifDataCommand.class));
    }

    /**
     * Triggered by MSG_PERIODIC_SYSTEM_INFO on the main thread. MSG_UNREGISTER_CLIENT removes that
     * message when the last client leaves.
     */
    protected abstract void schedulePeriodicSystemInfoMessage();
    protected abstract void cancelPeriodicSystemInfoMessage();
    /**
     * Called on the main thread for MSG_CONNECTION_FLOW_RESCHEDULE_HAPPENED.
     */
    protected abstract void onConnectionFlowRescheduleHappened();

    /**
     * The executecommands should be done in parallel or should a new command wait until the previous fineshed?
     */
    protected boolean executeCommandsParallel() {
        // False sends commands from MSG_EXECUTE to the sequential executor, so each one waits for
        // the previous one. Subclasses return true to run them in parallel.
        return false;
    }
}
