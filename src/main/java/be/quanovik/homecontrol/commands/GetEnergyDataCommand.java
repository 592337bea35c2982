package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.contentproviders.EnergyDataContentProvider;
import be.quanovik.homecontrol.models.EnergyData;
import be.quanovik.homecontrol.utils.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Command to retrieve energy data for a specific time frame.
 */
public class GetEnergyDataCommand extends JsonCommand {

    /** Parameter indicating the start Timestamp. */
    public static final String PARAM_START = "start";

    /** Parameter indicating the end Timestamp. */
    public static final String PARAM_END = "end";

    /** Parameter indicating the channel ID. */
    public static final String PARAM_CHANNEL = "channel";

    /** Result key holding the channel ID of the returned data. */
    public static final String RESULT_CHANNELID = "channelId";

    /**
     * These stay 0 when their keys are absent, but getCommandParams rejects a bundle missing any
     * of them.
     */
    private int channel;
    private long start;
    private long end;

    /**
     * Constructs a new command using the supplied parameters.
     *
     * @param params The parameters in a Bundle.
     */
    public GetEnergyDataCommand(Bundle params) {
        super(params);

        if (params.containsKey(PARAM_CHANNEL)) {
            channel = params.getInt(PARAM_CHANNEL);
        }

        if (params.containsKey(PARAM_START)) {
            // Parsed as UTC, which matches the sUtcFormatter format used by
            // createEnergyDataBundle.
            start = DateUtils.parseDateUtc(params.getString(PARAM_START));
        }

        if (params.containsKey(PARAM_END)) {
            end = DateUtils.parseDateUtc(params.getString(PARAM_END));
        }
    }

    @Override
    public void getCommandParams(Bundle params) {
        super.getCommandParams(params);

        if (!params.containsKey(PARAM_CHANNEL)) {
            throw new CommandFailedException("PARAM_CHANNEL is missing");
        }

        if (!params.containsKey(PARAM_START)) {
            throw new CommandFailedException("PARAM_START is missing");
        }

        if (!params.containsKey(PARAM_END)) {
            throw new CommandFailedException("PARAM_END is missing");
        }
    }

    @Override
    public String getCommand() {
        return "getenergydata";
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement data) {
        super.onTaskPostExecuteWithSuccess(context, params, data);

        // The channel id is written to the result before the data is checked, so it is present
        // even when the data is rejected.
        params.putInt(RESULT_CHANNELID, this.channel);

        if (data.isJsonArray()) {
            // Cancellation is checked before, during and after the loop. Throwing stops the work,
            // but batches already inserted stay in the database.
            if (isCancelled()) {
                throw new InvalidJsonException("Command is cancelled");
            }

            // The array containing the actual data
            JsonArray array = data.getAsJsonArray();

            // A collection of ContentValues that will be inserted once this
            // arary gets to big
            ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>(100);

            // The original energydata
            EnergyData energyData = new EnergyData();
            energyData.setSystem(getSystem(context));
            energyData.setChannel(channel);

            // Progress is first published once i/size exceeds 0.05. After that, every further 5%
            // step is published.
            float lastData = 0.0f;

            // Number of data elements in this energy channel
            int size = array.size();
            Log.i("ENERGYDATA", "energy data size = " + size);
            // Each element is 10 minutes after the previous one. Element 3 gets start + 1,800,000
            // ms.
            for (int i = 0; i < size; i++) {
                if (isCancelled()) {
                    throw new InvalidJsonException("Command is cancelled");
                }

                // The current JSON element
                JsonElement element = array.get(i);

                // Set the timestamp based on the starttime + 10 minutes per element
                energyData.setTimestamp(start + i * 10 * 60 * 1000L);

                // Set the value
                energyData.setValue(element.getAsInt());

                // Add this energydata object to the content values
                contentValues.add(energyData.getContentValues());
                // Only publish the progress when it changed more than 5% since
                // the last update. This way we don't overload the updates

                float dif = i / (float) size;
                // dif only grows, so this fires roughly every 5% of the elements instead of on
                // each one.
                if (Math.abs(dif - lastData) > 0.05) {
                    publishProgress(dif);
                    lastData = dif;
                }

                // Every 100 elements we insert the data in the databse to not
                // have to big a collection to work with
                if (contentValues.size() >= 100) {
                    // Batches of 100 keep the list small. The list is cleared and reused for the
                    // next batch.
                    ContentValues[] array2 = new ContentValues[contentValues.size()];
                    contentValues.toArray(array2);
                    context.getContentResolver().bulkInsert(EnergyDataContentProvider.CONTENT_URI, array2);
                    contentValues.clear();
                }
            }

            if (isCancelled()) {
                throw new InvalidJsonException("Command is cancelled");
            }

            // Add all the remaining data
            ContentValues[] array2 = new ContentValues[contentValues.size()];
            // This can be an empty array when size is a multiple of 100 or zero.
            contentValues.toArray(array2);
            context.getContentResolver().bulkInsert(EnergyDataContentProvider.CONTENT_URI, array2);
            // The last progress value is always 1.0, even if the loop published nothing.
            publishProgress((float) 1.0);
        } else {
            // Anything other than an array fails the command.
            throw new InvalidJsonException("This is no correct EnergyData json");
        }
    }

    @Override
    public void onTaskPostExecuteWithError(Context context, Bundle params, Exception exception) {
        super.onTaskPostExecuteWithError(context, params, exception);
    }

    /**
     * Create a new Bundle that can be used to construct a new GetEnergyData
     * command.
     *
     * @param channel The channel for the returned data.
     * @param start   The start of the interval.
     * @param end     The end of the interval.
     * @return New bundle of parameters
     */
    public static final Bundle createEnergyDataBundle(int channel, long start, long end) {
        Bundle bundle = new Bundle();

        bundle.putInt(PARAM_CHANNEL, channel);
        // Start and end travel as UTC strings and are parsed back in the constructor.
        bundle.putString(PARAM_START, DateUtils.formatDate(start, DateUtils.sUtcFormatter));
        bundle.putString(PARAM_END, DateUtils.formatDate(end, DateUtils.sUtcFormatter));

        return bundle;
    }
}
