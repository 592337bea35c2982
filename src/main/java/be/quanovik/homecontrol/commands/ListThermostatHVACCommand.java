/*
 * Synchronises the HVAC thermostats stored for the current system with a JSON array response,
 * working against the HVAC provider and favorite type 2. Existing rows are indexed by id, with
 * their unique ids kept for deletion. Type 2 favorites are indexed by the thermostat id held in
 * action_id, and each response element is parsed into one reused ThermostatHVAC. Reported ids are
 * dropped from the favorites map, so once parsing ends only stale favorites remain. The deletes
 * then run before the bulk insert, so the fresh rows replace the old ones.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.models.ThermostatHVAC;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import mobi.zennotix.utils.database.DatabaseUtils;

public class ListThermostatHVACCommand extends JsonCommand {

    public ListThermostatHVACCommand(Bundle data) {
        super(data);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle data, JsonElement jsonElement) {
        super.onTaskPostExecuteWithSuccess(context, data, jsonElement);

        // Throws before touching any table, so a malformed response leaves HVAC rows and favorites
        // as they were.
        if (!jsonElement.isJsonArray()) {
            throw new InvalidJsonException("This is no correct json");
        }

        String system = getSystem(context);

        // Object used in for loop
        ThermostatHVAC thermostat = new ThermostatHVAC();
        thermostat.setSystem(system);

        // list for deleting
        ArrayList<String> uniqueIdsToDelete = new ArrayList<>();

        // get and backup our previous ones
        SparseArray<ContentValues> oldThermos = new SparseArray<>();
        String[] projection = {
                "unique_id",
                "id",
                "system",
                "location",
                "sequence"
        };
        String selectClause = "system = ?";
        String[] selectArgs = {system};

        Cursor oldCursor = context.getContentResolver().query(ThermoStatsHVACContentProvider.CONTENT_URI, projection, selectClause, selectArgs, null);
        if (oldCursor.moveToFirst()) {
            do {
                // Old values are keyed by id because response elements are looked up by id. The
                // unique_id is kept only for the delete selection.
                int id = DatabaseUtils.getInt(oldCursor, "id", ListThermostatHVACCommand.class.getSimpleName());
                String uniqueId = DatabaseUtils.getString(oldCursor, "unique_id", ListThermostatHVACCommand.class.getSimpleName());
                uniqueIdsToDelete.add(uniqueId);
                thermostat.constructFromCursor(oldCursor);
                oldThermos.append(id, thermostat.getContentValues());
            } while (oldCursor.moveToNext());
        }
        oldCursor.close();

        // get favorites to delete if necessary
        SparseArray<Long> favoritesToDelete = new SparseArray<>();
        // Reuses projection and selection for the favorites query. Here action_id holds the HVAC
        // thermostat's id and _id is the favorite row that may be deleted.
        projection = new String[]{"_id", "action_id"};
        selectClause = "system = ? AND type = ?";
        // favorite type 2 is an HVAC thermostat
        selectArgs = new String[]{system, String.valueOf(2)};

        Cursor cursorFavorites = context.getContentResolver().query(FavoritesContentProvider.CONTENT_URI, projection, selectClause, selectArgs, null);
        if (cursorFavorites.moveToFirst()) {
            do {
                int thermoId = DatabaseUtils.getInt(cursorFavorites, "action_id", ListThermostatHVACCommand.class.getSimpleName());
                long favId = DatabaseUtils.getLong(cursorFavorites, "_id", ListThermostatHVACCommand.class.getSimpleName());
                // The key is the thermostat id and the value is the favorite row id. If two
                // favorites point at the same thermostat, only the later one stays in the map.
                favoritesToDelete.append(thermoId, favId);
            } while (cursorFavorites.moveToNext());
        }
        cursorFavorites.close();

        // let's build our model elements
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        // One slot per response element, filled at the same index inside the loop.
        ContentValues[] thermoValues = new ContentValues[jsonArray.size()];
        for(int i = 0; i < jsonArray.size(); i++) {

            // Throws if an element is not a JSON object.
            thermostat.constructFromJSON(jsonArray.get(i).getAsJsonObject());

            int uniqueThermoId = thermostat.getId();
            Integer location = thermostat.getLocation();
            ContentValues thermo = oldThermos.get(uniqueThermoId, null);

            if (thermo != null) {

                Integer oldLocation = thermo.getAsInteger("location");
                Integer oldSequence = thermo.getAsInteger("sequence");

                // The sequence is kept only when the stored and reported locations are both
                // present and equal, and a null stored sequence is turned into 0. A moved
                // thermostat does not get setSequence called here.
                if (oldLocation != null && location != null) {
                    // check that the location hasn't changed
                    if(oldLocation.equals(location))
                    {
                        // reuse old sequence
                        if(oldSequence == null)
                        {
                            // In case it was once null in the DB
                            thermostat.setSequence(0);
                        }
                        else
                        {
                            thermostat.setSequence(oldSequence);
                        }
                    }
                }
            }

            thermoValues[i] = thermostat.getContentValues();

            // After the loop only favorites of ids absent from the response remain. With favorites
            // on ids 2, 5 and 9 and a response holding 5 and 9, only the favorite for 2 is
            // deleted.
            favoritesToDelete.remove(uniqueThermoId);
        }

        // if we need to delete them first
        if (jsonArray.size() > 0) {

            // Old rows are deleted only for a non-empty response. The selection ORs one "unique_id
            // = ?" per stored row, bound in list order.
            if(uniqueIdsToDelete.size() > 0) {
                String deleteSelection = "";
                for (int i = 0; i < uniqueIdsToDelete.size(); i++) {
                    if (!deleteSelection.isEmpty()) {
                        deleteSelection += " OR ";
                    }
                    deleteSelection += "unique_id = ?";
                }
                String[] deleteSelectArgs = new String[uniqueIdsToDelete.size()];
                deleteSelectArgs = uniqueIdsToDelete.toArray(deleteSelectArgs);
                context.getContentResolver().delete(ThermoStatsHVACContentProvider.CONTENT_URI, deleteSelection, deleteSelectArgs);
            }
            if(favoritesToDelete.size() > 0) {
                String favoriteSelection = "";
                String[] favoriteSelectArgs = new String[favoritesToDelete.size()];
                for (int i = 0; i < favoritesToDelete.size(); i++) {
                    if (!favoriteSelection.isEmpty()) {
                        favoriteSelection += " OR ";
                    }
                    favoriteSelection += "_id = ?";
                    // The arguments are the favorite row ids, read by SparseArray index so each
                    // one matches its "_id = ?" clause.
                    favoriteSelectArgs[i] = String.valueOf(favoritesToDelete.valueAt(i));
                }
                context.getContentResolver().delete(FavoritesContentProvider.CONTENT_URI, favoriteSelection, favoriteSelectArgs);
            }
        }
        else
        {
            // An empty response deletes every HVAC thermostat row of the current system together
            // with its HVAC thermostat favorites.
            context.getContentResolver().delete(ThermoStatsHVACContentProvider.CONTENT_URI, "system = ?", new String[]{system});
            // These deletes filter directly on system and type 2. With zero elements, thermoValues
            // is empty, so the bulk insert below adds no rows.
            context.getContentResolver().delete(FavoritesContentProvider.CONTENT_URI, "system = ? AND type = ?", new String[]{system, String.valueOf(2)});
        }

        // add them to the database
        context.getContentResolver().bulkInsert(ThermoStatsHVACContentProvider.CONTENT_URI, thermoValues);
    }

    @Override
    public String getCommand() {
        return "listthermostatHVAC";
    }
}
