/*
 * Draws a blinds control in layers: a background, the percentage as text, a blinds image slid up
 * by the percentage inside a circular clip, a foreground gradient, and either down/up arrows or a
 * pause icon depending on State. Taps arrive through onTouchClicked and drive the state. INACTIVE
 * wakes to ACTIVE_STOPPED; a left or right tap then reports down or up and queues
 * SHOW_DELAYED_PAUSE. A tap while moving or pausing reports a pause and queues
 * SHOW_DELAYED_ARROWS, which falls to INACTIVE 1 s later. animateUp and animateDown move the
 * percentage with an ObjectAnimator, and the inherited 5 s timer drops any state but ACTIVE_MOVING
 * to INACTIVE.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.BlindsAction;
import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.utils.Log;

public class BlindsView extends ActionControl {

    private static final String TAG = "BlindsView";

    public interface OnBlindsValueChangedListener {
        void onBlindsUpTouched(BlindsView blindsView);
        void onBlindsDownTouched(BlindsView blindsView);
        void onBlindsPauseTouched(BlindsView blindsView);
        void onBlindsDone(BlindsView blindsView);
    }

    public enum State {
        ACTIVE_STOPPED, ACTIVE_MOVING, INACTIVE, SHOW_DELAYED_PAUSE, SHOW_DELAYED_ARROWS
    }

    private ObjectAnimator animator = null;
    /**
     * Hides the inherited handler and carries only the blinds messages. Message codes are matched
     * per handler instance, so code 1 here never collides with the inherited handler's code 1.
     */
    private BlindsViewHandler handler = new BlindsViewHandler(this);

    protected State state = State.INACTIVE;
    /**
     * Drawing and the arrow checks assume 0 to 100. setPercentage stores any value unchecked;
     * animateUp and animateDown clamp only their starting value.
     */
    protected int percentage;
    protected final TextPaint textPaint;
    private final Path path;
    private final Drawable backgroundDrawable;
    protected Drawable blindsDrawable;
    private final Drawable gradientDrawable;
    protected OnBlindsValueChangedListener onBlindsValueChangedListener;

    public OnBlindsValueChangedListener getOnBlindsValueChangedListener() {
        return this.onBlindsValueChangedListener;
    }
    public void setOnBlindsValueChangedListener(OnBlindsValueChangedListener onBlindsValueChangedListener) {
        this.onBlindsValueChangedListener = onBlindsValueChangedListener;
    }

    public BlindsView(Context context) {
        this(context, null);
    }
    public BlindsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlindsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The view's size comes from these dimensions rather than from layout, and onMeasure
        // reports them unchanged.
        this.width = getResources().getDimension(R.dimen.action_control_width);
        this.height = getResources().getDimension(R.dimen.action_control_height);

        this.backgroundDrawable = context.getResources().getDrawable(R.drawable.blinds_background);
        this.backgroundDrawable.setBounds((int) (0.29 * width), 0, (int) (0.71 * width), (int) height);
        this.textPaint = new TextPaint();
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(0.20f * height);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.path = new Path();
        // A circle centred in the view with a radius of 31% of the height; onDraw clips the blinds
        // image to it.
        this.path.addCircle(width * 0.5f, height * 0.5f, height * 0.31f, Path.Direction.CW);
        this.blindsDrawable = getResources().getDrawable(R.drawable.blinds);
        this.gradientDrawable = getResources().getDrawable(R.drawable.blinds_foreground);
        Rect destRect = new Rect();
        // The left edge sits half the drawable's intrinsic width left of centre and the right edge
        // 12% of the width right of centre, rounded to integer bounds.
        new RectF(width * 0.5f - (gradientDrawable.getIntrinsicWidth() / 2f),
                height * 0.18f,
                width * 0.5f + ((0.24f * width) / 2f),
                height * 0.18f + (0.38f * height))
                .round(destRect);
        this.gradientDrawable.setBounds(destRect);

        // onDraw uses clipPath, which hardware-accelerated canvases on older Android releases do
        // not support, so the view draws in a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    protected void drawText(Canvas canvas) {
        String text = Integer.toString(percentage);
        canvas.drawText(text, (int) (width * 0.5), (int) (height * 0.58), textPaint);
        // This save pairs with the restore in onDraw after the blinds image. drawText must
        // therefore run before clipPath, or the circle clip would stay in force for the gradient
        // and icons.
        canvas.save();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        backgroundDrawable.draw(canvas);
        drawText(canvas);

        canvas.clipPath(path, Region.Op.INTERSECT);

        // Higher percentages slide the image further up, by at most 60% of the height. With height
        // 100: 0% gives rect 3..93, 50% gives -27..63, and 100% gives -57..33.
        float top = (height * 0.03f)
                - ((percentage / 100.0f) * (height * 0.6f));
        RectF blindsRect = new RectF(
                width * 0.3f,
                top,
                width * 0.7f,
                top + height * 0.9f
        );
        Rect blindsDrawableRect = new Rect();
        blindsRect.round(blindsDrawableRect);
        this.blindsDrawable.setBounds(blindsDrawableRect);
        this.blindsDrawable.setAlpha(207);
        this.blindsDrawable.draw(canvas);
        // Undoes the save made in drawText, removing the circle clip before the gradient and icons
        // are drawn.
        canvas.restore();

        gradientDrawable.draw(canvas);

        /* up down */
        Drawable upDownDrawable = getResources().getDrawable(R.drawable.blinds_up_down);
        // A square with sides 22% of the height, centred on 36% of the width, with its top at 39%
        // of the height.
        new RectF(
            0.36f * width - 0.22f * height / 2f,
            0.39f * height,
            0.36f * width + 0.22f * height / 2f,
            0.39f * height + 0.22f * height
        ).round(blindsDrawableRect);
        upDownDrawable.setBounds(blindsDrawableRect);
        upDownDrawable.draw(canvas);

        /* if active */
        switch (state) {
            // Arrows appear only where a move is possible. The down arrow on the left needs a
            // percentage above 0, and the up arrow on the right needs one below 100, matching the
            // touch halves in onTouchClicked.
            case ACTIVE_STOPPED: case SHOW_DELAYED_ARROWS: {
                if (percentage > 0) {
                    Drawable arrowDownDrawable = getResources().getDrawable(R.drawable.blinds_down);
                    new RectF(
                            width * 0.14f,
                            height * 0.375f,
                            width * 0.14f + height * 0.25f,
                            height * 0.375f + height * 0.25f
                    ).round(blindsDrawableRect);
                    arrowDownDrawable.setBounds(blindsDrawableRect);
                    arrowDownDrawable.draw(canvas);
                }

                if (percentage < 100) {
                    Drawable arrowUpDrawable = getResources().getDrawable(R.drawable.blinds_up);
                    new RectF(
                            width * 0.75f,
                            height * 0.375f,
                            width * 0.75f + height * 0.25f,
                            height * 0.375f + height * 0.25f
                    ).round(blindsDrawableRect);
                    arrowUpDrawable.setBounds(blindsDrawableRect);
                    arrowUpDrawable.draw(canvas);
                }
                break;
            } case ACTIVE_MOVING: case SHOW_DELAYED_PAUSE: {
                // The pause icon uses the same box as the up arrow.
                Drawable pauseDrawable = getResources().getDrawable(R.drawable.blinds_pause);
                new RectF(
                        width * 0.75f,
                        height * 0.375f,
                        width * 0.75f + height * 0.25f,
                        height * 0.375f + height * 0.25f
                ).round(blindsDrawableRect);
                pauseDrawable.setBounds(blindsDrawableRect);
                pauseDrawable.draw(canvas);
                break;
            } case INACTIVE: {
                break;
            } default: {
                break;
            }
        }

        // Debug overlay of the tap zones: two halves while active and the whole view while
        // INACTIVE, mirroring onTouchClicked.
        if (BuildConfig.SHOW_TOUCHAREA) {
            Paint paint = new Paint();
            if (getState() != State.INACTIVE) {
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
        // Both measure specs are ignored, and the constructor's fixed size is reported, truncated
        // to int.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The fixed width of the view; the measureSpec is ignored
     */
    private int measureWidth(int measureSpec) {
        int result;
        result = (int) this.width;

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        result = (int) this.height;

        return result;
    }

    public State getState() {
        return this.state;
    }

    /**
     * Any non-inactive state restarts the 5 s timer, even when the state is unchanged, and drops a
     * delayed INACTIVE queued for an earlier state. A redraw happens only on an actual change.
     */
    public void setState(State state) {
        Log.d(TAG, "setState: " + state);

        if (state != State.INACTIVE) {
            startAutoInactive();
            handler.removeAllInactiveMessages();
        }
        synchronized (state) {
            if (this.state != state) {
                this.state = state;
                invalidate();
            }
        }
    }

    public int getPercentage() {
        return this.percentage;
    }

    /**
     * animate drives the "percentage" property through this public setter by name, once per frame,
     * so renaming it breaks the animation.
     */
    public void setPercentage(int percent) {
        this.percentage = percent;
        invalidate();
    }

    public void setPercentageDelayed(int percentage) {
        // The value is applied at once; nothing is queued.
        setPercentage(percentage);
    }

    @Override
    protected void onAutoInactive() {
        Log.d(TAG, "onAutoInactive()");
        super.onAutoInactive();
        // While moving, the timer restarts so the view stays active for the whole move. Any other
        // state drops straight to INACTIVE without setState, so no queued messages are cleared.
        if (state != State.ACTIVE_MOVING) {
            this.state = State.INACTIVE;
            invalidate();
        } else {
            startAutoInactive();
        }
    }

    @Override
    public void onTouchClicked(MotionEvent event) {
        Log.d(TAG, "onTouchClicked(): " + state);

        switch (state) {
            case SHOW_DELAYED_PAUSE:
                // Drop any queued INACTIVE or auto-pause message, then treat the tap like one
                // during a move.
                handler.removeAllInactiveMessages();
                handler.removeAllAutoPauseMessages();
                // fall through
            case ACTIVE_MOVING:
                stopAnimating();
                if (onBlindsValueChangedListener != null) {
                    onBlindsValueChangedListener.onBlindsPauseTouched(this);
                }
                // With a delay of 0, the arrows state is set on a later pass of the message loop,
                // after this method returns.
                handler.sendShowDelayArrows();
                break;
            case SHOW_DELAYED_ARROWS:
                handler.removeAllInactiveMessages();
                handler.removeAllAutoPauseMessages();
                // fall through
            case ACTIVE_STOPPED:
                if (onBlindsValueChangedListener != null) {
                    // The left half means down and the right half up: with width 200, a tap at x =
                    // 80 reports down. With no listener, nothing is reported and the animation
                    // keeps running, but the pause state is still queued.
                    if (event.getX() < getWidth() / 2.0f) {
                        stopAnimating();
                        onBlindsValueChangedListener.onBlindsDownTouched(this);
                    } else {
                        stopAnimating();
                        onBlindsValueChangedListener.onBlindsUpTouched(this);
                    }
                }
                handler.sendShowDelayPause();
                break;
            case INACTIVE:
                stopAnimating();
                // The first tap only wakes the view; it reports nothing to the listener.
                state = State.ACTIVE_STOPPED;
                invalidate();
                break;
            default:
                break;
        }
        // Every tap, in any state, restarts the 5 s auto-inactive timer.
        startAutoInactive();
    }

    public void animateUp(int from, final long startTime, final float timePerStepMs) {
        // The start is shifted by whatever calculatePercentageDone returns for the time since
        // startTime, then clamped. Example: from 40 with 10 done at 200 ms per step starts at 50
        // and runs (100 - 50) * 200 = 10000 ms.
        from = from + (BlindsAction.BlindsProperties.calculatePercentageDone(System.currentTimeMillis(), startTime, timePerStepMs));
        if (from < 0) {
            from = 0;
        } else if (from > 100) {
            from = 100;
        }
        // Math.max keeps the duration from going negative, which setDuration rejects.
        animate(from, 100, Math.max(0, Math.round((100 - from) * timePerStepMs)));
    }

    public void animateDown(int from, final long startTime, final float timePerStepMs) {
        // Mirrors animateUp, heading to 0: from 40 with 10 done at 200 ms per step starts at 30
        // and runs 30 * 200 = 6000 ms.
        from = from - (BlindsAction.BlindsProperties.calculatePercentageDone(System.currentTimeMillis(), startTime, timePerStepMs));
        if (from < 0) {
            from = 0;
        } else if (from > 100) {
            from = 100;
        }
        animate(from, 0, Math.max(0, Math.round((from * timePerStepMs))));
    }
    
    private void animate(int from, int to, long timeLeftMs) {
        // Cancels and clears any running animator, so only one drives the percentage at a time.
        stopAnimating();
        if (animator != null) {
            animator.removeAllListeners();
        }
        animator = ObjectAnimator.ofInt(this, "percentage", from, to);
        animator.setDuration(timeLeftMs);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                state = State.ACTIVE_STOPPED;
                if (onBlindsValueChangedListener != null) {
                    if (getPercentage() == 0 || getPercentage() == 100) {
                        onBlindsValueChangedListener.onBlindsDone(BlindsView.this);
                    }
                }
                BlindsView.this.animator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    public void stopAnimating() {
        Log.d(TAG, "stopAnimating()");
        // Also drops any queued auto-pause, so after a stop by any path that message cannot report
        // a second pause.
        handler.removeAllAutoPauseMessages();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void showUpDownArrows() {
        // An INACTIVE view stays as it is; otherwise the arrows state is queued and INACTIVE
        // follows 1 s after it.
        if (state != State.INACTIVE)
            handler.sendShowDelayArrows();
    }

    private static class BlindsViewHandler extends Handler<BlindsView> {
        private static final int MESSAGE_AUTOPAUSE = 1;
        private static final int MESSAGE_SETPERCENTAGE = 2;
        private static final int MESSAGE_SHOW_DELAYED_PAUSE = 3;
        private static final int MESSAGE_SHOW_DELAYED_ARROWS = 4;
        private static final int MESSAGE_INACTIVE = 5;
        public BlindsViewHandler(BlindsView reference) {
            super(reference);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages are ignored when hasRef() reports no view.
            if (!hasRef())
                return;

            Log.d(TAG, "handleMessage(): " + msg.what);

            switch (msg.what) {
                case MESSAGE_AUTOPAUSE:
                    // Ends the move as if pause were tapped: it stops, reports a pause, shows the
                    // arrows and queues INACTIVE 1 s later.
                    getRef().stopAnimating();
                    if (getRef().onBlindsValueChangedListener != null) {
                        getRef().onBlindsValueChangedListener.onBlindsPauseTouched(getRef());
                    }
                    // setState clears all queued INACTIVE messages, so the new one must be sent
                    // after it, not before.
                    getRef().setState(State.SHOW_DELAYED_ARROWS);
                    sendDelayedInactive(1000);
                    break;
                case MESSAGE_SETPERCENTAGE:
                    // arg1 carries the value passed to sendSetPercentageMessage.
                    getRef().setPercentage(msg.arg1);
                    break;
                case MESSAGE_INACTIVE:
                    getRef().setState(State.INACTIVE);
                    break;
                case MESSAGE_SHOW_DELAYED_ARROWS:
                    getRef().setState(State.SHOW_DELAYED_ARROWS);
                    sendDelayedInactive(1000);
                    break;
                case MESSAGE_SHOW_DELAYED_PAUSE:
                    // No fallback is queued for this state; the inherited 5 s timer later returns
                    // it to INACTIVE unless a tap or setState moves it on.
                    getRef().setState(State.SHOW_DELAYED_PAUSE);
                    break;
            }
        }

        public void sendSetPercentageMessage(int percentage) {
            // Only the latest value is kept, applied 1500 ms after the last call: calls with 30
            // and then 40 inside that window apply only 40.
            removeAllSetPercentageMessages();
            sendMessageDelayed(Message.obtain(this, MESSAGE_SETPERCENTAGE, percentage, 0), 1500);
        }

        public void sendAutoPauseMessage(long timeLeftMs) {
            Log.d(TAG, "sendAutoPauseMessage()");
            // Replaces any earlier auto-pause, so timeLeftMs counts from this call.
            removeAllAutoPauseMessages();
            sendMessageDelayed(Message.obtain(this, MESSAGE_AUTOPAUSE), timeLeftMs);
        }

        public void sendShowDelayPause() {
            Log.d(TAG, "sendShowDelayPause()");
            sendMessageDelayed(Message.obtain(this, MESSAGE_SHOW_DELAYED_PAUSE), 0);
        }

        public void sendShowDelayArrows() {
            Log.d(TAG, "sendShowDelayArrows()");
            sendMessageDelayed(Message.obtain(this, MESSAGE_SHOW_DELAYED_ARROWS), 0);
        }

        public void sendDelayedInactive(long delays) {
            Log.d(TAG, "sendDelayedInactive()");
            // Earlier INACTIVE messages are not removed here; setState with any other state clears
            // them all.
            sendMessageDelayed(Message.obtain(this, MESSAGE_INACTIVE), delays);
        }

        protected void removeAllAutoPauseMessages() {
            Log.d(TAG, "removeAllAutoPauseMessages()");
            removeMessages(MESSAGE_AUTOPAUSE);
        }

        protected void removeAllInactiveMessages() {
            Log.d(TAG, "removeAllInactiveMessages()");
            removeMessages(MESSAGE_INACTIVE);
        }

        public void removeAllSetPercentageMessages() {
            removeMessages(MESSAGE_SETPERCENTAGE);
        }
    }

}
