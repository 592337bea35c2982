/*
 * Reads the alarm list returned by the getalarms command and bulk-inserts one row per array
 * element into the alarm provider, each row stamped with the current system. A response that is
 * not a JSON array is ignored and nothing is written.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.models.Alarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * Command to retrieve alarms from a system.
 */
public class GetAlarmsCommand extends JsonCommand {

    public GetAlarmsCommand(Bundle params) {
        super(params);
    }

    @Override
    public String getCommand() {
        return "getalarms";
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement data) {
        super.onTaskPostExecuteWithSuccess(context, params, data);
        if (data.isJsonArray()) {
            String system = getSystem(context);
            // One Alarm is reused for every element; each pass overwrites it from the JSON, and
            // its content values are taken before the next element is read.
            Alarm alarm = new Alarm();
            alarm.setSystem(system);
            JsonArray jsonArray = data.getAsJsonArray();
            ContentValues[] valuesArray = new ContentValues[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                alarm.constructFromJSON(jsonArray.get(i).getAsJsonObject());
                valuesArray[i] = alarm.getContentValues();
            }
            context.getContentResolver().bulkInsert(AlarmContentProvider.CONTENT_URI, valuesArray);
        }
    }
}
