/*
 * Relative layout that acts as a Checkable card: its checked and checkable flags choose the
 * background drawable, the alpha of a child icon and the visibility of a child overflow button.
 * The children are looked up by id after inflation, and each change to the checked state redraws
 * them through updateBackgroud.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import be.quanovik.homecontrol.R;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked = false;
	private View mBtnOverflow;
	private ImageView icon;
	/**
	 * Defaults to false, so the layout shows the normal look until made checkable; changing it
	 * does not redraw until the next setChecked or toggle.
	 */
	private boolean checkable;

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public CheckedRelativeLayout(Context context) {
		this(context, null);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Runs before XML children are added, so these lookups may find nothing; onFinishInflate
		// repeats them once the children exist.
		findIcon();
		updateBackground();
	}

	/**
	 * Caches the icon only when the view with that id is an ImageView; the overflow button is
	 * cached as any View, possibly null.
	 */
	private boolean findIcon() {
		View tryIcon = findViewById(R.id.imageView_icon);
		mBtnOverflow = findViewById(R.id.imagebutton_moreoverflow);

		if (tryIcon != null && tryIcon instanceof ImageView) {
			icon = (ImageView) tryIcon;
			return true;
		}
		return false;
	}

	/** @see android.view.View#onFinishInflate() */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findIcon();
	}

	private void updateBackground() {
		updateBackgroud(checked);
	}

	/**
	 * Unchecked checkable cards get the pressed background, an icon alpha of 75 out of 255 and an
	 * invisible overflow button that still keeps its space; checked or non-checkable cards get the
	 * normal background, a fully opaque icon and a visible button.
	 */
	private void updateBackgroud(boolean checked) {
		if (checkable)
			if (checked) {
				setBackgroundResource(R.drawable.card_bg);
				if (icon != null)
					icon.setAlpha(255);
				if (mBtnOverflow != null) {
					mBtnOverflow.setVisibility(View.VISIBLE);
				}
			} else {
				setBackgroundResource(R.drawable.card_bg_pressed);
				if (icon != null)
					icon.setAlpha(75);
				if (mBtnOverflow != null) {
					mBtnOverflow.setVisibility(View.INVISIBLE);
				}
			}
		else {
			setBackgroundResource(R.drawable.card_bg);
			if (icon != null)
				icon.setAlpha(255);
			if (mBtnOverflow != null) {
				mBtnOverflow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		updateBackground();
	}

	/**
	 * @see android.widget.Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		this.checked = !this.checked;
		updateBackground();
	}
}
