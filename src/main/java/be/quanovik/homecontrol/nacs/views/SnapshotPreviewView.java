/*
 * Shows a single snapshot of the Vds. start runs a VdsPreviewTask with the default preview size
 * for the device address, then shows the resulting bitmap center-cropped. There is no repeated
 * polling, and onPause does nothing.
 */
package be.quanovik.homecontrol.nacs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.tasks.VdsPreviewTask;

public class SnapshotPreviewView extends ImageView implements IPreviewView {

    public SnapshotPreviewView(Context context) {
        super(context);
    }

    public SnapshotPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start(Vds vds) {
        new VdsPreviewTask(getContext(), VdsPreviewTask.PreviewSize.Default) {
            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // Posting to the view's message queue makes sure the bitmap is set on the UI
                // thread.
                SnapshotPreviewView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves whatever image the view already shows.
                        if (bitmap != null) {
                            SnapshotPreviewView.this.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            SnapshotPreviewView.this.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.execute(vds.getAddress());
    }

    @Override
    public void onPause(){

    }
}
