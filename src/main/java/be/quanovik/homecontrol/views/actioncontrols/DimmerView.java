/*
 * A touch control for a dimmer that draws a filled pie whose sweep is the brightness percentage,
 * with the number in the centre. percentage is the value being shown and tmpPercentage the value
 * being edited. A first tap switches the view to ACTIVE. Later taps on the left or right half step
 * tmpPercentage down or up in tens between 0 and 100 and pass it to the listener through
 * publishValueChanged. percentage follows tmpPercentage at once only in remote mode; otherwise it
 * changes through setPercentage. startAutoInactive is called after every tap, and onAutoInactive
 * returns the view to INACTIVE.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.network.NikoNetworkManager;

public class DimmerView extends ActionControl {
    public enum State {
        ACTIVE, INACTIVE
    }

    /**
     * Paints, bounds and icons are built once in the constructor from the fixed view size, so
     * onDraw only draws them.
     */
    private final RectF circleRect;
    private final Paint circlePaint;
    private final TextPaint textPaint;
    private final Drawable drawable;
    private final Drawable drawableMin;
    private final Drawable drawablePlus;

    protected State state = State.INACTIVE;
    private int percentage;

    /**
     * Pending value edited by taps; setState and setPercentage reset it to percentage.
     */
    private int tmpPercentage;

    private OnDimmerActionListener onValueChangedListener;

    public interface OnDimmerActionListener {
        void onDimmerValueChanged(DimmerView dimmerView, int percentage);
    }

    public DimmerView(Context context) {
        this(context, null);
    }

    public DimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DimmerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        width = getResources().getDimension(R.dimen.action_control_width);
        height = getResources().getDimension(R.dimen.action_control_height);

        circlePaint = new Paint();
        circlePaint.setColor(0xFFF4E003);
        circlePaint.setAntiAlias(true);
        circleRect = new RectF((int) (width * 0.32), (int)(height * 0.08), (int) (width * 0.68), (int) (height * 0.92));

        textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(0.2f * height);
        textPaint.setTextAlign(Paint.Align.CENTER);

        drawable = context.getResources().getDrawable(R.drawable.dimmer_default);
        drawable.setBounds((int)(width * 0.25), 0, (int)(width * 0.72), (int) height);

        drawableMin = getResources().getDrawable(R.drawable.dimmer_min_small);
        drawableMin.setBounds(
                (int) (width * 0.14),
                (int) (height * 0.37),
                (int) (width * 0.25),
                (int) (height * 0.62));

        drawablePlus = getResources().getDrawable(R.drawable.dimmer_plus_small);
        drawablePlus.setBounds(
                (int) (width * 0.75),
                (int) (height * 0.37),
                (int) (width * 0.86),
                (int) (height * 0.62));
    }

    public OnDimmerActionListener getOnValueChangedListener() {
        return onValueChangedListener;
    }

    public int getPercentage() {
        return percentage;
    }

    public State getState() {
        return state;
    }

    /**
     * A tap while ACTIVE changes nothing unless a listener is set, because the step methods are
     * only called then.
     */
    @Override
    public void onTouchClicked(MotionEvent motionEvent) {
        switch (state) {
            case INACTIVE:
                setState(State.ACTIVE);
                DimmerView.this.invalidate();
                break;
            case ACTIVE:
                if (onValueChangedListener != null) {
                    float x = motionEvent.getX();
                    if (x < DimmerView.this.getWidth() / 2.0f) {
                        decreasePercentage();
                    } else {
                        increasePercentage();
                    }
                }
                break;
        }
        startAutoInactive();
    }

    public void setOnValueChangedListener(OnDimmerActionListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    /**
     * Does nothing without a listener. In remote mode the pending value is shown at once;
     * otherwise the display keeps the old percentage until setPercentage is called. The listener
     * always gets tmpPercentage.
     */
    public void publishValueChanged() {
        if (onValueChangedListener != null) {
            if (NikoNetworkManager.getInstance().isInRemoteMode()) {
                percentage = tmpPercentage;
                invalidate();
            }
            onValueChangedListener.onDimmerValueChanged(this, tmpPercentage);
        }
    }

    /**
     * Sets both values and then publishes, so the listener also hears values set from outside:
     * setPercentage(40) reports 40.
     */
    public void setPercentage(int i) {
        percentage = i;
        tmpPercentage = percentage;
        publishValueChanged();
        invalidate();
    }

    /**
     * Subtracts 10, then truncates to a multiple of ten with integer division: 47 becomes 37 then
     * 30, and 5 becomes -5 then 0. It publishes only if the value moved, so a tap at 0 sends
     * nothing.
     */
    public void decreasePercentage() {
        int oldValue = tmpPercentage;
        tmpPercentage = tmpPercentage - 10;
        tmpPercentage = tmpPercentage / 10 * 10;
        if (tmpPercentage < 0) {
            tmpPercentage = 0;
        }
        if (oldValue != tmpPercentage) {
            publishValueChanged();
        }
        invalidate();
    }

    /**
     * Same rounding upward: 47 becomes 57 then 50, and 95 becomes 105 then 100 after the clamp.
     */
    public void increasePercentage() {
        int oldValue = tmpPercentage;
        tmpPercentage = tmpPercentage + 10;
        tmpPercentage = tmpPercentage / 10 * 10;
        if (tmpPercentage > 100) {
            tmpPercentage = 100;
        }
        if (oldValue != tmpPercentage) {
            publishValueChanged();
        }
        invalidate();
    }

    /**
     * Any real state change drops a pending edit by copying percentage into tmpPercentage.
     */
    public void setState(State state) {
        synchronized (state) {
            if (this.state != state) {
                this.state = state;
                tmpPercentage = percentage;
                invalidate();
            }
        }
    }

    private int measureWidth(int measureSpec) {
        return (int) (width);
    }

    private int measureHeight(int measureSpec) {
        return (int) (height);
    }

    /**
     * Draws the committed percentage, not the pending one: a pie from the left point clockwise
     * over percentage * 3.6 degrees, so 50 fills a half circle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(circleRect, 180, (int)(percentage * 0.01d * 360), true, circlePaint);
        drawable.draw(canvas);

        String text = Integer.toString(percentage);
        canvas.drawText(text, (int) (width * 0.49), (int) (height * 0.58), textPaint);

        if(state == State.ACTIVE) {
            drawableMin.draw(canvas);
            drawablePlus.draw(canvas);
        }
        //Only for testing: hotspot view
        if (BuildConfig.SHOW_TOUCHAREA) {
            Paint paint = new Paint();
            if (getState() == State.ACTIVE) {
                paint.setARGB(127, 0, 0, 255);
                canvas.drawRect(0, 0, getWidth() / 2, getHeight(), paint);
                paint.setARGB(127, 0, 255, 0);
                canvas.drawRect(getWidth() / 2, 0, getWidth(), getHeight(), paint);
            } else {
                paint.setARGB(127, 255, 0, 0);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Runs when the auto-inactive period ends; leaving ACTIVE also resets tmpPercentage through
     * setState.
     */
    @Override
    protected void onAutoInactive() {
        super.onAutoInactive();
        setState(State.INACTIVE);
        invalidate();
    }
}
