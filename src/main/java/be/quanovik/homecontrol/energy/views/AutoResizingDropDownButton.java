/*
 * Draws a drop-down style button. The constructor builds three hand-painted backgrounds for the
 * normal, pressed and disabled states and puts them in a StateListDrawable. Each background
 * paints, in order, a frame rectangle above a drop-shadow strip, a small oval at the bottom right,
 * an inset face rectangle and a chevron; the three differ only in the face and inner-oval colour
 * or filter. onDraw replaces the Button's own text drawing: it shrinks the label in half-pixel
 * steps until it fits between the side paddings, then centres it above the bottom padding, which
 * the constructor sets to the shadow height. onMeasure takes the size the parent offers as is.
 */
package be.quanovik.homecontrol.energy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.StateSet;
import android.widget.Button;

import be.quanovik.homecontrol.R;

public class AutoResizingDropDownButton extends Button {
    /**
     * Base label size before scaling: onDraw multiplies it by the display density, so 13 at
     * density 2 gives 26 px. It is set once, in the constructor.
     */
    private float origTextSize;
    /**
     * Serves both as the step by which onDraw shrinks the text and as the floor for that loop: the
     * loop stops once the size is 0.5 or less.
     */
    private final float DECREMENT_FACTOR = 0.5f;
    private Drawable background;
    private Drawable selectedBackground;
    private Drawable disabledBackground;

    public AutoResizingDropDownButton(Context context) {
        super(context);
        // Normal-state background. The pressed and disabled backgrounds repeat these drawing
        // steps, so a change to the geometry has to be made in all three. Sizes come from the
        // button's getWidth and getHeight, not from the drawable's bounds.
        background = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                // The shadow strip is 4 dp tall, e.g. 8 px at density 2. The frame rectangle stops
                // above it, and the constructor's bottom padding matches it.
                int dropShadowHeight = (int) (4 * density);

                // Draw background
                RectShape r = new RectShape();
                ShapeDrawable d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                d.getPaint().setColor(0xffa7c13d);
                d.setBounds(0, 0, getWidth(), getHeight()-dropShadowHeight);
                d.draw(canvas);

                // Draw drop-shadow
                Drawable dropShadow =  getResources().getDrawable(R.drawable.energy_dropshadow);
                // The shadow is inset 10 dp on each side, so at density 2 it runs from 20 px to
                // width minus 20 px across the bottom 8 px.
                int dropShadowOverflow = (int) (10 * density);
                dropShadow.setBounds(dropShadowOverflow, getHeight() - dropShadowHeight, getWidth() - dropShadowOverflow, getHeight());
                // Clears any colour filter on the drawable obtained from the resources before it
                // is drawn.
                dropShadow.setColorFilter(null);
                dropShadow.draw(canvas);

                // Draw outer background circle
                Paint backPaint = new Paint();
                backPaint.setColor(0xffa7c13d);
                backPaint.setAntiAlias(true);
                Paint circlePaint = new Paint();
                circlePaint.setColor(0xfffcffef);
                circlePaint.setAntiAlias(true);
                // The outer oval is 20 dp wide and 10 dp tall, centred 15 dp from the right and 5
                // dp above the bottom, so it reaches into the shadow strip. The second oval is
                // inset 1 px and leaves a 1 px ring in the frame colour.
                canvas.drawOval(new RectF(getWidth() - 25 * density, getHeight() - 10 * density, getWidth() - (5 * density), getHeight()), backPaint);
                canvas.drawOval(new RectF(getWidth() - 25 * density + 1, getHeight() - 10 * density + 1, getWidth() - (5 * density) - 1, getHeight() - 1), circlePaint);

                // Draw button
                r = new RectShape();
                d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                // The face is inset 1 px inside the frame, leaving a 1 px border. It is drawn
                // after the ovals and hides their upper part: at density 2 the face ends at height
                // minus 9, so only the bottom 9 px of the oval stay visible.
                d.setBounds(1, 1, getWidth() - 1, getHeight() - 1  - dropShadowHeight);
                d.getPaint().setColor(0xfffcffef);
                d.draw(canvas);

                // Draw drop-down icon
                Paint dropdownPaint = new Paint();
                dropdownPaint.setColor(Color.BLACK);
                dropdownPaint.setAntiAlias(true);
                dropdownPaint.setStrokeWidth(1);
                dropdownPaint.setStrokeCap(Paint.Cap.ROUND);
                // Two segments form a V. They run from 18 dp to 15 dp from the right and back out
                // to 12 dp, dropping 2 dp to a tip 5 dp above the bottom, which is the oval's
                // centre.
                canvas.drawLines(new float[]{
                        getWidth() - 18 * density, getHeight() - 7 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 12 * density, getHeight() - 7 * density
                }, dropdownPaint);
            }

