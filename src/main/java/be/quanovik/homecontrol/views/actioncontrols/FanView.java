/*
 * Shows a four-step fan setting as a pie arc and one of four fan drawables, and lets the user
 * change it with taps. A first tap makes the control ACTIVE. After that, taps on the left half
 * lower and taps on the right half raise a pending step held in tmpValue, which is clamped to
 * 0..3. Each real change reaches the listener through publishValueChanged. In remote mode, as
 * reported by NikoNetworkManager, that call also copies the pending step into value; otherwise
 * value changes only through setValue. Every tap restarts the auto-inactive timer, and its timeout
 * returns the view to INACTIVE.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.network.NikoNetworkManager;

public class FanView extends ActionControl {
    private OnFanValueChangedListener onFanValueChangedListener;

    public interface OnFanValueChangedListener {
        void onFanValueChanged(FanView v, int value);
    }

    public enum State {
        ACTIVE, INACTIVE
    }

    /**
     * Only ACTIVE shows the minus and plus icons and turns taps into step changes; a tap in
     * INACTIVE only activates the view.
     */
    protected State state = State.INACTIVE;

    /**
     * value is the step that is drawn, while tmpValue is the step being requested. They differ
     * after a tap outside remote mode, until setValue or a state change copies value back into
     * tmpValue.
     */
    private int value = 0;
    private int tmpValue = 0;
    /**
     * Guards state, value and tmpValue in setState, the step methods, setValue and getValue.
     */
    private final Object mValueLock = new Object();

    private final Paint circlePaint;
    private final RectF circleRect;

    private final Drawable drawableVentilatie1;
    private final Drawable drawableVentilatie2;
    private final Drawable drawableVentilatie3;
    private final Drawable drawableVentilatie4;
    private final Drawable drawable;
    private final Drawable drawableMin;
    private final Drawable drawablePlus;

    public OnFanValueChangedListener getOnFanValueChangedListener() {
        return onFanValueChangedListener;
    }

    public void setOnFanValueChangedListener(OnFanValueChangedListener onFanValueChangedListener) {
        this.onFanValueChangedListener = onFanValueChangedListener;
    }

    public FanView(Context context) {
        this(context, null);
    }

    public FanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes are read once from the dimension resources, and every bound below is a fixed fraction
     * of them. For example, with width 100 the arc box runs from x 32 to 68 and the fan drawables
     * from x 29 to 72. onMeasure reports the same width and height, so the drawing matches the
     * view size.
     */
    public FanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.width = getResources().getDimension(R.dimen.action_control_width);
        this.height = getResources().getDimension(R.dimen.action_control_height);

        this.circlePaint = new Paint();
        this.circlePaint.setColor(0xff96dae2);
        this.circlePaint.setAntiAlias(true);

        this.circleRect = new RectF((int)(width * 0.32), (int)(height * 0.08), (int)(width * 0.68) , (int)(height * 0.92) );

        this.drawableVentilatie1 = context.getResources().getDrawable(R.drawable.ventilatie1);
        this.drawableVentilatie1.setBounds((int)(width * 0.29), 0, (int)(width * 0.72), (int)height);

        this.drawableVentilatie2 = context.getResources().getDrawable(R.drawable.ventilatie2);
        this.drawableVentilatie2.setBounds((int)(width * 0.29), 0, (int)(width * 0.72), (int)height);

        this.drawableVentilatie3 = context.getResources().getDrawable(R.drawable.ventilatie3);
        this.drawableVentilatie3.setBounds((int)(width * 0.29), 0, (int)(width * 0.72), (int)height);

        this.drawableVentilatie4 = context.getResources().getDrawable(R.drawable.ventilatie4);
        this.drawableVentilatie4.setBounds((int)(width * 0.29), 0, (int)(width * 0.72), (int)height);

        this.drawable = context.getResources().getDrawable(R.drawable.dimmer_default);
        this.drawable.setBounds((int)(width * 0.25), 0, (int)(width * 0.72), (int)height);

        this.drawableMin = getResources().getDrawable(R.drawable.dimmer_min_small);
        this.drawableMin.setBounds((int)(width * 0.14), (int)(height * 0.37), (int)(width * 0.25), (int)(height * 0.62));

        this.drawablePlus = getResources().getDrawable(R.drawable.dimmer_plus_small);
        this.drawablePlus.setBounds((int)(width * 0.75), (int)(height * 0.37), (int)(width * 0.86), (int)(height * 0.62));

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The sweep starts at 180 degrees (the left edge) and covers value+1 quarter turns, so
        // step 0 fills 90 degrees and step 3 the full 360. It uses value, not tmpValue, so outside
        // remote mode a tap changes the arc only once setValue confirms it.
        canvas.drawArc(circleRect, 180, (int)(((value + 1.0) / 4) * 360), true, circlePaint);

        drawable.draw(canvas);

        Drawable ventilatie = null;
        // Picks the fan drawable for the drawn step; a value outside 0..3 leaves ventilatie null,
        // so only the arc and background appear.
        switch (value) {
            case 0:
                ventilatie = drawableVentilatie1;
                break;
            case 1:
                ventilatie = drawableVentilatie2;
                break;
            case 2:
                ventilatie = drawableVentilatie3;
                break;
            case 3:
                ventilatie = drawableVentilatie4;
                break;
        }
        if(ventilatie != null) {
            ventilatie.draw(canvas);
        }


        if(state == State.ACTIVE) {
            drawableMin.draw(canvas);
            drawablePlus.draw(canvas);
        }

