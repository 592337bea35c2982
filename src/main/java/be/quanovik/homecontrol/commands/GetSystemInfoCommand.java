/*
 * Handles the systeminfo response by storing versions, language, currency, units and the last
 * configuration stamp in the app's shared preferences. When that stamp differs from the one kept
 * in the permanent_settings preferences, it starts an application reset. On touch builds it also
 * brings the device time zone, clock and system locale in line with the values the system reports.
 * The static isChanged flag is cleared whenever a command is built and set only when a reset is
 * started, so other code can read it once the response is handled.
 */
package be.quanovik.homecontrol.commands;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.activities.IncomingPushActivity;
import be.quanovik.homecontrol.activities.Touch1Activity;
import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.models.SystemInfo;
import be.quanovik.homecontrol.tasks.ResetApplicationTask;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;

import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for retrieving information about the connected system.
 */
public class GetSystemInfoCommand extends JsonCommand {

    public static boolean isChanged = false;

    /**
     * Constructs a new command using the supplied parameters.
     *
     * @param params The parameters
     */
    public GetSystemInfoCommand(Bundle params) {
        super(params);
        isChanged = false;
    }

    @Override
    public String getCommand() {
        return "systeminfo";
    }

    private static final String TAG = "GetSystemInfoCommand";

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement data) {
        NikoLog.d("GetSystemInfoCommand", "onTaskPostExecuteWithSuccess");
        super.onTaskPostExecuteWithSuccess(context, params, data);
        SharedPreferences.Editor editor = ResourceUtils.getNhcSharedPreferences(context).edit();
        // Stays -1 when the data cannot be parsed as a JSON object, so unparseable data counts as
        // an error; a parsed object without an error key counts as success.
        int error = -1;
        try {
            JSONObject jsonObject = new JSONObject(data.toString());
            error = jsonObject.optInt("error", 0);
        } catch (JSONException e) {
            // do nothing
        }
        if (error != 0) {
            String message = data.toString();
            try {
                // getAsString works only for primitive JSON values; for an object it throws, and
                // the log then keeps the raw JSON text.
                message = data.getAsString();
            } catch (Exception e) {
                // do nothing
            }
            Log.e(TAG, message + " triggered error " + error);
            return;
        }
        SystemInfo info = new SystemInfo();
        info.constructFromJSON(data);
        editor.putString("nhc_swversion", info.getSwVersion());
        editor.putString("nhc_apiversion", info.getApiVersion());
        editor.putString("nhc_language", info.getLanguage());
        editor.putString("nhc_currency", info.getCurrency());
        editor.putString("lastconfig", info.getLastConfig());
        editor.putInt("nhc_units", info.getUnits());
        editor.commit();
        Log.d("Application", "SystemInfo saved");
        SharedPreferences sp = context.getSharedPreferences("permanent_settings", Context.MODE_PRIVATE);
        // Defaults to the new value, so on the first run the comparison is equal and no reset is
        // started.
        String lastConfig = sp.getString("lastconfig", info.getLastConfig());
        // The new stamp is stored before comparing, so the next response is compared against this
        // one.
        context.getSharedPreferences("permanent_settings", Context.MODE_PRIVATE).edit().putString("lastconfig", info.getLastConfig()).commit();
        if (!lastConfig.equalsIgnoreCase(info.getLastConfig())) {
            Log.d("Application", "SystemInfo changed, reset application");
            isChanged = true;
            new ResetApplicationTask(context, null, false, false, false).execute();
        }

        if (BuildConfig.IS_TOUCH) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Time zone and DST arrive in seconds. For example, 3600 and 3600 give 7200000 ms,
            // which formats to 0200 and becomes GMT+0200. A total of -12600 gives -0330, because
            // both parts are formatted as absolute values and the sign is added separately.
            long millis = info.getTimezone() * 1000 + info.getDst() * 1000;
            String hour = String.format("%02d%02d", Math.abs(millis / 3600000L), Math.abs((millis / 60000L) % 60));
            String timeZoneString = millis >= 0 ? ("+" + hour) : ("-" + hour);
            // Compared with the device's raw offset, so the time zone is set only when the two
            // differ.
            if (millis != TimeZone.getDefault().getRawOffset()) {
                try {
                    am.setTimeZone("GMT" + timeZoneString);
                    Log.d("SystemTime", "diff time zone : " + Math.abs(millis - TimeZone.getDefault().getRawOffset()));
                    EnergyLiveBroadcaster.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            long customTime = info.getTimeMillis();
            long differenceTime = Math.abs(customTime - System.currentTimeMillis());
            // Only clock differences above one second are applied to the device.
            if (differenceTime > 1000L) {
                try {
                    am.setTime(customTime);
                    Log.d("SystemTime", "diff time : " + differenceTime);
                    EnergyLiveBroadcaster.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sets the system-wide locale through reflection on ActivityManagerNative, which is
            // not public API. Any failure, such as a missing class or field, is swallowed and the
            // locale stays as it was.
            try {
                String language = info.getLanguage().toLowerCase();
                Locale locale = new Locale(language);
                Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Object activityManager = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
                Object config = activityManager.getClass().getMethod("getConfiguration").invoke(activityManager);
                Locale loc = (Locale) config.getClass().getDeclaredField("locale").get(config);
                if (!locale.equals(loc)) {
                    config.getClass().getDeclaredField("locale").set(config, locale);
                    config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);
                    activityManager.getClass().getMethod("updateConfiguration", Configuration.class).invoke(activityManager, config);
                    // The main touch activity is restarted so it shows the new language, except
                    // while the incoming push screen is showing.
                    if (!IncomingPushActivity.showing) {
                        NikoLog.d("SystemInfoCommand", "Start touch1activity");
                        Intent intent = new Intent(context, Touch1Activity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

    }

}
