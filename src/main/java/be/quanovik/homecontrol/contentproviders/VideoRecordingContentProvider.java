/*
 * Binds the videorecording authority's one content URI to the VideoRecording table for the
 * inherited provider code and reports a directory MIME type for it; other URIs are rejected.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentResolver;
import android.net.Uri;

public class VideoRecordingContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.videorecording";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int VIDEORECORDING = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, VIDEORECORDING);
    }

    @Override
    protected String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VIDEORECORDING:
                // The table name is returned with this capitalization, unlike the lowercase
                // authority path.
                return "VideoRecording";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VIDEORECORDING:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
