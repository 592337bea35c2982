/*
 * Draws a window-blind control whose slats slide up inside a circular window as percentage rises.
 * It relies on the width, height, percentage, state and drawText it gets from BlindsView. onDraw
 * paints the background and text, clips to a circle, and draws the semi-transparent slats and the
 * cord. It then draws the foreground frame and the up/down image, followed by either the arrows or
 * the pause icon depending on state. Each drawable used in onDraw is loaded from resources on
 * every draw and sized from fractions of width and height.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;

public class JalouzieView extends BlindsView {
    protected final Drawable cordDrawable;
    protected final RectF cordRect;

    public JalouzieView(Context context) {
        this(context, null);
    }

    public JalouzieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Replaces the inherited blindsDrawable and keeps a cord rectangle covering 56% to 60% of the
     * width and 3% to 70% of the height.
     */
    public JalouzieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        blindsDrawable = getResources().getDrawable(R.drawable.jalouzien);
        cordDrawable = getResources().getDrawable(R.drawable.jalouzien_koord);
        cordRect = new RectF(0.56f * width, 0.03f * height, 0.6f * width, 0.7f * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {



        final float scale = this.getResources().getDisplayMetrics().density;

        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.blinds_background);
        backgroundDrawable.setBounds((int) (width*0.29f), 0, (int) (width*0.71f), (int) height);
        backgroundDrawable.draw(canvas);



        // The text is drawn before the clip is set, so the circle does not cut it.
        drawText(canvas);

        Path clipPath = new Path();
        // The circle is centred in the view with a radius of 32% of the height; with height 100 it
        // spans y 18 to 82.
        clipPath.addCircle(0.5f * width, 0.5f * height, 0.32f * height, Path.Direction.CW);
        canvas.clipPath(clipPath, Region.Op.INTERSECT);

//draw jalouzien blinds w border rect

        Drawable tmpBlindsDrawable = getResources().getDrawable(R.drawable.jalouzien);
        // The slats start 3% down and rise by up to 60% of the height as percentage grows. With
        // height 100, percentage 0 gives top 3, 50 gives -27 and 100 gives -57. At 100 the 90-tall
        // block ends at y 33, so the lower part of the circle shows the background.
        float topPos = height * 0.03f - percentage / 100.0f * (0.6f * height);
        RectF jalouzienRect = new RectF(0.3f * width, topPos, 0.7f * width, 0.9f * height + topPos);

        Rect jalouzienRect2 = new Rect();
        jalouzienRect.round(jalouzienRect2);
        tmpBlindsDrawable.setBounds(jalouzienRect2);
        // An alpha of 207 out of 255 lets the background show faintly through the slats.
        tmpBlindsDrawable.setAlpha(207);
        tmpBlindsDrawable.draw(canvas);


        final Drawable cordDrawable = getResources().getDrawable(R.drawable.jalouzien_koord);
        final RectF tmpCordRect = new RectF(0.56f * width, 0.03f * height, 0.6f * width, 0.7f * height);

        Rect rect = new Rect();
        tmpCordRect.round(rect);
        cordDrawable.setBounds(rect);
        cordDrawable.draw(canvas);

        canvas.restore();

//draw alles tot aan jalouzien en er over
        Drawable tmpBackgroundDrawable = getResources().getDrawable(R.drawable.blinds_foreground);
        // The foreground keeps its intrinsic size, centred on the horizontal middle with its top
        // at 18% of the height.
        RectF tmpRect = new RectF(0.5f * width - tmpBackgroundDrawable.getIntrinsicWidth() / 2.0f, 0.18f * height, 0.5f * width + tmpBackgroundDrawable.getIntrinsicWidth() / 2.0f, 0.18f * height + tmpBackgroundDrawable.getIntrinsicHeight());

        tmpRect.round(rect);
        tmpBackgroundDrawable.setBounds(rect);
        tmpBackgroundDrawable.draw(canvas);

// draw Up Down
        Drawable upDownImgDrawable = getResources().getDrawable(R.drawable.blinds_up_down);
        tmpRect = new RectF(0.36f * width - upDownImgDrawable.getIntrinsicWidth() / 2.0f, 0.39f * height, 0.36f * width + upDownImgDrawable.getIntrinsicWidth() / 2.0f, 0.39f * height + upDownImgDrawable.getIntrinsicHeight());
        tmpRect.round(rect);
        upDownImgDrawable.setBounds(rect);
        upDownImgDrawable.draw(canvas);

        // Arrows appear only in ACTIVE_STOPPED: the down arrow on the left needs percentage above
        // 0 and the up arrow on the right needs it below 100. At 0 only up shows, at 100 only
        // down. In ACTIVE_MOVING a pause icon takes the right slot.
        if (state == State.ACTIVE_STOPPED) {
            if (percentage > 0) {
                Drawable downDrawable = getResources().getDrawable(R.drawable.blinds_down);

                tmpRect = new RectF(0.14f * width, 0.375f * height, 0.14f * width + downDrawable.getIntrinsicWidth(), 0.375f * height + downDrawable.getIntrinsicHeight());
                tmpRect.round(rect);
                downDrawable.setBounds(rect);
                downDrawable.draw(canvas);
            }
            if (percentage < 100) {
                Drawable upDrawable = getResources().getDrawable(R.drawable.blinds_up);

                tmpRect = new RectF(0.75f * width, 0.375f * height, 0.75f * width + upDrawable.getIntrinsicWidth(), 0.375f * height + upDrawable.getIntrinsicHeight());
                tmpRect.round(rect);
                upDrawable.setBounds(rect);
                upDrawable.draw(canvas);
            }
        } else if (state == State.ACTIVE_MOVING) {
            Drawable pauseDrawable = getResources().getDrawable(R.drawable.blinds_pause);

            tmpRect = new RectF(0.75f * width, 0.375f * height, 0.75f * width + pauseDrawable.getIntrinsicWidth(), 0.375f * height + pauseDrawable.getIntrinsicHeight());
            tmpRect.round(rect);
            pauseDrawable.setBounds(rect);
            pauseDrawable.draw(canvas);
        }

// Debug: touch area's
        if(BuildConfig.SHOW_TOUCHAREA) {
            Paint paint = new Paint();
            if (getState() != State.INACTIVE) {
                paint.setARGB(127,0,0,255);
                canvas.drawRect(0, 0, getWidth() / 2, getHeight(), paint);
                paint.setARGB(127,0,255,0);
                canvas.drawRect(getWidth() / 2, 0, getWidth(), getHeight(), paint);
            } else {
                paint.setARGB(127,255,0,0);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        }
// end touch area debug
    }
}
