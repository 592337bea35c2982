/*
 * A check box that takes a custom typeface and HTML text from the same styled attributes as
 * ObraviaTextView.
 */
package com.obravia.android.text.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obravia.android.core.R;
import com.obravia.android.text.fonts.FontsHelper;

public class ObraviaCheckBox extends CheckBox {

    public ObraviaCheckBox(Context context) {
        super(context);
        construct(context, null);
    }

    public ObraviaCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context, attrs);
    }

    public ObraviaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context, attrs);
    }

    /**
     * Uses ObraviaTextView's attributes. When the html attribute is present, it replaces any
     * text the superclass set.
     */
    private void construct(Context context, AttributeSet attrs) {
    	TypedArray _a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView, 0, 0);
		try {
			// -1 means the attribute is absent. Any other index is looked up in FontsHelper, which
			// falls back to the default typeface when it cannot load the font.
			int typeFaceIndex = _a.getInteger(R.styleable.ObraviaTextView_typefaceIndex, -1);
			if (typeFaceIndex != -1) // Otherwise leave default
				setTypeface(FontsHelper.get().getTypeface(typeFaceIndex));

			String html = _a.getString(R.styleable.ObraviaTextView_html);
			if (html != null)
				setHtml(html);

		} finally {
			_a.recycle();
		}
    }
    
    /**
     * Html.fromHtml turns the markup into styled text, which super.setText then shows directly.
     */
    public void setHtml(String html){
    	super.setText(Html.fromHtml(html));
    }
}
