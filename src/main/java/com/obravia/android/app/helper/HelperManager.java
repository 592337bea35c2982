/*
 * Keeps one process-wide Context in a static field; getContext gives null until init has run.
 */
package com.obravia.android.app.helper;

import android.content.Context;

/**
 * Holds the application context for every helper. The application sets it once, in its
 * onCreate, before the first helper is used.
 */
public class HelperManager {

	private static Context context;

	public static void init(Context context) {
		// Stores the application context, so an Activity passed in is not kept.
		HelperManager.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
