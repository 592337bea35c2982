/*
 * Answers controller commands from JSON held in memory and pushes the resulting changes back as
 * events through handleEvent. onStartCommand loads the raw resources with prepareData and then
 * runs onConnected, which marks the service connected and starts the alarm timers. executeCommand
 * dispatches each command name to a response builder. The builders edit the shared JSON objects
 * and sparse maps, then call triggerEvent, which only emits while isEventing is true. A Handler
 * drives the timed behaviour: alarms, auto-reset of push actions, blinds reaching their end
 * positions, and energy live values every 2 seconds until the channel goes idle.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.SimulatorEnergyChannel;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.utils.DateUtils;
import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mobi.zennotix.json.utils.JsonUtils;

public class SimulatorCommandService extends AbstractCommandService {

    /**
     * Handler message codes. The reset and blinds messages carry the action JsonObject in obj. The
     * blinds messages are found again by that object through hasMessages and removeMessages. The
     * energy messages carry the SimulatorEnergyChannel, which also serves as the token for
     * removing them.
     */
    protected static final int MSG_TRIGGER_MOVEMENT_ALARM = 3;
    protected static final int MSG_TRIGGER_FIRE_ALARM = 4;
    protected static final int MSG_RESET_ACTION = 5;
    protected static final int MSG_INCREASE_BLINDS_VALUE = 6;
    protected static final int MSG_DECREASE_BLINDS_VALUE = 7;
    protected static final int MSG_ENERGY_CHANNEL_CREATE_VALUE = 8;
    protected static final int MSG_ENERGY_CHANNEL_IDLE = 9;

    /**
     * Delays in milliseconds: 30 s and 60 s for the two alarms, 30 s for the push reset, 2 s
     * between live values and 31 s before a live channel goes idle.
     */
    protected static final int DELAY_TRIGGER_MOVEMENT_ALARM = 30000;
    protected static final int DELAY_TRIGGER_FIRE_ALARM = 60000;
    protected static final int DELAY_RESET_ACTION = 30000;
    protected static final int DELAY_ENERGY_CHANNEL_CREATE_VALUE = 2000;
    protected static final int DELAY_ENERGY_CHANNEL_IDLE = 31000;

    /**
     * Arrays parsed by prepareData. The list responses return these same objects, so every change
     * made by the execute methods shows up in later list responses.
     */
    protected JsonArray jsonArrayActions;
    protected JsonArray jsonArrayLocations;
    protected JsonArray jsonArrayThermostats;
    protected JsonArray jsonArrayEnergyChannels;
    protected JsonArray jsonArrayTarrifData;
    protected JsonArray jsonArrayAlarms;

    /**
     * Indexes keyed by the "id" field, or by "channel" for energy. Each holds the same object
     * references as the arrays, so a change made through a mapping also changes the array element.
     */
    protected SparseArray<JsonObject> actionJsonMapping;
    protected SparseArray<JsonObject> thermostatJsonMapping;
    protected SparseArray<JsonObject> energyChannelJsonMapping;
    protected SparseArray<SimulatorEnergyChannel> simulatorEnergyChannelMapping;
    protected SparseArray<JsonObject> alarmJsonMapping;

    /**
     * dimmerValues keeps the last level per dimmer id for restoring later. blindsValues keeps the
     * position a blind started its current movement from. blindsActionTimestamps keeps when that
     * movement started, in epoch ms.
     */
    protected SparseIntArray dimmerValues;
    protected SparseIntArray blindsValues;
    protected SparseArray<Long> blindsActionTimestamps;

    /**
     * Set by startevents and cleared by stopevents; while false, triggerEvent drops events rather
     * than queuing them.
     */
    protected boolean isEventing;

    protected Handler<SimulatorCommandService> handler = new Handler<SimulatorCommandService>(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the reference is gone are ignored.
            if(!hasRef()) return;
            SimulatorCommandService cls = getRef();

            switch(msg.what) {
                case MSG_TRIGGER_MOVEMENT_ALARM:
                    cls.triggerMovementAlarm();
                    break;

                case MSG_TRIGGER_FIRE_ALARM:
                    cls.triggerFireAlarm();
                    break;

                case MSG_RESET_ACTION:
                    if(msg.obj != null && msg.obj instanceof JsonObject) {
                        cls.resetAction((JsonObject) msg.obj);
                    }
                    break;

                case MSG_INCREASE_BLINDS_VALUE:
                    // The scheduled travel time for opening has passed, so the blind's stored
                    // position becomes fully open.
                    cls.blindsValues.put(msg.arg1, 100);
                    break;

                case MSG_DECREASE_BLINDS_VALUE:
                    cls.blindsValues.put(msg.arg1, 0);
                    break;

                case MSG_ENERGY_CHANNEL_CREATE_VALUE:
                    // Each run generates a new value, emits it as a getlive event and schedules
                    // itself again 2 s later. The loop ends when MSG_ENERGY_CHANNEL_IDLE removes
                    // every message tokened by this channel.
                    if(msg.obj != null && msg.obj instanceof SimulatorEnergyChannel) {
                        SimulatorEnergyChannel channel = (SimulatorEnergyChannel) msg.obj;
                        channel.generateNewLiveValue();
                        JsonObject dataObject = new JsonObject();
                        dataObject.addProperty("channel", channel.getId());
                        dataObject.addProperty("v", channel.getValue());
                        cls.triggerEvent("getlive", dataObject);
                        this.sendMessageDelayed(Message.obtain(this, MSG_ENERGY_CHANNEL_CREATE_VALUE, channel), DELAY_ENERGY_CHANNEL_CREATE_VALUE);
                    }
                    break;

                case MSG_ENERGY_CHANNEL_IDLE:
                    if(msg.obj != null && msg.obj instanceof SimulatorEnergyChannel) {
                        // Removes the pending create-value message for this channel, which stops
                        // the live stream 31 s after the last getlive request.
                        this.removeCallbacksAndMessages(msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Status status = getStatus();
        // A null status is treated like a disconnected one, so the first start loads data. Later
        // starts while connected keep the in-memory state, including earlier changes.
        if(status == Status.DISCONNECTED || status == Status.STOPPED || status == null) {
            prepareData();
            onConnected();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending message, so no alarm, reset or live-value timer fires
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected String executeCommand(long timestampStarted, Command command, Bundle commandBundle) {
        // A stopped service answers null, the same result as an unrecognised command name.
        if(getStatus() == Status.STOPPED) {
            return null;
        }
        String response = null;
        String commandString = command.getCommand();
        if("systeminfo".equalsIgnoreCase(commandString)) {
            response = getSystemInfoResponse();
        } else if("listlocations".equalsIgnoreCase(commandString)) {
            response = getListLocationsResponse();
        } else if("listactions".equalsIgnoreCase(commandString)) {
            response = getListActionsResponse();
        } else if("listthermostat".equalsIgnoreCase(commandString)) {
            response = getListThermostatsResponse();
        } else if("listenergy".equalsIgnoreCase(commandString)) {
            response = getListEneryResponse();
        }else if("startevents".equalsIgnoreCase(commandString)) {
            response = getStartEventsResponse();
            isEventing = true;
        } else if("stopevents".equalsIgnoreCase(commandString)) {
            response = getStopEventsResponse();
            isEventing = false;
        } else if("executeactions".equalsIgnoreCase(commandString)) {
            // Bundle.getInt yields 0 for a missing key. mode and overrule default to -1 instead,
            // and getExecuteThermostat reads -1 as "not given".
            int id = commandBundle.getInt("id");
            int value1 = commandBundle.getInt("value1");
            response = getExecuteActionsResponse(id, value1);
        } else if("executethermostat".equalsIgnoreCase(commandString)) {
            int id = commandBundle.getInt("id");
            int mode = commandBundle.getInt("mode", -1);
            int overrule = commandBundle.getInt("overrule", -1);
            response = getExecuteThermostat(id, mode, overrule);
        } else if("getlive".equalsIgnoreCase(commandString)) {
            int channel = commandBundle.getInt("channel");
            response = getLiveResponse(channel);
        } else if("getenergydata".equalsIgnoreCase(commandString)) {
            int channel = commandBundle.getInt("channel");
            // start and end arrive as date strings and are parsed as UTC into epoch milliseconds.
            long start = DateUtils.parseDateUtc(commandBundle.getString("start"));
            long end = DateUtils.parseDateUtc(commandBundle.getString("end"));
            response = getEnergyDataResponse(channel, start, end);
        } else if("readtariffdata".equalsIgnoreCase(commandString)) {
        	response = getReadTarrifDataResponse();
        } else if("getalarms".equalsIgnoreCase(commandString)) {
        	response = getAlarmsResponse();
        } else if("confirmalarm".equalsIgnoreCase(commandString)) {
        	int id = commandBundle.getInt("id");
        	response = getConfirmAlarmResponse(id);
        }

        return response;
	}

    /**
     * Each call builds fresh arrays and maps, discarding any state changed since the previous
     * load.
     */
    protected void prepareData() {
        jsonArrayActions = ResourceUtils.loadJsonArrayFromResource(this, R.raw.actions);
        jsonArrayLocations = ResourceUtils.loadJsonArrayFromResource(this, R.raw.locations);
        jsonArrayThermostats = ResourceUtils.loadJsonArrayFromResource(this, R.raw.thermostats);
        jsonArrayEnergyChannels = ResourceUtils.loadJsonArrayFromResource(this, R.raw.energy);
        jsonArrayTarrifData = ResourceUtils.loadJsonArrayFromResource(this, R.raw.tariffdata);
        jsonArrayAlarms = ResourceUtils.loadJsonArrayFromResource(this, R.raw.alarms);

        int id;

        // Index actions
        actionJsonMapping = new SparseArray<>();
        JsonObject jsonObject;
        for (int i = 0; i < jsonArrayActions.size(); i++) {
            jsonObject = jsonArrayActions.get(i).getAsJsonObject();
            id = JsonUtils.getInt(jsonObject, "id");
            actionJsonMapping.append(id, jsonObject);
        }

        // Index thermostats
        thermostatJsonMapping = new SparseArray<>();
        for (int i = 0; i < jsonArrayThermostats.size(); i++) {
            jsonObject = jsonArrayThermostats .get(i).getAsJsonObject();
            id = JsonUtils.getInt(jsonObject, "id");
            thermostatJsonMapping.append(id, jsonObject);
        }

        // Index alarms
        alarmJsonMapping = new SparseArray<>();
        for (int i = 0; i < jsonArrayAlarms.size(); i++) {
            jsonObject = jsonArrayAlarms .get(i).getAsJsonObject();
            id = JsonUtils.getInt(jsonObject, "id");
            alarmJsonMapping.append(id, jsonObject);
        }

        // Index energy
        energyChannelJsonMapping = new SparseArray<>();
        simulatorEnergyChannelMapping = new SparseArray<>();
        for (int i = 0; i < jsonArrayEnergyChannels .size(); i++) {
            jsonObject = jsonArrayEnergyChannels .get(i).getAsJsonObject();
            // Energy channels are keyed by their "channel" field rather than "id". Each one also
            // gets a SimulatorEnergyChannel built from the same JSON, which produces live and
            // historical values.
            id = JsonUtils.getInt(jsonObject, "channel");
            energyChannelJsonMapping.append(id, jsonObject);

            SimulatorEnergyChannel simulatorEnergyChannel = new SimulatorEnergyChannel();
            simulatorEnergyChannel.constructFromJSON(jsonObject);
            simulatorEnergyChannelMapping.put(id, simulatorEnergyChannel);
        }

        // Dimmer values
        dimmerValues = new SparseIntArray();

        blindsValues = new SparseIntArray();
        blindsActionTimestamps = new SparseArray<>();
    }

    protected void onConnected() {
        if(getStatus() != Status.STOPPED) {
            // Fixed loopback address and serial values are stored before the status becomes
            // CONNECTED.
            NhcManager.getInstance(getApplicationContext()).setNhcIpAddress("127.0.0.1");
            NhcManager.getInstance(getApplicationContext()).setNhcSerial("0.0.0.0");
            setStatus(Status.CONNECTED);
            SimulatorCommandService.this.getSystemInfo();
            SimulatorCommandService.this.startEventing();
            readTariffData();
            getAlarms();
            // Both alarms are scheduled on every connect: the fire alarm fires 60 s later and the
            // movement alarm 30 s later.
            scheduleFireAlarm();
            scheduleMovementAlarm();
        }

    }

    protected void scheduleMovementAlarm() {
        // Removing a pending trigger first keeps at most one movement alarm queued, even if this
        // is scheduled repeatedly.
        handler.removeMessages(MSG_TRIGGER_MOVEMENT_ALARM);
        Message message = Message.obtain(handler, MSG_TRIGGER_MOVEMENT_ALARM);
        handler.sendMessageDelayed(message, DELAY_TRIGGER_MOVEMENT_ALARM);
    }

    protected void triggerMovementAlarm() {
        JsonObject alarmObject = new JsonObject();
        // The id is fixed, so firing this again appends a second element to jsonArrayAlarms while
        // the map entry for 13355 is simply replaced.
        alarmObject.addProperty("id", 13355);
        alarmObject.addProperty("type", 1);
        alarmObject.addProperty("text", getString(R.string.simulator_alarm_movement));
        alarmObject.addProperty("date", "20110309142311");

        jsonArrayAlarms.add(alarmObject);
        alarmJsonMapping.put(13355, alarmObject);

        triggerEvent("getalarms", alarmObject);
    }

    protected void scheduleFireAlarm() {
        handler.removeMessages(MSG_TRIGGER_FIRE_ALARM);
        Message message = Message.obtain(handler, MSG_TRIGGER_FIRE_ALARM);
        handler.sendMessageDelayed(message, DELAY_TRIGGER_FIRE_ALARM);
    }

    protected void triggerFireAlarm() {
        JsonObject alarmObject = new JsonObject();
        alarmObject.addProperty("id", 13354);
        alarmObject.addProperty("type", 0);
        alarmObject.addProperty("text", getString(R.string.simulator_alarm_smoke));
        alarmObject.addProperty("date", "20110309155315");

        // The alarm goes both into the list that getalarms returns and into the map that
        // confirmalarm looks up.
        jsonArrayAlarms.add(alarmObject);
        alarmJsonMapping.put(13354, alarmObject);

        triggerEvent("getalarms", alarmObject);
    }

    protected String getSystemInfoResponse() {
        // Create data node
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("swversion", "simulator");
        dataObject.addProperty("api", "1.17");
        // Every field is constant except time, which is formatted from the current clock.
        dataObject.addProperty("time", DateUtils.formatDate(System.currentTimeMillis(), DateUtils.sDateFormat));
        dataObject.addProperty("language", "EN");
        dataObject.addProperty("currency", "EUR");
        dataObject.addProperty("units", 0);
        dataObject.addProperty("DST", 3600);
        dataObject.addProperty("TZ", 7200);
        dataObject.addProperty("lastenergyerase", "20110101010010");
        dataObject.addProperty("lastconfig", "20110101010010");

        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "systeminfo");
        responseObject.add("data", dataObject);
        return responseObject.toString();
    }

    protected String getListLocationsResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "listlocations");
        // The data is the live array, so it reflects any changes rather than the original
        // resource.
        responseObject.add("data", jsonArrayLocations);

        return responseObject.toString();
    }

    protected String getListActionsResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "listactions");
        responseObject.add("data", jsonArrayActions);

        return responseObject.toString();
    }

    protected String getListThermostatsResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "listthermostat");
        responseObject.add("data", jsonArrayThermostats);

        return responseObject.toString();
    }

    protected String getListEneryResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "listenergy");
        responseObject.add("data", jsonArrayEnergyChannels);

        return responseObject.toString();
    }

    protected String getStartEventsResponse() {
        // Create data node
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("error", 0);

        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject .addProperty("cmd", "startevents");
        responseObject .add("data", dataObject);

        return responseObject.toString();
    }

    protected String getStopEventsResponse() {
        // Create data node
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("error", 0);

        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject .addProperty("cmd", "stopevents");
        responseObject .add("data", dataObject);

        return responseObject.toString();
    }

    protected String getExecuteActionsResponse(int id, int value) {
        // The returned object is the one stored in jsonArrayActions, so every addProperty below
        // changes the listed action in place.
        JsonObject actionObject = actionJsonMapping.get(id);
        int type = JsonUtils.getInt(actionObject, "type");
        int value1 = JsonUtils.getInt(actionObject, "value1");
        int value2 = JsonUtils.getInt(actionObject, "value2");
        int value3 = JsonUtils.getInt(actionObject, "value3");
        int location = JsonUtils.getInt(actionObject, "location");

        // A push action that is off is switched on, and every other push action at the same
        // location that is on is switched off, with an event for each. A push action already at
        // 100 fails this test and reaches the final else branch, which stores the requested value.
        if(AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.PUSH && value1 == 0) {
            actionObject.addProperty("value1", 100);
            // Reset other actions from same type and location
            boolean exists = false;
            for(int i = 0; i < jsonArrayActions.size(); i++) {
                JsonObject obj = jsonArrayActions.get(i).getAsJsonObject();
                // Comparing by reference skips the pressed action itself, even if another entry
                // has equal content.
                if(obj == actionObject) continue;

                int lc = JsonUtils.getInt(obj, "location");
                int ty = JsonUtils.getInt(obj, "type");
                int va = JsonUtils.getInt(obj, "value1");
                if(location == lc && type == ty && va == 100) {
                    obj.addProperty("value1", 0);
                    triggerEvent("listactions", obj);
                    exists = true;
                }
            }

            // The timed reset is only queued when no sibling was switched off. After 30 s,
            // resetAction turns this action off if it is still at 100.
            if(!exists) {
                Message msg = Message.obtain(handler, MSG_RESET_ACTION, actionObject);
                handler.sendMessageDelayed(msg, DELAY_RESET_ACTION);
            }
        } else {
            if(AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.TOGGLE) {
                // The requested value is ignored for a toggle: a nonzero value1 such as 40 becomes
                // 0, and 0 becomes 100.
                int newValue1 = value1 != 0 ? 0 : 100;
                actionObject.addProperty("value1", newValue1);
            } else if(AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.DIMMER) {
                // 0xff saves the current level and sets 0. 0xfe restores the saved level, or 50
                // when none is saved. Any other value is applied directly and saved. Setting 0
                // directly saves 0, so a later 0xfe restores 0.
                if(value == 0xff) {
                    dimmerValues.put(id, value1);
                    actionObject.addProperty("value1", 0);
                    actionObject.addProperty("value2", 0);
                } else if(value == 0xfe) {
                    // Get last known dimmer value
                    int dimmerValue = dimmerValues.get(id, -1);
                    if(dimmerValue == -1) {
                        dimmerValue = 50;
                        dimmerValues.put(id, dimmerValue);
                    }
                    actionObject.addProperty("value1", dimmerValue);
                    actionObject.addProperty("value2", 0);
                } else {
                    actionObject.addProperty("value1", value);
                    actionObject.addProperty("value2", 0);
                    dimmerValues.put(id, value);
                }
            } else if(AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.BLINDS || AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.JALOUZIE) {
                // A blind that is still moving gets its interpolated position
                if(handler.hasMessages(MSG_INCREASE_BLINDS_VALUE, actionObject)) {
                    handler.removeMessages(MSG_INCREASE_BLINDS_VALUE, actionObject);
                    // The timestamp is removed together with the pending message, so it only
                    // exists while a movement is scheduled.
                    long actionTimestamp = blindsActionTimestamps.get(id);
                    blindsActionTimestamps.remove(id);
                    double currentValue = blindsValues.get(id);
                    double offset = System.currentTimeMillis() - actionTimestamp;
                    currentValue = currentValue + (100 - currentValue) * (offset / (value2 * 1000.0));
                    value1 = (int) currentValue;
                    actionObject.addProperty("value1", value1);
                }

                if(handler.hasMessages(MSG_DECREASE_BLINDS_VALUE, actionObject)) {
                    handler.removeMessages(MSG_DECREASE_BLINDS_VALUE, actionObject);
                    long actionTimestamp = blindsActionTimestamps.get(id);
                    blindsActionTimestamps.remove(id);
                    double currentValue = blindsValues.get(id);
                    double offset = System.currentTimeMillis() - actionTimestamp;
                    // For closing, value3 is the seconds needed to reach 0. Starting from 80 with
                    // value3 = 20, a call 5000 ms later gives 80 - 80 * 0.25 = 60.
                    currentValue = currentValue - currentValue * (offset / (value3 * 1000.0));
                    value1 = (int) currentValue;
                    actionObject.addProperty("value1", value1);
                }

                // 0xff starts opening and 0xfe starts closing from the position just worked out.
                // The end message is scheduled after the travel time, and value1 reports the end
                // position straight away. Any other value schedules nothing, so the blind stays at
                // the interpolated position.
                if(value == 0xff) {
                    blindsValues.put(id, value1);
                    Message msg = Message.obtain(handler, MSG_INCREASE_BLINDS_VALUE, actionObject);
                    handler.sendMessageDelayed(msg, value2 * 1000L);
                    blindsActionTimestamps.put(id, System.currentTimeMillis());
                    actionObject.addProperty("value1", 100);
                } else if(value == 0xfe) {
                    blindsValues.put(id, value1);
                    Message msg = Message.obtain(handler, MSG_DECREASE_BLINDS_VALUE, actionObject);
                    handler.sendMessageDelayed(msg, value3 * 1000L);
                    blindsActionTimestamps.put(id, System.currentTimeMillis());
                    actionObject.addProperty("value1", 0);
                }
            } else {
                // Action types other than push, toggle, dimmer or blinds simply store the
                // requested value.
                actionObject.addProperty("value1", value);
            }
        }

        // The whole updated action object is emitted, and the response always reports error 0.
        triggerEvent("listactions", actionObject);

        // Create data node
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("error", 0);

        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject .addProperty("cmd", "executeactions");
        responseObject .add("data", dataObject);

        return responseObject.toString();
    }

    protected String getExecuteThermostat(int id, int mode, int overrule) {
        JsonObject thermostatObject = thermostatJsonMapping.get(id);
        // Choosing a mode clears any overrule and sets that mode's fixed setpoint. Modes not
        // listed in the switch keep their previous setpoint.
        if(mode != -1) {
            thermostatObject.addProperty("mode", mode);
            thermostatObject.addProperty("overrule", 0);
            switch(Thermostat.ThermostatMode.fromInt(mode)) {
                case OFF:
                    thermostatObject.addProperty("setpoint", 60);
                    break;
                case ECO:
                case NIGHT:
                    thermostatObject.addProperty("setpoint", 150);
                    break;
                case COOLING:
                    thermostatObject.addProperty("setpoint", 180);
                    break;
                case COOLING1:
                    thermostatObject.addProperty("setpoint", 190);
                    break;
                case HEATING2:
                    thermostatObject.addProperty("setpoint", 203);
                    break;
                case DAY:
                case HEATING1:
                    thermostatObject.addProperty("setpoint", 210);
                    break;
                default:
                    break;
            }
        }

        // Runs after the mode step, so a given nonzero overrule replaces the setpoint the mode just set.
        if(overrule != 0 && overrule != -1) {
            thermostatObject.addProperty("setpoint", overrule);
            thermostatObject.addProperty("overrule", overrule);
        }

        triggerEvent("listthermostat", thermostatObject);

        // Create data node
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("error", 0);

        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject .addProperty("cmd", "executethermostat");
        responseObject .add("data", dataObject);

        return responseObject.toString();
    }

    protected String getLiveResponse(int id) {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "getlive");
        SimulatorEnergyChannel simulatorEnergyChannel = simulatorEnergyChannelMapping.get(id);
        // An unknown channel gets error 100 and no data. A known channel returns its current value
        // without generating a new one. It then restarts the 2 s value loop and the 31 s idle
        // timeout, so each request extends the stream.
        if(simulatorEnergyChannel != null) {
            // Reset last handler timer.
            handler.removeCallbacksAndMessages(simulatorEnergyChannel);
            Message msg = Message.obtain(handler, MSG_ENERGY_CHANNEL_CREATE_VALUE, simulatorEnergyChannel);
            handler.sendMessageDelayed(msg, DELAY_ENERGY_CHANNEL_CREATE_VALUE);
            Message msg2 = Message.obtain(handler, MSG_ENERGY_CHANNEL_IDLE, simulatorEnergyChannel);
            handler.sendMessageDelayed(msg2, DELAY_ENERGY_CHANNEL_IDLE);

            // Create data node
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("v", simulatorEnergyChannel.getValue());

            responseObject.add("data", dataObject);
        } else {
            responseObject.addProperty("error", 100);
        }

        return responseObject.toString();
    }

    protected String getEnergyDataResponse(int id, long start, long end) {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "getenergydata");
        SimulatorEnergyChannel energyChannel = simulatorEnergyChannelMapping.get(id);
        if(energyChannel != null) {
            // Historical data comes from the channel's own generator for the parsed start and end;
            // an unknown channel gets error 100.
            responseObject.add("data", energyChannel.generateEnergyData(start, end));
        } else {
            responseObject.addProperty("error", 100);
        }

        return responseObject.toString();
    }

    protected String getReadTarrifDataResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "readtariffdata");
        responseObject.add("data", jsonArrayTarrifData);
        return responseObject.toString();
	}

    protected String getAlarmsResponse() {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("cmd", "getalarms");
        responseObject.add("data", jsonArrayAlarms);

        return responseObject.toString();
	}

    protected String getConfirmAlarmResponse(int id) {
        // Create response
        JsonObject responseObject = new JsonObject();
        responseObject .addProperty("cmd", "confirmalarm");
        // Create data node
        JsonObject dataObject = new JsonObject();
        // The response reports error 0 even when no alarm has the given id.
        dataObject.addProperty("error", 0);
        responseObject .add("data", dataObject);

        // Trigger event
        JsonObject alarmObject = alarmJsonMapping.get(id);
        if(alarmObject != null) {
            // The stored alarm is marked confirmed. The event carries only id and type and is sent
            // unwrapped, because wrapDataInArray is false.
            alarmObject.addProperty("confirmed", 1);

            JsonObject alarmConfirmationObject = new JsonObject();
            alarmConfirmationObject.addProperty("id", JsonUtils.getInt(alarmObject, "id"));
            alarmConfirmationObject.addProperty("type", JsonUtils.getInt(alarmObject, "type"));
            triggerEvent("confirmalarm", alarmConfirmationObject, false);
        }

        return responseObject.toString();
	}

    /**
     * By default a single element is wrapped in a one-element array.
     */
    protected void triggerEvent(String eventName, JsonElement eventElement) {
        this.triggerEvent(eventName, eventElement, true);
    }

    @SuppressWarnings("deprecation")
    protected void triggerEvent(String eventName, JsonElement eventElement, boolean wrapDataInArray) {
        if(isEventing ) {
            // Create response
            JsonObject responseObject = new JsonObject();
            responseObject.addProperty("event", eventName);

            // Arrays are passed through as they are, as is any element when wrapping is off.
            // Otherwise the element becomes the only item of a new array.
            if(eventElement.isJsonArray() || !wrapDataInArray) {
                responseObject.add("data", eventElement);
            } else {
                JsonArray jsonArray = new JsonArray();
                jsonArray.add(eventElement);
                responseObject.add("data", jsonArray);
            }
            handleEvent(responseObject);
        }
    }

    protected void resetAction(JsonObject actionObject) {
        int value = JsonUtils.getInt(actionObject, "value1");
        // Nothing happens if the action was already switched off or changed to another value
        // during the 30 s delay.
        if(value == 100) {
            actionObject.addProperty("value1", 0);
            triggerEvent("listactions", actionObject);
        }
    }

    /**
     * These base-class hooks are left empty, so periodic system-info, config-received, reschedule
     * and event-handled callbacks do nothing here.
     */
    @Override
    protected void schedulePeriodicSystemInfoMessage() {
    }

    @Override
    protected void cancelPeriodicSystemInfoMessage() {
    }

    @Override
    protected void onSystemInfoConfigReceived() {
    }

    @Override
    protected void onConnectionFlowRescheduleHappened() {
    }

    @Override
    protected void onEventHandled(Class rootNode, int messageID) {
    }

}
