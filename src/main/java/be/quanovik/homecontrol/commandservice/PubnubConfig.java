/*
 * Holds the PubNub publish, subscribe and auth keys, the command and event channel names, an
 * expiry time and the given system id, all final and read from a JSON document by the fromJSON
 * factories. createPubnub then builds a client from these keys and the origin setting in app
 * resources.
 */
package be.quanovik.homecontrol.commandservice;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.R;

import com.pubnub.api.Pubnub;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubConfig
{

	public final String publishKey;
	public final String subscribeKey;
	public final String authenticationKey;
	public final String cmdChannel;
	public final String eventChannel;
	public final long expirationDate;
	public final int nhcID;

	private PubnubConfig(String publishKey, String subscribeKey, String authenticationKey, String cmdChannel, String eventChannel, String expirationDate, int nhcID)
	{
		this.publishKey = publishKey;
		this.subscribeKey = subscribeKey;
		this.authenticationKey = authenticationKey;
		this.cmdChannel = cmdChannel;
		this.eventChannel = eventChannel;
		// Joda-Time parses the text as an ISO-8601 instant into epoch milliseconds; text it cannot
		// parse makes the constructor throw.
		this.expirationDate = new DateTime(expirationDate).getMillis();
		this.nhcID = nhcID;
	}

	public Pubnub createPubnub()
	{
		Pubnub pubnub = new Pubnub(publishKey, subscribeKey, true);
		// The service's address is a setting, host.domain[:port] (the library's own is pubsub.pubnub.com).
		String origin = Application.getContext().getString(R.string.pubnub_origin);
		pubnub.setCacheBusting(false);
		// The setting is split at its first dot: the text before it becomes the origin and
		// everything after, including any port, becomes the domain.
		pubnub.setOrigin(origin.substring(0, origin.indexOf('.')));
		pubnub.setDomain(origin.substring(origin.indexOf('.') + 1));
		pubnub.setAuthKey(authenticationKey);
		return pubnub;
	}

	public static PubnubConfig fromJSON(final String data, int nhcID) throws JSONException
	{
		// Throws JSONException when the text is not a JSON object.
		return fromJSON(new JSONObject(data), nhcID);
	}

	public static PubnubConfig fromJSON(final JSONObject json, int nhcID)
	{
		// optString yields an empty string for a missing key, so absent keys do not throw here.
		final String publishKey = json.optString("PublishKey");
		final String subscribeKey = json.optString("SubscribeKey");
		final String authenticationKey = json.optString("AuthenticationKey");
		final JSONObject channels = json.optJSONObject("Channels");
		final String cmdChannel = channels.optString("command");
		final String eventChannel = channels.optString("event");
		final String expirationDate = json.optString("ExpirationDateInUtc");

		return new PubnubConfig(publishKey, subscribeKey, authenticationKey, cmdChannel, eventChannel, expirationDate, nhcID);
	}
}