            // Alpha and colour-filter requests are ignored, so nothing applied through them
            // changes this drawing.
            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            // 0 equals PixelFormat.UNKNOWN.
            @Override
            public int getOpacity() {
                return 0;
            }
        };
        selectedBackground = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                // LightingColorFilter multiplies each RGB channel by 0xcc/0xff (about 0.8) and
                // adds nothing, which darkens whatever it is applied to.
                LightingColorFilter selectiedColorFilter = new LightingColorFilter(0xffcccccc, 0x000000);
                int dropShadowHeight = (int) (4 * density);

                // Draw background
                RectShape r = new RectShape();
                ShapeDrawable d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                d.getPaint().setColor(0xffa7c13d);
                d.setBounds(0, 0, getWidth(), getHeight()-dropShadowHeight);
                d.draw(canvas);

                // Draw drop-shadow
                Drawable dropShadow =  getResources().getDrawable(R.drawable.energy_dropshadow);
                int dropShadowOverflow = (int) (10 * density);
                dropShadow.setBounds(dropShadowOverflow, getHeight() - dropShadowHeight, getWidth() - dropShadowOverflow, getHeight());
                dropShadow.setColorFilter(null);
                dropShadow.draw(canvas);

                // Draw outer background circle
                Paint backPaint = new Paint();
                backPaint.setColor(0xffa7c13d);
                backPaint.setAntiAlias(true);
                Paint circlePaint = new Paint();
                circlePaint.setColor(0xfffcffef);
                circlePaint.setAntiAlias(true);
                // Only the inner oval and the face get the filter. The frame rectangle, the outer
                // oval and the chevron keep the normal-state colours.
                circlePaint.setColorFilter(selectiedColorFilter);
                canvas.drawOval(new RectF(getWidth() - 25 * density, getHeight() - 10 * density, getWidth() - (5 * density), getHeight()), backPaint);
                canvas.drawOval(new RectF(getWidth() - 25 * density + 1, getHeight() - 10 * density + 1, getWidth() - (5 * density) - 1, getHeight() - 1), circlePaint);

                // Draw button
                r = new RectShape();
                d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                d.setBounds(1, 1, getWidth() - 1, getHeight() - 1  - dropShadowHeight);
                d.getPaint().setColor(0xfffcffef);
                d.setColorFilter(selectiedColorFilter);
                d.draw(canvas);

                // Draw drop-down icon
                Paint dropdownPaint = new Paint();
                dropdownPaint.setColor(Color.BLACK);
                dropdownPaint.setAntiAlias(true);
                dropdownPaint.setStrokeWidth(1);
                dropdownPaint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLines(new float[]{
                        getWidth() - 18 * density, getHeight() - 7 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 12 * density, getHeight() - 7 * density
                }, dropdownPaint);
            }

            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };
        // Disabled background: the same steps, with a different colour for the inner oval and the
        // face and no filter.
        disabledBackground = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                int dropShadowHeight = (int) (4 * density);

                // Draw background
                RectShape r = new RectShape();
                ShapeDrawable d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                d.getPaint().setColor(0xffa7c13d);
                d.setBounds(0, 0, getWidth(), getHeight()-dropShadowHeight);
                d.draw(canvas);

                // Draw drop-shadow
                Drawable dropShadow =  getResources().getDrawable(R.drawable.energy_dropshadow);
                int dropShadowOverflow = (int) (10 * density);
                dropShadow.setBounds(dropShadowOverflow, getHeight() - dropShadowHeight, getWidth() - dropShadowOverflow, getHeight());
                dropShadow.setColorFilter(null);
                dropShadow.draw(canvas);

                // Draw outer background circle
                Paint backPaint = new Paint();
                backPaint.setColor(0xffa7c13d);
                backPaint.setAntiAlias(true);
                Paint circlePaint = new Paint();
                circlePaint.setColor(0xffebedc8);
                circlePaint.setAntiAlias(true);
                canvas.drawOval(new RectF(getWidth() - 25 * density, getHeight() - 10 * density, getWidth() - (5 * density), getHeight()), backPaint);
                canvas.drawOval(new RectF(getWidth() - 25 * density + 1, getHeight() - 10 * density + 1, getWidth() - (5 * density) - 1, getHeight() - 1), circlePaint);

                // Draw button
                r = new RectShape();
                d = new ShapeDrawable(r);
                d.getPaint().setAntiAlias(true);
                d.setBounds(1, 1, getWidth() - 1, getHeight() - 1  - dropShadowHeight);
                d.getPaint().setColor(0xffebedc8);
                d.draw(canvas);

                // Draw drop-down icon
                Paint dropdownPaint = new Paint();
                dropdownPaint.setColor(Color.BLACK);
                dropdownPaint.setAntiAlias(true);
                dropdownPaint.setStrokeWidth(1);
                dropdownPaint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLines(new float[]{
                        getWidth() - 18 * density, getHeight() - 7 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 15 * density, getHeight() - 5 * density,
                        getWidth() - 12 * density, getHeight() - 7 * density
                }, dropdownPaint);
            }

            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };

        // Low-density screens get a larger base size. For example, 16 at density 0.75 gives 12 px,
        // while 13 at density 1 gives 13 px.
        float density = getResources().getDisplayMetrics().density;
        if (density < 1) {
            origTextSize = 16;
        } else {
            origTextSize = 13;
        }
        setTextColor(Color.BLACK);
        // The bottom padding equals the 4 dp shadow strip, so onDraw centres the label on the face
        // alone. The side paddings narrow the width the label must fit in.
        setPadding((int)(5 * density), 0, (int)(5 * density), (int)(4 * density));
        // States are matched in the order they are added, and the first match wins: pressed is
        // checked before disabled. The wildcard comes last because it matches every state and
        // would hide the others if it were added earlier.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{
                android.R.attr.state_pressed
        }, selectedBackground);
        stateListDrawable.addState(new int[]{
                -android.R.attr.state_enabled
        }, disabledBackground);
        stateListDrawable.addState(StateSet.WILD_CARD, background);
        setBackgroundDrawable(stateListDrawable);
    }

    /**
     * This does not call the superclass, so the Button's own text and compound drawables are never
     * drawn. Only the label below is painted, over the background that View.draw has already
     * drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Each draw starts again from the density-scaled base size, so a label that was shrunk
        // before is measured afresh.
        textPaint.setTextSize(origTextSize * density);

        float allowedTextViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Shrinks in 0.5 px steps until the label fits the padded width. For example, if a 26 px
        // label measures 90 px in an 80 px space and its width scales with size, it needs about
        // 23.1 px, so the loop runs 6 times and stops at 23 px.
        while(allowedTextViewWidth < textPaint.measureText((String) getText()) && textPaint.getTextSize() > DECREMENT_FACTOR) {
            textPaint.setTextSize(textPaint.getTextSize() - DECREMENT_FACTOR);
        }

        // Draw the text
        textPaint.setColor(Color.BLACK);
        Rect textBounds = new Rect();
        textPaint.getTextBounds((String) getText(), 0, getText().length(), textBounds);

        // x is the centre of the padded width, and with Align.CENTER the text is centred there.
        // The baseline adds half the text size to the midpoint above the bottom padding, then
        // lifts it by 2 dp. The midpoint uses integer division: height 72, padding 8, size 26 and
        // density 2 give 32 + 13 − 4 = 41.
        canvas.drawText((String) getText(), (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f + getPaddingLeft(), (getHeight() - getPaddingBottom()) / 2 + textPaint.getTextSize() / 2f - 2 * density, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever super measured with the sizes in the specs, whatever their mode. The
        // button therefore takes the width and height its parent offers, regardless of its label.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
