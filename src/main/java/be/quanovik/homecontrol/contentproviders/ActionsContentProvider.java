/*
 * Serves the actions table, either whole or by numeric action id, and fills it in bulk from
 * incoming data. Bulk loads run in one transaction and prepare each row with its unique_id, while
 * plain inserts do nothing. Updating a single action first reads its stored type and value, and
 * for blinds derives an extras value describing the movement before writing. Changes that touch
 * rows also notify the favorites and action-item providers, plus locations for bulk loads, so
 * their observers reload too.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.BlindsAction;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;

import java.util.Arrays;

import mobi.zennotix.utils.database.ITPQueryHelper;

/**
 * Provides Actions from the actions table
 *
 */
public class ActionsContentProvider extends AbstractContentProvider {
    //constants
    private static final String TAG = "ActionsContentProvider";
    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.actions";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int ACTIONS = 1;
    private static final int ACTION_ID = 2;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, ACTIONS);
        // The # pattern matches digits only, so a single-action URI always ends in a numeric id.
        uriMatcher.addURI(PROVIDERNAME, "#", ACTION_ID);
    }

    @Override
    protected String getTableName(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ACTIONS:
            case ACTION_ID:
                retVal = "actions";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int added = 0;

        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "actions");
        // All rows go in one transaction: if any bind or execute throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row of the batch.
        database.beginTransaction();
        try {
            for (ContentValues contentValues : values) {
                // The statement is prepared for each row with that row's unique_id before its
                // columns are bound.
                queryHelper.prepareForReplace(contentValues.getAsString("unique_id"));
                queryHelper.bind("id", contentValues.getAsInteger("id"));
                queryHelper.bind("unique_id", contentValues.getAsString("unique_id"));
                queryHelper.bind("original_name", contentValues.getAsString("original_name"));
                queryHelper.bind("type", contentValues.getAsInteger("type"));
                queryHelper.bind("value", contentValues.getAsInteger("value"));
                queryHelper.bind("value2", contentValues.getAsInteger("value2"));
                queryHelper.bind("value3", contentValues.getAsInteger("value3"));
                queryHelper.bind("location", contentValues.getAsInteger("location"));
                queryHelper.bind("system", contentValues.getAsString("system"));
                queryHelper.bind("sequence", contentValues.getAsInteger("sequence"));

                if (contentValues.containsKey("extras")) {
                    queryHelper.bind("extras", contentValues.getAsString("extras"));
                }

                final long insertId = queryHelper.execute();
                // execute returns -1 for a row that was not written, and that row is left out of
                // the count.
                if (insertId != -1) {
                    added++;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            queryHelper.close();
        }

        // Observers are told only when at least one row was written. The three other providers are
        // notified as well so their lists refresh.
        if (added > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(LocationsContentProvider.CONTENT_URI, null);
        }

        return added;
    }

    @Override
    public String getType(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ACTIONS:
                retVal = "vnd.android.cursor.dir/" + PROVIDERNAME;
                break;
            case ACTION_ID:
                retVal = "vnd.android.cursor.item/" + PROVIDERNAME;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

    // do not allow inserts of actions
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Single inserts write nothing and return null; actions arrive only through bulkInsert.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;

        Log.d(TAG, "----");
        Log.d(TAG, "update: " + uri);
        Log.d(TAG, "contentvalues: " + values);
        Log.d(TAG, "selection: " + where);
        Log.d(TAG, "selectionArgs: " + Arrays.toString(whereArgs));

        switch (uriMatcher.match(uri)) {
            case ACTION_ID:
                Log.d(TAG, "ACTION_ID");
                String actionId = uri.getLastPathSegment();
                String table = "actions";
                String typeSelection = "id" + " = ? AND " + "system" + " = ?";
                // Reads the stored type and value of this id for the current system, so the new
                // value can be compared with the old one.
                String[] typeSelectionArgs = new String[]{actionId, ResourceUtils.getSystem(getContext())};
                String[] typeProjection = new String[]{"type", "value"};
                Cursor typeCursor = database.query(table, typeProjection, typeSelection, typeSelectionArgs, null, null, null);

                if (typeCursor != null && typeCursor.moveToFirst()) {
                    int type = typeCursor.getInt(0);
                    int prevValue = typeCursor.getInt(1);

                    Log.d(TAG, "type: " + type);
                    Log.d(TAG, "prev value: " + prevValue);

                    if (AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.BLINDS || AbstractActionItem.Type.fromInt(type) == AbstractActionItem.Type.JALOUZIE) {
                        Log.d(TAG, "blinder");
                        // no need to change anything if the extras are specified
                        if (!values.containsKey("extras")) {
                            // Without extras the caller must supply value, since a missing one
                            // unboxes null and throws NullPointerException.
                            int currentValue = values.getAsInteger("value");
                            Log.d(TAG, "currentValue: " + currentValue);

                            // full up or down to a value other than the previous one means moving
                            if ((currentValue == 100 || currentValue == 0) && currentValue != prevValue) {
                                Log.d(TAG, "moving");

                                if (currentValue == 100) {
                                    Log.d(TAG, "moving up");
                                    values.put("extras", BlindsAction.createBlindsExtras(255, prevValue).toString());
                                } else if (currentValue == 0) {
                                    Log.d(TAG, "moving down");
                                    values.put("extras", BlindsAction.createBlindsExtras(254, prevValue).toString());
                                }
                            } else {
                                Log.d(TAG, "simple value");
                                values.put("extras", BlindsAction.createBlindsExtras(253).toString());
                            }
                        }
                    }

                    typeCursor.close();
                } else {
                    // When no row matches, the values are written unchanged.
                    Log.d(TAG, "cursor not ok");
                }

                // The caller's where clause is kept but wrapped in parentheses, so an OR inside it
                // cannot escape the id condition.
                count = database.update("actions", values, "id" + " = " + actionId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
                }
                break;
            default:
                Log.d(TAG, "default");
                // Whole-table updates go through the base class, which notifies the actions URI;
                // favorites and action items are notified here as well.
                count = super.update(uri, values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
                }
                break;
        }

        return count;
    }

}
