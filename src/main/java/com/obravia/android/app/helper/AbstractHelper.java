/*
 * Shared base for helper singletons: a static, process-wide name-to-value map that any helper can
 * read, plus the context from HelperManager and one private preferences file per helper class.
 */
package com.obravia.android.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * A way to set (once) global parameters and get them later in following
 * instances.
 */
public abstract class AbstractHelper {
	private static HashMap<String, Object> parameters;

	public static void setParam(String name, Object value) {
		// The map is created lazily, so the readers below treat a null map as empty.
		if (parameters == null) parameters = new HashMap<String, Object>();
		parameters.put(name, value);
	}
	
	protected static Object getParam(String name) {
		// Returns null both for a missing name and for a stored null; hasParam tells the two
		// apart.
		return parameters != null ? parameters.get(name) : null;
	}
	
	protected static boolean hasParam(String name) {
		return parameters != null ? parameters.containsKey(name) : false;
	}
	
	protected Context getContext() {
		return HelperManager.getContext();
	}
	
	protected SharedPreferences getPreferences() {
		// The file is named after the runtime subclass, so each helper gets its own preferences.
		return getContext().getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
	}
}
