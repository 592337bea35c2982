/*
 * Base class for tappable controls. It makes itself its own touch listener and turns each finger
 * lift into a call to the subclass's onTouchClicked. It also runs a 5 s auto-inactive timer
 * through a nested handler. startAutoInactive restarts the timer, and when it fires,
 * onAutoInactive runs on the control; that method is empty here unless a subclass overrides it.
 */
package be.quanovik.homecontrol.views.actioncontrols;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.views.actionviews.AbstractActionView;

public abstract class ActionControl extends View implements View.OnTouchListener {

    /**
     * startAutoInactive always posts through this handler. BlindsView declares its own handler
     * field, which hides this one, but the timer still runs here.
     */
    protected final ActionControlHandler handler = new ActionControlHandler(this);

    protected float width, height;
    protected final float density;
    private boolean hadDown;

    public interface OnMoreOverflowClickListener {

        void onRenameActionClicked(int id, AbstractActionView.ActionViewType type);

        void onToggleFavoriteClicked(int id, boolean favorite, AbstractActionView.ActionViewType type);

    }

    public ActionControl(Context context) {
        this(context, null);
    }
    public ActionControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ActionControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        this.density = getResources().getDisplayMetrics().density;
    }

    protected void startAutoInactive() {
        handler.sendAutoInactiveMessage();
    }
    protected void onAutoInactive() {

    }

    protected abstract void onTouchClicked(MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hadDown = true;
                break;
            // Each finger lift counts as a click, even when the finger has slid off the view; a
            // cancelled gesture never does.
            case MotionEvent.ACTION_UP:
                hadDown = false;
                onTouchClicked(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                hadDown = false;
                break;
            default:
                break;
        }
        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this listener. Returning false on down would mean no ACTION_UP reaches
        // onTouchClicked.
        return true;
    }

    private static class ActionControlHandler extends Handler<ActionControl> {
        public static final int MESSAGE_AUTOINACTIVE = 1;
        public static final long MESSAGE_AUTOINACTIVE_DELAY = 1000 * 5;
        public ActionControlHandler(ActionControl reference) {
            super(reference);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!hasRef())
                return;
            switch (msg.what) {
                case MESSAGE_AUTOINACTIVE:
                    getRef().onAutoInactive();
                    break;
            }
        }
        public void sendAutoInactiveMessage() {
            // Removing first leaves at most one pending message, so each call moves the deadline
            // to 5000 ms after the latest call.
            removeMessages(MESSAGE_AUTOINACTIVE);
            sendMessageDelayed(Message.obtain(this, MESSAGE_AUTOINACTIVE), MESSAGE_AUTOINACTIVE_DELAY);
        }
    }

}
