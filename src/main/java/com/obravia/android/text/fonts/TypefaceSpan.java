/*
 * A text span that measures and draws its text in one typeface, either given directly or loaded by
 * index through FontsHelper.
 */
package com.obravia.android.text.fonts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
	
	private Typeface mTypeface;

	public TypefaceSpan(int fontIndex) {
		this.mTypeface = FontsHelper.get().getTypeface(fontIndex);
	}

	public TypefaceSpan(Typeface mTypeface) {
		this.mTypeface = mTypeface;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);

		// Setting the typeface and the subpixel flag in both measure and draw state keeps the
		// measured width equal to that of the drawn text.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);

		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	/**
	 * Shortcut for creating a SpannableString which has this TypefaceSpan applied.
	 */
	public static SpannableString applyTo(int index, String text){
		TypefaceSpan tf = new TypefaceSpan(index);
		SpannableString ss = new SpannableString(text);
		// EXCLUSIVE_INCLUSIVE makes text inserted at the end join the span, while text inserted at
		// the start does not.
		ss.setSpan(tf, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return ss;
	}
}
