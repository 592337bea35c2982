/*
 * Serves the favoriteactions table and tells observers of
 * AbstractActionItemsContentProvider.CONTENT_URI whenever favorites are inserted or deleted. Only
 * the bare authority URI is registered, so table and type lookups reject every other URI with
 * IllegalArgumentException. insert and delete delegate to the base class and then notify, while
 * query passes straight through.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class FavoritesContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.favorites";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int FAVORITES = 1;

    /**
     * These derived URIs are built from CONTENT_URI but are not registered in this class's static
     * block, so getTableName and getType here throw IllegalArgumentException for them.
     */
    public static final Uri CONTENT_URI_CHECK = Uri.parse(CONTENT_URI + "/check");
    public static final Uri CONTENT_URI_ACTIONS = Uri.parse(CONTENT_URI + "/actions");
    public static final Uri CONTENT_URI_THERMOSTATS = Uri.parse(CONTENT_URI + "/thermostats");
    public static final Uri CONTENT_URI_THERMOSTATSHVAC = Uri.parse(CONTENT_URI + "/thermostatshvac");
    public static final Uri CONTENT_URI_FAVORITE = Uri.parse(CONTENT_URI + "/favorite");

    static {
        uriMatcher.addURI(PROVIDERNAME, null, FAVORITES);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case FAVORITES:
                return "favoriteactions";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case FAVORITES:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }


    @Override
    public Uri insert(Uri queryUri, ContentValues values) {
        Uri result = super.insert(queryUri, values);
        // The notification is sent even when the base insert returns null, so action item
        // observers requery after every insert attempt.
        getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result =  super.delete(uri, selection, selectionArgs);
        // Sent regardless of the deleted count, including zero.
        getContext().getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_URI, null);
        return result;
    }

    @Override
    public Cursor query(Uri queryUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(queryUri, projection, selection, selectionArgs, sortOrder);
    }
}
