/*
 * Plays the live RTSP stream from the Vds address on port 554 through the built-in VideoView
 * player. The error listener returns false, marking errors as not handled by this view, and
 * pausing does nothing.
 */
package be.quanovik.homecontrol.nacs.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import be.quanovik.homecontrol.models.Vds;

public class RtspPreviewView  extends VideoView  implements IPreviewView, MediaPlayer.OnErrorListener {

  public RtspPreviewView(Context context) {
    super(context);
    this.setOnErrorListener(this);
  }

  public RtspPreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOnErrorListener(this);
  }

    @Override
    public void start(Vds vds) {
        setVideoURI(Uri.parse("rtsp://" + vds.getAddress() + ":554/rtsp/video.av"));
        requestFocus();
        // This is VideoView's own no-argument start, which begins playback; it is not a recursive
        // call to start(Vds).
        start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void onPause(){

    }
}
