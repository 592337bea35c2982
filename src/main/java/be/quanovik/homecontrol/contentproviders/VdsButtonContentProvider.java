/*
 * Publishes the vdsbutton table at a single table-level content URI. It registers that URI in the
 * inherited uriMatcher and answers getTableName and getType only for it.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentResolver;
import android.net.Uri;

public class VdsButtonContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.vdsbutton";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int VDSBUTTON = 1;

    static {
        // Only the bare authority is registered, so a URI with an id segment does not match and is
        // rejected below.
        uriMatcher.addURI(PROVIDERNAME, null, VDSBUTTON);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VDSBUTTON:
                return "vdsbutton";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VDSBUTTON:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
