/*
 * Turns PubNub subscription callbacks into calls on the RemoteCommandService that created it. A
 * connect marks the service CONNECTED, posts sync progress and starts the sync; a disconnect hands
 * over to the service's disconnect handling; reconnects and errors are only logged. Each received
 * message is a JSONObject whose "payload" string holds JSON with a "data" JSON string and a
 * "correlation_id". Command replies go into the service's blocking map, where the thread waiting
 * in executeCommand takes them. Events are handed to handleEvent as Gson objects.
 */
package be.quanovik.homecontrol.commandservice.service;

import be.quanovik.homecontrol.utils.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubCallback extends Callback {

    private final RemoteCommandService commandService;

    public PubnubCallback(RemoteCommandService commandService) {
        this.commandService = commandService;
    }

    @Override
    public void connectCallback(String channel, Object message) {
        commandService.setStatus(AbstractCommandService.Status.CONNECTED);
        commandService.updateProgress(false);
        commandService.onPubnubConnected();
    }

    @Override
    public void disconnectCallback(String channel, Object message) {
        Log.d(RemoteCommandService.TAG, "DISCONNECT on channel:" + channel
                + " : " + message.getClass()
                + " : " + message.toString());
        commandService.onPubnubDisconnected();
    }

    @Override
    public void reconnectCallback(String channel, Object message) {
        Log.d(RemoteCommandService.TAG, "RECONNECT on channel:" + channel
                + " : " + message.getClass()
                + " : " + message.toString());
    }

    @Override
    public void successCallback(String channel, Object message) {
        String correlationId = null;
        JSONObject payload = null;
        JSONObject dataContent = null;
        try {
            // optString yields "" for a missing payload, and parsing "" throws JSONException, so
            // payload stays null and the service is reset below.
            payload = new JSONObject(((JSONObject) message).optString("payload"));
            dataContent = new JSONObject(payload.getString("data"));
            correlationId = payload.getString("correlation_id");
        } catch (JSONException e) {
            // ignore
        }
        // A parse failure of payload or data resets the service, which unsubscribes from PubNub
        // and clears pending replies.
        if (payload != null && dataContent != null) {
            Log.d("SOCKET-IN", dataContent.toString());
            // A "cmd" key marks a reply to a published command and is checked first; data with
            // neither "cmd" nor "event" is dropped.
            if (dataContent.has("cmd")) {
                commandService.blockingMap.put(correlationId, dataContent.toString());
            } else if (dataContent.has("event")) {
                //Send the event to the handleEvent() method
                final JsonParser parser = new JsonParser();
                JsonObject deviceEvent = parser.parse(dataContent.toString()).getAsJsonObject();
                commandService.handleEvent(deviceEvent);
            }
        } else {
            //Fout
            commandService.resetService();
        }
    }

    @Override
    public void errorCallback(String channel, PubnubError error) {
        Log.d(RemoteCommandService.TAG, "ERROR on channel " + channel + " : " + error.toString());
    }
}
