/*
 * Snackbar bar that starts hidden. show() slides it up from below its own bottom edge, and hide()
 * slides it back down and then sets it to GONE. Both methods ignore calls while their own
 * animation is running.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class SnackbarView extends RelativeLayout {
	private Animation mEnterAnimation, mExitAnimation;

	public SnackbarView(Context context) {
		super(context);
		init();
	}

	public SnackbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setVisibility(GONE);

		// Moves the view's Y from one full height below its laid-out position up to 0.
		// OvershootInterpolator briefly carries it past 0 before it settles.
		mEnterAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
			TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f,
			TranslateAnimation.ABSOLUTE, 0f);
		mEnterAnimation.setDuration(320);
		mEnterAnimation.setInterpolator(new OvershootInterpolator());
		mEnterAnimation.setFillAfter(false);

		// Moves the view from 0 down by its own height. Because fill-after is false, the view
		// jumps back once the animation ends, so the end listener hides it with GONE.
		mExitAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
			TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1f);
		mExitAnimation.setDuration(320);
		mExitAnimation.setInterpolator(new OvershootInterpolator());
		mExitAnimation.setFillAfter(false);
		mExitAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	public void show() {
		// Ignores calls while the enter animation is running; a finished animation is cleared
		// first. A show() during the exit animation also does nothing, since the view is still
		// VISIBLE until the exit ends.
		if(mEnterAnimation.hasStarted() && !mEnterAnimation.hasEnded()) {
			return;
		}
		if(mEnterAnimation.hasEnded()) {
			clearAnimation();
		}
		if(!isVisible()) {
			setVisibility(VISIBLE);
			startAnimation(mEnterAnimation);
		}
	}

	public void hide() {
		if(isVisible()) {
			// Repeated hide() calls during the exit animation are ignored, so the animation does
			// not restart.
			if(mExitAnimation.hasStarted() && !mExitAnimation.hasEnded()) {
				return;
			}
			if(mExitAnimation.hasEnded()) {
				clearAnimation();
			}
			startAnimation(mExitAnimation);
		}
	}
}
