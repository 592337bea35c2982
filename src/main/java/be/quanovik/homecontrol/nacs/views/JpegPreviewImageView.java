/*
 * Shows a camera preview by polling a still JPEG from the Vds address about five times per second
 * and displaying each frame in this ImageView. start stops any running poller and launches a
 * JpegPreviewLoadingThread, which calls requestFrame in a loop. requestFrame decodes each response
 * on that thread, stores it in the shared frame field, and posts setImageBitmap to the UI thread.
 * onPause, which detaching also triggers, sets isPaused, stops the poller and recycles the frame.
 * onDraw then draws nothing.
 */
package be.quanovik.homecontrol.nacs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.TrafficStats;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.utils.Logger;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class JpegPreviewImageView extends ImageView implements IPreviewView {

  /**
   * Holds at most one poller; start and onPause stop it and drop the reference before anything
   * else runs.
   */
  private JpegPreviewLoadingThread mLoadingThread;
  /**
   * Written by the loading thread and read on the UI thread by onDraw and the posted runnable;
   * clear recycles it.
   */
  private Bitmap frame;

  public JpegPreviewImageView(Context context) {
    super(context);
  }

  public JpegPreviewImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Also read by the loading thread as a loop exit condition, so pausing ends polling even before
   * stopLoading takes effect.
   */
  private boolean isPaused;

  @Override
  public void start(Vds vds) {
    isPaused = false;
    // Stops any earlier poller so that two threads never write frame at the same time.
    killThreads();
    Logger.log("Start loading preview");
    mLoadingThread = new JpegPreviewLoadingThread(this, vds.getAddress());
    mLoadingThread.start();
  }

  @Override
  public void onPause() {

    // Set before the thread is stopped and the frame recycled, so onDraw stops drawing straight
    // away.
    isPaused = true;

    killThreads();
    clear();

  }

  private void killThreads() {
    if (mLoadingThread != null) {
      mLoadingThread.stopLoading();
      mLoadingThread = null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    onPause();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing a recycled bitmap throws, so nothing is drawn after clear or before the first frame.
    if (isPaused ||
        frame == null ||
        frame.isRecycled()) {
      return;
    }

    super.onDraw(canvas);
  }

  private static final int THREADSTATS_TAG = 10001;

  public void requestFrame (DefaultHttpClient client, Header authHeader, String url) {

    try {
      // Attributes this thread's socket traffic to the tag in TrafficStats.
      TrafficStats.setThreadStatsTag(THREADSTATS_TAG);
      HttpGet request = new HttpGet(url);
      request.addHeader(authHeader);

      HttpResponse response = client.execute(request);
      HttpEntity entity = response.getEntity();
      InputStream is = entity.getContent();

      if (is != null) {
        try {
          Bitmap tmp = BitmapFactory.decodeStream(is);
          // Stored before the size check, so a tiny frame is kept here but recycled below, and
          // onDraw then skips it.
          frame = tmp;
          if (tmp != null) {

            int w = tmp.getWidth();
            int h = tmp.getHeight();

            // A 1x1 or smaller image is rejected and recycled; a 640x480 frame is passed to the
            // view.
            if ((w > 1) && (h > 1)) {
              // The runnable reads frame when it runs on the UI thread, so it may show a newer
              // frame or nothing if clear recycled it first.
              post(new Runnable() {
                @Override
                public void run() {
                  if (frame != null && !frame.isRecycled()){
                    setImageBitmap(frame);
                  }
                }
              });
            } else {
              Logger.log("Received a " + w + "x" + h);
              tmp.recycle();
            }
          } else {
            Logger.log("!!! Didn't receive a frame !!!");
          }
        } catch (IllegalArgumentException iae) {
          Logger.log("Response failed IllegalArgumentException - " + iae.getClass().getSimpleName() + ": " + iae.getMessage());
        } catch (Exception e) {
          Logger.log("Response failed - " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
          // Runs on every path; if close throws, the outer catch logs it, so requestFrame never
          // throws an Exception.
          is.close();
        }
      }
    } catch(Exception e) {
      Logger.log("Request failed - " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  /**
   * Recycles the current frame and removes the drawable, so the view keeps no reference to the
   * recycled bitmap.
   */
  public void clear () {
    if (frame != null && !frame.isRecycled()) {
      frame.recycle();
    }

    setImageDrawable(null);
  }

  class JpegPreviewLoadingThread extends Thread {

    /**
     * Set to null by stopLoading; the loop checks for null before each request.
     */
    private JpegPreviewImageView mJpegPreviewImageView;

    private AtomicBoolean mRunning;
    private String mAddress;

    public JpegPreviewLoadingThread(JpegPreviewImageView JpegPreviewImageView, String address) {
      mJpegPreviewImageView = JpegPreviewImageView;
      mAddress = address;
      mRunning = new AtomicBoolean(false);
      Logger.log("Created loading thread");
    }

    @Override
    public void run() {

      Logger.log("Running loading thread");

      DefaultHttpClient clientOld = new DefaultHttpClient();

      ClientConnectionManager mgr = new ThreadSafeClientConnManager(clientOld.getParams(), clientOld.getConnectionManager().getSchemeRegistry());

      // Rebuilds the client around a ThreadSafeClientConnManager that uses the default client's
      // parameters and scheme registry; one client serves every request of this thread.
      DefaultHttpClient client = new DefaultHttpClient(mgr, clientOld.getParams());

      HttpParams p = client.getParams();
      // Connect and read each time out after 1500 ms, so a camera that does not answer holds up
      // one iteration for a bounded time.
      HttpConnectionParams.setConnectionTimeout(p, 1500);
      HttpConnectionParams.setSoTimeout(p, 1500);

      String credentials = "admin" + ":" + "<PASSWORD>";
      // The Basic authorization header is built once per thread from fixed credentials and added
      // to every request.
      Header authHeader = new BasicHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));

      StringBuilder sb = new StringBuilder(60).append("http://").append(mAddress).append("/camera/frame.jpeg");
      String urlString = sb.toString();

      mRunning.set(true);
      Logger.log("Prepare to loop");

      if (mRunning.get()) {
        Logger.log("We're running...");
      }
      // Thread.interrupted clears the interrupt flag, so after this check the loop also depends on
      // mRunning becoming false.
      if (Thread.interrupted()) {
        Logger.log("Thread is interrupted");
      }


      // Any of three signals ends polling: stopLoading clears mRunning, an interrupt, or the view
      // being paused.
      while (mRunning.get() && !Thread.interrupted() && !isPaused) {

        long start = System.currentTimeMillis();

        try {

          if (mJpegPreviewImageView != null) {
            try {
              mJpegPreviewImageView.requestFrame(client, authHeader, urlString);
            } catch (OutOfMemoryError oome) {
              // Running out of memory while decoding ends the loop rather than retrying.
              mRunning.set(false);
            }
          }

          long duration = System.currentTimeMillis() - start;
          // Spaces requests about 200 ms apart: a 70 ms request sleeps 130 ms, and a 300 ms
          // request sleeps 0.
          long sleepTime = Math.max(0, 200 - duration);

          Thread.sleep(sleepTime);
        } catch (InterruptedException ie) {
          //Ignore, and loop again to check the boolean
        }
      }
    }

    /**
     * Safe to call from the UI thread; the interrupt wakes a sleeping loop, and clearing the view
     * reference stops further requestFrame calls.
     */
    public void stopLoading() {
      mRunning.set(false);
      this.interrupt();

      mJpegPreviewImageView = null;
      mAddress = null;
    }
  }

}
