/*
 * Accepts a remote upgrade request: a POST whose JSON body names a firmware URI on one of two
 * allowed hosts. A valid request broadcasts REMOTE_API_UPGRADE_STARTED and is answered with an
 * empty JSON object. Two seconds later, on the main thread's handler, it asks UpgradeController to
 * download that URI. Every other request gets status 400. isSubnetMatching is a standalone helper
 * that compares the leading octets of dotted IPv4 strings.
 */
package be.quanovik.homecontrol.upgrade.api.web;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCommandHandler implements HttpRequestHandler {

    private final static String TAG = "UpgradeCommandHandler";
    protected final static String URI_JSON_TAG = "firmware_uri";
    /**
     * Weak, so get() returns null once the context has been collected.
     */
    protected WeakReference<Context> mContext;
    protected Handler mHandler;

    public UpgradeCommandHandler(Context context){
        mContext = new WeakReference<Context>(context);
        // A no-argument Handler binds to the looper of the constructing thread. The handler is
        // built from the service's onCreate through ApiWebServer, which is the main thread, so
        // delayed work posted here runs there.
        mHandler = new Handler();
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        Log.d(TAG, "handle()");

        // Never filled, so a successful request is answered with an empty JSON object.
        final JSONObject jsonObject = new JSONObject();
        // ********* POST handling only ********
        boolean isRequestOk = false;
        if(request.getRequestLine().getMethod().equalsIgnoreCase("POST")) {
            Log.d(TAG, "handle POST()");
            // Only entity-enclosing requests are read; any other POST falls through to the 400
            // reply.
            if (request instanceof HttpEntityEnclosingRequest){
                HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
                Log.d(TAG, "content encoding: " + entity.getContentEncoding());
                Log.d(TAG, "content type: " + entity.getContentType());
                // Reads the whole body as a string, using the charset named by the content type or
                // ISO-8859-1 when none is given.
                String content = EntityUtils.toString(entity);
                Log.d(TAG, "content body: " + content);
                // try to decode json
                try{
                    JSONObject body = new JSONObject(content);
                    // A body that is not a JSON object, or that lacks firmware_uri, leaves
                    // isRequestOk false and yields 400.
                    if(body.has(URI_JSON_TAG)){
                        final String url = body.getString(URI_JSON_TAG);
                        Log.d(TAG,"url: "+url);
                        Uri uri = Uri.parse(url);
                        if(uri != null) {
                            if (uri.isAbsolute()) {
                                // The host must equal one of two fixed names exactly, so another
                                // host, or a subdomain of either, gets 400.
                                if ("download.firmware.example".equals(uri.getHost()) || "download.firmware-local.example".equals(uri.getHost())) {
                                    isRequestOk = true;
                                    // The flag is already set, so if the context has been
                                    // collected the method returns without a body or status
                                    // change. The response stays as HttpService created it.
                                    if(mContext.get() == null){
                                        return;
                                    }
                                    UpgradeStateBroadcaster.getInstance(mContext.get()).broadcastStatus(UpgradeStatus.REMOTE_API_UPGRADE_STARTED);
                                    // start the download after a 2 second delay
                                    new Thread("RemoteUpgradeStartedThread") {
                                        @Override
                                        public void run() {
                                            mHandler.postDelayed(() -> {
                                                Log.d(TAG,"sendDownloadIntent: "+url);
                                                UpgradeController.getInstance(mContext.get()).sendDownloadIntent(url);
                                            }, 2000);

                                        }
                                    }.start();
                                } else {
                                    //invalid host
                                    Log.w(TAG,"URL host is not valid!");
                                }
                            } else {
                                //not absolute url
                                Log.w(TAG,"URL is not absolute URL");
                            }
                        } else {
                            //null url
                            Log.w(TAG,"URL is null");
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG,"Wrong json file, object generation failed");
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "handle NOT POST()");
        }
        if(isRequestOk) {
            Log.d(TAG, "isRequestOk, generate response...");
            EntityTemplate body = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(final OutputStream outstream) throws IOException {
                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                    writer.write(jsonObject.toString());
                    writer.flush();
                }
            });
            response.setHeader("Content-Type", "application/json");
            response.setEntity(body);
        } else {
            Log.d(TAG, "isRequestOk false, generate 400...");
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * check if a list of IP are in a same Class depending on the given depth
     *
     * @param depth : 1 for class A, 2 for class B, 3 for class C
     * @param ips : list of ips to check
     * @return true if ips are in the same same class
     * @throws Exception if depth is greater than 4 or no ip is given
     */
    protected boolean isSubnetMatching(int depth, String... ips) throws Exception {
        Log.d(TAG, "isSubnetMatching()");
        // check arguments
        if(depth > 4){ throw new Exception("Deep could be max 4!"); }
        if(ips.length < 1){ throw new Exception("Minimum 1 IP is needed!"); }

        // setup structure
        ArrayList<String[]> lineArrays = new ArrayList<>();
        // Splits each address on dots and requires exactly four parts, returning false otherwise.
        // Trailing empty parts are dropped, so a string ending in a dot also fails.
        for (String ip : ips) {
            String[] tmp = ip.split("\\.");
            if(tmp.length != 4){
                Log.d(TAG, "ip: "+ip+" parts are not 4!");
                return false;
            }
            lineArrays.add(tmp);
            Log.d(TAG, "ip added: "+ip);
        }

        // compare the first "depth" parts of every ip with the first ip
        String subnet = null;
        // Checks that the first depth parts of every address equal those of the first address,
        // compared as strings, so 01 and 1 differ. Two addresses sharing their first two octets
        // but not their third match at depth 2 and fail at depth 3. Depth 0, or a single address,
        // always matches.
        for (int i = 0; i < depth; i++){
            subnet = lineArrays.get(0)[i];
            for (String[] line:lineArrays) {
                if(!line[i].equals(subnet)){
                    return false;
                }
            }
        }

        return true;
    }


}
