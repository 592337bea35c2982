/*
 * Frame layout that forces an 800:600 (4:3) width-to-height ratio, fitting the largest such box
 * inside the offered width and height.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedAspectRatioFrameLayout extends FrameLayout {

	private int mAspectRatioHeight = 600;
	private int mAspectRatioWidth = 800;

	public FixedAspectRatioFrameLayout(Context context) {
		super(context);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec sizes are used; the spec modes are ignored and both final specs are
		// EXACTLY.
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
		int finalWidth, finalHeight;
		// If the height matching the full width does not fit, the width is derived from the full
		// height: 1000x1000 yields 1000x750, while for 1000x500 the height of 750 overflows,
		// giving 666x500 after integer division.
		if (calculatedHeight > originalHeight) {
			finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
			finalHeight = originalHeight;
		} else {
			finalWidth = originalWidth;
			finalHeight = calculatedHeight;
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}

}
