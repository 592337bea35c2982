/*
 * Static helpers around the app's content providers. Each query or update is scoped to one system
 * name through a "system = ?" selection argument. The helpers set the is_sending flag on action
 * and thermostat rows, read energy channels, tariffs and week programs into model lists, and count
 * or fetch energy rows over a timestamp range. Methods that return a Cursor leave it open for the
 * caller. The list and count helpers close theirs before returning.
 */
package be.quanovik.homecontrol.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyDataContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.contentproviders.WeekProgramsContentProvider;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.Tariff;
import be.quanovik.homecontrol.models.WeekProgram;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderUtils {

    /**
     * Sets is_sending on the action row matching both actionId and systemName. A row with the same
     * id under another system is left unchanged.
     */
    public static void updateActionSending(Context context, String systemName, int actionId, boolean isSending) {
        ContentValues cv = new ContentValues();
        cv.put("is_sending", isSending);
        context.getContentResolver().update(ActionsContentProvider.CONTENT_URI,
                cv,
                "id = ? AND system = ?",
                new String[]{String.valueOf(actionId), systemName}
        );
    }

    /**
     * Same update as updateActionSending, applied to the thermostat provider and keyed by block
     * id.
     */
    public static void updateThermostatSending(Context context, String systemName, int blockId, boolean isSending) {
        ContentValues cv = new ContentValues();
        cv.put("is_sending", isSending);
        context.getContentResolver().update(ThermoStatsContentProvider.CONTENT_URI,
                cv,
                "id = ? AND system = ?",
                new String[]{String.valueOf(blockId), systemName}
        );
    }

    /**
     * Same is_sending update, applied to the HVAC thermostat provider.
     */
    public static void updateThermostatHVACSending(Context context, String systemName, int blockId, boolean isSending) {
        ContentValues cv = new ContentValues();
        cv.put("is_sending", isSending);
        context.getContentResolver().update(ThermoStatsHVACContentProvider.CONTENT_URI,
                cv,
                "id = ? AND system = ?",
                new String[]{String.valueOf(blockId), systemName}
        );
    }

    /**
     * Returns every column of every energy channel for the system, unsorted. The caller must close
     * the cursor.
     */
    public static Cursor getEnergyChannels(Context context, String systemName) {
        Cursor cursor = context.getContentResolver().query(
                EnergyChannelsContentProvider.CONTENT_URI,
                null, //Columns to return
                "system = ?",
                new String[]{systemName},
                null);

        return cursor;
    }

    /**
     * Uses a moveToFirst/isAfterLast loop, so an empty cursor gives an empty list. The cursor is
     * closed before returning.
     */
    public static List<EnergyChannel> getEnergyChannelsList(Context context, String systemName) {
        List<EnergyChannel> lst = new ArrayList<EnergyChannel>();
        Cursor cursor = getEnergyChannels(context, systemName);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            EnergyChannel ec = new EnergyChannel();
            ec.constructFromCursor(cursor);
            lst.add(ec);
        }
        cursor.close();
        return lst;
    }

    public static List<EnergyChannel> getYieldChannels(Context context, String systemName) {
        // Request solar channels from DB
        List<EnergyChannel> channels = new ArrayList<EnergyChannel>();

        // The channel type is matched by the enum ordinal, so reordering the EnergyMeterType
        // constants changes which rows this selects.
        int meterType = Constants.EnergyMeterType.SOLAR_METER.ordinal();
        String selection = "type = ? AND system = ?";
        String[] selectionArgs = new String[]{String.valueOf(meterType), systemName};

        Cursor cursor = context.getContentResolver().query(
                EnergyChannelsContentProvider.CONTENT_URI,
                null, //Columns to return
                selection,
                selectionArgs,
                null);

        // The do/while loop runs only when moveToFirst succeeds, so no rows gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                EnergyChannel ec = new EnergyChannel();
                ec.constructFromCursor(cursor);
                channels.add(ec);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return channels;
    }

    /**
     * Counts by opening the full row cursor from getEnergyData and reading getCount. A null
     * channel returns 0 without querying.
     */
    public static long getEnergyDataCount(Context context, EnergyChannel ec, long startTimestamp, long endTimestamp, String systemName) {
        if (ec == null) {
            return 0;
        }

        Cursor cursor = getEnergyData(context, ec.getId(), systemName, startTimestamp, endTimestamp);
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts history rows for one channel, period, graph type and system in the half-open range
     * start <= timestamp < end. For example, start=1000 and end=2000 include 1000 and exclude
     * 2000. A null channel returns 0.
     */
    public static long getEnergySamplesCount(Context context, EnergyChannel ec, long startTimestamp, long endTimestamp,
                                             Constants.Period period, Constants.GraphType graphType, String systemName) {
        if (ec == null) {
            return 0;
        }

        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Channel column
        selection.append("channel").append(" = ?");
        selectionArgs.add(String.valueOf(ec.getId()));

        // Start <= TIMESTAMP
        selection.append(" AND ? <= ").append("timestamp");
        selectionArgs.add(String.valueOf(startTimestamp));

        // Timestamp < END
        selection.append(" AND ").append("timestamp").append(" < ?");
        selectionArgs.add(String.valueOf(endTimestamp));

        // Period
        selection.append(" AND ").append("period").append(" = ?");
        // Period and graph type are stored as enum ordinals, so they must match how the rows were
        // written.
        selectionArgs.add(String.valueOf(period.ordinal()));

        // Type
        selection.append(" AND ").append("type").append(" = ?");
        selectionArgs.add(String.valueOf(graphType.ordinal()));

        selection.append(" AND ").append("system").append(" = ?");
        selectionArgs.add(systemName);

        // Asks the provider to do the count and return a single row with a single column.
        String countColumn = "count(*)";

        // Converts the argument list to the array form query expects. The order matches the six
        // placeholders appended above.
        String[] args = new String[selectionArgs.size()];
        selectionArgs.toArray(args);

        Cursor cursor = context.getContentResolver().query(
                EnergyHistoryContentProvider.CONTENT_URI,
                new String[]{countColumn}, //Columns to return
                selection.toString(),
                args,
                null);
        // If the cursor is empty or reading fails, the exception is swallowed and 0 is returned
        // below. The finally block closes the cursor on every path.
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (Exception ex) {
            //Ignore and return 0
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Reads all tariffs for the system into models through constructFromCursor. The cursor is
     * closed before returning.
     */
    public static List<Tariff> getTariffsList(Context context, String systemName) {
        List<Tariff> lst = new ArrayList<Tariff>();
        Cursor cursor = context.getContentResolver().query(
                TariffsContentProvider.CONTENT_URI,
                null, //Columns to return
                "system = ?",
                new String[]{systemName},
                null);

        if (cursor.moveToFirst()) {
            do {
                Tariff t = new Tariff();
                t.constructFromCursor(cursor);
                lst.add(t);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return lst;
    }

    /**
     * Reads all week programs for the system in the same way as getTariffsList.
     */
    public static List<WeekProgram> getWeeekProgramsList(Context context, String systemName) {
        List<WeekProgram> lst = new ArrayList<WeekProgram>();
        Cursor cursor = context.getContentResolver().query(
                WeekProgramsContentProvider.CONTENT_URI,
                null, //Columns to return
                "system = ?",
                new String[]{systemName},
                null);

        if (cursor.moveToFirst()) {
            do {
                WeekProgram wp = new WeekProgram();
                wp.constructFromCursor(cursor);
                lst.add(wp);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return lst;
    }

    /**
     * Selects energy rows for one channel and system with start <= timestamp < end. The returned
     * cursor stays open and must be closed by the caller.
     */
    public static Cursor getEnergyData(Context context, int id, String systemName, long startTimestamp, long endTimestamp) {
        String selection = "? <= timestamp AND timestamp < ? AND channel = ? AND system = ?";
        String[] selectionArgs = new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp), String.valueOf(id), systemName};

        Cursor cursor = context.getContentResolver().query(
                EnergyDataContentProvider.CONTENT_URI,
                null, //Columns to return
                selection,
                selectionArgs,
                null);
        return cursor;
    }
}
