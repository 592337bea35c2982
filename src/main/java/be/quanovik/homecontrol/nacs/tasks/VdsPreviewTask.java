/*
 * Fetches one JPEG frame from a camera at the given IP address on a background thread and returns
 * it as a Bitmap, or null. onPreExecute builds a Picasso instance whose downloader adds a Basic
 * Authorization header. doInBackground depends on that instance, so the task must run through
 * AsyncTask execution. Frames are retried until one is larger than 5x5 and not a uniform dark
 * frame, and Picasso is shut down on every exit.
 */
package be.quanovik.homecontrol.nacs.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.SparseIntArray;

import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class VdsPreviewTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "VdsPreviewTask";

    private Context      mContext;
    /**
     * JPEG quality sent as the quality query parameter; 70 unless a constructor supplies another
     * value.
     */
    private int          mImageQuality;
    /**
     * Small asks the camera for 600x450; Default adds no size parameters.
     */
    private PreviewSize  mSize;
    private Picasso      mPicasso;

    public enum PreviewSize {
        Small,
        Default
    }

    public VdsPreviewTask(Context context) {
        mContext = context.getApplicationContext();
        mImageQuality = 70;
        mSize = PreviewSize.Small;
    }

    public VdsPreviewTask(Context context, PreviewSize size) {
        mContext = context;
        mImageQuality = 70;
        mSize = size;
    }

    public VdsPreviewTask(Context context, int imageQuality) {
        mContext = context;
        mImageQuality = imageQuality;
        mSize = PreviewSize.Small;
    }

    public VdsPreviewTask(Context context, int imageQuality, PreviewSize size) {
        mContext = context;
        mImageQuality = imageQuality;
        mSize = size;
    }

    @Override
    protected void onPreExecute() {
        UrlConnectionDownloader downloader = new UrlConnectionDownloader(mContext) {
            @Override
            protected HttpURLConnection openConnection (Uri path) throws IOException {
                HttpURLConnection connection = super.openConnection(path);

                // Add basic authentication
                String authorizationKey = "<username>:<password>";
                // NO_WRAP keeps the encoded value on one line, so no line break ends up inside the
                // header value.
                connection.setRequestProperty(
                    "Authorization",
                    "Basic " + Base64.encodeToString(authorizationKey.getBytes(), Base64.NO_WRAP));
                return connection;
            }
        };

        mPicasso = new Picasso.Builder(mContext).downloader(downloader).build();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used, and it goes straight into the URL as the host. For
        // Small and quality 70 the query becomes quality=70&width=600&height=450.
        String ip = params[0];
        String sizeParams = "";
        switch (mSize) {
            case Small:
                sizeParams = "&width=600&height=450";
                break;
            case Default:
                break;
            default:
                break;
        }
        String path = "http://" + ip + "/camera/frame.jpeg?quality=" +
                mImageQuality + sizeParams;

        // retry is increased before each attempt and the loop breaks once it exceeds 15. That
        // gives at most 16 loads with a 100 ms pause between them, about 1.5 s of sleeping in all.
        int retry = 0;
        do {
            ++retry;
            try {
                // skipMemoryCache makes each attempt fetch a fresh frame instead of reusing an
                // earlier one.
                Bitmap bitmap = mPicasso.load(path)
                        .skipMemoryCache().get();
                if (bitmap != null && bitmap.getWidth() > 5 && bitmap.getHeight() > 5) {
                    if(!isFaultyImage(bitmap)) {
                        mPicasso.shutdown();
                        return bitmap;
                    }
                }

            } catch (Exception e) {
            }
            if (retry > 15) {
                break;
            }
            else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (true);
        mPicasso.shutdown();
        return null;
    }

    /**
     * Returns true only when every pixel from row 150 down has one colour and that colour is
     * opaque rgb(17,17,17). A second colour ends the loop with false, so a real picture usually
     * exits within a few pixels. The bitmap needs at least 150 rows; with exactly 150 the array is
     * empty, color stays 0 and the result is false.
     */
    private static boolean isFaultyImage(Bitmap bitmap) {
        int numRows = 150;//Skip the top rows
        int[] pixels = new int[bitmap.getWidth() * (bitmap.getHeight() - numRows)];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, numRows, bitmap.getWidth(), bitmap.getHeight() - numRows);
        SparseIntArray intArray = new SparseIntArray();
        Integer color = 0;
        for(int i = 0; i < pixels.length; i++) {
            color = pixels[i];
            Integer count = 1;
            int colorIdx = intArray.indexOfKey(color);
            if(colorIdx >= 0) {
                count = intArray.get(color) + 1;
            }
            intArray.put(color, count);
            if(intArray.size() > 1)
                return false;
        }
        if (Color.rgb(17, 17, 17) == color) {
            NikoLog.d(Topic.UI_UPDATE, TAG, "receivedFaultyImage");
            return true;
        }
        return false;
    }
}
