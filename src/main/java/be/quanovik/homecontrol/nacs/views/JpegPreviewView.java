/*
 * Draws a camera preview on a TextureView using two threads. A loading thread fetches a still JPEG
 * from the Vds address about every 200 ms and passes each decoded frame to a render thread. The
 * render thread redraws the newest frame, stretched to the whole surface, every 250 ms or as soon
 * as a newer frame arrives. The threads start only once start has supplied a Vds and the surface
 * texture is available, in either order. They stop when the texture is destroyed.
 */
package be.quanovik.homecontrol.nacs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.TextureView;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JpegPreviewView extends TextureView  implements TextureView.SurfaceTextureListener, IPreviewView {

    static String TAG = "JpegPreviewView";

    /**
     * Fetches frames and hands them to the render thread; it never draws anything itself.
     */
    static class JpegPreviewLoadingThread extends Thread {
        /**
         * Volatile so that stopLoading, called from the UI thread, is seen by the loop.
         */
        private volatile boolean mRunning;
        private JpegPreviewRenderThread mRenderThread;
        private String mAddress;

        public JpegPreviewLoadingThread(JpegPreviewRenderThread renderThread, String address) {
            mRunning = true;
            mRenderThread = renderThread;
            mAddress = address;
        }

        @Override
        public void run() {

            // Built once per thread; a malformed address ends the thread before any request is
            // made.
            URL url = buildJpegUrl();

            if (url == null) {
                NikoLog.i(Topic.UI_UPDATE, TAG, "Cannot open connection. Stopping Jpeg preview ");
                return;
            }

            while (mRunning && !Thread.interrupted()) {
                long start = System.currentTimeMillis();

                JpegPreviewView.requestFrame(mRenderThread, url);

                try {
                    long duration = System.currentTimeMillis() - start;
                    // Paces requests about 200 ms apart; a request that runs into both 500 ms
                    // timeouts takes longer than that, so the next one starts with no sleep.
                    long sleepTime = Math.max(0, 200 - duration);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    //Ignore, and loop again to check the boolean
                }
            }
        }

        /**
         * Returns null if the address does not form a valid URL.
         */
        private URL buildJpegUrl(){
            StringBuilder sb = new StringBuilder(120).append("http://").append(mAddress).append("/camera/frame.jpeg");
            String urlString = sb.toString();

            URL url = null;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
               NikoLog.e(Topic.NETWORK, TAG, "Url malformed " + e.getMessage());
                e.printStackTrace();
            }

            return url;
        }

        private void stopLoading() {
            mRunning = false;
            this.interrupt();
        }
    }

    /**
     * Owns all drawing to the surface; the only input it takes from other threads is
     * announceNewFrame.
     */
    static class JpegPreviewRenderThread extends Thread {
        private JpegPreviewView mSurface;
        private Paint           mPaint;
        private Rect            mSrc;
        private Rect            mDest;

        private volatile boolean mRunning = true;
        /**
         * Lets newer frames replace older ones and drops the rest; it only ever increases.
         */
        private long mLatestFrameTimestamp = 0L;

        private Bitmap mLatestFrame = null;
        /**
         * Starts at 1 so that drawFrame draws nothing until a real frame has been announced.
         */
        private int mLatestFrameWidth = 1;
        private int mLatestFrameHeight = 1;

        public JpegPreviewRenderThread (JpegPreviewView surface) {
            this.mSurface = surface;
        }

        /**
         * Called on the loading thread. A frame is kept only if its timestamp is strictly greater
         * than the last one, so equal or older frames are dropped. The interrupt wakes the render
         * loop from its sleep so the new frame is drawn at once.
         */
        private void announceNewFrame (int imageWidth, int imageHeight, Bitmap jpg, long timestamp) {
            if (timestamp > mLatestFrameTimestamp) {
                Logger.log("Announce frame :)");
                mLatestFrameTimestamp = timestamp;
                mLatestFrame = jpg;
                mLatestFrameWidth = imageWidth;
                mLatestFrameHeight = imageHeight;
                this.interrupt();
            } else {
                Logger.log("Frame too old :/");
            }

        }

        @Override
        public void run() {

            mPaint = new Paint();
            mSrc = new Rect();
            mDest = new Rect();
            mSrc.top = 0;
            mSrc.left = 0;
            mDest.top = 0;
            mDest.left = 0;


            // Redraws every 250 ms even when no new frame has arrived, so the surface keeps
            // showing the last frame.
            while (mRunning) {
                drawFrame();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    //Ignore, and loop again to check the boolean
                }
            }
        }

        private void drawFrame() {

            if (mLatestFrame == null) {
                return;
            }

            int w = mLatestFrameWidth;
            int h = mLatestFrameHeight;

            if ((w <= 1) || (h <= 1)) {
                return;
            }

            // lockCanvas returns null when the surface cannot be drawn on; that pass is then
            // skipped.
            Canvas canvas = mSurface.lockCanvas(null);
            if (canvas != null) {
                try {
                    mSrc.right  = w;
                    mSrc.bottom = h;

                    // The source covers the whole bitmap and the destination covers the whole
                    // canvas, so aspect ratio is not kept: a 640x480 frame on a 1080x600 canvas is
                    // stretched to fill it.
                    mDest.right  = canvas.getWidth();
                    mDest.bottom = canvas.getHeight();

                    canvas.drawBitmap(mLatestFrame, mSrc, mDest, mPaint);
                } finally {
                    // Posting in finally releases the canvas lock even if drawing throws.
                    mSurface.unlockCanvasAndPost(canvas);
                }
            }
        }

        private void stopRendering() {
            this.interrupt();
            mRunning = false;
        }
    }

    /**
     * Opens an uncached GET with 500 ms connect and read timeouts and Basic authorization from
     * fixed credentials. It returns null if opening fails, and requestFrame then fails and logs
     * "Request failed".
     */
    private static HttpURLConnection buildRequest(URL url) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            connection.setRequestMethod("GET");


            String credentials = "admin" + ":" + "<PASSWORD>";
            String header = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            connection.addRequestProperty("Authorization", header);

        } catch (IOException e) {
           NikoLog.e(Topic.NETWORK, TAG, "Url malformed " + e.getMessage());
            e.printStackTrace();
        }

        return connection;
    }

    public static void requestFrame (JpegPreviewRenderThread resultHandler, URL url) {

        try {
            HttpURLConnection connection = buildRequest(url);

            // Any status other than 200 is ignored without logging, and the next loop iteration
            // tries again.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = connection.getInputStream();
                if (is != null) {
                    try {
                        // Frames of 1x1 or smaller are not announced.
                        Bitmap tmp = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                        if (tmp != null) {

                            int w = tmp.getWidth();
                            int h = tmp.getHeight();

                            if ((w > 1) && (h > 1)) {
                                resultHandler.announceNewFrame(w, h, tmp, System.currentTimeMillis());
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("Response failed");
                    } finally {
                        is.close();
                    }
                }
            }
        } catch(Exception e) {
            Logger.log("Request failed");
        }
    }

    private Vds                      mVds;
    private JpegPreviewLoadingThread mLoadingThread;
    private JpegPreviewRenderThread  mRenderThread;

    /**
     * Set when the texture becomes available; initThreads requires it, so threads never start
     * before there is a surface to draw on.
     */
    private boolean mSurfaceTextureAvailable = false;

    public JpegPreviewView(Context context) {
        super(context);
        init();
    }

    public JpegPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        // A transparent view shows what lies behind it until the first frame is drawn.
        setOpaque(false);
    }

    @Override
    public void start(Vds vds) {
        mVds = vds;
        initThreads();
    }

    /**
     * Called from both start and onSurfaceTextureAvailable; whichever runs second starts the
     * threads.
     */
    private void initThreads() {
        if (mSurfaceTextureAvailable && (mVds != null)){
            mRenderThread = new JpegPreviewRenderThread(this);
            mLoadingThread = new JpegPreviewLoadingThread(mRenderThread, mVds.getAddress());

            mLoadingThread.start();
            mRenderThread.start();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTextureAvailable = true;
        initThreads();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mLoadingThread != null) {
            mLoadingThread.stopLoading();
        }
        if (mRenderThread != null) {
            mRenderThread.stopRendering();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPause() {

    }
}
