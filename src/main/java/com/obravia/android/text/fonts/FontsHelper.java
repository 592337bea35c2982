/*
 * Singleton that maps integer indexes to font asset paths and builds Typefaces from them on
 * demand. Each Typeface is cached behind a soft reference, so the garbage collector may drop it
 * and a later call reloads it. Paths come from the fonts parameter at construction and from
 * registerTypeface.
 */
package com.obravia.android.text.fonts;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import com.obravia.android.app.helper.AbstractHelper;
import com.obravia.android.app.logcat.LogcatHelper;

import java.lang.ref.SoftReference;

public class FontsHelper extends AbstractHelper {

	private final SparseArray<String> mTypefacePaths = new SparseArray<String>(10);

	private final SparseArray<SoftReference<Typeface>> mTypefaceCache = new SparseArray<SoftReference<Typeface>>(10);

	public final static String PARAM_FONTS = "fonts";

	private static FontsHelper instance = null;
	
	/** Provides the singleton instance for this class */
	public static FontsHelper get(){
		if (instance == null) instance = new FontsHelper();
		return instance;
	}
	
	private FontsHelper() {
		// The fonts parameter is cast to a String array, and each path is registered at its array
		// position; for example, the second path goes to index 1.
		String[] _fonts = (String[]) getParam(PARAM_FONTS);
		if (_fonts != null) {
			for (int i = 0; i < _fonts.length; i++) {
				mTypefacePaths.append(i, _fonts[i]);
			}
		}
	}

	public FontsHelper registerTypeface(int index, String typeface) {
		// Replacing a path does not clear the cache, so a typeface already cached at that index
		// keeps being returned while its reference lives.
		mTypefacePaths.put(index, typeface);
		return this;
	}

	public Typeface getTypeface(int index) {
		// Lookups and loads share one lock on the cache.
		synchronized (mTypefaceCache) {
			if (mTypefaceCache.get(index) != null) {
				SoftReference<Typeface> t = mTypefaceCache.get(index);
				if (t.get() != null) {
					return t.get();
				}
			}
			try {
				Typeface t = Typeface.createFromAsset(getContext().getAssets(), mTypefacePaths.get(index));
				if (t != null) {
					mTypefaceCache.put(index, new SoftReference<Typeface>(t));
					return t;
				}
			} catch (RuntimeException e) {
				if (mTypefacePaths.size() > index) {
					LogcatHelper.get().d("obravia_font", "Could not make typeface for font : " + mTypefacePaths.get(index));
				} else {
					LogcatHelper.get().d("obravia_font", "Could not make typeface for font : requested index is not loaded");
				}
				e.printStackTrace();
			}
			// Reached when loading threw or returned null, so callers always get a non-null
			// typeface.
			return Typeface.DEFAULT;
		}
	}
	
	public void applyFont(int index, TextView textView) {
		textView.setTypeface(getTypeface(index));
	}
}
