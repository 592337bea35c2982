/*
 * Android service whose worker thread hosts the API server: onCreate builds the server, a start
 * intent runs its blocking loop, and onDestroy stops it.
 */
package be.quanovik.homecontrol.upgrade.api.web;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import be.quanovik.homecontrol.utils.Log;

public class ApiWebService extends IntentService {

    private static final String TAG = "ApiWebService";

    private ApiWebServer mServer;

    public ApiWebService() {
        super("ApiWebService");
    }

    /**
     * True from onCreate onward, before any intent has run, until onDestroy stops the server.
     */
    public boolean isWebServerRunning(){
        if(mServer != null){
            return mServer.isRunning();
        }else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating and starting httpService");
        super.onCreate();
        mServer = new ApiWebServer(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying httpService");
        mServer.stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Blocks this intent's worker thread until stopServer is called; further start intents
        // queue behind it.
        mServer.run();
    }
}
