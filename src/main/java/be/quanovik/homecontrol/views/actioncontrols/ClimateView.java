/*
 * A touch control for a thermostat that draws a partial coloured ring whose sweep follows a
 * temperature, with the value as text in the centre. Temperatures are ints in tenths of a degree:
 * celcius is the measured value and targetCelcius the setpoint. A first tap switches the view from
 * INACTIVE to ACTIVE. Later taps on the left or right half lower or raise the target by step,
 * clamped to 60..300, and the registered listener hears each real change. startAutoInactive is
 * called after each tap, and the onAutoInactive callback returns the view to INACTIVE; in eco mode
 * a thermometer icon replaces the ring.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.utils.Log;

import java.text.NumberFormat;
import java.util.Locale;

public class ClimateView extends ActionControl {
    private static final int minValue = 60; //6.0 degrees
    private static final int maxValue = 300; //30.0 degrees

    private boolean showTemp = true;

    private boolean heating;
    private boolean ecosave;
    private boolean isHVAC;

    /**
     * Both temperatures are tenths of a degree, so 215 is shown as 21.5 by format.
     */
    private int celcius;
    private int targetCelcius;
    /**
     * Amount one tap moves the target; it starts at 10 and setHVAC switches it between STEP_HVAC
     * and STEP_THERMOSTAT.
     */
    private int step;


    /**
     * Shared by all instances; the static block fixes it to exactly one fraction digit with US
     * separators, so 60 / 10d prints as 6.0.
     */
    static NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

    public enum State {
        ACTIVE, INACTIVE
    }

    public static final int STEP_THERMOSTAT = 5;
    public static final int STEP_HVAC = 10;

    /**
     * ACTIVE means the setpoint is being edited: the target is drawn with minus and plus icons;
     * INACTIVE draws the measured value in the centre.
     */
    protected State state = State.INACTIVE;

    private OnClimateViewValueChanged onClimateViewValueChanged;

    /**
     * Called from onTouchClicked only when a tap really moved the target, with the new value in
     * tenths.
     */
    public interface OnClimateViewValueChanged {
        void onClimateViewValueChanged(ClimateView climateView, int newTarget);
    }

    public ClimateView(Context context) {
        this(context, null);
    }

    public ClimateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The view size comes from dimension resources and is what onMeasure reports; heating defaults
     * to true and step to 10 until setHVAC is called.
     */
    public ClimateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        heating = true;
        step = 10;
        width = getResources().getDimension(R.dimen.action_control_width);
        height = getResources().getDimension(R.dimen.action_control_height);
    }

    /**
     * Lowers the target by step but never below minValue: with step 5 a target of 62 becomes 60,
     * not 57. The listener is not called here; onTouchClicked compares old and new values and
     * notifies.
     */
    public void decreaseTarget() {
        int newTarget = getTargetCelcius() - step;
        if (newTarget >= minValue) {
            targetCelcius = newTarget;
        } else {
            targetCelcius = minValue;
        }
        if (state == State.ACTIVE) {
            invalidate();
        }
    }

    /**
     * Mirror of decreaseTarget, clamped at maxValue: with step 10 a target of 295 becomes 300, and
     * a further call leaves it at 300.
     */
    public void increaseTarget() {
        int newTarget = getTargetCelcius() + step;
        if (newTarget <= maxValue) {
            targetCelcius = newTarget;
        } else {
            targetCelcius = maxValue;
        }
        if (state == State.ACTIVE) {
            invalidate();
        }
    }

    public int getCelcius() {
        return celcius;
    }

    public OnClimateViewValueChanged getOnClimateViewValueChanged() {
        return onClimateViewValueChanged;
    }

    public State getState() {
        return state;
    }

    public int getTargetCelcius() {
        return targetCelcius;
    }

    public boolean isEcosave() {
        return ecosave;
    }

    /**
     * The first tap only activates the view. Once ACTIVE, a tap left of the horizontal centre
     * lowers the target and one right of it raises it. The listener is told only if the value
     * changed after clamping, so taps at a limit send nothing. startAutoInactive runs after every
     * tap, in both states.
     */
    @Override
    public void onTouchClicked(MotionEvent motionEvent) {
        switch (state) {
            case INACTIVE:
                setState(State.ACTIVE);
                ClimateView.this.invalidate();
                break;
            case ACTIVE:
                float x = motionEvent.getX();
                int oldValue = targetCelcius;
                if (x < ClimateView.this.getWidth() / 2.0f) {
                    decreaseTarget();
                } else {
                    increaseTarget();
                }
                if (oldValue != targetCelcius) {
                    if (onClimateViewValueChanged != null) {
                        onClimateViewValueChanged.onClimateViewValueChanged(ClimateView.this, targetCelcius);
                    }
                }
                break;
        }
        startAutoInactive();
    }

    /**
     * The measured value is drawn in the centre only while INACTIVE, so an unchanged value or an
     * ACTIVE view skips the redraw.
     */
    public void setCelcius(int i) {
        boolean changed = celcius != i;
        celcius = i;
        if (changed && state == State.INACTIVE) {
            invalidate();
        }
    }

    public void setEcosave(boolean ecosave) {
        this.ecosave = ecosave;
        invalidate();
    }

    public void setOnClimateViewValueChanged(OnClimateViewValueChanged onClimateViewValueChanged) {
        this.onClimateViewValueChanged = onClimateViewValueChanged;
    }

    /**
     * Redraws only on an actual state change; setting the current state again does nothing.
     */
    public void setState(State state) {
        synchronized (state) {
            if (this.state != state) {
                this.state = state;
                invalidate();
            }
        }
    }

    /**
     * Ignored while ACTIVE, so an incoming value does not overwrite a setpoint that is being
     * edited; it is applied only when INACTIVE.
     */
    public void setTargetCelcius(int i) {
        if(state == State.INACTIVE) {
            targetCelcius = i;
            invalidate();
        }
    }

    /**
     * Both measure helpers ignore the spec, so the view always asks for the fixed size read from
     * resources.
     */
    private int measureWidth(int measureSpec) {
        return (int) (width);
    }

    private int measureHeight(int measureSpec) {
        return (int) (height);
    }

    /**
     * Called back when the auto-inactive period ends; it leaves editing mode without notifying the
     * listener.
     */
    @Override
    protected void onAutoInactive() {
        super.onAutoInactive();
        setState(State.INACTIVE);
        invalidate();
    }

    /**
     * Picks the measured value when INACTIVE and the target when ACTIVE, clamps it to 60..300,
     * then maps it to arcOffset between 0.05 and 0.95 of a full turn. Example: 180 gives (120 /
     * 240) * 0.9 + 0.05 = 0.5, a half turn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float displayDensity = getResources().getDisplayMetrics().density;
        int tmpTarget;
        float arcOffset;
        float angle;

        tmpTarget = celcius;
        if(state == State.ACTIVE) {
            tmpTarget = targetCelcius;
        }
        Log.i("TEMP", "c " + tmpTarget);

        // The clamp only limits the drawing; the stored fields keep out-of-range values.
        if(tmpTarget > maxValue) {
            tmpTarget = maxValue;
        } else if (tmpTarget < minValue) {
            tmpTarget = minValue;
        }

        arcOffset = ((tmpTarget - minValue) / (float) (maxValue - minValue)) * 0.9f + 0.1f * 0.5f;

        //Draw climate control
        if(!ecosave) {

            //Draw color arc
            ShapeDrawable shapeDrawable;
            Drawable dimmerDrawable;
            // Upper half of the ring: Android angles run clockwise from the right, so it goes from
            // the left point over the top to the right point.
            ArcShape arcShape = new ArcShape(180, 180);
            shapeDrawable = new ShapeDrawable(arcShape);
            LinearGradient gradient = new LinearGradient(0, (int) (0.2 * height), (int) (0.36 * width), (int) (0.2 * height),
                    new int[] {0xFF66CCFF, 0xFFCC6699}, new float[] {0.2f, 0.8f}, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(gradient);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds((int) (width * 0.32), (int)(height * 0.08), (int) (width * 0.68), (int) (height * 0.92));
            shapeDrawable.draw(canvas);

            //Second arc for more density
            ArcShape secondArcShape = new ArcShape(0, 180);
            // Lower half, from the right point clockwise under the bottom back to the left; its
            // top edge is raised one pixel so the two halves overlap.
            shapeDrawable = new ShapeDrawable(secondArcShape);
            gradient = new LinearGradient(0, (int) (0.2 * height), (int) (0.36 * width), (int) (0.2 * height),
                    new int[] {0xFFFF0033, 0xFFCC6699}, new float[] {0.2f, 0.8f}, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(gradient);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds((int) (width * 0.32), (int)(height * 0.08) - 1, (int) (width * 0.68), (int) (height * 0.92));
            shapeDrawable.draw(canvas);

            //Fill the arc with background color
            angle = arcOffset * 360;
            // The white fill hides everything past the value: it starts at angle + 180 (mod 360)
            // and sweeps the remaining 360 - angle, leaving colour from the left point clockwise
            // for angle degrees. Example: 60 gives angle 18, start 198, sweep 342; 300 gives angle
            // 342, start 162, sweep 18.
            float startAngle;
            if(angle >= 180) {
                startAngle = angle - 180;
            } else {
                startAngle = angle + 180;
            }
            ArcShape arcFillShape = new ArcShape(startAngle, 360 - angle);
            shapeDrawable = new ShapeDrawable(arcFillShape);
            shapeDrawable.getPaint().setColor(0xFFFFFFFF); //Background color
            // Grown one pixel on each side so it fully covers the coloured arcs beneath it.
            shapeDrawable.setBounds((int) (width * 0.32) - 1, (int) (height * 0.08) - 1, (int) (width * 0.68) + 1, (int) (height * 0.92) + 1);
            shapeDrawable.draw(canvas);

            //Draw plus and min buttons
            if(state == State.ACTIVE) {
                // Minus and plus icons sit left and right of the ring, over the halves that
                // onTouchClicked maps to decrease and increase.
                dimmerDrawable = getResources().getDrawable(R.drawable.dimmer_min_small);
                dimmerDrawable.setBounds(
                        (int) (width * 0.14),
                        (int) (height * 0.37),
                        (int) (width * 0.25),
                        (int) (height * 0.62));
                dimmerDrawable.draw(canvas);

                dimmerDrawable = getResources().getDrawable(R.drawable.dimmer_plus_small);
                dimmerDrawable.setBounds(
                        (int) (width * 0.75),
                        (int) (height * 0.37),
                        (int) (width * 0.86),
                        (int) (height * 0.62));
                dimmerDrawable.draw(canvas);
            } else if(state == State.INACTIVE) {
                int textColor;
                // With showTemp the colour compares measured to target: above the target gives the
                // falling colour, below it the rising colour; otherwise heating alone picks it.
                if(showTemp) {
                    if(celcius > targetCelcius) {
                        //Display color for falling temperature
                        textColor = 0xFF66CCFF;
                    } else if(celcius < targetCelcius) {
                        //Display color for rising temperature
                        textColor = 0xFFFF0033;
                    } else {
                        //Display color for stable
                        textColor = 0xFF464646;
                    }
                } else {
                    if(heating) {
                        //Display color for rising temperature
                        textColor = 0xFFFF0033;
                    } else {
                        //Display color for falling temperature
                        textColor = 0xFF66CCFF;
                    }
                }

                //Draw temp degrees
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(textColor);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(0.2f * height);

                // While INACTIVE the setpoint is drawn to the right of the ring, and the centre
                // shows the measured value.
                String text = format.format((double)targetCelcius / 10d);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, (int) (width * 0.74), (int) (height * 0.58), textPaint);
            }
        } else {
            Drawable dimmerDrawable;
            //Draw thermometer eco save icon
            dimmerDrawable = getResources().getDrawable(R.drawable.thermometer_ecosave);
            // Eco mode draws a thermometer icon in the right part instead of the ring, with no
            // plus or minus icons even when ACTIVE.
            dimmerDrawable.setBounds(
                    (int) (width * 0.64),
                    (int) (height * 0.08),
                    (int) (width),
                    (int) (height * 0.92));
            dimmerDrawable.draw(canvas);

            //Draw arc covering thermometer (for color)
            ArcShape arcShape = new ArcShape(180, arcOffset * 360);
            // The bar starts at the left point and sweeps arcOffset of a full turn, so a value of
            // 180 fills 180 degrees.
            ShapeDrawable shapeDrawable = new ShapeDrawable(arcShape);
            shapeDrawable.getPaint().setColor(0xFFBACCA6); //Thermometer bar color
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setBounds((int) (width * 0.375), (int) (height * 0.08), (int) (width * 0.68), (int) (height * 0.92));
            shapeDrawable.draw(canvas);
        }


        //Draw default dimmer
        Drawable dimmerDrawable = getResources().getDrawable(R.drawable.dimmer_default);
        // Drawn in both modes on top of the arcs, spanning the full height.
        dimmerDrawable.setBounds((int)(width * 0.25), 0, (int)(width * 0.72), (int) height);
        dimmerDrawable.draw(canvas);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(0.2f * height);

        // The centre text uses the clamped value, so a measured 350 reads 30.0.
        String text = format.format((double)tmpTarget / 10d);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The centre text is hidden only when INACTIVE, showTemp is off and the measured value is
        // 0.
        if(state == State.ACTIVE || showTemp || celcius != 0) {
            canvas.drawText(text, (int) (width * 0.51), (int) (height * 0.58), textPaint);
        }

        //Only for testing: hotspot view
        if (BuildConfig.SHOW_TOUCHAREA) {
            // Debug overlay: while ACTIVE it tints the two tap halves separately, otherwise the
            // whole tap area.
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

    public boolean isShowTemp()
    {
        return showTemp;
    }

    public void setAlwaysShowTemp(boolean showTemp) {
        this.showTemp = showTemp;
    }

    public boolean isHeating()
    {
        return heating;
    }

    public void setHeating(boolean heating) {
        this.heating = heating;
    }

    /**
     * Only the step changes and the current target is not realigned: switching to HVAC at 215
     * makes later increases give 225, then 235.
     */
    public void setHVAC(boolean isHVAC) {
        step = isHVAC ? STEP_HVAC : STEP_THERMOSTAT;
        this.isHVAC = isHVAC;
    }

    static {
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
    }
}
