/*
 * Rebuilds the current system's tariffs and week programs from a JSON array of
 * underscore-separated strings. Each string is split on "_" and routed by its first field into one
 * reused Tariff or WeekProgram. Afterwards each table has its rows for the system deleted and the
 * collected values bulk-inserted.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.WeekProgramsContentProvider;
import be.quanovik.homecontrol.models.Tariff;
import be.quanovik.homecontrol.models.WeekProgram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class ReadTarrifDataCommand extends JsonCommand {

    public ReadTarrifDataCommand(Bundle data) {
        super(data);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle data, JsonElement jsonElement) {
        super.onTaskPostExecuteWithSuccess(context, data, jsonElement);

        if (!jsonElement.isJsonArray()) {
            throw new InvalidJsonException("This is no correct json");
        }

        JsonArray jsonArray = jsonElement.getAsJsonArray();
        ArrayList<ContentValues> tariffValues = new ArrayList<>();
        ArrayList<ContentValues> weekProgramValues = new ArrayList<>();

        String system = getSystem(context);

        Tariff tariff = new Tariff();
        tariff.setSystem(system);

        WeekProgram weekProgram = new WeekProgram();
        weekProgram.setSystem(system);

        for (JsonElement arrayElement : jsonArray) {
            // Elements that are not primitives are skipped, as are strings whose first field is
            // neither "0" nor "1".
            if (arrayElement.isJsonPrimitive()) {
                String value = arrayElement.getAsString();
                // For example, "0_a_b" splits into ["0", "a", "b"] and goes to the tariff model,
                // which receives the whole array including the type field.
                String[] values = value.split("_");
                String type = values[0];
                if (type.equals("0")) {
                    tariff.constructFromValues(values);
                    tariffValues.add(tariff.getContentValues());
                } else if (type.equals("1")) {
                    weekProgram.constructFromValues(values);
                    weekProgramValues.add(weekProgram.getContentValues());
                }
            }
        }

        ContentValues[] valuesArray = new ContentValues[tariffValues.size()];
        tariffValues.toArray(valuesArray);
        // The delete and insert run even when no matching strings arrived, so an empty array
        // clears both tables for this system.
        context.getContentResolver().delete(TariffsContentProvider.CONTENT_URI, "system = ?", new String[]{system});
        context.getContentResolver().bulkInsert(TariffsContentProvider.CONTENT_URI, valuesArray);

        ContentValues[] weekProgramArray = new ContentValues[weekProgramValues.size()];
        weekProgramValues.toArray(weekProgramArray);
        // Week programs are replaced the same way, whether or not the tariff step added rows.
        context.getContentResolver().delete(WeekProgramsContentProvider.CONTENT_URI, "system = ?", new String[]{system});
        context.getContentResolver().bulkInsert(WeekProgramsContentProvider.CONTENT_URI, weekProgramArray);
    }

    @Override
    public String getCommand() {
        return "readtariffdata";
    }
}
