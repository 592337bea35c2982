/*
 * A text view that applies a FontsHelper typeface and HTML text from its styled attributes. Its
 * setText and setHtml overloads take a BehaviorOnEmpty, so null or blank input changes the view's
 * visibility instead of setting the text.
 */
package com.obravia.android.text.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obravia.android.core.R;
import com.obravia.android.text.fonts.FontsHelper;

public class ObraviaTextView extends TextView {

	/**
	 * What to do on empty text: IGNORE changes nothing, and each other value sets the matching
	 * visibility.
	 */
	public static enum BehaviorOnEmpty {
		IGNORE, VISIBLE, INVISIBLE, GONE
	};

	public ObraviaTextView(Context context) {
		super(context);
		construct(context, null);
	}

	public ObraviaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs);
	}

	public ObraviaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	private void construct(Context context, AttributeSet attrs) {
		TypedArray _a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView, 0, 0);
		try {
			setTypefaceIndex(_a.getInteger(R.styleable.ObraviaTextView_typefaceIndex, -1));

			String html = _a.getString(R.styleable.ObraviaTextView_html);
			if (html != null)
				setHtml(html);

		} finally {
			_a.recycle();
		}
	}

	/**
	 * Sets the text parsed from the given HTML.
	 */
	public void setHtml(String html) {
		super.setText(Html.fromHtml(html));
	}

	/**
	 * Applies the typeface registered at the given index in FontsHelper.
	 * An index of -1 leaves the current typeface.
	 */
	public void setTypefaceIndex(int fontIndex) {
		if (fontIndex != -1)
			setTypeface(FontsHelper.get().getTypeface(fontIndex));
	}

	public void setHtml(String html, BehaviorOnEmpty behavior) {
		// Blank means empty after trim, so "  " counts as empty. In that case the existing text is
		// left as it was.
		if (html == null || html.trim().length() <= 0) {
			handleBehavior(behavior);
		} else {
			// Non-empty input only sets the text; it does not undo a visibility set earlier for
			// empty input.
			setHtml(html);
		}
	}

	public void setText(String text, BehaviorOnEmpty behavior) {
		if (text == null || text.trim().length() <= 0) {
			handleBehavior(behavior);
		} else {
			setText(text);
		}
	}

	private void handleBehavior(BehaviorOnEmpty behavior) {
		switch (behavior) {
			case VISIBLE:
				// The case labels are the enum constants, while the argument resolves to the int
				// constant VISIBLE inherited from View; the same holds for the other cases.
				setVisibility(VISIBLE);
				break;
			case INVISIBLE:
				setVisibility(INVISIBLE);
				break;
			case GONE:
				setVisibility(GONE);
				break;
			default:
				break;
		}
	}
}
