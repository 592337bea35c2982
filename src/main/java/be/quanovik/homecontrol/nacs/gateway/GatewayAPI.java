/*
 * Talks to a home gateway over plain HTTP: JSON-RPC 2.0 POSTs to port 15100 for the vds_*
 * operations, GETs for version data, and a bare connection probe for availability. getInstance
 * hands out one shared object, whose constructor loads the saved address from the private
 * "gateway" SharedPreferences file. The address sits in a static field, and changeGatewayAddress
 * clears the cached version whenever it changes. Each vds* method packs its parameters into a
 * Bundle and passes it to call(), which builds the JSON body, runs the POST on a worker thread,
 * waits for it and parses the reply; the vds* method then reads the reply's "result" member.
 * isGatewayAvailable and the version calls block on the network, while isAvailable(),
 * isGatewayAvailableCache() and getVersionInfo() only return values stored by earlier calls.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GatewayAPI
 *
 * - set & get gateway address from SharedPreferences
 * - set & get gateway name from SharedPreferences
 * - check if gateway is available
 * - provide lower level API calls: vdsList, vdsListButtons, vdsButtonDestinationGet/Set, vdsButtonMetadataGet/Set, vdsButtonTextSet, vdsSetName
 * - gateway version info, getVersionInfo();
 *
 */

public class GatewayAPI {
    private static final String TAG = "GatewayAPI";

    /**
     * Passed to TrafficStats.setThreadStatsTag on the threads that make gateway requests here, so
     * their traffic is counted under one tag.
     */
    private static final int THREAD_ID = 10000;

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    protected static GatewayAPI sGatewayAPI;

    /**
     * Static, so every instance shares it; when it is null, call, callVersionApi, callVersionApiV2
     * and isGatewayAvailable skip their request.
     */
    private static String mGatewayAddress; //current gateway address (without port)
    /**
     * Used by call() for JSON-RPC requests and by isGatewayAvailable for its connection probe.
     */
    public static final int mGatewayPort = 15100; //gateway api port
    /**
     * Used only by callVersionApi for the classic version request.
     */
    public static final int mGatewayVersionPort = 16666; //gateway version api port
    public static final String GATEWAY_VERSION_URL = "/lib/json/ampversion.json";
    /**
     * callVersionApiV2 appends this straight after the host with no port, so the request goes to
     * port 80 from the registered http scheme.
     */
    public static final String GATEWAY_VERSION_URL_V2 = "/api/niko/image/version";
    /**
     * Null means not fetched yet or nothing found, so getGatewayVersion asks the gateway again;
     * changeGatewayAddress resets it.
     */
    protected static String mGatewayVersion;
    /**
     * Unlike isAvailableCache, this is set to false when a check starts and by reset(), so it
     * reads false while isGatewayAvailable is still running.
     */
    private boolean isAvailable = false; //false = gateway is offline, true = gateway is online
    private boolean isAvailableCache = false; //result of the last completed isGatewayAvailable() check

    private Context mContext;
    /**
     * Written only by updateVersionInfo; stays null until that succeeds, and a failed update keeps
     * the earlier value.
     */
    private JSONObject mVersionInfo;
    /**
     * Only added to and removed from in this class; addGatewayAvailableListener keeps it free of
     * duplicates.
     */
    protected ArrayList<GatewayAvailableListener> mGatewayAvailableListeners;

    /**
     * Loads the saved address (null if none was stored) and routes it through
     * changeGatewayAddress; unlike setGatewayAddress, no version fetch is started here.
     */
    protected GatewayAPI(Context pContext) {
        mContext = pContext;
        mGatewayAvailableListeners = new ArrayList<>();
        String gwaddress = pContext.getSharedPreferences("gateway", Context.MODE_PRIVATE).getString("address", null);
        NikoLog.d(Topic.NETWORK, TAG, "new GatewayAPI(): gwaddress: " + gwaddress);
        changeGatewayAddress(gwaddress);
    }

    /**
     * The context is used only on the first call; later calls return the same instance and ignore
     * their argument.
     */
    public static GatewayAPI getInstance(Context context) {
        if (sGatewayAPI == null) {
            sGatewayAPI = new GatewayAPI(context);
        }
        return sGatewayAPI;
    }

