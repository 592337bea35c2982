/*
 * Static client for the push-notification service, sharing one OkHttp client and application token
 * that init sets; init must run before any request. authenticate exchanges credentials for the
 * list of topics, and subscribe and unsubscribe add or remove this device's token for one topic.
 * unsubscribeDevice fetches a secret with the user's credentials, then posts a device-wide
 * unsubscribe. Calls use execute(), which blocks, so they must run off the main thread. I/O and
 * JSON failures come back as false or an empty array, and successes call the matching PnsTopic
 * hook.
 */
package be.quanovik.homecontrol.pns.model;

import android.content.Context;
import android.util.Log;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FifthplayPNSApi {

	private static final String TAG = "FifthplayPNSApi";
	private static OkHttpClient sClient;
	private static String APPLICATION_TOKEN;

	public static void init(Context context){
		try {
			// If the resource lookup throws, an empty token is used instead of failing init.
			APPLICATION_TOKEN = context.getString(R.string.fifthplay_pns_token);
		} catch (Exception e) {
			APPLICATION_TOKEN = "";
		}
		sClient = new OkHttpClient.Builder()
			.addInterceptor(chain -> {

				NikoLog.d(Topic.NETWORK, TAG, "-------------------");
				Request request = chain.request();

				long t1 = System.nanoTime();
				// The logged copy of the headers drops authorization and application; the request
				// that is sent still carries them.
				NikoLog.d(Topic.NETWORK, TAG, String.format("Sending request %s on %s%n%s\n---", request.url(), chain.connection(), request.headers().newBuilder().removeAll("authorization").removeAll("application").build()));

				Response response = chain.proceed(request);

				long t2 = System.nanoTime();
				// Converts nanoseconds to milliseconds: 12,500,000 ns prints as 12.5ms.
				NikoLog.d(Topic.NETWORK, TAG, String.format("Received response for %s in %.1fms%n%s\n-------------------", response.request().url(), (t2 - t1) / 1e6d, response.headers()));

				return response;
			})
			.build();

	}

	/*
* Get all topics from PNS
* application (header): the application token
* authorization (header): the credentials to authorize access
*/
	public static PnsTopic[] authenticate(Context context, String base64Cred) {
		// The application header comes straight from resources, not from APPLICATION_TOKEN, so
		// this call needs init only for sClient.
		Request request = new Request.Builder()
			.url(context.getString(R.string.fifthplay_pns_auth))
			.get()
			.addHeader("application", context.getString(R.string.fifthplay_pns_token))
			.addHeader("authorization", "Basic " + base64Cred)
			.build();
		Response response = null;

		PnsTopic[] pnsTopics = new PnsTopic[0];
		try {
			NikoLog.d(Topic.NETWORK, TAG, request + "");
			response = sClient.newCall(request).execute();
			String str = response.body().string();
			NikoLog.d(Topic.NETWORK, TAG, response + "\t" + str);
			// Expects a JSON array whose first object holds a Topics array; each entry becomes one
			// PnsTopic, in order.
			JSONArray jsonArray = new JSONArray(str).getJSONObject(0).getJSONArray("Topics");
			MemoryLogging.getInstance().logRemote("Got PNS topic:" + jsonArray.toString());
			pnsTopics = new PnsTopic[jsonArray.length()];

			for (int i = 0; i < pnsTopics.length; i++) {
				pnsTopics[i] = new PnsTopic(jsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			pnsTopics = new PnsTopic[0]; // in case one of the JSONObjects fails
		} catch (IOException e) {
			// An I/O failure happens before the array is replaced, so the empty array created
			// above is returned.
			MemoryLogging.getInstance().logRemoteError("GetPnsTopic exception: " + e.toString());
			e.printStackTrace();
		} finally { //clean up
			// Closing the body releases the connection back to the client.
			if (response != null) {
				response.body().close();
			}
		}
		return pnsTopics;
	}

	public static boolean subscribe(Context context, PnsTopic pnsTopic, String token) {
		MediaType mediaType = MediaType.parse("application/json");
		MemoryLogging.getInstance().logRemote("PNS Subscribing to " + pnsTopic);

		/* Device registration body:
		Platform: the push service name (GCM)
		DeviceId: the device token
		Service: the project name (NHC)
		Topic: the topic name
		Secret: the topic secret
		*/
		RequestBody body = RequestBody.create(mediaType, "{\n" +
			"\"Platform\": \"GCM\",\n" +
			"\"DeviceId\": \"" + token + "\",\n" +
			"\"Service\": \"NHC\",\n" +
			"\"Topic\": \"" + pnsTopic.name + "\",\n" +
			"\"Secret\": \"" + pnsTopic.secret + "\"\n" +
			"}");
		Request request = new Request.Builder()
			.url(context.getString(R.string.fifthplay_pns_subscribe))
			.post(body)
			.addHeader("content-type", "application/json")
			.build();
		Response response = null;

		// Only an exact 200 counts as success. Any other status, including other 2xx codes,
		// returns false and leaves stored topics untouched.
		boolean succes = false;
		try {
			response = sClient.newCall(request).execute();
			succes = response.code() == 200;

			if (succes) {
				// PnsTopic records the subscription only after the service has accepted it.
				PnsTopic.onSubscribe(pnsTopic);
				Log.d("NikoFcmService", "Successfully registered to " + pnsTopic.name);
			}
		} catch (IOException e) {
			e.printStackTrace();
			MemoryLogging.getInstance().logRemoteError("Subscribe exception: " + e.toString());
		} finally {
			//clean up
			if (response != null) {
				response.body().close();
			}
		}
		return succes;
	}

	public static boolean unsubscribeDevice(Context context) {
		// Step one uses the stored user credentials; step two identifies the device by the token
		// saved in PnsSharedPref.
		String credential = RemoteCommandUtils.getBase64Cred(context);
		String fcmToken = PnsSharedPref.getFcmToken(context);

		// fetch the secret needed to unsubscribe the device
		MediaType mediaType = MediaType.parse("application/octet-stream");
		Request request = new Request.Builder()
			.url(context.getString(R.string.fifthplay_token_unsubscribe))
			.get()
			.addHeader("authorization", "Basic " + credential)
			.addHeader("application", APPLICATION_TOKEN)
			.addHeader("content-type", "application/json")
			.build();
		Response response;
		// Stays null if the request fails, the body is not JSON or Token is absent; each of these
		// ends the method with false before step two.
		String token = null;
		try {
			response = sClient.newCall(request).execute();
			String str = response.body().string();
			JSONObject jsonObject = new JSONObject(str);

			token = jsonObject.getString("Token");
		} catch (IOException e) {
			MemoryLogging.getInstance().logRemoteError("Unsubscribe device exception: " + e.toString());
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// unregister in Fifthplay Cloud
		if (token == null)
			return false;

		mediaType = MediaType.parse("application/json");
		// Device-wide body: no Topic or Service field, only the device token, the platform and the
		// fetched secret.
		JSONObject jsonBodyObj = new JSONObject();
		try {
			jsonBodyObj.put("DeviceId", fcmToken);
			jsonBodyObj.put("Platform", "GCM");
			jsonBodyObj.put("Secret", token);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		RequestBody body = RequestBody.create(mediaType, jsonBodyObj.toString());
		request = new Request.Builder()
			.url(context.getString(R.string.fifthplay_unsubscribe))
			.post(body)
			.addHeader("content-type", "application/json")
			.build();
		try {
			response = sClient.newCall(request).execute();
			boolean success = response.code() == 200;
			MemoryLogging.getInstance().logRemote("Unsubscribe device");

			// On a 200, PnsTopic drops every stored subscription.
			if (success) {
				PnsTopic.onUnsubscribeAll();
			}
			return success;
		} catch (IOException e) {
			MemoryLogging.getInstance().logRemoteError("Unsubscribe device exception: " + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	public static boolean unsubscribe(Context context, PnsTopic pnsTopic, String deviceId) {
		MediaType mediaType = MediaType.parse("application/json");
		RequestBody body = RequestBody.create(mediaType, "{\n" +
			"\"Platform\": \"GCM\",\n" +
			"\"DeviceId\": \"" + deviceId + "\",\n" +
			"\"Service\": \"NHC\",\n" +
			"\"Topic\": \"" + pnsTopic.name + "\",\n" +
			"\"Secret\": \"" + pnsTopic.secret + "\"\n" +
			"}");
		Request request = new Request.Builder()
			.url(context.getString(R.string.fifthplay_pns_unsubscribe))
			.post(body)
			.addHeader("content-type", "application/json")
			.build();
		Response response = null;

		boolean succes = false;
		try {
			NikoLog.d(Topic.NETWORK, TAG, request + "");
			response = sClient.newCall(request).execute();
			// The body is read only for logging; success still depends on the status code alone.
			String str = response.body().string();
			NikoLog.d(Topic.NETWORK, TAG, response + "\t" + str);

			succes = response.code() == 200;

			if (succes) {
				PnsTopic.onUnsubscribe(pnsTopic);
				Log.d("NikoFcmService", "Successfully unregistered to " + pnsTopic.name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//clean up
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		return succes;
	}

	public static boolean unsubscribeTopic(Context context, PnsTopic pnsTopic) {
		// Identifies the device by the token saved through storeFcmToken; it may be null when none
		// was stored.
		String fcmToken = PnsSharedPref.getFcmToken(context);
		return unsubscribe(context, pnsTopic, fcmToken);
	}

}
