/*
 * Stores thermostat state in the thermostats table and keeps favorites and action item views in
 * step with it. The bare authority matches the whole table, and a trailing number matches one
 * thermostat. bulkInsert replaces rows in one transaction. Both bulkInsert and the
 * single-thermostat update notify this provider's CONTENT_URI as well as
 * FavoritesContentProvider.CONTENT_URI and AbstractActionItemsContentProvider.CONTENT_URI. Any
 * other update goes through the base class and then notifies only the latter two.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class ThermoStatsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.thermostats";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int THERMOSTATS = 1;
    private static final int THERMOSTAT = 2;


    static {
        uriMatcher.addURI(PROVIDERNAME, null, THERMOSTATS);
        // # accepts only a numeric segment directly after the authority, as in CONTENT_URI
        // followed by /7.
        uriMatcher.addURI(PROVIDERNAME, "#", THERMOSTAT);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case THERMOSTATS:
            case THERMOSTAT:
                return "thermostats";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case THERMOSTATS:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            case THERMOSTAT:
                return "vnd.android.cursor.item/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {
        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "thermostats");
        database.beginTransaction();

        try{
            for (ContentValues values : bulkValues) {
                // The row's unique_id is passed to prepareForReplace as well as being bound as a
                // column.
                queryHelper.prepareForReplace(values.getAsString("unique_id"));
                queryHelper.bind("id", values.getAsInteger("id"));
                queryHelper.bind("unique_id", values.getAsString("unique_id"));
                queryHelper.bind("original_name", values.getAsString("original_name"));
                // The conditional unboxes getAsBoolean, so a row without thermostat_ecosave throws
                // NullPointerException and rolls back the whole batch. Otherwise true is stored as
                // 1 and false as 0.
                queryHelper.bind("thermostat_ecosave", values.getAsBoolean("thermostat_ecosave") ? 1 : 0);
                queryHelper.bind("thermostat_mode", values.getAsInteger("thermostat_mode"));
                queryHelper.bind("thermostat_overrule", values.getAsInteger("thermostat_overrule"));
                queryHelper.bind("thermostat_setpoint", values.getAsInteger("thermostat_setpoint"));
                queryHelper.bind("thermostat_measured", values.getAsInteger("thermostat_measured"));
                queryHelper.bind("location", values.getAsInteger("location"));
                queryHelper.bind("system", values.getAsString("system"));
                queryHelper.bind("sequence", values.getAsInteger("sequence"));


                if (queryHelper.execute() != -1)
                    inserted++;
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            queryHelper.close();
        }

        if(inserted > 0) {
            // Changes are announced on CONTENT_URI, whatever URI the batch arrived on, and only
            // when at least one row was written.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
        }
        return inserted;
    }

    @Override
    public int update(Uri queryUri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;
        switch (uriMatcher.match(queryUri)) {

            case THERMOSTAT:
                String segment = queryUri.getLastPathSegment();
                // Filters on the id column, not _id. For thermostats/7 with selection "system =
                // ?", the clause becomes "id = 7 AND (system = ?)"; the matcher has already
                // ensured the segment is numeric.
                String selectionTemp = "id" + " = " + segment
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                // The table is updated directly rather than through the base update, so this
                // branch sends its own three notifications.
                updated = database.update("thermostats", values, selectionTemp, selectionArgs);
                if(updated > 0){
                    getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
                }
                break;

            default:
                // Every URI that is not a single thermostat, including unmatched ones, is
                // forwarded to the base update as CONTENT_URI, so the caller's URI is not passed
                // on.
                updated = super.update(CONTENT_URI, values, selection, selectionArgs);
                if(updated > 0) {
                    // Only the favorites and action item URIs are notified here, and only when
                    // rows changed.
                    getContext().getContentResolver().notifyChange(FavoritesContentProvider.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
                }
                break;
        }

        return updated;
    }

}
