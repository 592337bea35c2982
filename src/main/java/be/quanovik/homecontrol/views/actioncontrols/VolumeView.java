/*
 * A volume control that draws value as a fraction of maxValue on a pie arc, with a note icon that
 * is crossed out while MUTED. A tap while INACTIVE only switches to ACTIVE. While ACTIVE or MUTED,
 * and only when a listener is set, the left half lowers and the right half raises value by one;
 * each step sends onVolumeValueChanged and then onVolumeHandlesClicked. setValues loads a value
 * and its maximum from outside and also notifies the listener. Geometry is given in dp multiplied
 * by density, inside a measured size of 140 by 60 dp.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import be.quanovik.homecontrol.R;

public class VolumeView extends ActionControl {
    private OnVolumeActionListener onValueChangedListener;

    public OnVolumeActionListener getOnValueChangedListener() {
        return onValueChangedListener;
    }

    public interface OnVolumeActionListener {
        void onVolumeValueChanged(VolumeView v, int currentPercentage);
        void onVolumeHandlesClicked();
    }

    public enum State {
        ACTIVE, INACTIVE, MUTED
    }

    /**
     * Value 0 sets MUTED from setValues or decreasePercentage. A step that leaves value above 0
     * clears it.
     */
    protected State state = State.INACTIVE;

    private final Paint circlePaint;
    private final RectF circleRect;

    private int value;
    private int maxValue;

    private final Drawable drawable;
    private final Drawable drawableVolume;
    private final Drawable drawableVolumeMuted;
    private final Drawable drawableMin;
    private final Drawable drawablePlus;

    public VolumeView(Context context) {
        this(context, null);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each bound is a dp amount times density; with density 2 the arc box spans 90 to 190 by 10 to
     * 110 px. The minus icon sits at 20 to 35 dp and the plus icon at 105 to 120 dp, on either
     * side of the 70 dp tap split.
     */
    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        circlePaint = new Paint();

        circlePaint.setColor(0xfff4e003);
        circlePaint.setAntiAlias(true);

        circleRect = new RectF((int)(45 * density), (int)(5 * density), (int)(95 * density) , (int)(55 * density) );

        drawable = context.getResources().getDrawable(R.drawable.dimmer_default);
        drawable.setBounds((int) (35 * density), 0, (int) (101 * density), (int) (60 * density));

        drawableVolume = context.getResources().getDrawable(R.drawable.ico_settings_note_black);
        drawableVolume.setBounds((int) (61 * density), (int)(20 * density), (int) (81 * density), (int) (40 * density));

        drawableVolumeMuted = context.getResources().getDrawable(R.drawable.ico_settings_note_black_crossed);
        drawableVolumeMuted.setBounds((int) (61 * density), (int) (20 * density), (int) (81 * density), (int) (40 * density));

        drawableMin = getResources().getDrawable(R.drawable.dimmer_min_small);
        drawableMin.setBounds((int) (20 * density), (int) (22 * density), (int) (35 * density), (int) (37 * density));

        drawablePlus = getResources().getDrawable(R.drawable.dimmer_plus_small);
        drawablePlus.setBounds((int) (105 * density), (int) (22 * density), (int) (120 * density), (int) (37 * density));
    }

    public int getValue() {
        return value;
    }

    public State getState() {
        return state;
    }

    @Override
    public void onTouchClicked(MotionEvent event) {
        // ACTIVE and MUTED are handled alike. Without a listener, a tap changes nothing but still
        // restarts the timer.
        switch(state) {
            case ACTIVE:
            case MUTED:
                if(onValueChangedListener != null) {
                    if(event.getX() < getWidth()/2.0f) {
                        decreasePercentage();
                    } else {
                        increasePercentage();
                    }
                    onValueChangedListener.onVolumeHandlesClicked();
                    invalidate();
                }
                break;
            case INACTIVE:
                state = State.ACTIVE;
                invalidate();
                break;
            default:
                break;
        }
        startAutoInactive();
    }

    public void setOnValueChangedListener(OnVolumeActionListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    public void publishValueChanged() {
        if(onValueChangedListener != null) {
            onValueChangedListener.onVolumeValueChanged(this, value);
        }
    }


    /**
     * The listener is called even when the values are unchanged. A value of 0 mutes, but other
     * values leave the state alone, so a MUTED view stays MUTED after setValues(5, 10) until a
     * step changes it.
     */
    public void setValues(int value, int maxValue) {
        this.value = value;
        this.maxValue = maxValue;
        if(value == 0) {
            state = State.MUTED;
        }
        publishValueChanged();
        invalidate();
    }

    /**
     * Lowers value with a floor of 0, publishing even when already at 0. For example, 1 becomes 0
     * and mutes; in MUTED with value 3 it becomes 2 and turns ACTIVE.
     */
    public void decreasePercentage() {
        value--;
        if(value < 0) {
            value = 0;
        }
        if(value == 0) {
            state = State.MUTED;
        }
        if(value != 0 && state == State.MUTED) {
            state = State.ACTIVE;
        }
        publishValueChanged();
        invalidate();
    }

    /**
     * Always ends ACTIVE, even when clamped at maxValue; for example, MUTED at 0 becomes 1 and
     * ACTIVE.
     */
    public void increasePercentage() {
        value++;
        state = State.ACTIVE;
        if(value > maxValue) {
            value = maxValue;
        }
        publishValueChanged();
        invalidate();
    }

    public void setState(State state) {
        // Redraws only when the new state differs from the current one.
        synchronized (state) {
            if (this.state != state) {
                this.state = state;
                invalidate();
            }
        }
    }

    /**
     * Ignores the measure spec; the height is 60 dp and the width below is 140 dp.
     */
    private int measureHeight(int measureSpec) {
        return (int) (getResources().getDisplayMetrics().density * 60);
    }

    private int measureWidth(int measureSpec) {
        return (int) (getResources().getDisplayMetrics().density * 140);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // MUTED empties the arc but keeps value, so leaving MUTED shows the old level again.
        int tmpValue = value;
        if(state == State.MUTED) {
            tmpValue = 0;
        }

        // The sweep is value/maxValue of a full turn from the left edge, so 5 of 10 fills 180
        // degrees. If maxValue and value are both 0, as before setValues runs, the division gives
        // NaN, which casts to a sweep of 0.
        canvas.drawArc(circleRect, 180, (int)((tmpValue / (float)maxValue) * 360.0), true, circlePaint);
        drawable.draw(canvas);

        if(state == State.MUTED) {
            drawableVolumeMuted.draw(canvas);
        } else {
            drawableVolume.draw(canvas);
        }

        drawableMin.draw(canvas);
        drawablePlus.draw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Redraws after the base class handles the timeout; the state is not changed here.
     */
    @Override
    protected void onAutoInactive() {
        super.onAutoInactive();
        invalidate();
    }
}
