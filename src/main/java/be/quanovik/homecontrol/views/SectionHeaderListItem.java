/*
 * Section header text view that is always inflated from R.layout.listitem_sectionheader, which
 * must have this class as its root. Its setters return the view so calls can be chained.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import com.obravia.android.text.core.ObraviaTextView;

public class SectionHeaderListItem extends ObraviaTextView {
	public SectionHeaderListItem(Context context) {
		super(context);
	}

	public SectionHeaderListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static SectionHeaderListItem create(Context context, ViewGroup parent) {
		// Inflating with the parent but without attaching lets the parent's layout params apply.
		// The view is then added explicitly; with a null parent it is returned unattached.
		SectionHeaderListItem header = (SectionHeaderListItem) LayoutInflater.from(context).inflate(R.layout.listitem_sectionheader, parent, false);
		if (parent != null) {
			parent.addView(header);
		}
		return header;
	}

	public static SectionHeaderListItem create(Context context, ViewGroup parent, boolean attachToRoot) {
		// With attachToRoot true, the inflater returns the parent rather than the header, so this
		// cast succeeds only when attachToRoot is false.
		return (SectionHeaderListItem) LayoutInflater.from(context).inflate(R.layout.listitem_sectionheader, parent, attachToRoot);
	}

	public SectionHeaderListItem setHeaderText(String text) {
		super.setText(text);

		return this;
	}

	public SectionHeaderListItem setHeaderText(int stringId) {
		// Resolves the string through the context and reuses the String overload.
		setHeaderText(getContext().getString(stringId));

		return this;
	}

	/**
	 * Refers to this same view, typed as a TextView.
	 */
	public TextView textView = this;
}
