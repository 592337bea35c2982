/*
 * A button that draws its own framed background for normal, pressed and disabled states and paints
 * its label itself, shrinking the text until it fits between the paddings. The constructor sets
 * density-scaled paddings that match the backgrounds' 4dp bottom shadow strip and 10dp shadow
 * inset, then installs the three drawables in a StateListDrawable. onDraw replaces Button's text
 * rendering, and onMeasure takes the size straight from the parent's measure specs.
 */
package be.quanovik.homecontrol.energy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;

import be.quanovik.homecontrol.R;

public class AutoResizingButton extends Button {
    /**
     * Step in pixels by which onDraw lowers the text size, and also the floor at which it stops
     * shrinking.
     */
    private final float DECREMENT_FACTOR = 0.5f;
    /**
     * Base text size before density scaling: 16 on screens with density below 1, else 13, so a
     * density of 2.0 gives 26 px.
     */
    private float origTextSize;
    /**
     * Normal state: a green rectangle ending 4dp above the bottom, a light fill inset by 1 px that
     * leaves a 1 px green frame, and the drop shadow in the bottom strip, inset 10dp on each side;
     * all sizes come from the view's width and height at draw time.
     */
    private Drawable background = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            float scale = getResources().getDisplayMetrics().density; 
            RectShape shape = new RectShape();
            ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setColor(0xffa7c13d);
            int bottomPadding = (int) (4 * scale);
            shapeDrawable.setBounds(0, 0, getWidth(), getHeight() - bottomPadding);
            shapeDrawable.draw(canvas);
            
            shape = new RectShape();
            shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds(1, 1, getWidth() - 1, getHeight() - 1 - bottomPadding);
            shapeDrawable.getPaint().setColor(0xfffcffef);
            shapeDrawable.draw(canvas);
            
            Drawable shadow = getResources().getDrawable(R.drawable.energy_dropshadow);
            int horizontalPadding = (int)(10 * scale);
            shadow.setBounds(horizontalPadding, getHeight() - bottomPadding, getWidth() - horizontalPadding, getHeight());
            // Cleared so the shadow draws in its own colours.
            shadow.setColorFilter(null);
            shadow.draw(canvas);
        }
        
        // Left empty so tints and alpha applied through the state list do not change the drawing;
        // getOpacity 0 is PixelFormat.UNKNOWN.
        @Override
        public void setColorFilter(ColorFilter cf) { }
        
        @Override
        public void setAlpha(int alpha) { }
        
        @Override
        public int getOpacity() {
            return 0;
        }
    };
    
    /**
     * Pressed state: the same layers as the normal one, but the inner fill passes through a
     * LightingColorFilter that scales each channel by 0xcc/0xff, about 0.8, darkening it.
     */
    private Drawable selectedBackground = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            float scale = getResources().getDisplayMetrics().density; 
            RectShape shape = new RectShape();
            ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setColor(0xffa7c13d);
            int bottomPadding = (int) (4 * scale);
            shapeDrawable.setBounds(0, 0, getWidth(), getHeight() - bottomPadding);
            shapeDrawable.draw(canvas);
            
            shape = new RectShape();
            shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds(1, 1, getWidth() - 1, getHeight() - 1 - bottomPadding);
            shapeDrawable.getPaint().setColor(0xfffcffef);
            shapeDrawable.setColorFilter(new LightingColorFilter(0xffcccccc, 0));
            shapeDrawable.draw(canvas);
            
            Drawable shadow = getResources().getDrawable(R.drawable.energy_dropshadow);
            int horizontalPadding = (int)(10 * scale);
            shadow.setBounds(horizontalPadding, getHeight() - bottomPadding, getWidth() - horizontalPadding, getHeight());
            shadow.setColorFilter(null);
            shadow.draw(canvas);
        }
        
        @Override
        public void setColorFilter(ColorFilter cf) { }
        
        @Override
        public void setAlpha(int alpha) { }
        
        @Override
        public int getOpacity() {
            return 0;
        }
    };
    
    /**
     * Disabled state: identical to the normal one except for the inner fill colour.
     */
    private Drawable disabledBackground = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            float scale = getResources().getDisplayMetrics().density; 
            RectShape shape = new RectShape();
            ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setColor(0xffa7c13d);
            int bottomPadding = (int) (4 * scale);
            shapeDrawable.setBounds(0, 0, getWidth(), getHeight() - bottomPadding);
            shapeDrawable.draw(canvas);
            
            shape = new RectShape();
            shapeDrawable = new ShapeDrawable(shape);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds(1, 1, getWidth() - 1, getHeight() - 1 - bottomPadding);
            shapeDrawable.getPaint().setColor(0xffebedc8);
            shapeDrawable.draw(canvas);
            
            Drawable shadow = getResources().getDrawable(R.drawable.energy_dropshadow);
            int horizontalPadding = (int)(10 * scale);
            shadow.setBounds(horizontalPadding, getHeight() - bottomPadding, getWidth() - horizontalPadding, getHeight());
            shadow.setColorFilter(null);
            shadow.draw(canvas);
        }
        
        @Override
        public void setColorFilter(ColorFilter cf) { }
        
        @Override
        public void setAlpha(int alpha) { }
        
        @Override
        public int getOpacity() {
            return 0;
        }
    };
    
    public AutoResizingButton(final Context context) {
        this(context, null, 0);
    }
    
    public AutoResizingButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AutoResizingButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final float scale = getResources().getDisplayMetrics().density; 
        if (scale < 1) {
            origTextSize = 16f;
        } else {
            origTextSize = 13f;
        }
        setTextColor(0xff000000);
        int horizontalPadding = (int)(10 * scale);
        // The 4dp bottom padding equals the shadow strip every background reserves, so the label
        // centres in the framed area; the 10dp sides match the shadow inset.
        setPadding(horizontalPadding, 0, horizontalPadding, (int)(4 * scale));
        final StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so pressed wins over disabled, and the
        // wildcard has to stay last as the fallback because it matches every state.
        selector.addState(new int[]{ android.R.attr.state_pressed }, selectedBackground);
        selector.addState(new int[]{ -android.R.attr.state_enabled }, disabledBackground);
        selector.addState(StateSet.WILD_CARD, background);
        this.setBackgroundDrawable(selector);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw is not called, so Button's own text is never drawn and the label comes only
        // from this paint.
        float scale = getResources().getDisplayMetrics().density;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(origTextSize * scale);
        
        // shrink the text until it fits between the paddings
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // E.g. with 100 px of room and a label measuring 130 px at 26 px, the size drops 0.5 px
        // per pass until the label fits; the size floor ends the loop even if it never fits.
        while (availableWidth < textPaint.measureText(getText().toString())
                && textPaint.getTextSize() > DECREMENT_FACTOR) {
            textPaint.setTextSize(textPaint.getTextSize() - DECREMENT_FACTOR);
        }
        textPaint.setColor(0xff000000);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        // With centre alignment, the x passed to drawText is the label's midpoint: half the room
        // plus the left padding.
        float xPos = ((float)(getWidth() - getPaddingLeft() - getPaddingRight())) / 2f;
        // The baseline sits half the text size below the middle of the area above the bottom
        // padding, raised by 2dp; the int halving of the height truncates.
        canvas.drawText(getText().toString(), getPaddingLeft() + xPos, (getHeight() - getPaddingBottom()) / 2 + textPaint.getTextSize() / 2f - 2f * scale, textPaint);
    }
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes whatever their mode, so under wrap_content the button takes all the
        // room offered rather than sizing to its text.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
