/*
 * Exposes action items read-only under two URIs. The bare authority reads the abstractactionitems
 * table, and the favorite path reads the same items joined to favoriteactions. The join is the
 * table expression returned by getTableName, which the inherited query places in its FROM clause,
 * while query narrows the columns to the item table. Every write operation throws
 * IllegalArgumentException.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import be.quanovik.homecontrol.database.tables.AbstractActionItemsTable;
import be.quanovik.homecontrol.database.tables.FavoriteActionsTable;
import be.quanovik.homecontrol.models.AbstractActionItem;

/**
 *
 * Provides ActionItems based on the perspective
 *
 */

public class AbstractActionItemsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.abstractactionitems";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    public static final Uri CONTENT_FAVORITE_URI = Uri.parse("content://" + PROVIDERNAME + "/" + "favorite");

    private static final int ITEMS = 1;
    private static final int FAVORITE_ITEMS = 2;

    static {
        // The matcher is a static field shared by all provider subclasses, and registrations are
        // told apart by authority, so other providers can reuse the codes 1 and 2 without a clash.
        // A null path matches the authority alone.
        uriMatcher.addURI(PROVIDERNAME, null, ITEMS);
        uriMatcher.addURI(PROVIDERNAME, "favorite", FAVORITE_ITEMS);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ITEMS:
                return "abstractactionitems";
            case FAVORITE_ITEMS:
                // A favorite matches an item with the same id and system, and its type must suit
                // the item: thermostat items pair with favorite type 1, HVAC thermostat items with
                // type 2, and every other item with type 0. For example, a THERMOSTAT item whose
                // favorite row has type 0 is left out of the result.
                String whereItem = AbstractActionItemsTable.addPrefix("id") + " = " + FavoriteActionsTable.addPrefix("action_id") + " AND "
                        + AbstractActionItemsTable.addPrefix("system") + " = " + FavoriteActionsTable.addPrefix("system") + " AND "
                        + "("
                        + "(" + AbstractActionItemsTable.addPrefix("type") + " != " + AbstractActionItem.Type.THERMOSTAT.toInt()
                        + " AND " + AbstractActionItemsTable.addPrefix("type") + " != " + AbstractActionItem.Type.THERMOSTATHVAC.toInt()
                        + " AND " + FavoriteActionsTable.addPrefix("type") + " = 0)"
                        + " OR (" + AbstractActionItemsTable.addPrefix("type") + " = " + AbstractActionItem.Type.THERMOSTAT.toInt()
                        + " AND " + FavoriteActionsTable.addPrefix("type") + " = 1"
                        + ")"
                        + " OR (" + AbstractActionItemsTable.addPrefix("type") + " = " + AbstractActionItem.Type.THERMOSTATHVAC.toInt()
                        + " AND " + FavoriteActionsTable.addPrefix("type") + " = 2"
                        + ")"
                        + ")";

                return "abstractactionitems" + " INNER JOIN " + "favoriteactions"
                        + " ON " + whereItem;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Only the plain item URI has a MIME type; asking for the favorite URI throws.
        switch (uriMatcher.match(uri)) {
            case ITEMS:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Replaces the caller's projection so only item columns come back, even from the joined
        // favorite query; selection and sort order still pass through unchanged.
        projection = new String[]{"abstractactionitems" + ".*"};

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
}
