/*
 * Answers the status request with a JSON snapshot of upgrade progress, read from the shared
 * UpgradeProgressStatusManager and nested under an upgrade_status key.
 */
package be.quanovik.homecontrol.upgrade.api.web;

import android.content.Context;

import be.quanovik.homecontrol.upgrade.api.ApiUpgradeStatus;
import be.quanovik.homecontrol.upgrade.api.UpgradeProgressStatusManager;
import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusCommandHandler implements HttpRequestHandler {

    private static final String TAG = "StatusCommandHandler";
    private Context mContext = null;

    public StatusCommandHandler(Context context){
        mContext = context;
    }

    @Override
    public void handle(HttpRequest request,final HttpResponse response,
                       HttpContext context) throws HttpException, IOException {
        Log.d(TAG, "handle()");
        final UpgradeProgressStatusManager instance = UpgradeProgressStatusManager.getInstance(mContext);
        final ApiUpgradeStatus currentApiStatus = instance.getCurrentApiStatus();
        final JSONObject status = new JSONObject();
        try {
            // getResourceEntryName turns the status's string resource id into the resource's entry
            // name rather than its translated text.
            status.put("step_info", mContext.getResources().getResourceEntryName(currentApiStatus.stringKeyID));
            status.put("step_cur", currentApiStatus.step);
            // Highest step index, one less than the number of ApiUpgradeStatus constants: with
            // eight constants clients see 7.
            status.put("step_max", ApiUpgradeStatus.values().length - 1);
            status.put("glob_progress", instance.getCurrentProgressInPercentage());
            // An empty string when no error has been recorded, so the key is always present.
            status.put("last_error", ((instance.getLastError() != null) ? instance.getLastError().getMessage() : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("upgrade_status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is produced lazily, when HttpService writes the response, by serializing the
        // object built above.
        EntityTemplate body = new EntityTemplate(new ContentProducer() {
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write(responseObject.toString());
                writer.flush();
            }
        });
        response.setHeader("Content-Type", "application/json");
        response.setEntity(body);
    }

    public Context getContext(){
        return mContext;
    }

}
