/*
 * Reads location rows from the locations table. For the list URI with a caller selection, it
 * narrows them to locations that have at least one qualifying row in actions, thermostats or
 * thermostatshvac. Two URIs are matched, the bare authority for the list and location/<number> for
 * one row, and both use the same table. bulkInsert writes batches and notifies the caller's URI.
 * query builds its ordering and selection per URI and registers the cursor for change
 * notifications. The single-row insert writes nothing.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class LocationsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.locations";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int LOCATIONS = 1;
    /**
     * Base for single-row URIs: a number must be appended, as in CONTENT_URI_LOCATION + "/5",
     * because the matcher pattern is location/#.
     */
    public static final Uri CONTENT_URI_LOCATION = Uri.parse(CONTENT_URI + "/location");
    private static final int LOCATION = 2;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, LOCATIONS);
        // # matches only a numeric segment, so location/abc falls through to the default branches.
        uriMatcher.addURI(PROVIDERNAME, "location/#", LOCATION);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case LOCATIONS:
            case LOCATION:
                return "locations";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case LOCATIONS:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            case LOCATION:
                return "vnd.android.cursor.item/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {
        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "locations");
        database.beginTransaction();

        try{
            for (ContentValues values : bulkValues) {
                // Unlike the energy providers, this passes the row's unique_id to
                // prepareForReplace as well as binding it as a column.
                queryHelper.prepareForReplace(values.getAsString("unique_id"));
                queryHelper.bind("id", values.getAsInteger("id"));
                queryHelper.bind("unique_id", values.getAsString("unique_id"));
                queryHelper.bind("original_name", values.getAsString("original_name"));
                queryHelper.bind("system", values.getAsString("system"));
                queryHelper.bind("sequence", values.getAsInteger("sequence"));
                queryHelper.bind("icon", values.getAsInteger("icon"));

                if (queryHelper.execute() != -1)
                    inserted++;
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            queryHelper.close();
        }

        // Observers of the exact URI used for the batch are notified, which is the URI that query
        // registers on its cursors.
        if(inserted > 0)
            getContext().getContentResolver().notifyChange(queryUri, null);

        return inserted;
    }

    @Override
    public Cursor query(Uri queryUri, String[] projection, String
            selection, String[] selectionArgs, String sortOrder) {
        NikoLog.d(Topic.DB_READ, "locations", "query()");
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("locations");
        Cursor cursor;

        //If no sort order is specified use the default
        String orderBy = "";
        if (sortOrder != null) {
            orderBy += sortOrder;
        }

        //Order by id for consistent state
        final String COMMA = ", ";
        // Appending _id last gives a stable tie-break. A sortOrder of "sequence ASC" becomes
        // "sequence ASC, _id ASC", and a null sortOrder yields just "_id ASC".
        if (orderBy.length() > 0)
            orderBy += COMMA;
        orderBy = orderBy + BaseColumns._ID + " ASC";

        //When a selection is given for all locations, only pick those with items linked
        switch (uriMatcher.match(queryUri)) {
            case LOCATIONS:

                // The alias l lets the subquery refer to the outer row's id and system.
                queryBuilder.setTables("locations" + " l");
                final String SPACE = " ";
                final String EQUAL = " = ";
                // The template reads l.id in (SELECT location FROM {table} where system = l.system
                // AND location = l.id AND NOT ((original_name LIKE '#door#%' OR ... LIKE
                // '#call#%'))). A location qualifies only if the table holds a row for the same
                // system and location whose original_name starts with none of those four prefixes.
                StringBuilder regexQuery = new StringBuilder();
                regexQuery.append("(");
                    regexQuery.append("l").append(".").append("id").append(" in ");
                    regexQuery.append("(");
                        regexQuery.append("SELECT").append(SPACE).append("location") .append(SPACE);
                        regexQuery.append("FROM").append(SPACE).append("{table}").append(SPACE);
                        regexQuery.append("where").append(SPACE);
                        regexQuery.append("system").append(EQUAL).append("l").append(".").append("system").append(SPACE);
                        regexQuery.append("AND").append(SPACE).append("location").append(EQUAL).append("l").append(".").append("id").append(SPACE);
                        regexQuery.append("AND").append(SPACE).append("NOT").append(SPACE).append( "(").append(SPACE);
                            regexQuery.append("(").append(SPACE);
                                regexQuery.append("original_name").append(SPACE).append("LIKE").append(SPACE).append("'").append("#door#").append("%");
                                regexQuery.append("'").append(SPACE);
                                regexQuery.append("OR").append(SPACE).append("original_name").append(SPACE).append("LIKE").append(SPACE);
                                regexQuery.append("'").append("#bell#").append("%").append("'").append(SPACE);
                                regexQuery.append("OR").append(SPACE).append("original_name").append(SPACE).append("LIKE").append(SPACE);
                                regexQuery.append("'").append("#chim#").append("%").append("'").append(SPACE);
                                regexQuery.append("OR").append(SPACE).append("original_name").append(SPACE).append("LIKE").append(SPACE);
                                regexQuery.append("'").append("#call#").append("%").append("'");
                            regexQuery.append(")").append(SPACE);
                            regexQuery.append(")").append(SPACE);
                    regexQuery.append(")");
                regexQuery.append(")");

                // The same template is filled in for actions, thermostats and thermostatshvac.
                // Joined with OR, a location passes if any one of the three tables has a
                // qualifying row.
                String actionReplaced = regexQuery.toString().replace("{table}", "actions");
                String thermoReplaced = regexQuery.toString().replace("{table}", "thermostats");
                String thermHVACReplaced = regexQuery.toString().replace("{table}", "thermostatshvac");

                // The filter is appended only when the caller supplied a selection, so a null
                // selection returns every location row. The appended text has no placeholders, so
                // selectionArgs only has to cover the caller's own.
                if (selection != null)
                    selection += SPACE + "AND" + SPACE + "(" +
                            actionReplaced + SPACE + "OR" + SPACE +
                            thermoReplaced + SPACE + "OR" + SPACE +
                            thermHVACReplaced + ")";

                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query LOCATIONS started");
                cursor = queryBuilder.query(
                        database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy);
                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query LOCATIONS done");
                break;

            case LOCATION:
                // The matcher has already required a numeric last segment, which is concatenated
                // into the _id condition. For location/5 with selection "system = ?", the filter
                // becomes "_id = 5 AND (system = ?)".
                String idLocation = queryUri.getLastPathSegment();
                String selectionTemp = BaseColumns._ID + " = " + idLocation
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query LOCATION started");
                cursor = queryBuilder.query(
                        database,
                        projection,
                        selectionTemp,
                        selectionArgs,
                        null,
                        null,
                        orderBy);
                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query LOCATION done");
                break;

            default:
                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query default started");
                // Reached only for URIs that matched neither pattern; the base query receives the
                // combined ordering.
                cursor = super.query(queryUri, projection, selection, selectionArgs, orderBy);
                NikoLog.d(Topic.DB_READ, "locations", "queryBuilder.query default done");
                break;
        }

        // Registering the caller's URI means a notifyChange on that same URI, such as the one from
        // bulkInsert, marks this cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), queryUri);
        return cursor;
    }

    @Override
    public Uri insert(Uri queryUri, ContentValues values) {
       // Single-row inserts are discarded and return null; in this class, rows reach the table
       // through bulkInsert.
       return null;
    }

}
