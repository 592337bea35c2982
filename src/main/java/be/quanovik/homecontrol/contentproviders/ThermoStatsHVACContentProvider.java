/*
 * Exposes the thermostatshvac table through a content URI that names either the whole table or one
 * row by numeric id. Both URI forms resolve to the same table through getTableName, which the
 * inherited provider code calls. bulkInsert writes every row in one transaction through a reused
 * query helper. update either targets one row by id or hands off to the inherited update.
 * Successful writes also notify the favorites and action-items URIs, so lists built on those
 * providers refresh when thermostat state changes.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class ThermoStatsHVACContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.thermostatshvac";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    /**
     * Match codes: 1 for the bare authority (all rows), 2 for the authority followed by a numeric
     * id segment.
     */
    private static final int THERMOSTATSHVAC = 1;
    private static final int THERMOSTATHVAC = 2;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, THERMOSTATSHVAC);
        uriMatcher.addURI(PROVIDERNAME, "#", THERMOSTATHVAC);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case THERMOSTATSHVAC:
            case THERMOSTATHVAC:
                return "thermostatshvac";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns the directory MIME type for the table URI and the item type for the single-row
        // URI; any other URI is rejected.
        switch (uriMatcher.match(uri)) {
            case THERMOSTATSHVAC:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PROVIDERNAME;
            case THERMOSTATHVAC:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int bulkInsert(final Uri uri, ContentValues[] values) {
        int insertCount = 0;

        // One helper is reused for every row and closed in finally after the transaction ends.
        ITPQueryHelper qh = new ITPQueryHelper(database, "thermostatshvac");
        database.beginTransaction();

        try {
            for (ContentValues cv : values) {
                // The replace is prepared with the row's unique_id before any column is bound, and
                // every listed key is read from each ContentValues.
                qh.prepareForReplace(cv.getAsString("unique_id"));
                qh.bind("id", cv.getAsInteger("id"));
                qh.bind("unique_id", cv.getAsString("unique_id"));
                qh.bind("original_name", cv.getAsString("original_name"));
                // Booleans are stored as integer columns holding 1 or 0; the same mapping is used
                // for protect and power below.
                if (cv.getAsBoolean("thermostathvac_ecosave")) {
                    qh.bind("thermostathvac_ecosave", 1);
                } else {
                    qh.bind("thermostathvac_ecosave", 0);
                }
                qh.bind("thermostathvac_mode", cv.getAsInteger("thermostathvac_mode"));
                qh.bind("thermostathvac_overrule", cv.getAsInteger("thermostathvac_overrule"));
                qh.bind("thermostathvac_setpoint", cv.getAsInteger("thermostathvac_setpoint"));
                qh.bind("thermostathvac_measured", cv.getAsInteger("thermostathvac_measured"));
                qh.bind("thermostathvac_setpoint_state", cv.getAsInteger("thermostathvac_setpoint_state"));
                qh.bind("thermostathvac_fanspeed", cv.getAsInteger("thermostathvac_fanspeed"));
                if (cv.getAsBoolean("thermostathvac_protect")) {
                    qh.bind("thermostathvac_protect", 1);
                } else {
                    qh.bind("thermostathvac_protect", 0);
                }
                if (cv.getAsBoolean("thermostathvac_power")) {
                    qh.bind("thermostathvac_power", 1);
                } else {
                    qh.bind("thermostathvac_power", 0);
                }
                qh.bind("location", cv.getAsInteger("location"));
                qh.bind("system", cv.getAsString("system"));
                qh.bind("sequence", cv.getAsInteger("sequence"));
                // Only rows whose execute result is not -1 count toward the returned total.
                if(qh.execute() != -1L)
                    insertCount++;
            }
            // Marking success before endTransaction commits all rows together; if any bind or
            // execute throws, finally ends the transaction unmarked and the whole batch is rolled
            // back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            qh.close();
        }

        // Notification is sent only when at least one row counted, and it goes to favorites and
        // action items as well as this provider.
        if(insertCount > 0) {
            getContext().getContentResolver().notifyChange(ThermoStatsHVACContentProvider.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
        }

        return insertCount;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	    int updateCount;

	    switch (uriMatcher.match(uri)) {
	        case THERMOSTATHVAC:
                // The id is the last path segment, which the matcher has limited to digits, and
                // any caller selection is ANDed in parentheses; for example, .../7 with selection
                // "mode = ?" gives "id = 7 AND (mode = ?)".
                String id = uri.getLastPathSegment();
                updateCount = database.update("thermostatshvac", values, "id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                if( updateCount > 0) {
	                getContext().getContentResolver().notifyChange(ThermoStatsHVACContentProvider.CONTENT_URI, null);
	                getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
	                getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
	            }
	            break;
	        default:
	        	// Any other URI, including the bare table URI and unmatched ones, is passed to the
	        	// inherited update with this provider's CONTENT_URI in place of the original uri.
	        	// This branch itself notifies only favorites and action items.
	        	updateCount = super.update(ThermoStatsHVACContentProvider.CONTENT_URI, values, selection, selectionArgs);
	        	if(updateCount > 0) {
	                getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
	                getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
	        	}
	            break;
	    }
	    
	    return updateCount;
	}

}
