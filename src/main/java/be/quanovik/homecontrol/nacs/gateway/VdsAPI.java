/*
 * Queries a VDS device over plain HTTP and turns its JSON replies into app objects. call builds an
 * /api/v1/<path> GET request with query parameters and a Basic Authorization header, then runs it
 * on a one-off executor thread with two-second timeouts. It blocks until the request finishes,
 * parses the body as a JSON object and returns null on any failure. The recording, call-log and
 * version methods each call it with the device address and read the result under an rv object. On
 * failure they differ: recordings and version return null, answered calls an empty or partial
 * list.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.models.VideoRecording;
import be.quanovik.homecontrol.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VdsAPI {

    private static final String TAG = "VdsAPI";
    /**
     * Tag applied to the worker thread's sockets, so its traffic is counted separately in
     * TrafficStats.
     */
    private static final int THREADSTATS_TAG = 10002;

    /**
     * Base64-encoded by call into the Basic Authorization header of every request.
     */
    public static final String USER_CREDENTIALS = "USERNAME:PASSWORD";

    /**
     * A new client and connection manager are built for every request, so connections are never
     * reused between calls.
     */
    private static HttpClient buildHttpClient() {
        BasicHttpParams params = new BasicHttpParams();

        // Number of connections
        int maxConnections = 100;
        ConnManagerParams.setMaxTotalConnections(params, maxConnections);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnections);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        // Time to wait for a pooled connection, in milliseconds; the connect and read timeouts
        // below also use 2000 ms.
        ConnManagerParams.setTimeout(params, 2000);

        // Set up the protocol and charset
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // Connection and socket timeouts
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);

        // Set up the connection manager
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http on port 80 is registered as a scheme; an address with an explicit port still
        // uses that port.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    /**
     * Joins lines with the platform line separator and adds none at the end, so input "a\nb\n"
     * yields "a", a separator, then "b". Returns null if reading fails.
     */
    private static String readAll(InputStream inputStream) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer content = new StringBuffer("");
            boolean first = true;
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    content.append(System.getProperty("line.separator"));
                }
                first = false;
                content.append(line);
            }
            return content.toString();

        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }
    }

    public static JSONObject call(String address, String path, Bundle params) {
        try {
            Uri.Builder uri = new Uri.Builder();
            uri.scheme("http")
                    .authority(address)
                    .appendPath("api")
                    .appendPath("v1")
                    .appendPath(path);

            // authority() encodes its argument, so a host:port value is set again as an already
            // encoded authority to keep the colon intact.
            if (address.contains(":")) {
                uri.encodedAuthority(address);
            }

            // Logged before the query parameters are added, so the logged request does not show
            // them.
            Log.d(TAG, "Request: " + uri.toString());

            if (params != null) {
                // Values are read with getString, so they must be stored as strings; e.g. path
                // video_list with button 3 gives .../api/v1/video_list?button=3.
                for (String key : params.keySet()) {
                    uri.appendQueryParameter(key, params.getString(key));
                }
            }

            String requestAddress = uri.build().toString();

            final HttpGet get = new HttpGet(requestAddress);
            get.addHeader(new BasicHeader("Authorization",
                    "Basic " + Base64.encodeToString(USER_CREDENTIALS.getBytes(), Base64.NO_WRAP)));

            // The request runs on a separate pool thread because Android refuses network I/O on
            // the main thread; shutdown right after lets that thread end once its single task
            // completes.
            ExecutorService executorService = Executors.newFixedThreadPool(2);
            Callable<HttpResponse> networkCallable = () -> {
                HttpResponse response = null;
                try {
                    TrafficStats.setThreadStatsTag(THREADSTATS_TAG);
                    HttpClient client = buildHttpClient();
                    response = client.execute(get);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            };
            FutureTask<HttpResponse> networkTask = new FutureTask<HttpResponse>(networkCallable);
            executorService.execute(networkTask);
            executorService.shutdown();
            // Blocks the caller until the request ends or times out. An IOException inside the
            // task yields a null response; the exception that follows here lands, like any parse
            // failure, in the outer catch and returns null.
            HttpResponse response = networkTask.get();

            InputStream inputStream = response.getEntity().getContent();
            String responseBody = readAll(inputStream);
            Log.d(TAG, "Response: " + responseBody);
            // A body that is not a JSON object throws, which also leads to null.
            return new JSONObject(responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<VideoRecording> videoRecordingList(Vds vds, VdsButton vdsButton) {
        List<VideoRecording> recs = new ArrayList<>();

        Bundle params = new Bundle();
        // Requires a bid with at least one underscore; the part after the first one is sent, e.g.
        // a bid of "x_4" sends button 4.
        params.putString("button", vdsButton.bid.split("_")[1]);

        JSONObject obj = VdsAPI.call(vds.getAddress(), "video_list", params);

        // Null means the request failed or had no rv object, as opposed to an empty list for a
        // device without recordings.
        if (obj == null) {
            return null;
        }
        if (!obj.has("rv")) {
            return null;
        }

        JSONObject rv;
        try {
            // A missing or malformed field in any entry discards the whole list and returns null.
            rv = obj.getJSONObject("rv");
            JSONArray videoArray = rv.getJSONArray("video_list");
            for (int i = 0; i < videoArray.length(); i++) {
                VideoRecording recording = new VideoRecording();
                JSONObject videoObject = videoArray.getJSONObject(i);
                String callId = null;
                if (videoObject.has("call_ids")) {
                    JSONArray callIds = videoObject.getJSONArray("call_ids");
                    if (callIds.length() != 0) {
                        // Only the first call id is used
                        callId = callIds.getString(0);
                    }
                }

                // These two fields come from the button, not from the response.
                recording.setVid(vdsButton.vid);
                recording.setBid(vdsButton.bid);

                recording.setRecordingid(videoObject.getString("id"));
                recording.setDuration(videoObject.getInt("duration"));
                recording.setTime(videoObject.getInt("time"));
                recording.setCallId(callId);
                // New recordings always start as unseen.
                recording.setSeen(false);

                recs.add(recording);
            }
        } catch (JSONException je) {
            return null;
        }

        return recs;

    }

    public static List<String> answeredCalls(Vds vds, VdsButton vdsButton) {
        List<String> ids = new ArrayList<>();

        Bundle params = new Bundle();

        JSONObject obj = VdsAPI.call(vds.getAddress(), "call_log", params);

        // Failures return an empty list, so callers cannot tell them apart from a device with no
        // answered calls.
        if (obj == null || !obj.has("rv")) return ids;
        try {
            JSONObject rv = obj.getJSONObject("rv");
            JSONArray callArray = rv.getJSONArray("call_log");
            for (int i = 0; i < callArray.length(); i++) {
                JSONObject callObject = callArray.getJSONObject(i);
                // Entries without an answered flag count as unanswered.
                if (callObject.has("answered") && callObject.getBoolean("answered")) {
                    ids.add(callObject.getString("id"));
                }
            }
        } catch (JSONException je) {
        }
        // A JSON error stops parsing but keeps the ids collected before it.
        return ids;
    }

    public static String getVersion(Vds vds) {
        String version = null;
        Bundle params = new Bundle();
        JSONObject obj = VdsAPI.call(vds.getAddress(), "get_versions", params);
        // Null covers a failed request, a missing rv object, a missing version_running field and a
        // JSON error alike.
        if (obj == null) return null;
        if (!obj.has("rv")) return null;

        try {
            JSONObject rv = obj.getJSONObject("rv");
            if (rv.has("version_running")) {
                version = rv.getString("version_running");
            }
        } catch (JSONException je) {

        }

        return version;
    }
}
