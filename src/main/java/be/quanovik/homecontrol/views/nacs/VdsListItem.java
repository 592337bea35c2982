/*
 * A list row that shows a VDS name and preview image. bind shows the stored preview if there is
 * one. Otherwise it shows a default image and runs a VdsPreviewTask on the device address. The
 * task stores a fetched bitmap in the model and the content provider on a background thread. It
 * then shows the image on the main thread, but only if the row is still bound to the same VDS.
 */
package be.quanovik.homecontrol.views.nacs;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.tasks.VdsPreviewTask;

import butterknife.BindView;
import butterknife.ButterKnife;

public class VdsListItem extends LinearLayout {

    @BindView(R.id.img_preview)
    ImageView mImgPreview;

    @BindView(R.id.txt_name)
    TextView mTxtName;

    /**
     * The latest VDS passed to bind; a pending preview task compares against it so a recycled row
     * drops stale results.
     */
    private Vds mBoundVds;

    public VdsListItem(final Context context) {
        super(context);
    }

    public VdsListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void bind(final Vds vds) {
        mBoundVds = vds;

        // An empty byte array counts as no preview, just as null does.
        if (vds.getPreview() == null || vds.getPreview().length == 0) {
            mImgPreview.setImageResource(R.drawable.nacs_default);

            new VdsPreviewTask(getContext()) {

                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = super.doInBackground(params);

                    if (bitmap != null) {
                        vds.setPreviewImage(bitmap);

                        // Store Preview within Db to avoid reloading!

                        ContentValues values = vds.getContentValues();

                        // Runs on the background thread. The row is matched by the vid value from
                        // the model's own content values, so the fetched preview persists for
                        // later loads.
                        VdsListItem.this.getContext().getContentResolver().update(
                                VdsContentProvider.CONTENT_URI,
                                values,
                                "vid = ?",
                                new String[]{
                                        values.getAsString("vid")
                                }
                        );
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The identity check drops the result if the row was rebound to another VDS
                    // while the task ran. A null bitmap from this VDS still reaches setImageBitmap
                    // and replaces the default image.
                    if (mBoundVds != vds) {
                        return;
                    }

                    mImgPreview.setImageBitmap(bitmap);
                }

            }.execute(vds.getAddress());
        } else {
            mImgPreview.setImageBitmap(vds.getPreviewImage());
        }

        mTxtName.setText(vds.getName());
    }

}
