/*
 * Refreshes the current system's stored locations from a JSON array response while keeping each
 * known location's icon and sequence. Existing rows are read first: their values are indexed by
 * original name and their unique ids are collected. Each response element is then parsed into one
 * reused Location, which takes over the old icon and sequence when the names match. Finally the
 * old rows are deleted by unique id and the new ones are bulk-inserted.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.models.Location;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.zennotix.utils.database.DatabaseUtils;

public class ListLocationsCommand extends JsonCommand {

    public ListLocationsCommand(Bundle data) {
        super(data);
    }

    @Override
    public void onTaskPostExecuteWithSuccess(Context context, Bundle data, JsonElement jsonElement) {
        super.onTaskPostExecuteWithSuccess(context, data, jsonElement);

        // Rejects a non-array response before any query or delete runs, so the stored locations
        // stay as they were.
        if (!jsonElement.isJsonArray()) {
            throw new InvalidJsonException("This is no correct json");
        }

        String system = getSystem(context);

        // Object used in for loop
        Location location = new Location();
        location.setSystem(system);

        // list for deleting
        ArrayList<String> uniqueIdsToDelete = new ArrayList<>();

        // get and backup our previous ones
        Map<String, ContentValues> oldLocations = new HashMap<>();
        String[] projection = {
                "unique_id",
                "id",
                "system",
                "sequence",
                "icon",
                "original_name"
        };
        String selectClause = "system = ? ";
        String[] selectArgs = {system};

        // Only this system's rows are read, so locations of other systems are never matched or
        // deleted.
        Cursor oldCursor = context.getContentResolver().query(LocationsContentProvider.CONTENT_URI, projection, selectClause, selectArgs, null);
        if (oldCursor.moveToFirst()) {
            do {
                // The backup is keyed by original name, so a later row with the same original name
                // replaces an earlier entry in the map.
                String originalName = DatabaseUtils.getString(oldCursor, "original_name", ListLocationsCommand.class.getSimpleName());
                String uniqueId = DatabaseUtils.getString(oldCursor, "unique_id", ListLocationsCommand.class.getSimpleName());
                // Every row read here (a location of this system with items) is scheduled for
                // deletion, so the response fully replaces them.
                uniqueIdsToDelete.add(uniqueId);
                location.constructFromCursor(oldCursor);
                oldLocations.put(originalName,location.getContentValues());
            } while (oldCursor.moveToNext());
        }
        oldCursor.close();

        // new location list
        ArrayList<ContentValues> values = new ArrayList<>();

        // let's build our model elements
        for (JsonElement locationElement : jsonElement.getAsJsonArray()) {

            location.constructFromJSON(locationElement);

            // reuse icon and sequence of a known location
            String originalName = location.getOriginalName();

            // A location counts as known when its original name matches a stored one. A null icon
            // or sequence in the old row leaves whatever value the model already holds.
            if (oldLocations.containsKey(originalName)) {
                ContentValues oldValues = oldLocations.get(originalName);
                Integer iconIndex = oldValues.getAsInteger("icon");
                Integer sequence = oldValues.getAsInteger("sequence");
                if(iconIndex != null)
                {
                    location.setIconIndex(iconIndex);
                }
                if(sequence != null)
                {
                    location.setSequence(sequence);
                }
            }
            else if(!location.getSystem().equals("0.0.0.0"))
            {
                location.setIconIndex(Location.idToIndex(location.getId()));
            }

            values.add(location.getContentValues());
        }

        // if we need to delete them first
        if (values.size() > 0 && uniqueIdsToDelete.size() > 0) {
            // Builds one placeholder per stored row. For example, three ids give "unique_id = ? OR
            // unique_id = ? OR unique_id = ?", bound in list order by the arguments below. An
            // empty response skips this, so the old rows remain.
            String deleteSelection = "";
            for (int i = 0; i < uniqueIdsToDelete.size(); i++) {
                if (!deleteSelection.isEmpty()) {
                    deleteSelection += " OR ";
                }
                deleteSelection += "unique_id = ?";
            }
            String[] deleteSelectArgs = new String[uniqueIdsToDelete.size()];
            deleteSelectArgs = uniqueIdsToDelete.toArray(deleteSelectArgs);
            context.getContentResolver().delete(LocationsContentProvider.CONTENT_URI, deleteSelection, deleteSelectArgs);
        }

        // add them to the database
        ContentValues[] locationValues = new ContentValues[values.size()];
        values.toArray(locationValues);
        // Runs after the delete so the refreshed rows replace the old ones. With an empty response
        // it inserts a zero-length array.
        context.getContentResolver().bulkInsert(LocationsContentProvider.CONTENT_URI, locationValues);
    }

    @Override
    public String getCommand() {
        return "listlocations";
    }
}