// Debug: touch area's
        if(BuildConfig.SHOW_TOUCHAREA) {
            Paint paint = new Paint();
            if (getState() == State.ACTIVE) {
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int measureWidth(int measureSpec) {
        return (int) width;
    }

    private int measureHeight(int measureSpec) {
        return (int) height;
    }

    public State getState() {
        return state;
    }

    /**
     * Copying value into tmpValue on each state change drops an unconfirmed step. For example,
     * with value 1 and tmpValue 2, a timeout resets tmpValue to 1, so the next tap counts from the
     * drawn step.
     */
    public void setState(State state) {
        synchronized (mValueLock) {
            if(this.state != state) {
                this.state = state;
                this.tmpValue = value;
                invalidate();
            }
        }
    }

    /**
     * The callers hold mValueLock while calling this, so the listener runs inside the lock. In
     * remote mode value takes tmpValue and is redrawn before the listener is told; otherwise only
     * the request is passed on.
     */
    private void publishValueChanged() {


        if(onFanValueChangedListener != null) {
            if(NikoNetworkManager.getInstance().isInRemoteMode()) {
                value = tmpValue;
                invalidate();
            }
            onFanValueChangedListener.onFanValueChanged(this, tmpValue);
        }
    }
    /**
     * Clamps at 0. From tmpValue 0 the step becomes -1 and is reset to 0; that equals oldValue, so
     * nothing is published, but the view still redraws.
     */
    public void decreaseValue() {
        synchronized (mValueLock) {
            int oldValue = tmpValue;
            tmpValue--;
            if (tmpValue < 0) {
                tmpValue = 0;
            }
            if (oldValue != tmpValue) {
                publishValueChanged();
            }

            invalidate();
        }
    }
    /**
     * Clamps at 3 the same way: at 3 a tap publishes nothing and only redraws.
     */
    public void increaseValue() {
        synchronized (mValueLock) {
            int oldValue = tmpValue;
            tmpValue++;
            if (tmpValue > 3) {
                tmpValue = 3;
            }
            if (oldValue != tmpValue) {
                publishValueChanged();
            }

            invalidate();
        }
    }

    public int getValue() {
        synchronized (mValueLock) {
            return value;
        }
    }

    /**
     * Sets both fields, so any pending request is replaced. The listener is called only when
     * requestedValue differs from the old value: setValue(2) while value is 2 just redraws. onDraw
     * picks a fan drawable only for 0..3.
     */
    public void setValue(int requestedValue) {
        synchronized (mValueLock) {
            boolean valueChanged = value != requestedValue;
            value = requestedValue;
            tmpValue = requestedValue;

            if (valueChanged) {
                publishValueChanged();
            }
            invalidate();
        }
    }

    @Override
    public void onTouchClicked(MotionEvent event) {


        switch(state) {
            case INACTIVE:
                setState(State.ACTIVE);
                invalidate();
                break;
            case ACTIVE:
                if(event.getX() < getWidth()/2.0f) {
                    decreaseValue();
                } else {
                    increaseValue();
                }
            default:
                break;
        }

        startAutoInactive();
    }

    @Override
    protected void onAutoInactive() {
        // Returning to INACTIVE through setState also resets tmpValue to value.
        super.onAutoInactive();
        setState(State.INACTIVE);
        invalidate();
    }
}