    /**
     * Set current (new) gateway address and save this address in SharedPreferences
     * Use this when user configures the webapp
     *
     * @param pContext
     * @param pAddress
     */
    public void setGatewayAddress(Context pContext, String pAddress) {
        NikoLog.d(TAG, "Store gateway address: " + pAddress);
        // commit() writes synchronously, so the address is saved before the in-memory change
        // below.
        pContext.getSharedPreferences("gateway", Context.MODE_PRIVATE).edit().putString("address", pAddress).commit();
        changeGatewayAddress(pAddress);
        if (pAddress != null) { //only execute if pAddress is not null
            // getGatewayVersion makes blocking HTTP requests, so it runs on its own thread; it
            // starts after the cache was cleared, so it queries the new address.
            new Thread() {
                @Override
                public void run() {
                    TrafficStats.setThreadStatsTag(THREAD_ID);
                    NikoLog.d(Topic.NETWORK, TAG, "start fetching gateway version ");
                    getGatewayVersion();
                }
            }.start();
        }
    }

    /**
     * Only stored in preferences with no field caching it, so getGatewayName reads it back each
     * time and returns null if it was never set.
     */
    public void setGatewayName(String pName) {
        NikoLog.d(TAG, "Store gateway name: " + pName);
        mContext.getSharedPreferences("gateway", Context.MODE_PRIVATE).edit().putString("name", pName).commit();
    }

    public String getGatewayName() {
        return mContext.getSharedPreferences("gateway", Context.MODE_PRIVATE).getString("name", null);
    }

