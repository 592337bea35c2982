/*
 * Persists push state in the private preferences file pns: the device token, the subscribed topics
 * as a set of JSON strings, and a should-be-enabled flag.
 */
package be.quanovik.homecontrol.pns.model;

import android.content.Context;
import android.content.SharedPreferences;

import be.quanovik.homecontrol.utils.log.NikoLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PnsSharedPref {

	protected static final String SHARED_PREFERENCES_NAME = "pns";
	protected static String key_REG_ID = "regID";
	protected static String key_TOPIC_LIST = "topicList";
	protected static String key_SHOULD_BE_ENABLED = "shouldBeEnabled";

	/**
	 * Returns null when no token was stored, but an empty string when reading the preferences
	 * throws.
	 */
	public static String getFcmToken(Context context) {
		try {
			return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE)
				.getString(key_REG_ID, null);

		} catch (Exception e) {
			NikoLog.e("PnsSharedPref", "Unable go get FCM ID");
			return "";
		}
	}

	public static void storeFcmToken(Context context, String token) {
		NikoLog.d("PnsSharedPref", "Trying to store FCM ID: " + token);
		try {
			final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();

			editor.putString(key_REG_ID, token);

			// commit writes synchronously, so the token is on disk when this returns;
			// storeSubscribedTopics uses apply instead, which writes in the background.
			editor.commit();
		} catch (Exception e) {
			NikoLog.e("PnsSharedPref", "Unable go store FCM ID");
		}
	}

	public static PnsTopic[] getSubscribedTopics(Context context) {
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences
			(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Null both when topics were never stored and after storeSubscribedTopics was given null
		// or an empty array.
		Set<String> stringSet = preferences.getStringSet(key_TOPIC_LIST, null);
		if (stringSet == null)
			return null;
		// Preferences return an unordered set, so the array order need not match the order in
		// which the topics were stored.
		PnsTopic[] topics = new PnsTopic[stringSet.size()];

		int i = 0;
		// Entries that fail to parse are skipped. The array is trimmed to the parsed entries, so
		// skipped entries leave no null slots.
		for (String jsonStr : stringSet) {
			try {
				topics[i] = new PnsTopic(new JSONObject(jsonStr));
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return i == topics.length ? topics : Arrays.copyOf(topics, i);
	}

	public static void storeSubscribedTopics(Context context, PnsTopic[] topics) {
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		Set<String> set = null;
		// A null or empty array stores a null set, which removes the key.
		if (topics != null && topics.length > 0) {
			set = new HashSet<>();
			for (int i = 0; i < topics.length; i++) {
				// Topics with identical JSON collapse into one set entry.
				set.add(topics[i].toJson());
			}
		}
		editor.putStringSet(key_TOPIC_LIST, set);
		editor.apply();
	}

	public static void setShouldBeEnabled(Context context, boolean enableIfPossible){
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(key_SHOULD_BE_ENABLED, enableIfPossible);

		editor.commit();

	}
	/**
	 * Returns true until setShouldBeEnabled(false) has been called.
	 */
	public static boolean getShouldBeEnabled(Context context){
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		return prefs.getBoolean(key_SHOULD_BE_ENABLED, true); // Default = true
	}
}
