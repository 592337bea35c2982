/*
 * Connects a client to a command service through two Messengers: one wraps the service binder for
 * outgoing requests, and one wraps a local handler that receives replies. create starts and binds
 * the service. When the connection arrives, the client registers itself and then sends whatever
 * was queued while it was unbound. Each send either goes straight to the service or waits in that
 * queue, and every outgoing message carries the local messenger as replyTo. Replies are decoded by
 * the handler and passed to a single listener, which destroy clears before it unregisters and
 * unbinds.
 */
package be.quanovik.homecontrol.commandservice.utils;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.service.LocalCommandService;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.util.ArrayList;

public class CommandServiceMessenger {

    private static final String TAG = "CommandServiceMessenger";

    /**
     * create and destroy bind and unbind through getApplicationContext(), and unbinding must use
     * the same serviceConnection object as the bind did.
     */
    private final Context context;
    /**
     * Set as replyTo on every outgoing message. Replies from the service arrive through it at
     * IncomingHandler.
     */
    private final Messenger entityMessenger;
    /**
     * Holds messages sent while unbound, in order. They are sent and then cleared on the next
     * onServiceConnected.
     */
    private final ArrayList<Message> messageQueue;

    /**
     * Null until the connection arrives, and null again after onServiceDisconnected.
     */
    private Messenger serviceMessenger;
    /**
     * Becomes true only in onServiceConnected, not when create calls bindService.
     */
    private boolean isBound;
    /** Set by destroy: a connection that arrives later is let go instead of registering. */
    private boolean isDestroyed;

    /**
     * Passed to the listener with every status change, so create must set it before any status
     * reply arrives.
     */
    private Class<? extends AbstractCommandService> commandServiceClass;

    /**
     * Declares the same start and cancel signatures as the public methods of this class.
     */
    public interface CommandServiceMessengerWrapper {

        boolean startCommandForResult(int inCommandId, Class<? extends Command> inClass);

        boolean startCommandForResult(int inCommandId, Class<? extends Command> inClass, Bundle inCommandParams);

        boolean startCommandForResult(int inCommandId, Class<? extends Command> inClass, Bundle inCommandParams, Bundle inConstructorParams);

        boolean cancelCommand(int inCommandId);

        boolean cancelAllCommand();
    }

