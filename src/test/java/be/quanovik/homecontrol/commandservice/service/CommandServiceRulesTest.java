/*
 * Tests the local command service's rules under Robolectric, with a fresh LocalCommandService
 * built before each test. Replies and events go in through onDataReceived, and executeCommand
 * hands queued replies to a command. load skips the service and feeds a made-up reply straight to
 * a command's success handler, which fills the content providers with rows. event pushes
 * controller events, and the tests read the stored rows back through the content resolver with
 * value and the shared rows helper. Events are handled asynchronously, so the tests wait for their
 * rows with await, or let time pass with run, before they check.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import be.quanovik.homecontrol.commands.ExecuteThermostatCommand;
import be.quanovik.homecontrol.commands.GetAlarmsCommand;
import be.quanovik.homecontrol.commands.ListActionsCommand;
import be.quanovik.homecontrol.commands.ListLocationsCommand;
import be.quanovik.homecontrol.commands.ListThermostatCommand;
import be.quanovik.homecontrol.commands.ListThermostatHVACCommand;
import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Rules of the local command service: replies matched to commands, pushed events per kind. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceRulesTest {

    private LocalCommandService service;

    @Before
    public void createService() {
        // Building the service with create() runs its onCreate, so it is ready to take data
        // without being bound.
        service = Robolectric.buildService(LocalCommandService.class).create().get();
    }

    /** Replies are taken in the order they came, events are no replies, and a command refuses another command's reply. */
    @Test
    public void repliesAreTakenInOrderAndMatchedByCmd() {
        // This event arrives before both replies, yet executeCommand never returns it, which shows
        // that events are kept apart from replies.
        service.onDataReceived(json("{'event':'getlive','data':{'channel':1,'v':5}}"));
        service.onDataReceived(json("{'cmd':'listactions','data':[]}"));
        service.onDataReceived(json("{'cmd':'listlocations','data':[{'id':1,'name':'Hall'}]}"));
        ListLocationsCommand locations = new ListLocationsCommand(new Bundle());

        // The oldest queued reply is the one for listactions. Its cmd does not match, so the
        // locations command's success handler must throw InvalidJsonException.
        String first = service.executeCommand(0, locations, new Bundle());
        try {
            locations.onTaskPostExecuteWithSuccess(app(), new Bundle(), first);
            fail("took the reply of listactions");
        } catch (InvalidJsonException expected) {
            // the next reply in line answers another command
        }
        // The second call takes the next reply, the listlocations one, and its single location
        // becomes the single stored row.
        locations.onTaskPostExecuteWithSuccess(app(), new Bundle(), service.executeCommand(0, locations, new Bundle()));
        assertEquals(1, rows(LocationsContentProvider.CONTENT_URI, null));
    }

    /** A new location list replaces the stored one: a location the controller no longer lists is gone (the sync lists locations before actions). */
    @Test
    public void locationListReplacesTheStoredOne() {
        load(new ListLocationsCommand(new Bundle()), "listlocations", "[{'id':1,'name':'Hall'},{'id':2,'name':'Kitchen'}]");
        // The action points at location 2. The next list leaves location 2 out, and the asserts
        // check that the stored location is removed even so.
        load(new ListActionsCommand(new Bundle()), "listactions", "[{'id':2,'name':'Light','type':1,'location':2,'value1':0,'value2':0,'value3':0}]");
        load(new ListLocationsCommand(new Bundle()), "listlocations", "[{'id':1,'name':'Hall'}]");
        // value reads the first row only, so this pins the remaining row's name, and the count
        // below shows no second row is left.
        assertEquals("Hall", value(LocationsContentProvider.CONTENT_URI, "original_name"));
        assertEquals(1, rows(LocationsContentProvider.CONTENT_URI, null));
    }

    /** Each event kind updates its rows by id; alarms are added and confirmed; HVAC flags follow their thresholds. */
    @Test
    public void eventsUpdateTheirRows() {
        // These rows give the events ids to update. The empty alarm list prepares the alarm table
        // before alarm 7 is pushed.
        load(new ListActionsCommand(new Bundle()), "listactions", "[{'id':2,'name':'Light','type':1,'location':1,'value1':0,'value2':0,'value3':0}]");
        load(new ListThermostatCommand(new Bundle()), "listthermostat", "[{'id':1,'name':'Living','mode':0,'location':1,'setpoint':210,'measured':198,'overrule':0}]");
        load(new ListThermostatHVACCommand(new Bundle()), "listthermostatHVAC", "[{'id':1,'name':'Airco','setpointstate':0,'location':1,'setpoint':200,"
                + "'measured':215,'overrule':0,'eco':0,'protect':0,'HVACPower':1,'mode':0,'fanspeed':1}]");
        load(new GetAlarmsCommand(new Bundle()), "getalarms", "[]");

        event("{'event':'listactions','data':[{'id':2,'value1':100}]}");
        event("{'event':'listthermostat','data':[{'id':1,'setpoint':230,'mode':3}]}");
        // The stored HVAC values asserted below are 1 1 0 3 for these inputs: eco 2 is stored as
        // 1, HVACPower 130 as 1, protect 1 as 0, and fanspeed 3 stays 3.
        event("{'event':'listthermostatHVAC','data':[{'id':1,'eco':2,'HVACPower':130,'protect':1,'fanspeed':3}]}");
        event("{'event':'getlive','data':{'channel':1,'v':850}}");
        event("{'event':'getalarms','data':[{'id':7,'type':0,'text':'Smoke','date':'20240101100000','confirmed':0}]}");
        // The wait covers the last two events, the alarm and the live value. The asserts after it
        // read the rows written by the earlier three events.
        await("events handled", 10000, () -> rows(AlarmContentProvider.CONTENT_URI, "id = 7") == 1
                && rows(EnergyLiveContentProvider.CONTENT_URI, "channel = 1 AND value = 850") == 1);

        assertEquals("100", value(ActionsContentProvider.CONTENT_URI, "value"));
        assertEquals("230 3", value(ThermoStatsContentProvider.CONTENT_URI, "thermostat_setpoint", "thermostat_mode"));
        assertEquals("1 1 0 3", value(ThermoStatsHVACContentProvider.CONTENT_URI,
                "thermostathvac_ecosave", "thermostathvac_power", "thermostathvac_protect", "thermostathvac_fanspeed"));

        // A confirmation without a type and one with type 1 must both leave alarm 7 unconfirmed.
        // run(500) gives their handling time before the count is checked.
        event("{'event':'confirmalarm','data':{'id':7}}");
        event("{'event':'confirmalarm','data':{'id':7,'type':1}}");
        run(500);
        assertEquals(1, rows(AlarmContentProvider.CONTENT_URI, "confirmed = 0"));
        // Only the confirmation with type 0 clears the flag, and the wait polls until no
        // unconfirmed row is left.
        event("{'event':'confirmalarm','data':{'id':7,'type':0}}");
        await("alarm confirmed", 10000, () -> rows(AlarmContentProvider.CONTENT_URI, "confirmed = 0") == 0);
    }

    /** An empty thermostat (and HVAC) list of one system leaves the thermostats of other systems. */
    @Test
    public void emptyThermostatListClearsOnlyItsSystem() {
        // The serial kept in the shared preferences is written into each stored thermostat row's
        // system column, which the selection 'system = ...' reads below.
        serial("A");
        load(new ListThermostatCommand(new Bundle()), "listthermostat", "[{'id':1,'name':'Living','mode':0,'location':1,'setpoint':210,'measured':198,'overrule':0}]");
        load(new ListThermostatHVACCommand(new Bundle()), "listthermostatHVAC", "[{'id':1,'name':'Airco','setpointstate':0,'location':1,'setpoint':200,"
                + "'measured':215,'overrule':0,'eco':0,'protect':0,'HVACPower':1,'mode':0,'fanspeed':1}]");
        serial("B");
        load(new ListThermostatCommand(new Bundle()), "listthermostat", "[]");
        load(new ListThermostatHVACCommand(new Bundle()), "listthermostatHVAC", "[]");

        // System B's empty lists would have left zero rows if they cleared the whole table. One
        // row of system A must remain in each table.
        assertEquals(1, rows(ThermoStatsContentProvider.CONTENT_URI, "system = 'A'"));
        assertEquals(1, rows(ThermoStatsHVACContentProvider.CONTENT_URI, "system = 'A'"));
    }

    /** A thermostat command that fails puts back the mode and overrule it wrote before sending. */
    @Test
    public void failedThermostatCommandRestoresModeAndOverrule() {
        load(new ListThermostatCommand(new Bundle()), "listthermostat", "[{'id':1,'name':'Living','mode':0,'location':1,'setpoint':210,'measured':198,'overrule':0}]");
        ExecuteThermostatCommand command = new ExecuteThermostatCommand(
                ExecuteThermostatCommand.createThermostatBundle(1, Thermostat.ThermostatMode.OFF, 220, 3600000L));

        // Before sending, the command writes mode 3 and overrule 220 into the row of thermostat 1
        // (loaded with mode 0 and overrule 0), as the assert shows.
        command.onTaskPreExecute(app());
        assertEquals("3 220", value(ThermoStatsContentProvider.CONTENT_URI, "thermostat_mode", "thermostat_overrule"));
        // The error path must put back the values the row held before the pre-execute step, 0 and
        // 0.
        command.onTaskPostExecuteWithError(app(), new Bundle(), new Exception("no reply"));
        assertEquals("0 0", value(ThermoStatsContentProvider.CONTENT_URI, "thermostat_mode", "thermostat_overrule"));
    }

    private static void serial(String system) {
        // commit() writes synchronously, so the next stored rows already carry the new serial.
        ResourceUtils.getNhcSharedPreferences(app()).edit().putString("nhc_serial", system).commit();
    }

    private void event(String line) {
        service.onDataReceived(json(line));
    }

    private static void load(JsonCommand command, String cmd, String data) {
        // Builds the reply text a controller would send, {"cmd":...,"data":...}, turning single
        // quotes into double quotes so the data can be written inside Java strings.
        command.onTaskPostExecuteWithSuccess(app(), new Bundle(), "{\"cmd\":\"" + cmd + "\",\"data\":" + data.replace('\'', '"') + "}");
    }

    /** The columns of the first row, joined by spaces. */
    private static String value(Uri uri, String... columns) {
        // The cursor is closed by try-with-resources. moveToFirst is called on each pass, so an
        // empty result ends the loop and returns "". For example, the columns mode and overrule of
        // a row holding 3 and 220 give "3 220".
        try (Cursor cursor = app().getContentResolver().query(uri, columns, null, null, null)) {
            StringBuilder values = new StringBuilder();
            for (int i = 0; cursor.moveToFirst() && i < columns.length; i++) {
                values.append(i > 0 ? " " : "").append(cursor.getString(i));
            }
            return values.toString();
        }
    }

    private static JsonObject json(String text) {
        // Each single quote becomes a double quote, so a value that contains an apostrophe cannot
        // be written this way.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }
}
