/*
 * Maps the one content URI of the vds authority to the vds table and reports it as a directory
 * type; any other URI raises IllegalArgumentException.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentResolver;
import android.net.Uri;

public class VdsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.vds";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int VDS = 1;

    static {
        // Only the table-level URI is registered, so this provider has no per-row URI form.
        uriMatcher.addURI(PROVIDERNAME, null, VDS);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VDS:
                return "vds";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VDS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