    /**
     * Callbacks run on the Looper thread of the handler. commandId is taken from arg1 of the
     * reply.
     */
    public interface CommandServiceMessengerListener {
        void onCommandResult(int commandId, int what, Bundle data);
        void onCommandProgressed(int commandId, int what, float progress);
        void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> serviceClass, AbstractCommandService.Status status);
        void onAlarmReceived(int id, int type, String message);
        void onExecutingTasksChanged(int numberOfTasks);
    }

    /**
     * Read on every incoming message. While it is null, every reply is dropped.
     */
    private CommandServiceMessengerListener commandServiceMessengerListener;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
     * current thread's Looper and throws if there is none.
     */
    public CommandServiceMessenger(Context contex) {

        if (contex == null) {
            throw new NullPointerException("inContext is NULL");
        }

        this.context = contex;
        this.entityMessenger = new Messenger(new IncomingHandler());

        messageQueue = new ArrayList<>();
    }

    /**
     * Unlike sendMessageToCommandService, this neither checks isBound nor queues. It dereferences
     * serviceMessenger directly, so call it only after the connection has arrived.
     */
    public void sendFlushMessage() {
        try {
            Message msg = Message.obtain(null, AbstractCommandService.MSG_FLUSH_QUEUE);
            msg.replyTo = this.entityMessenger;

            this.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public CommandServiceMessenger(Context context, CommandServiceMessengerListener inListener) {
        this(context);
        this.commandServiceMessengerListener = inListener;
    }

    public void setCommandServiceMessengerListener(CommandServiceMessengerListener commandServiceMessengerListener) {
        this.commandServiceMessengerListener = commandServiceMessengerListener;
    }

    public CommandServiceMessengerListener getCommandServiceMessengerListener() {
        return commandServiceMessengerListener;
    }

    /**
     * Uses LocalCommandService as the default service class.
     */
    public void create() {
        Logger.log(TAG, "create()");
        create(LocalCommandService.class);
    }

    public synchronized void create(Class<? extends AbstractCommandService> serviceClass) {
        Logger.log(TAG, "create: " + serviceClass.getSimpleName());

        Logger.log(TAG, "this.isBound: " + this.isBound);
        // Does nothing once connected. The service class is recorded before binding so later
        // status replies can name it.
        if (!isBound) {
            this.commandServiceClass = serviceClass;

            Intent intent = new Intent(context, serviceClass);

            try {
                // From Android O, startService from the background is restricted, so
                // startForegroundService is used instead. The platform then expects the service to
                // call startForeground within a few seconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().startForegroundService(intent);
                } else {
                    context.getApplicationContext().startService(intent);
                }

                // The service is both started and bound. The started state keeps it running after
                // unbind, and BIND_AUTO_CREATE creates it if needed. onServiceConnected arrives
                // later, asynchronously.
                context.getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

            } catch (Exception e) {
                // Failures are only logged. The client then stays unbound, so its sends keep
                // queuing.
                Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Unbinds only when bound (a connection still pending is let go when it arrives). The listener
     * is cleared first, so handleMessage drops any reply that arrives during teardown.
     */
    public void destroy() {
        synchronized (this) {
            Log.d(TAG, "destroy() if " + this.isBound);
            this.isDestroyed = true;
            if (this.isBound) {

                commandServiceMessengerListener = null;

                // The unregister message goes out before unbinding. If it fails, the error is
                // logged and unbinding still goes ahead.
                if (this.serviceMessenger != null) {
                    try {
                        // unregister
                        Message msg = Message.obtain(null, AbstractCommandService.MSG_UNREGISTER_CLIENT);
                        msg.replyTo = this.entityMessenger;
                        this.serviceMessenger.send(msg);

                    } catch (RemoteException e) {
                        Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
                    }
                }

                try {
                    // unbindService throws if this connection is not registered; that is caught
                    // and logged here.
                    context.getApplicationContext().unbindService(this.serviceConnection);

                } catch (Exception e) {
                    Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The platform calls these on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log(TAG, "onServiceConnected()");
            // When destroy has already run, the connection is released at once, and the queued
            // messages stay unsent.
            if (CommandServiceMessenger.this.isDestroyed) {
                context.getApplicationContext().unbindService(this);
                return;
            }

            CommandServiceMessenger.this.isBound = true;
            CommandServiceMessenger.this.serviceMessenger = new Messenger(service);

            // register
            try {
                // Registration goes out before the queued messages, so it reaches the service
                // ahead of any queued command.
                Message msg = Message.obtain(null, AbstractCommandService.MSG_REGISTER_CLIENT);
                msg.replyTo = CommandServiceMessenger.this.entityMessenger;
                CommandServiceMessenger.this.serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
            }

            // send intialization messages
            try {
                // Queued messages go out in the order they were added. If one send throws, the
                // loop stops, and the clear below still discards the rest.
                for (Message msg : CommandServiceMessenger.this.messageQueue) {
                    CommandServiceMessenger.this.serviceMessenger.send(msg);
                }

            } catch (RemoteException e) {
                Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
            }
            CommandServiceMessenger.this.messageQueue.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.log(TAG, "onServiceDisconnected()");

            // Later sends queue again until onServiceConnected fires for a reconnect, which
            // registers the client again.
            CommandServiceMessenger.this.isBound = false;
            CommandServiceMessenger.this.serviceMessenger = null;
        }
    };

    /**
     * Created in the constructor, so it runs on that thread's Looper. Its handleMessage is
     * synchronized on the handler, not on the outer instance.
     */
    class IncomingHandler extends Handler {

        @Override
        public synchronized void handleMessage(Message msg) {

            // Checked before any decoding, so replies after destroy, or before a listener is set,
            // cause no side effects, including no alarm wake-up.
            if(commandServiceMessengerListener == null) return;

            // The bundle needs the app's class loader to unmarshal any app-defined Parcelable
            // values inside it.
            msg.getData().setClassLoader(getClass().getClassLoader());

            switch (msg.what) {
                case AbstractCommandService.RESULT_STATUS:
                    // The status travels as the enum constant's name under the key "Status" and is
                    // turned back into the enum with valueOf. A name with no matching constant
                    // makes valueOf throw IllegalArgumentException.
                    if (msg.getData() != null && msg.getData().containsKey(AbstractCommandService.Status.class.getSimpleName())) {
                        AbstractCommandService.Status status = AbstractCommandService.Status.valueOf(msg.getData().getString(AbstractCommandService.Status.class.getSimpleName()));
                        commandServiceMessengerListener.onCommandServiceStatusChanged(commandServiceClass, status);
                    }
                    break;

                // After reporting the task count, RESULT_EXECUTINGTASKS_CHANGE also runs the error
                // forwarding of ON_ERROR.
                case AbstractCommandService.RESULT_EXECUTINGTASKS_CHANGE:
                    commandServiceMessengerListener.onExecutingTasksChanged(msg.arg1);
                    // falls through
                case AbstractCommandService.ON_ERROR:

                    // Only an obj of the holder error type is passed on, through the network
                    // manager's getInstance(). Any other obj is ignored.
                    if( msg.obj != null && msg.obj instanceof CommandServiceHolderListener.CommandServiceHolderError){
                        CommandServiceHolderListener.CommandServiceHolderError ccc = (CommandServiceHolderListener.CommandServiceHolderError) msg.obj;
                        NikoNetworkManager.getInstance().notifyCommandServiceHolderListeners(ccc);
                    }
                    break;

                // Sent by the service to the messenger in replyTo.
                case AbstractCommandService.RESULT_SUCCESS:
                    // The command id is in arg1. what is passed unchanged, so the listener can
                    // tell RESULT_SUCCESS from RESULT_FAILED on the same callback.
                    commandServiceMessengerListener.onCommandResult(msg.arg1, AbstractCommandService.RESULT_SUCCESS, msg.getData());
                    break;

                case AbstractCommandService.RESULT_FAILED:
                    commandServiceMessengerListener.onCommandResult(msg.arg1, AbstractCommandService.RESULT_FAILED, msg.getData());
                    break;

                case AbstractCommandService.RESULT_PROGRESS:
                    // Reads progress from the float key "progress". A progress reply without that
                    // key is ignored.
                    if (msg.getData() != null && msg.getData().containsKey("progress")) {
                        float progress = msg.getData().getFloat("progress");
                        commandServiceMessengerListener.onCommandProgressed(msg.arg1, AbstractCommandService.RESULT_PROGRESS, progress);
                    }
                    break;

                case AbstractCommandService.RESULT_ALARM:

                    if (msg.getData() != null){
                        NikoLog.d("CommandServiceMessenger", "alarm message");
                        // Keys that are missing read as 0 for the ints and as null for the message
                        // string.
                        int alarmID   = msg.getData().getInt("id");
                        int alarmType = msg.getData().getInt("type");
                        String alarmMsg  = msg.getData().getString("message");

                        // Only builds with IS_TOUCH set wake the device. Other builds just call
                        // the listener.
                        if (BuildConfig.IS_TOUCH){
                            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            // The screen is woken when alarmType is 0 or the screen is already on.
                            // With any other type and the screen off, the alarm only reaches the
                            // listener.
                            if (alarmType == 0 || powerManager.isScreenOn()){
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                                // The timeout of 60000 ms, that is 60 seconds, releases the wake
                                // lock without an explicit release call.
                                wakeLock.acquire(60000);
                                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                @SuppressWarnings("deprecation") KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("TAG");
                                // The keyguard stays disabled until it is re-enabled through this
                                // lock object.
                                keyguardLock.disableKeyguard();
                            }
                        }
                        commandServiceMessengerListener.onAlarmReceived(alarmID, alarmType, alarmMsg);
                    }else{
                        Log.e("ALARM_ERROR", ""+msg);
                    }
                    break;

                default:
                    // Unknown what codes go to the base Handler, whose handleMessage does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Every send method here returns true when the message is sent or queued, so true does not
     * mean the command ran.
     */
    public boolean startCommandForResult(int inCommandId, Class<? extends Command> inCommandClass) {
        return sendMessageToCommandService(CommandMessageHelper.obtainMessage(inCommandId, inCommandClass));
    }

    public boolean startCommandForResult(int inCommandId, Class<? extends Command> inCommandClass, Bundle inCommandParams) {
        return sendMessageToCommandService(CommandMessageHelper.obtainMessage(inCommandId, inCommandClass, inCommandParams));
    }

    public boolean startCommandForResult(int inCommandId, Class<? extends Command> inCommandClass, Bundle inCommandParams, Bundle inConstructorParams) {
        return sendMessageToCommandService(CommandMessageHelper.obtainMessage(inCommandId, inCommandClass, inCommandParams, inConstructorParams));
    }

    public boolean cancelCommand(int commandId) {
        return sendMessageToCommandService(CommandMessageHelper.obtainCancelMessage(commandId));
    }

    /**
     * Uses the silent cancel-all message, not MSG_CANCEL_ALL.
     */
    public boolean cancelAllCommand() {
        return sendMessageToCommandService(CommandMessageHelper.obtainCancelAllMessageSilent());
    }

    public boolean sendOnSystemInfoConfigDateChanged() {
        Log.d(TAG, "sendOnSystemInfoConfigDateChanged()");
        return sendMessageToCommandService(CommandMessageHelper.obtainSystemInfoRefreshMessage());
    }

    public boolean sendPeriodicSystemInfo() {
        Log.d(TAG, "sendPeriodicSystemInfoStart()");
        return sendMessageToCommandService(CommandMessageHelper.obtainPeriodicSystemInfoMessage());
    }

    public boolean sendPeriodicSystemInfoFinish() {
        Log.d(TAG, "sendPeriodicSystemInfoFinish()");
        return sendMessageToCommandService(CommandMessageHelper.obtainPeriodicSystemInfoFinishMessage());
    }

    public boolean sendRefreshLocationsAndActions() {
        Log.d(TAG, "sendRefreshLocationsAndActions()");
        return sendMessageToCommandService(CommandMessageHelper.obtainRefreshLocationsAndActionsMessage());
    }

    public boolean sendOnConnectionFlowRescheduleHappened() {
        Log.d(TAG, "sendOnBackgroundScheduleHappened()");
        return sendMessageToCommandService(CommandMessageHelper.obtainOnConnectionFlowRescheduleHappenedMessage());
    }

    public boolean sendMessageToCommandService(Message inMsg) {

        if (inMsg == null) {
            throw new NullPointerException("inMessage is NULL");
        }

        // replyTo is set before the message may be queued, so queued messages carry it when they
        // are sent later.
        inMsg.replyTo = this.entityMessenger;

        // While unbound, the message is queued and true is returned. If the connection never
        // arrives, the message is never sent.
        if (!this.isBound) {
            this.messageQueue.add(inMsg);
            return true;
        }

        try {
            this.serviceMessenger.send(inMsg);
            return true;

        } catch (RemoteException e) {
            Log.e(CommandServiceMessenger.class.getSimpleName(), e.getMessage(), e);
            return false;
        }
    }

    public boolean isBound() {
        Logger.log(TAG, "isBound: " + this.isBound);
        return this.isBound;
    }
}
