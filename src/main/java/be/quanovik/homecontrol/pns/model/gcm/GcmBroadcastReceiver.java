package be.quanovik.homecontrol.pns.model.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes each push intent to NikoFcmService, holding a wake lock until the service calls
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that NikoFcmService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                NikoFcmService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Tells the ordered broadcast the intent was handled.
        setResultCode(Activity.RESULT_OK);
    }
}