    /**
     * Always use this method to change the current gateway address !
     *
     * @param pAddress
     */
    protected static void changeGatewayAddress(String pAddress) {
        NikoLog.d(Topic.NETWORK, TAG, "changeGatewayAddress(): " + pAddress);
        mGatewayAddress = pAddress;
        // The cached version belonged to the previous gateway; the next getGatewayVersion call
        // fetches it again.
        mGatewayVersion = null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * setGatewayAddress
     * TEST METHOD, DO NOT USE
     *
     * @param pAddress
     */
    public void setGatewayAddressUnitTest(String pAddress) {
        // Writes the field directly, bypassing changeGatewayAddress, so the cached version is
        // kept.
        mGatewayAddress = pAddress;
    }

    public void setGatewayAvailableUnitTest(boolean pAvailable) {
        // Sets only isAvailable; isGatewayAvailableCache keeps its previous value.
        isAvailable = pAvailable;
    }


    //Use this cached variable as answer for a yes/no question.
    //Since isGatewayAvailable() can take a long time to generate an answer
    public boolean isGatewayAvailableCache() {
        return isAvailableCache;
    }

    public String getGatewayAddress() {
        return mGatewayAddress;
    }

    /**
     * return cached value ( non-blocking )
     *
     * @return true if gateway is online, false otherwise
     */
    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * @return HttpClient that runs on an unsecure connection
     */
    private HttpClient buildHttpClient() {
        // Each call creates a new client with its own connection pool of up to 100 connections;
        // the callers here use each client for a single request.
        BasicHttpParams params = new BasicHttpParams();
        int maxConnections = 100;
        // The 15 s limit applies to getting a connection from the pool, and below to connecting
        // and to socket reads.
        int socketTimeout = 15 * 1000;
        ConnManagerParams.setMaxTotalConnections(params, maxConnections);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));
        ConnManagerParams.setTimeout(params, socketTimeout);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        //add support for http
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered; URLs that name a port, such as :15100, use it
        // instead of the default 80.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        HttpConnectionParams.setConnectionTimeout(params, 15*1000);
        HttpConnectionParams.setSoTimeout(params, 15 * 1000);
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }


    /**
     * Read response body
     *
     * @param in InputStream from response.getEntity().getContent()
     * @return response body as String
     */
    private String readAll(InputStream in) {
        String readLine = null;
        BufferedReader br = null;
        try {
            // InputStreamReader without a charset argument decodes with the platform default
            // charset.
            br = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer("");
            // A separator is added before each line except the first, so there is none at the end:
            // lines "a" and "b" give "a", separator, "b".
            boolean first = true;
            String lineseparator = System.getProperty("line.separator");
            while ((readLine = br.readLine()) != null) {
                if (first) first = false;
                else response.append(lineseparator);
                response.append(readLine);
            }
            Log.d(TAG, "response: " + response.toString());
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the response stream it wraps.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when reading threw, so callers get null instead of a partial body.
        return null;
    }

    /**
     * Execute api-call
     *
     * @param method        api method
     * @param inputbundle
     * @return
     */
    public JSONObject call(String method, Bundle inputbundle) {
        // Without an address no request is sent; callers treat null as no response.
        if (mGatewayAddress == null) {
            NikoLog.w(Topic.NETWORK, TAG, "mGatewayAddress is null, no api call: " + method);
            return null;
        }

        try {
            final JSONObject params = new JSONObject();
            // Converts one level of nesting: a Bundle value becomes a JSONObject of its entries,
            // and anything else is put as is. For example, vid "1" plus a metadata Bundle {k:"v"}
            // becomes {"vid":"1","metadata":{"k":"v"}}; Bundles nested deeper are passed to put
            // unconverted.
            if (inputbundle != null) {
                for (String key : inputbundle.keySet()) {
                    if (inputbundle.get(key) instanceof Bundle) {
                        JSONObject prop = new JSONObject();
                        for (String key2 : inputbundle.getBundle(key).keySet()) {
                            prop.put(key2, inputbundle.getBundle(key).get(key2));
                        }
                        params.put(key, prop);
                    } else {
                        params.put(key, inputbundle.get(key));
                    }
                }
            }

            // Builds the envelope, for example
            // {"jsonrpc":"2.0","method":"vds_list","id":0.42,"params":{}}; the id is a random
            // double, and the reply's id is not compared with it.
            final JSONObject body = new JSONObject();
            body.put("jsonrpc", "2.0");
            body.put("method", method);
            body.put("id", Math.random());
            body.put("params", params);

            final HttpPost get = new HttpPost("http://" + mGatewayAddress + ":" + mGatewayPort);
            AbstractHttpEntity data = new ByteArrayEntity(body.toString().getBytes("UTF8"));
            data.setContentType(new BasicHeader("Content-Type", "application/json"));
            get.setEntity(data);

            Log.d(TAG, "Request:" + get.getRequestLine() + "\n" + body.toString());

            // execute the request on a worker thread and wait for its result
            ExecutorService exec = Executors.newFixedThreadPool(2);
            // An IOException in the worker is swallowed and returns a null response;
            // response.getEntity() below then throws NullPointerException, which the outer catch
            // turns into a null result.
            Callable<HttpResponse> callable = () -> {
                    HttpResponse response = null;
                    try {
                        TrafficStats.setThreadStatsTag(THREAD_ID);
                        response = buildHttpClient().execute(get);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                return response;
            };
            FutureTask<HttpResponse> future = new FutureTask<HttpResponse>(callable);
            exec.execute(future);
            // shutdown lets the submitted task run to completion and then releases the pool's
            // threads; it does not cancel the task.
            exec.shutdown();

            // Blocks the calling thread until the worker returns, which the client's 15 s timeouts
            // bound.
            HttpResponse response = future.get();
            String result = readAll(response.getEntity().getContent());
            Log.d(TAG, "Response: " + result);

            // A body that is not a JSON object throws JSONException, and the catch below turns it
            // into null.
            return new JSONObject(result);
        } catch (Exception e) {
            NikoLog.w(Topic.NETWORK, TAG, "call() " + method + " exception:" + e.getMessage());
        }
        // Every failure path returns null; a reply without a "result" member still comes back as
        // an object, and the callers' getJSON* calls then throw JSONException.
        return null;
    }

    /**
     * List all VDS
     *
     * @return List<Vds>
     */
    public List<Vds> vdsList() {
        // The list is never null: it is empty when the call fails.
        List<Vds> list = new ArrayList<Vds>();
        JSONObject result = call("vds_list", null);
        if (result == null) {
            return list;
        }
        try {
            // A JSONException on any entry stops parsing there, and the entries already parsed are
            // still returned.
            JSONArray arry = result.getJSONArray("result");

            for (int i = 0; i < arry.length(); i++) {
                JSONObject obj = arry.getJSONObject(i);
                Vds vds = new Vds();
                vds.setVid(obj.getString("vid"));
                vds.setName(obj.getString("vname"));
                vds.setButtoncount(obj.getInt("buttoncnt"));
                // When web-address is present it becomes the address, and rtsp-address and
                // ip-address are read as well (parsing stops if either is missing); otherwise
                // ip-address becomes the address.
                if (obj.has("web-address")) {
                    vds.setAddress(obj.getString("web-address"));
                    String rtspAddress = obj.getString("rtsp-address");
                    String ipAddress = obj.getString("ip-address");
                    vds.setRtspAddress(rtspAddress);
                    vds.setIpAddress(ipAddress);
                } else {
                    vds.setAddress(obj.getString("ip-address"));
                }
                vds.setOnline(obj.getBoolean("online"));
                list.add(vds);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Get all buttons for the selected Vds (with vid)
     *
     * @param vds object with VID set
     * @return Vds with set buttons
     */
    public Vds vdsListButtons(Vds vds) {
        // Only the vid of the passed object is sent, so it must be set.
        Bundle bundle = new Bundle();
        bundle.putString("vid", vds.getVid());

        JSONObject result = call("vds_list_buttons", bundle);
        if (result == null) {
            // On no reply the passed object comes back unchanged, buttons included.
            return vds;
        }

        try {

            JSONObject obj = result.getJSONObject("result");
            // Overwrites vid with the reply's value and replaces buttons with a new Vector, so a
            // parse error midway leaves a partial button list on the object.
            vds.setVid(obj.getString("vid"));
            vds.buttons = new Vector<VdsButton>();

            JSONArray arry = obj.getJSONArray("buttons");
            for (int i = 0; i < arry.length(); i++) {
                JSONObject jobj2 = arry.getJSONObject(i);
                VdsButton btn = new VdsButton();
                btn.bid = jobj2.getString("bid");
                btn.vid = vds.getVid();
                btn.bname = jobj2.getString("bname");
                vds.buttons.add(btn);
            }
        } catch (JSONException e) {
            return vds;
        }

        return vds;
    }

    /**
     * Get all buttons with known vid
     *
     * @param vid
     * @return Vds
     */
    public Vds vdsListButtons(String vid) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);

        JSONObject result = call("vds_list_buttons", bundle);
        // Unlike the Vds overload, this returns null both when there is no reply and when parsing
        // fails.
        if (result == null) {
            return null;
        }
        Vds vds = new Vds();
        try {

            JSONObject obj = result.getJSONObject("result");
            vds.setVid(obj.getString("vid"));
            vds.buttons = new Vector<VdsButton>();

            JSONArray arry = obj.getJSONArray("buttons");
            for (int i = 0; i < arry.length(); i++) {
                JSONObject jobj2 = arry.getJSONObject(i);
                VdsButton btn = new VdsButton();
                btn.bid = jobj2.getString("bid");
                // Each button takes the vid argument rather than the vid echoed in the reply.
                btn.vid = vid;
                btn.bname = jobj2.getString("bname");
                vds.buttons.add(btn);
            }
        } catch (JSONException e) {
            return null;
        }

        return vds;
    }

    /**
     * @param vid
     * @param buttonid
     * @return a map of metadata
     */
    public HashMap<String, String> vdsButtonMetadataGet(String vid, String buttonid) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);

        JSONObject result = call("vds_button_metadata_get", bundle);
        // The map is empty when there is no reply; a parse error keeps the keys copied before it.
        HashMap<String, String> l = new HashMap<String, String>();
        if (result == null) {
            Logger.log("vdsButtonMetadataGet - Empty response");
            return l;
        }

        try {

            JSONObject obj = result.getJSONObject("result");
            for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                l.put(key, obj.getString(key));
            }

        } catch (JSONException e) {
        }

        return l;

    }

    /**
     * set metadata for button
     *
     * @param buttonid
     * @param metadata
     */

    public void vdsButtonMetadataSet(String vid, String buttonid, HashMap<String, String> metadata) {
        // A null metadata map throws NullPointerException here; each entry goes into a nested
        // Bundle, which call() turns into the "metadata" JSON object.
        Bundle md = new Bundle();
        for (String key : metadata.keySet()) {
            md.putString(key, metadata.get(key));
        }

        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);
        bundle.putBundle("metadata", md);

        // The reply is ignored, so a failure goes unreported.
        call("vds_button_metadata_set", bundle);
    }

    /**
     * @param vid         vds id
     * @param buttonid    (bid)
     * @param destination (iid)
     * @return true if setting destination was successful, false otherwise (e.g. because of time-out)
     */

    public boolean vdsButtonDestinationSet(String vid, String buttonid, String destination) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);
        bundle.putString("iid", destination);

        // If call returned null, result.has throws NullPointerException and the catch returns
        // false; the result is true only when "result" is the string OK in any letter case.
        JSONObject result = call("vds_button_destination_set", bundle);
        try {
            if (result.has("result")) {
                String r = result.getString("result");
                if ("OK".equalsIgnoreCase(r)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * @param vid         vds id
     * @param buttonid    (bid)
     * @param destination (iid)
     * @return
     */
    public boolean vdsButtonDestinationRemove(String vid, String buttonid, String destination) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);
        bundle.putString("iid", destination);

        // Uses the same check as vdsButtonDestinationSet: true only when "result" reads OK
        // ignoring case, and false for a null reply or any exception.
        JSONObject result = call("vds_button_destination_remove", bundle);
        try {
            if (result.has("result")) {
                String r = result.getString("result");
                if ("OK".equalsIgnoreCase(r)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * @param vid      vds id
     * @param buttonid (bid)
     * @return
     */
    public Vector<String> vdsButtonDestinationGet(String vid, String buttonid) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);

        // Returns null for no reply or a malformed one, and an empty Vector when dest is an empty
        // array.
        JSONObject result = call("vds_button_destination_get", bundle);
        if (result == null) {
            Logger.log("vdsButtonDestinationGet - Empty response");
            return null;
        }
        Vector<String> destinations = new Vector<String>();

        try {
            JSONObject obj = result.getJSONObject("result");
            // Expects {"result":{"dest":[{"iid":"7"},...]}}; that example yields a Vector holding
            // "7".
            JSONArray arrdest = obj.getJSONArray("dest");
            final int len = arrdest.length();
            for (int i = 0; i < len; i++) {
                JSONObject jobj2 = arrdest.getJSONObject(i);
                destinations.add(jobj2.getString("iid"));
            }
        } catch (JSONException e) {
            return null;
        }
        return destinations;

    }

    /**
     * @param vid
     * @param buttonid
     * @param text
     */

    public void vdsButtonTextSet(String vid, String buttonid, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("bid", buttonid);
        bundle.putString("bname", text);
        // Sends the text under bname, the key vds_list_buttons returns names under; the reply is
        // ignored.
        call("vds_button_text_set", bundle);
    }

    /**
     * @param vid
     * @param name
     */

    public void vdsSetName(String vid, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("vid", vid);
        bundle.putString("vname", name);
        // Sends the name under vname, the key vdsList reads names from; the reply is ignored.
        call("vds_set_name", bundle);
    }

    /**
     * Get version from separate api call
     * @return jsonobject
     */
    protected JSONObject callVersionApi() {
        NikoLog.d(Topic.NETWORK, TAG, "callVersionApi()");
        JSONObject obj = null;
        if (mGatewayAddress == null) {
            NikoLog.w(Topic.NETWORK, TAG, "mGatewayAddress is null, no version call!");
            return obj;
        }
        try {
            String sURL = "http://" + mGatewayAddress + ":" + mGatewayVersionPort + GATEWAY_VERSION_URL;
            Log.d(TAG, "address: " + sURL);
            final HttpGet get = new HttpGet(sURL);
            // Runs on the calling thread, unlike call(), and blocks until the reply comes or a
            // timeout fires.
            HttpResponse response = buildHttpClient().execute(get);
            String result = readAll(response.getEntity().getContent());
            Logger.log(result);
            obj = new JSONObject(result);
        } catch (Exception e) {
            NikoLog.w(Topic.NETWORK, TAG, e.getMessage());
        }
        // Null on a missing address, a network error or a body that is not JSON.
        return obj;
    }

    protected JSONObject callVersionApiV2() {
        NikoLog.d(Topic.NETWORK, TAG, "callVersionApiV2()");
        JSONObject obj = null;
        if (mGatewayAddress == null) {
            NikoLog.w(Topic.NETWORK, TAG, "mGatewayAddress is null, no version call!");
            return obj;
        }
        try {
            String sURL = "http://" + mGatewayAddress + GATEWAY_VERSION_URL_V2;
            Log.d(TAG, "address v2: " + sURL);
            final HttpGet get = new HttpGet(sURL);
            HttpResponse response = buildHttpClient().execute(get);
            String result = readAll(response.getEntity().getContent());
            Logger.log(result);
            obj = new JSONObject(result);
        } catch (Exception e) {
            NikoLog.w(Topic.NETWORK, TAG, e.getMessage());
        }
        return obj;
    }

    /**
     * Get version from classic call, falling back to the v2 version call.
     * @return String
     */
    public String getGatewayVersion() {
        NikoLog.d(Topic.NETWORK, TAG, "getGatewayVersion()");
        String result = null;
        // A cached value skips the network; a null result is never cached, so a failed lookup is
        // retried on the next call.
        if (mGatewayVersion != null) {
            NikoLog.d(Topic.NETWORK, TAG, "getGatewayVersion() already fetched, return : " + mGatewayVersion);
            return mGatewayVersion;
        }
        // Tries the classic endpoint first and reads AMPVERSION; the v2 endpoint and its version
        // key are tried only when that produced no string.
        JSONObject obj = callVersionApi();
        if (obj != null) {
            try {
                if (obj.has("AMPVERSION")) {
                    result = obj.getString("AMPVERSION");
                }
            } catch (Exception e) {
            }
        }
        if (result == null) {
            obj = callVersionApiV2();
            if (obj != null) {
                try {
                    if (obj.has("version")) {
                        result = obj.getString("version");
                    }
                } catch (Exception e) {
                }
            }
        }
        // Stores whatever was found, which may be null.
        mGatewayVersion = result;
        NikoLog.d(Topic.NETWORK, TAG, "return : " + mGatewayVersion);
        return result;

    }

    /**
     * This method checks if the gateway is available.
     * It opens a connection to the gateway api port and uses the response to check if a gateway is online.
     *
     * A gateway is available when you can successfully open a connection to the gateway.
     * Even if you receive a 404, it's still considered an alive gateway.
     *
     * @return true if a connection to the gateway can be made
     */
    public boolean isGatewayAvailable() {
        NikoLog.d(Topic.NETWORK, TAG, "isGatewayAvailable()");

        // Cleared before the probe, so isAvailable() reads false during the check while
        // isGatewayAvailableCache keeps the previous answer until the end.
        isAvailable = false;

        if (mGatewayAddress != null) {
            try {
                TrafficStats.setThreadStatsTag(THREAD_ID);
                HttpURLConnection conn = (HttpURLConnection) new URL("http://" + mGatewayAddress + ":" + mGatewayPort).openConnection();
                conn.setConnectTimeout(15 * 1000);
                // getInputStream forces the connection and request, and no body is read; only the
                // connect timeout is set, so the read timeout stays at the HttpURLConnection
                // default.
                conn.getInputStream();
                conn.disconnect();

                isAvailable = true;

            } catch (MalformedURLException m) { //error in mGatewayAddress
                // A malformed address counts as offline: isAvailable stays false.
                NikoLog.w(Topic.NETWORK, TAG, m.getMessage());
            } catch (Exception e) { //socketexception/timeout-exception
                NikoLog.w(Topic.NETWORK, TAG, e.getMessage());
                // A SocketException (such as a ConnectException), a timeout or an unknown host
                // counts as offline. Other exceptions, such as an HTTP error status surfacing as an
                // IOException, mean the gateway answered and count as online.
                if (!(e instanceof SocketException) && !(e instanceof SocketTimeoutException)
                        && !(e instanceof UnknownHostException)) {
                    isAvailable = true;
                }
            }
        } else {
            NikoLog.w(Topic.NETWORK, TAG, "isGatewayAvailable() mGatewayAddress is null");
        }
        NikoLog.d(Topic.NETWORK, TAG, "isGatewayAvailable(): " + isAvailable);
        // The cache is written only here, once the check has finished, so it always holds a
        // completed result.
        isAvailableCache = isAvailable;
        return isAvailable;
    }

    /**
     * Retrieve version info json object from gateway.
     */
    public void updateVersionInfo() {
        final HttpGet get = new HttpGet("http://" + mGatewayAddress + ":3579/" + "system");

        get.addHeader("Content-Type", "application/json");
        get.addHeader("Accept", "*/*");
        Log.d(TAG, "getVersionInfo-Request:" + get.getRequestLine());
        try {
            // Blocks the caller; on any failure the catch leaves mVersionInfo at its previous
            // value.
            String result = readAll(buildHttpClient().execute(get).getEntity().getContent());
            Log.d(TAG, "getVersionInfo-Response: " + result);
            mVersionInfo = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns what the last successful updateVersionInfo stored, or null before any; it never
     * fetches.
     */
    public JSONObject getVersionInfo() {
        return mVersionInfo;
    }


    /**
     * Callback that takes the result of an availability check; register it with
     * addGatewayAvailableListener.
     */
    public interface GatewayAvailableListener {
        public void onGatewayAvailable(boolean isAvailable);
    }

    /**
     * Clears only isAvailable; isAvailableCache and the address keep their values.
     */
    public void reset() {
        isAvailable = false;
    }

    public void addGatewayAvailableListener(GatewayAvailableListener pListener) {
        // contains compares with equals, so a listener equal to one already added is not added
        // again.
        if (!mGatewayAvailableListeners.contains(pListener)) {
            mGatewayAvailableListeners.add(pListener);
        }
    }

    public void removeGatewayAvailableListener(GatewayAvailableListener pListener) {
        // Removing a listener that was never added has no effect.
        mGatewayAvailableListeners.remove(pListener);
    }
}
