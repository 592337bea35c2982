/*
 * Keeps the in-memory list of subscribed push notification topics, each a name plus a secret, and
 * mirrors it to shared preferences through PnsSharedPref. loadTopicListFromDisk fills the list
 * from storage. onSubscribe, onUnsubscribe and onUnsubscribeAll each change the list and then
 * write the whole list back, so storage follows every change made through them. The list is static
 * state shared by every caller, and getTopicList hands out a copy of it.
 */
package be.quanovik.homecontrol.pns.model;

import android.content.Context;
import android.util.Log;

import be.quanovik.homecontrol.Application;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification topic
 */
public class PnsTopic {
    private static final String TAG = "PnsTopic";

    public final String name;
    public final String secret;

    private static ArrayList<PnsTopic> sTopicList = new ArrayList<>();

    public PnsTopic(String name, String secret) {
        this.name = name;
        this.secret = secret;
    }

    /**
     * Reads the "Name" and "Secret" keys; getString throws JSONException if either key is missing,
     * so no half-filled topic is built.
     */
    public PnsTopic(JSONObject topicWithSecret) throws JSONException {
        this(topicWithSecret.getString("Name"), topicWithSecret.getString("Secret"));
    }

    /**
     * Writes the same two keys the JSON constructor reads, so the string can be parsed back into
     * an equal topic; returns null if a put fails.
     */
    public String toJson() {
        final JSONObject retval = new JSONObject();
        try {
            retval.put("Name", this.name);
            retval.put("Secret", this.secret);
            return retval.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        PnsTopic topic = (PnsTopic) obj;
        // Two topics are equal only when both name and secret match, with null matching null;
        // onUnsubscribe relies on this to find the entry to remove.
        if (name != null ? !name.equals(topic.name) : topic.name != null) {
            return false;
        }
        return !(secret != null ? !secret.equals(topic.secret) : topic.secret != null);

    }

    /**
     * Return true if we have subscribed to this topic
     */
    public static boolean isSubscibedTopic(String topic) {
        for (int i = 0; i < sTopicList.size(); i++) {
            PnsTopic t = sTopicList.get(i);
            // Every stored name must contain '#', or indexOf returns -1 and substring throws. For
            // example, "Alarm#x" gives "Alarm", which becomes "alarm" on the next line.
            String to = t.name.substring(0, t.name.indexOf("#"));//messages from pns are not identified with secret, so skip secret
            String topicName = to.toLowerCase();
            // The argument is compared as given, so it only matches if the caller passes it in
            // lowercase.
            if (topicName.equals(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the list of subscribed topics
     */
    public static ArrayList<PnsTopic> getTopicList() {
        // A copy, so callers cannot change the shared list.
        return new ArrayList<>(sTopicList);
    }

    /**
     * Clear the list of subscribed topics and store the empty list.
     */
    public static void onUnsubscribeAll() {
        Log.d(TAG, "onUnsubscribeAll: ");
        sTopicList.clear();
        updateSharedPreference();
    }

    /**
     * Load the list of subscribed topics.
     */
    public static void loadTopicListFromDisk(Context context) {
        Log.d(TAG, "loadTopicListFromDisk");
        // Replaces the list instead of clearing it; if nothing is stored, the list stays empty.
        sTopicList = new ArrayList<>();

        PnsTopic[] storedTopics = PnsSharedPref.getSubscribedTopics(context);
        if (storedTopics != null) {
            sTopicList.addAll(Arrays.asList(storedTopics));
        }
        Log.d(TAG, "loadTopicListFromDisk loaded " + sTopicList.size() + " topics");
    }

    /**
     * Appends without a duplicate check, so subscribing to the same topic twice stores it twice.
     */
    static void onSubscribe(PnsTopic topic) {
        Log.d(TAG, "onSubscribe: " + topic.name);
        sTopicList.add(topic);
        updateSharedPreference();
    }

    private static void updateSharedPreference() {
        synchronized (sTopicList) {
            // Copies the list into an array while holding its lock, then stores it using the
            // application context, so callers need no Context.
            PnsTopic[] ts = new PnsTopic[sTopicList.size()];
            for (int i = 0; i < sTopicList.size(); i++) {
                ts[i] = sTopicList.get(i);
            }
            PnsSharedPref.storeSubscribedTopics(Application.getContext(), ts);
        }
    }

    static void onUnsubscribe(PnsTopic topic) {
        Log.d(TAG, "onUnsubscribe: " + topic.name);
        // Removes only the first entry equal in both name and secret.
        sTopicList.remove(topic);
        updateSharedPreference();
    }
}
