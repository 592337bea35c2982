package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mobi.zennotix.json.utils.JsonUtils;

/**
 * Retrieves a list of live data.
 */
public class GetLiveCommand extends JsonCommand {

    /** Parameter indicating the channel ID. */
    public static final String PARAM_CHANNEL = "channel";

    /** Parameter that indicates if the request comes from the remote. */
    public static final String PARAM_INREMOTE = "inRemote";

    /** When true, this means that the request comes from the remote. */
    private boolean inRemote = false;

    /**
     * Constructs a new command using the supplied parameters.
     *
     * @param params The parameters
     */
    public GetLiveCommand(Bundle params) {
        super(params);

        // inRemote defaults to false, so the throttle below applies only when it is set
        // explicitly.
        if (params.containsKey(PARAM_INREMOTE)) {
            inRemote = params.getBoolean(PARAM_INREMOTE);
        }
    }

    @Override
    public void getCommandParams(Bundle params) {
        super.getCommandParams(params);

        if (!params.containsKey(PARAM_CHANNEL)) {
            throw new CommandFailedException("PARAM_CHANNEL is missing");
        }
    }

    @Override
    public String getCommand() {
        return "getlive";
    }

    /**
     * Create a Bundle that can be used to construct a GetLiveCommand.
     *
     * @param channel  The channel you want to get the live values of.
     * @param inRemote True if the request is made for the remote application.
     * @return New bundle of parameters
     */
    public static Bundle createGetLiveBundle(int channel, boolean inRemote) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_CHANNEL, channel);
        bundle.putBoolean(PARAM_INREMOTE, inRemote);
        return bundle;
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement data) {
        super.onTaskPostExecuteWithSuccess(context, params, data);
        if (data.isJsonObject()) {
            JsonObject object = data.getAsJsonObject();
            // The channel comes from the response, not from the requested PARAM_CHANNEL.
            int channel = JsonUtils.getInt(object, "channel");
            int value = JsonUtils.getInt(object, "v");
            // The device clock at receipt is used both as the row timestamp and for the throttle.
            long timestamp = System.currentTimeMillis();

            // The last insert time is kept per channel under "last_live_<channel>", with -1 when
            // nothing is stored.
            SharedPreferences prefs = ResourceUtils.getNhcSharedPreferences(context);

            // Timestamp of the last stored live update for this channel
            long lastLive = prefs.getLong("last_live_" + channel, -1);

            // If this request comes from the remote, only proceed when there is
            // no previous request yet or if the previous request was more than
            // 29 seconds before this one.
            if (!inRemote || lastLive == -1 || (timestamp - lastLive) > 29000) {
                // Insert this new live update
                ContentValues values = new ContentValues();
                values.put("channel", channel);
                values.put("value", value);
                values.put("timestamp", timestamp);
                values.put("system", getSystem(context));
                // A single row, inserted through bulkInsert.
                context.getContentResolver().bulkInsert(EnergyLiveContentProvider.CONTENT_URI, new ContentValues[]{values});

                // Commit the new timestamp
                SharedPreferences.Editor editor = prefs.edit();
                // The stored time changes only when a row is inserted. After an insert at t, a
                // remote update at t+20000 is dropped and one at t+30000 is stored.
                editor.putLong("last_live_" + channel, timestamp);
                // commit writes synchronously, so the next response already sees the new time.
                editor.commit();
            }
        }
    }
}
