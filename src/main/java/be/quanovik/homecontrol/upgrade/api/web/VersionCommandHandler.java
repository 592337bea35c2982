/*
 * Answers the version request with a JSON object holding this app's version, built from the
 * installed package info for the handler's Android context.
 */
package be.quanovik.homecontrol.upgrade.api.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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

public class VersionCommandHandler implements HttpRequestHandler {

    private static final String TAG = "VersionCommandHandler";

    private Context context = null;

    public VersionCommandHandler(Context context){
        this.context = context;
    }

    @Override
    public void handle(HttpRequest request,
                       final HttpResponse response, HttpContext context) throws HttpException,
            IOException {
        Log.d(TAG, "handle()");
        // The handle parameter named context is the HTTP context and shadows the field, so
        // this.context is needed to reach the Android one.
        PackageManager manager = this.context.getPackageManager();
        PackageInfo info = null;
        final JSONObject jsonObject = new JSONObject();
        try {
            // If the lookup throws NameNotFoundException, the version key is omitted and the
            // client receives an empty JSON object.
            info = manager.getPackageInfo(this.context.getPackageName(), 0);
            try {
                // The lowercased versionName, a dot, then versionCode: name X.Y-Beta with code 12
                // gives x.y-beta.12.
                String rev = info.versionName.toLowerCase()+"."+info.versionCode;
                jsonObject.put("version", rev);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException e2) {
        }

        EntityTemplate body = new EntityTemplate(new ContentProducer() {
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write(jsonObject.toString());
                writer.flush();
            }
        });
        // Set explicitly because the template entity carries no content type, and the
        // ResponseContent interceptor only adds one when the entity has it.
        response.setHeader("Content-Type", "application/json");
        response.setEntity(body);
    }

    public Context getContext(){
        return context;
    }

}
