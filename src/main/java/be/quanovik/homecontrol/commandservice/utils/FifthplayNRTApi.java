/*
 * Makes two blocking HTTP calls to remote endpoints whose URLs come from string resources, using
 * one shared OkHttp client. init must run first: it loads the application token, builds the client
 * and stores the application context, all in static fields that both request methods read. Each
 * request sends the token and a Basic authorization header. It returns the response body text, or
 * null when the call throws an IOException. A logging interceptor records each request and
 * response with its timing.
 */
package be.quanovik.homecontrol.commandservice.utils;

import android.content.Context;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FifthplayNRTApi {

    /**
     * Sent as the "application" header on every request.
     */
    private static String APPLICATION_TOKEN;
    private static OkHttpClient client;
    private static final String TAG = "FifthplayNRTApi";

    private static Context context;

    public static void init(final Context appContext){

        // If the resource lookup throws, a fallback value is stored so init still goes on to build
        // the client.
        try{
            APPLICATION_TOKEN = appContext.getString(R.string.fifthplay_app_token);
        } catch(Exception e){
            APPLICATION_TOKEN = "";
        }

        client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                NikoLog.d(Topic.NETWORK, TAG, "-------------------");
                Request request = chain.request();

                // Elapsed time is converted from nanoseconds to milliseconds by dividing by 1e6;
                // for example, 2,500,000 ns prints as 2.5ms.
                long t1 = System.nanoTime();
                // only header names are logged, the values carry credentials
                NikoLog.d(Topic.NETWORK, TAG, String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers().names()));
                NikoLog.d(Topic.NETWORK, TAG, "---");
                Response response = chain.proceed(request);

                long t2 = System.nanoTime();
                // Unlike the request line above, response headers are logged with their values.
                NikoLog.d(Topic.NETWORK, TAG, String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
                NikoLog.d(Topic.NETWORK, TAG, "-------------------");
                return response;
            }
        }).build();

        // Stores the application context rather than appContext, so the static field does not keep
        // an Activity alive.
        context = appContext.getApplicationContext();
    }

    public static String requestChannel(String authorization, String gatewayId) {
        // gatewayId is inserted into the JSON text as it is, without quotes, so it must already be
        // a valid JSON value; for example, 42 gives {"GatewayID":42,"Service":"NHC"}.
        String requestBody = "{\"GatewayID\":"+gatewayId+",\"Service\":\"NHC\"}";

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, requestBody);

        // authorization is placed after "Basic ", so callers pass credentials that are already
        // encoded.
        Request request = new Request.Builder()
                .url(context.getString(R.string.fifthplay_name_requestchannel))
                .post(body)
                .addHeader("application", APPLICATION_TOKEN)
                .addHeader("authorization", "Basic " + authorization)
                .addHeader("content-type", "application/json")
                .build();
        Response response = null;
        try {
            // execute blocks the calling thread; on the Android main thread it throws
            // NetworkOnMainThreadException. HTTP error statuses do not throw, so their body is
            // returned just like a success.
            response = client.newCall(request).execute();
            String responseString = response.body().string();
            MemoryLogging.getInstance().logRemote("Request Channel for "+gatewayId);
            return responseString;
        } catch (IOException inE) {
            Log.e(TAG, "doInBackground error: " + inE.toString());
            MemoryLogging.getInstance().logRemoteError("Request Channel exception: " + inE.toString());
        } finally {
            // Closing the body in finally releases the connection even when reading it fails.
            if (response != null) {
                response.body().close();
            }
        }
        // Reached only after an IOException has been caught.
        return null;
    }

    /**
     * Same flow as requestChannel, but as a GET with no body, and the whole response body is also
     * written to the remote memory log.
     */
    public static String getGateways(String authorization) {

        Request request = new Request.Builder()
                .url(context.getString(R.string.fifthplay_name_getgateways))
                .get()
                .addHeader("application", APPLICATION_TOKEN)
                .addHeader("authorization", "Basic " + authorization)
                .addHeader("content-type", "application/json")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            String responseString = response.body().string();
            MemoryLogging.getInstance().logRemote("getGateway: " + responseString);
            return responseString;
        } catch (IOException e) {
            MemoryLogging.getInstance().logRemoteError("GetGateway exception :" + e.toString());
            Log.e(TAG, e.getMessage());
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        return null;
    }


}
