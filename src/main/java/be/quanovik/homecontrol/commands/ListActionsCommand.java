/*
 * Replaces the stored action list for the current system with the list returned by listactions. It
 * first reads the existing actions (id, location and sequence) and the type-0 favorites (keyed by
 * action_id). It then builds new rows from the JSON, keeping an action's sequence when its
 * location is unchanged. Favorites whose action id is missing from the response are deleted, the
 * old action rows are deleted by unique_id, and the new rows are bulk-inserted. Data that is not a
 * JSON array fails with InvalidJsonException.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.models.Action;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import mobi.zennotix.utils.database.DatabaseUtils;

/**
 * Command for retrieving all actions available on the connected system.
 */
public class ListActionsCommand extends JsonCommand {

    /**
     * Constructs a new command using the supplied parameters.
     *
     * @param params The parameters
     */
    public ListActionsCommand(Bundle params) {
        super(params);
    }

    @Override
    public String getCommand() {
        return "listactions";
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement data) {
        super.onTaskPostExecuteWithSuccess(context, params, data);

        if (data.isJsonArray()) {
            String system = getSystem(context);
            // One Action is reused for every cursor row and JSON element; each getContentValues
            // call takes a snapshot before the next overwrite.
            Action obj = new Action();
            obj.setSystem(system);

            ArrayList<String> uids = new ArrayList<String>();

            // Old rows keyed by action id, used later to look up the previous location and
            // sequence of an action with the same id.
            SparseArray<ContentValues> values = new SparseArray<ContentValues>();

            // Query the Actions from the database
            String[] projection = {"unique_id",
                    "id",
                    "system",
                    "location",
                    "sequence"};
            Cursor cursor = context.getContentResolver().query(
                    ActionsContentProvider.CONTENT_URI, projection, "system = ?",
                    new String[]{system}, null);
            if (cursor.moveToFirst()) {
                do {
                    int id = DatabaseUtils.getInt(cursor,
                            "id",
                            "ListActionsCommand");

                    // Collected so the old rows can be deleted by unique_id before the new ones
                    // are inserted.
                    uids.add(DatabaseUtils.getString(cursor, "unique_id", "ListActionsCommand"));

                    obj.constructFromCursor(cursor);

                    values.append(id, obj.getContentValues());
                } while (cursor.moveToNext());
            }

            // Close the cursor and create a new one for the Favorites
            cursor.close();

            // Maps action id to the favorite's row _id. Ids seen in the response are removed from
            // it, so what is left are favorites of actions the system no longer returns.
            SparseArray<Long> favorites = new SparseArray<Long>();
            String[] projection1 = {"_id",
                    "action_id"};
            // Only favorites with type 0 are read, so only those can be deleted below.
            String[] arguments = new String[]{system,
                    String.valueOf(0)};
            cursor = context.getContentResolver().query(
                    FavoritesContentProvider.CONTENT_URI, projection1,
                    "system = ? AND type = ?", arguments,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    int id = DatabaseUtils.getInt(cursor,
                            "action_id",
                            "ListActionsCommand");

                    favorites.append(id, DatabaseUtils.getLong(cursor,
                            "_id",
                            "ListActionsCommand"));
                } while (cursor.moveToNext());
            }

            // Close the cursor
            cursor.close();

            ArrayList<ContentValues> installation = new ArrayList<ContentValues>();

            JsonArray array = data.getAsJsonArray();

            for (JsonElement jsonElement : array) {
                // The object will return all values from the JSON object
                obj.constructFromJSON(jsonElement);
                int id = obj.getId();
                Integer location = obj.getLocation();

                // If this action was already present in the database at the
                // same location, we keep its sequence value
                ContentValues cv = values.get(id, null);
                // For example, an action with id 5 stored at location 2 with sequence 7 keeps
                // sequence 7 if the response places it at location 2 again; a stored null sequence
                // becomes 0.
                if (cv != null) {
                    Integer cvLocation = cv.getAsInteger("location");
                    Integer cvSequence = cv.getAsInteger("sequence");

                    if (cvLocation != null && location != null && cvLocation.equals(location)) {
                        if (cvSequence == null) {
                            obj.setSequence(0);
                        } else {
                            obj.setSequence(cvSequence);
                        }
                    }
                }

                installation.add(obj.getContentValues());
                favorites.remove(id);
            }

            // Both deletions run only when the response has at least one action, so an empty
            // response leaves the old actions and favorites in place and inserts nothing.
            if (installation.size() > 0) {
                String[] valuesArray;
                StringBuilder builder;
                if (uids.size() > 0) {
                    builder = new StringBuilder();
                    // Builds one placeholder per uid; for example, three uids give "unique_id = ?
                    // OR unique_id = ? OR unique_id = ?", with the uids bound in the same order.
                    for (int i = 0; i < uids.size(); i++) {
                        if (!builder.toString().isEmpty()) {
                            builder.append(" OR ");
                        }
                        builder.append("unique_id");
                        builder.append(" = ?");
                    }

                    String where = builder.toString();
                    valuesArray = new String[uids.size()];
                    valuesArray = uids.toArray(valuesArray);

                    context.getContentResolver().delete(ActionsContentProvider.CONTENT_URI, where, valuesArray);
                }

                if (favorites.size() > 0) {
                    // Delete all the old favorites
                    builder = new StringBuilder();
                    valuesArray = new String[favorites.size()];
                    for (int i = 0; i < favorites.size(); i++) {
                        if (!builder.toString().isEmpty()) {
                            builder.append(" OR ");
                        }
                        builder.append("_id");
                        builder.append(" = ?");

                        // valueAt gives the favorite's _id, not the action id used as the key.
                        valuesArray[i] = String.valueOf(favorites.valueAt(i));
                    }

                    String where = builder.toString();

                    context.getContentResolver().delete(FavoritesContentProvider.CONTENT_URI, where, valuesArray);
                }
            }

            // Convert list to ContentValues array
            ContentValues[] valuesArray = new ContentValues[installation.size()];
            installation.toArray(valuesArray);
            // Runs whether or not anything was deleted; when there were no prior rows, the new
            // actions are simply added.
            context.getContentResolver().bulkInsert(ActionsContentProvider.CONTENT_URI, valuesArray);
        } else {
            throw new InvalidJsonException("This is no correct json");
        }
    }
}
