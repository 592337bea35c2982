/*
 * ScrollView whose width measure spec goes through LimitedWidthViewHelper before measuring. It
 * resets the helper's maximum width on a configuration change.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ScrollView;

import be.quanovik.homecontrol.utils.LimitedWidthViewHelper;

public class NikoScrollView extends ScrollView {
	public NikoScrollView(Context context) {
		super(context);
	}

	public NikoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NikoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is replaced by the helper's result; the height spec is left as given.
		super.onMeasure(LimitedWidthViewHelper.updateMeasureSpec(getContext(), widthMeasureSpec), heightMeasureSpec);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Resets through a static call with no view argument, before ScrollView handles the new
		// configuration.
		LimitedWidthViewHelper.resetMaximumWidth();
		super.onConfigurationChanged(newConfig);
	}
}
