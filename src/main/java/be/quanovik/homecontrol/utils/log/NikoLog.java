/*
 * Static logging front end over android.util.Log: each level method builds a tag from a Topic and
 * the caller's tag, then forwards the text. The two-argument overloads pass a null topic, which
 * falls back to Topic.DEFAULT. A nested loader-callback class can watch the locations and
 * action-item content providers and write their rows to the debug log under the DB_WRITE topic.
 */
package be.quanovik.homecontrol.utils.log;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import be.quanovik.homecontrol.activities.AbstractActivity;
import be.quanovik.homecontrol.contentproviders.AbstractActionItemsContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;

public class NikoLog {

	/**
	 * Sets logging to remote appcenter default enabled.
	 */
	public static final boolean APPCENTER_LOGGING_ENABLED = true;
	private static DBLoader dbLoader;

	public static void initDBLoader(AbstractActivity context) {
	}

	public static void v(final Topic id, final String tag, final String text) {
		// Concatenating with "" turns a null text into the string "null" instead of passing null
		// to Log.
		Log.v(createTag(id, tag), "" + text);
	}

	public static void d(final Topic id, final String tag, final String text) {
		Log.d(createTag(id, tag), "" + text);
	}

	public static void i(final Topic id, final String tag, final String text) {
		Log.i(createTag(id, tag), "" + text);
	}

	public static void w(final Topic id, String tag, String text) {
		Log.w(createTag(id, tag), "" + text);
	}

	public static void e(final Topic id, final String tag, final String text) {
		Log.e(createTag(id, tag), "" + text);
	}

	public static void v(String tag, String text) {
		v(null, tag, text);
	}

	public static void d(String tag, String text) {
		d(null, tag, text);
	}

	public static void i(String tag, String text) {
		i(null, tag, text);
	}

	public static void w(String tag, String text) {
		w(null, tag, text);
	}

	public static void e(String tag, String text) {
		e(null, tag, text);
	}

	/**
	 * Joins the topic name and the tag with an underscore, e.g. Topic.NETWORK with "Sync" gives
	 * "NETWORK_Sync", while a null topic with "Sync" gives "DEFAULT_Sync".
	 */
	private static String createTag(Topic id, final String tag) {
		if (id != null)
			return id.name() + "_" + tag;
		else
			return Topic.DEFAULT.name() + "_" + tag;
	}

	/*
	 * 
	 * Below are some debug related functions not to be used in production
	 */

	private static class DBLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Loader ids; onCreateLoader and onLoadFinished switch on them, and stop destroys both.
		 */
		private static final int LOADER_ACTIONS = 0;
		private static final int LOADER_LOCATIONS = 1;

		private final AbstractActivity context;

		/**
		 * Registering the loaders here starts loading at once; the activity's LoaderManager then
		 * calls onCreateLoader and onLoadFinished on this instance.
		 */
		public DBLoader(AbstractActivity context) {
			this.context = context;

			// initialize the loaders
			context.getLoaderManager().initLoader(LOADER_LOCATIONS, null, this);
			context.getLoaderManager().initLoader(LOADER_ACTIONS, null, this);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			NikoLog.d(Topic.DB_WRITE, "CreateLoader", "" + id);

			// Both loaders query all columns with no selection, sorted by the sequence column; an
			// unknown id yields null.
			switch (id) {
				case LOADER_LOCATIONS:
					return new CursorLoader(context, LocationsContentProvider.CONTENT_URI, null, null, null, "sequence");
				case LOADER_ACTIONS:
					return new CursorLoader(context, AbstractActionItemsContentProvider.CONTENT_URI, null, null, null,
							"sequence");
				default:
					break;
			}

			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			if (cursor == null) {
				NikoLog.e("DB-LOADER", "Cursor is null for id:" + loader.getId());
				return;
			}

			// For locations the do-while logs every row, running its body once before moveToNext
			// reports the end; for actions only the first row is logged.
			cursor.moveToFirst();
			switch (loader.getId()) {
				case LOADER_LOCATIONS:
					do {

						NikoLog.d(Topic.DB_WRITE, "Locations", dataToString(cursor));

					} while (cursor.moveToNext());
					break;
				case LOADER_ACTIONS:
					NikoLog.d(Topic.DB_WRITE, "Actions", dataToString(cursor));
					break;
				default:
					break;
			}
		}

		/**
		 * Builds one line per row as " name=value; " for each column, e.g. columns id=3 and
		 * name=Kitchen give "  id=3;  name=Kitchen; "; ten chars per column is only the builder's
		 * starting capacity, which grows as needed.
		 */
		private String dataToString(Cursor cursor) {
			int cols = cursor.getColumnCount();
			int estimateLength = cols * 10;
			StringBuilder sb = new StringBuilder(estimateLength);
			sb.append(" ");

			for (int col = 0; col < cols; col++) {
				sb.append(" " + cursor.getColumnName(col) + "=" + cursor.getString(col) + "; ");
			}
			return sb.toString();
		}

		/**
		 * Destroys both loaders so the LoaderManager stops delivering results to this callback.
		 */
		public void stop() {
			context.getLoaderManager().destroyLoader(LOADER_ACTIONS);
			context.getLoaderManager().destroyLoader(LOADER_LOCATIONS);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Not used
		}
	}

}
