/*
 * Queues home-control commands for the current activity and runs them on this handler's thread.
 * The delayed senders wrap the caller's parameters under one key, cancel any still-pending message
 * of the same kind for the same id, and post a new one, so rapid repeated calls for one id
 * collapse into the last. handleMessage unwraps the parameters and dispatches by message kind to a
 * do method, which starts the matching command on the referenced activity. The token map must hand
 * back the same Integer for an id across calls for that cancelling to work.
 */
package be.quanovik.homecontrol.handlers;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;

import be.quanovik.homecontrol.activities.AbstractActivity;
import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatHVACCommand;
import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.utils.Log;

public class ActionCommandsHandler extends Handler<AbstractActivity> {

	public static final int MSG_ACTION = 0;

	public static final int MSG_THERMOSTAT = 1;

	public static final int MSG_THERMOSTAT_HVAC = 2;

	public static final String MSG_PARAMS_KEY = "params";

	/**
	 * Default delay in milliseconds for the two-argument delayed senders; a repeat call for the
	 * same id and kind within this window replaces the pending one.
	 */
	public static final long MSG_ACTION_DELAY = 1000;

	/**
	 * removeMessages matches a message's object by identity, so each id keeps one Integer.
	 */
	private final SparseArray<Integer> mTokens = new SparseArray<>();

	public ActionCommandsHandler(AbstractActivity ref) {
		super(ref);
	}

	@Override
	public void handleMessage(android.os.Message message) {
		super.handleMessage(message);
		// Messages that arrive after the activity reference is gone are dropped without running a
		// command.
		if(!hasRef()) return;

		Bundle bundle = null;
		// getData returns an empty Bundle when none was set, so a message without parameters still
		// reaches the key check and passes a null bundle on.
		Bundle containerBundle = message.getData();

		if(containerBundle.containsKey(MSG_PARAMS_KEY))
			bundle = containerBundle.getBundle(MSG_PARAMS_KEY);

		// Any other what value is ignored.
		switch(message.what) {
			case MSG_ACTION:
				doAction(bundle);
				break;

			case MSG_THERMOSTAT:
				doThermostat(bundle);
				break;

			case MSG_THERMOSTAT_HVAC:
				doThermostatHVAC(bundle);
				break;
		}

	}

	public void sendDelayedAction(Integer uuid, Bundle bundle) {
		sendDelayedAction(uuid, bundle, MSG_ACTION_DELAY);
	}

	public void sendDelayedAction(Integer uuid, Bundle bundle, long delay) {
		// Swaps in the canonical Integer for this id, because autoboxing reuses instances only for
		// small values; without it two calls for id 1000 could carry different objects and
		// removeMessages would miss the earlier one. For calls at 0 ms and 400 ms, the second
		// removes the first, so only its bundle runs, at about 1400 ms.
		uuid = token(uuid);
		removeMessages(MSG_ACTION, uuid);

		Bundle containerBundle = new Bundle();
		containerBundle.putBundle(MSG_PARAMS_KEY, bundle);

		Message msg = Message.obtain(this, MSG_ACTION, uuid);
		msg.what = MSG_ACTION;
		msg.obj = uuid;
		msg.setData(containerBundle);

		Log.d("ActionCommandsHandler", "Sending command " + uuid + " @ " + delay);

		sendMessageDelayed(msg, delay);
	}

	/**
	 * Returns the first Integer ever passed for this id and stores it on first use; entries stay
	 * for the handler's lifetime.
	 */
	private Integer token(Integer uuid) {
		Integer token = mTokens.get(uuid);
		if (token == null) {
			token = uuid;
			mTokens.put(uuid, token);
		}
		return token;
	}

	/**
	 * Runs the action at once on the calling thread through doAction; it neither posts the message
	 * it builds nor cancels a pending delayed action for the same id.
	 */
	public void sendAction(Integer uuid, Bundle bundle) {
		Bundle containerBundle = new Bundle();
		containerBundle.putBundle(MSG_PARAMS_KEY, bundle);

		Message msg = Message.obtain(this, MSG_ACTION, uuid);
		msg.what = MSG_ACTION;
		msg.obj = uuid;
		msg.setData(containerBundle);
		Log.d("ActionCommandsHandler", "Sending command " + uuid);

		doAction(bundle);
	}

	public void sendDelayedThermostat(Integer uuid, Bundle bundle) {
		sendDelayedThermostat(uuid, bundle, MSG_ACTION_DELAY);
	}

	/**
	 * Debounces like the action variant but is keyed by MSG_THERMOSTAT, so a pending thermostat
	 * message and a pending action for one id do not cancel each other.
	 */
	public void sendDelayedThermostat(Integer uuid, Bundle bundle, long delay) {
		uuid = token(uuid);
		removeMessages(MSG_THERMOSTAT, uuid);

		Bundle containerBundle = new Bundle();
		containerBundle.putBundle(MSG_PARAMS_KEY, bundle);

		Message msg = Message.obtain(this, MSG_THERMOSTAT, uuid);
		msg.what = MSG_THERMOSTAT;
		msg.obj = uuid;
		msg.setData(containerBundle);

		Log.d("ActionCommandsHandler", "Sending thermostat " + uuid + " @ " + delay);

		sendMessageDelayed(msg, delay);
	}

	public void sendDelayedThermostatHVAC(Integer uuid, Bundle bundle) {
		sendDelayedThermostatHVAC(uuid, bundle, MSG_ACTION_DELAY);
	}

	public void sendDelayedThermostatHVAC(Integer uuid, Bundle bundle, long delay) {
		uuid = token(uuid);
		removeMessages(MSG_THERMOSTAT_HVAC, uuid);

		Bundle containerBundle = new Bundle();
		containerBundle.putBundle(MSG_PARAMS_KEY, bundle);

		Message msg = Message.obtain(this, MSG_THERMOSTAT_HVAC, uuid);
		msg.what = MSG_THERMOSTAT_HVAC;
		msg.obj = uuid;
		msg.setData(containerBundle);

		Log.d("ActionCommandsHandler", "Sending thermostatHVAC " + uuid + " @ " + delay);

		sendMessageDelayed(msg, delay);
	}

	private void doAction(Bundle bundle) {
		if(!hasRef()) return;
		// Each message kind starts its own command class with its own first argument (5, 10 or 15)
		// and passes the same bundle in both remaining positions.
		getRef().startCommandForResult(5, ExecuteActionsCommand.class, bundle, bundle);
	}

	private void doThermostat(Bundle bundle) {
		if(!hasRef()) return;
		getRef().startCommandForResult(10, ExecuteThermostatCommand.class, bundle, bundle);
	}

	private void doThermostatHVAC(Bundle bundle) {
		if(!hasRef()) return;
		getRef().startCommandForResult(15, ExecuteThermostatHVACCommand.class, bundle, bundle);
	}

}
