/*
 * Groups small lookups: the three private SharedPreferences files by name, the current
 * controller's serial read from one of them, a raw JSON resource parsed with Gson, and switch
 * tables that map energy types and thermostat programs to drawable and string resource ids.
 * Nothing here is cached; every call goes back to the Context or its Resources.
 */
package be.quanovik.homecontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.models.ThermostatHVAC;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The app's preference files and the resources that stand for model values.
 */
public class ResourceUtils {

    /** General app settings, e.g. whether the terms and conditions were accepted. */
    public static SharedPreferences getNikoSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app. Android returns the same SharedPreferences
        // instance for the same name within a process, so repeated calls are cheap.
        return context.getSharedPreferences(SharedPreferenceKeys.niko, Context.MODE_PRIVATE);
    }

    /** The current controller (ip, serial, versions, units). */
    public static SharedPreferences getNhcSharedPreferences(Context context) {
        return context.getSharedPreferences(SharedPreferenceKeys.nhc, Context.MODE_PRIVATE);
    }

    /** Access control (intercom) settings. */
    public static SharedPreferences getNacsSharedPreferences(Context context) {
        return context.getSharedPreferences(SharedPreferenceKeys.nacs, Context.MODE_PRIVATE);
    }

    /** Serial of the current controller, "" when none was found yet. */
    public static String getSystem(Context context) {
        // Favorites rows are matched on this serial, so changing the key or the default changes
        // which rows match.
        return getNhcSharedPreferences(context).getString(SharedPreferenceKeys.nhc_serial, "");
    }

    /**
     * Parses a raw JSON resource holding an array (the simulator's data).
     */
    public static JsonArray loadJsonArrayFromResource(Context context, int rawId) {
        // openRawResource throws Resources.NotFoundException for an unknown id, before the try is
        // entered.
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // Gson reads the stream as UTF-8. A syntax error escapes as Gson's unchecked
            // exception, and content that is not an array makes getAsJsonArray throw
            // IllegalStateException.
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
        } catch (IOException e) {
            // The checked read error is wrapped, so callers only ever handle unchecked exceptions.
            throw new IllegalStateException(e);
        } finally {
            try {
                // The stream is closed in every case; an error while closing is dropped because
                // the parse result is already decided.
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static int energyChannelIcon(int energy) {
        // The int is the energy type's ordinal. GAS and WATER get their own icons, and every other
        // type gets the electricity icon.
        switch (Constants.EnergyType.fromOrdinal(energy)) {
            case GAS:
                return R.drawable.energie_panel_icon_gas;
            case WATER:
                return R.drawable.energie_panel_icon_water;
            default:
                return R.drawable.energie_panel_icon_elektriciteit;
        }
    }

    public static int thermostatModeIcon(Thermostat.ThermostatMode mode) {
        // Shorthand for the icon that is not overruled.
        return thermostatModeIcon(mode, false);
    }

    /**
     * Icon of a thermostat program; overruled (temperature set by hand) has its own look. 0 for
     * UNKNOWN.
     */
    public static int thermostatModeIcon(Thermostat.ThermostatMode mode, boolean overruled) {
        // Each program has a plain drawable and an overruled one. UNKNOWN, and any program not
        // listed, falls to default and returns 0, which is never a valid resource id, so callers
        // should check for it.
        switch (mode) {
            case DAY:
                return overruled ? R.drawable.ico_thermostat_day_overruled : R.drawable.ico_thermostat_day;
            case NIGHT:
                return overruled ? R.drawable.ico_thermostat_night_overruled : R.drawable.ico_thermostat_night;
            case ECO:
                return overruled ? R.drawable.ico_thermostat_eco_overruled : R.drawable.ico_thermostat_eco;
            case OFF:
                return overruled ? R.drawable.ico_thermostat_off_overruled : R.drawable.ico_thermostat_off;
            case COOLING:
                return overruled ? R.drawable.ico_thermostat_cooling_overruled : R.drawable.ico_thermostat_cooling;
            case HEATING1:
                return overruled ? R.drawable.ico_thermostat_heating1_overruled : R.drawable.ico_thermostat_heating1;
            case HEATING2:
                return overruled ? R.drawable.ico_thermostat_heating2_overruled : R.drawable.ico_thermostat_heating2;
            case COOLING1:
                return overruled ? R.drawable.ico_thermostat_cooling1_overruled : R.drawable.ico_thermostat_cooling1;
            default:
                return 0;
        }
    }

    /**
     * Name of a thermostat program as a string resource; 0 for UNKNOWN. Needs no Context, since
     * it is read in a static initializer.
     */
    public static int thermostatModeString(Thermostat.ThermostatMode mode) {
        // Covers the same program list as thermostatModeIcon; a new program needs a case in both,
        // or it gets 0 here.
        switch (mode) {
            case DAY:
                return R.string.thermostat_mode_day;
            case NIGHT:
                return R.string.thermostat_mode_night;
            case ECO:
                return R.string.thermostat_mode_eco;
            case OFF:
                return R.string.thermostat_mode_off;
            case COOLING:
                return R.string.thermostat_mode_cooling;
            case HEATING1:
                return R.string.thermostat_mode_heating1;
            case HEATING2:
                return R.string.thermostat_mode_heating2;
            case COOLING1:
                return R.string.thermostat_mode_cooling1;
            default:
                return 0;
        }
    }

    /**
     * Icon of an HVAC thermostat program, overruled or not; 0 for UNKNOWN.
     */
    public static int thermostatHVACModeIcon(ThermostatHVAC.ThermostatHVACMode mode, boolean overruled) {
        // HVAC programs share the day and night drawables with the plain thermostat and add
        // custom, prog1 and prog2.
        switch (mode) {
            case DAY:
                return overruled ? R.drawable.ico_thermostat_day_overruled : R.drawable.ico_thermostat_day;
            case NIGHT:
                return overruled ? R.drawable.ico_thermostat_night_overruled : R.drawable.ico_thermostat_night;
            case CUSTOM:
                return overruled ? R.drawable.ico_thermostat_custom_overruled : R.drawable.ico_thermostat_custom;
            case PROG1:
                return overruled ? R.drawable.ico_thermostat_prog1_overruled : R.drawable.ico_thermostat_prog1;
            case PROG2:
                return overruled ? R.drawable.ico_thermostat_prog2_overruled : R.drawable.ico_thermostat_prog2;
            default:
                return 0;
        }
    }
}
