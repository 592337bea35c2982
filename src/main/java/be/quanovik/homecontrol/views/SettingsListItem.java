/*
 * Settings row text view inflated from R.layout.listitem_settings_simple, whose root must be this
 * class. Its text setters return the view so calls can be chained.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.R;

import com.obravia.android.text.core.ObraviaTextView;

public class SettingsListItem extends ObraviaTextView {
	public SettingsListItem(Context context) {
		super(context);
	}

	public SettingsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static SettingsListItem create(Context context, ViewGroup parent) {
		// Inflates without attaching so the parent's layout params apply, then adds the view
		// itself. A null parent leaves the view unattached.
		SettingsListItem item = (SettingsListItem) LayoutInflater.from(context).inflate(R.layout.listitem_settings_simple, parent, false);
		if (parent != null) {
			parent.addView(item);
		}
		return item;
	}

	public static SettingsListItem create(Context context, ViewGroup parent, boolean attachToRoot) {
		// When attachToRoot is true, the inflater returns the parent, so this cast succeeds only
		// with false.
		return (SettingsListItem) LayoutInflater.from(context).inflate(R.layout.listitem_settings_simple, parent, attachToRoot);
	}

	/**
	 * Takes a CharSequence, so styled text keeps its spans.
	 */
	public SettingsListItem setHeaderText(CharSequence text) {
		super.setText(text);

		return this;
	}

	public SettingsListItem setHeaderText(int stringId) {
		// Passes the resource id to TextView.setText(int), which looks up the string.
		super.setText(stringId);

		return this;
	}

	/**
	 * The same view, typed as a TextView.
	 */
	public TextView textView = this;
}
