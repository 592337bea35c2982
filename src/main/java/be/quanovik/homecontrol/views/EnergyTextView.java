/*
 * Text view that shows the live power reading of the energy broadcaster's global channel. Change
 * events set the live field and post a runnable to the view's handler, which formats the value in
 * W or kW, or clears the text when it is negative. Attaching reads the current value and
 * subscribes; detaching or pause unsubscribes and drops any queued update, and resume subscribes
 * again.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;

import be.quanovik.homecontrol.contentproviders.broadcasting.ContentProviderBroadcaster;
import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.energy.utils.NumberUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.obravia.android.text.core.ObraviaTextView;

public class EnergyTextView extends ObraviaTextView implements ContentProviderBroadcaster.OnContentProviderChanged {

	private static final String TAG = "EnergyTextView";
	private boolean isActive = false;
	private int live;

	/**
	 * One shared runnable, so pause can cancel a queued update with removeCallbacks.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			publishUsage();
		}
	};

	public EnergyTextView(Context context) {
		super(context);
	}

	public EnergyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		NikoLog.d(Topic.UI_UPDATE, TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		pause();
	}

	@Override
	protected void onAttachedToWindow() {
		NikoLog.d(Topic.UI_UPDATE, TAG, "onAttachedToWindow");
		// Forcing a change for the global channel fills the text at once instead of waiting for
		// the first broadcast.
		onChange(EnergyLiveBroadcaster.getChannelGlobal());
		super.onAttachedToWindow();
		EnergyLiveBroadcaster.getInstance().addOnContentProviderChangedListener(this);
	}

	private void publishUsage() {

		if (live < 0) {
			setText("");
			NikoLog.d(Topic.UI_UPDATE, TAG, live + " is < 0 : Hidding this view");
			return;
		}

		// Above 1000 the value is shown in kilowatts, e.g. 1500 becomes numberToString(1.5, 3) + "
		// kW"; 1000 and below stays in watts, e.g. numberToString(1000, 0) + " W".
		String text;
		if (live > 1000)
			text = NumberUtils.numberToString(live / 1000f, 3) + " kW";
		else
			text = NumberUtils.numberToString(live, 0) + " W";

		setText(text);

	}

	@Override
	public void onChange(int channel) {

		// Events for any channel other than the current global one are ignored.
		if (channel != EnergyLiveBroadcaster.getChannelGlobal()) {
			NikoLog.d(Topic.UI_UPDATE, TAG, "onChange returns: " + channel + "!=" + EnergyLiveBroadcaster.getChannelGlobal());
			return;
		}
		// -1 means there is no global channel
		if (channel == -1) {
			NikoLog.d(Topic.UI_UPDATE, TAG, "onChange returns no global channels");
			// A negative live value makes publishUsage clear the text.
			live = -1;
			// Posting runs setText on the handler's thread rather than on the caller's.
			getHandler().post(runnable);
			return;
		}

		live = EnergyLiveBroadcaster.getInstance().getlive();

		NikoLog.d(Topic.UI_UPDATE, TAG, "Got live value " + live + " for  " + channel);
		getHandler().post(runnable);
	}

	/**
	 * Only pause and resume change this flag; attaching subscribes without setting it.
	 */
	public boolean isActive() {
		return isActive;
	}

	public void pause() {
		NikoLog.d(Topic.UI_UPDATE, TAG, "pause");
		isActive = false;
		EnergyLiveBroadcaster.getInstance().removeOnContentProviderChangedListener(this);
		// getHandler can return null, for example before the view is attached, so the guard keeps
		// pause callable then.
		if (getHandler() != null)
			getHandler().removeCallbacks(runnable);
	}

	public void resume() {
		NikoLog.d(Topic.UI_UPDATE, TAG, "resume");
		isActive = true;
		EnergyLiveBroadcaster.getInstance().addOnContentProviderChangedListener(this);
	}

}
