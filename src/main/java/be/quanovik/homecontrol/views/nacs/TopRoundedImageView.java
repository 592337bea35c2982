/*
 * An image view that draws bitmap images clipped to a rectangle with rounded top corners and
 * square bottom ones. onDraw opens an offscreen layer and fills the rounded shape with the
 * bitmap's own paint. It then lets ImageView draw the bitmap with an SRC_IN transfer mode, so
 * pixels land only inside that shape. Drawables that are not bitmaps are drawn unchanged. The
 * corner radius comes from the card corner-radius dimension.
 */
package be.quanovik.homecontrol.views.nacs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.quanovik.homecontrol.R;

public class TopRoundedImageView extends ImageView {

    private PorterDuffXfermode mXfermode;
    private int               mRadius;

    //
    // CONSTRUCTORS
    //

    public TopRoundedImageView(final Context context) {
        super(context);

        init();
    }

    public TopRoundedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    //
    // HELPER METHODS
    //

    private void init() {
        // Makes sure onDraw is called; the transparent background keeps the area outside the
        // rounded corners see-through.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);

        // Obtain Radius

        mRadius = (int) getResources().getDimension(R.dimen.card_cornerradius);

        // Setup XferMode

        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    //
    // OVERRIDE PARENT BEHAVIOR
    //

    @Override
    protected void onDraw(final Canvas canvas) {

        // Obtain Drawable Reference And Verify If It is A BitmapDrawable!
        Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable) {
            // Obtain Canvas And Paint Dimensions

            int     width = canvas.getWidth();
            int     height = canvas.getHeight();
            RectF   rect = new RectF(0, 0, width, height);
            // The drawable's own paint is reused so that super.onDraw, which draws the bitmap
            // through this paint, picks up the temporary transfer mode.
            Paint   paint = ((BitmapDrawable) drawable).getPaint();

            // Setup Paint

            paint.setAntiAlias(true);
            // The opaque colour only shapes the mask; under SRC_IN the result takes the bitmap's
            // colours and the path's coverage.
            paint.setColor(Color.BLACK);

            // Open New Layer

            int layer = canvas.saveLayer(rect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            // Make Canvas Transparent

            canvas.drawARGB(0, 0, 0, 0);

            // Draw Path With Rounded Corners At The Top

            Path path = new Path();
            // The radii are x/y pairs clockwise from the top-left corner: top-left and top-right
            // get mRadius, bottom-right and bottom-left get 0.
            float[] radii = {mRadius, mRadius, mRadius, mRadius, 0, 0, 0, 0};
            path.addRoundRect(rect, radii, Path.Direction.CW);

            canvas.drawPath(path, paint);

            // Draw Bitmap

            Xfermode xferMode = paint.getXfermode();          // Backup Original XferMode

            // SRC_IN keeps bitmap pixels only where the layer already holds the path, so the
            // corners outside it stay transparent.
            paint.setXfermode(mXfermode);                     // Replace XferMode

            super.onDraw(canvas);                             // Draw Parent

            // The paint belongs to the drawable and is used in later draws, so the original mode
            // must go back before the next frame.
            paint.setXfermode(xferMode);                      // Restore Original

            // Close Layers
            canvas.restoreToCount(layer);
        } else {
            super.onDraw(canvas);
        }
    }

}
