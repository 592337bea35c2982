/*
 * TextClock whose setText override hands every new text to the framework first and then calls one
 * optional listener, which can read the text just set and change it again.
 */
package com.obravia.android.text.textclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * A TextClock that tells a listener each time its text was set, so that the shown time or date
 * can be changed further. The format comes from the layout (android:format12Hour and
 * android:format24Hour).
 */
public class ObraviaTextClock extends TextClock {

	public interface OnValueChangedListener {
		void onValueChanged();
	}

	private OnValueChangedListener mOnValueChangedListener;

	/** True while the listener runs, so the text it sets does not call it again. */
	private boolean mNotifying;

	public ObraviaTextClock(Context context) {
		super(context);
	}

	public ObraviaTextClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObraviaTextClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mOnValueChangedListener = listener;
	}

	/**
	 * Every text change, the clock's own ticks included, goes through here.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// super comes first, so the listener already sees the new text through getText().
		super.setText(text, type);
		notifyValueChanged();
	}

	private void notifyValueChanged() {
		// Nothing is reported when no listener is set yet, or when the call comes from inside the
		// listener.
		if (mOnValueChangedListener == null || mNotifying) {
			return;
		}
		mNotifying = true;
		try {
			mOnValueChangedListener.onValueChanged();
		} finally {
			// finally clears the flag even when the listener throws, so later texts still notify.
			mNotifying = false;
		}
	}
}
