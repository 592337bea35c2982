/*
 * Serves the weekprograms table at one table-level URI and overrides bulkInsert to write a batch
 * of program lines in a single transaction. Each ContentValues is bound column by column through a
 * reused query helper, and the number of counted executes is returned.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class WeekProgramsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.weekprograms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int WEEKPROGRAMS = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, WEEKPROGRAMS);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case WEEKPROGRAMS:
                return "weekprograms";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case WEEKPROGRAMS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
	    int insertCount = 0;

        ITPQueryHelper qh = new ITPQueryHelper(database, "weekprograms");
        database.beginTransaction();

	    try {
	        for (ContentValues cv : values) {
	            // Unlike the thermostat provider, prepareForReplace is called here with no key
	            // argument.
	            qh.prepareForReplace();
	            qh.bind("program", cv.getAsInteger("program"));
	            qh.bind("start", cv.getAsInteger("start"));
	            qh.bind("end", cv.getAsInteger("end"));
	            qh.bind("tariff", cv.getAsInteger("tariff"));
                qh.bind("lineindex", cv.getAsInteger("lineindex"));
                qh.bind("energy", cv.getAsInteger("energy"));
                qh.bind("system", cv.getAsString("system"));
	            // A row whose execute returns -1 is left out of the count, and the loop carries on
	            // with the next row.
	            if( qh.execute() != -1L )
	                insertCount++;
            }
            // The transaction commits only if every row is processed without an exception;
            // otherwise endTransaction in finally discards the batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            qh.close();
        }

        if( insertCount > 0 ) {
        	// Notifies the URI that was passed in, not CONTENT_URI, and only when at least one row
        	// counted.
        	getContext().getContentResolver().notifyChange(uri, null);
        }

	    return insertCount;
	}

}
