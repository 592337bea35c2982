/*
 * Stores the energy channels of the current system from a JSON array response. Each element is
 * parsed into one reused EnergyChannel, whose system is set once before the loop, and all rows are
 * then bulk-inserted through the energy channels content provider.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.models.EnergyChannel;

import com.google.gson.JsonElement;

import java.util.ArrayList;

public class ListEnergyCommand extends JsonCommand {

    public ListEnergyCommand(Bundle data) {
        super(data);
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle data, JsonElement jsonElement) {
        super.onTaskPostExecuteWithSuccess(context, data, jsonElement);

        String system = getSystem(context);

        EnergyChannel energyChannel = new EnergyChannel();
        energyChannel.setSystem(system);

        ArrayList<ContentValues> values = new ArrayList<>();
        // getAsJsonArray throws when the response is not an array. Each row's values are read
        // right after its element is parsed, before the next element overwrites the shared model.
        for (JsonElement energyElement : jsonElement.getAsJsonArray()) {
            energyChannel.constructFromJSON(energyElement);
            values.add(energyChannel.getContentValues());
        }

        ContentValues[] energyValues = new ContentValues[values.size()];
        values.toArray(energyValues);
        context.getContentResolver().bulkInsert(EnergyChannelsContentProvider.CONTENT_URI, energyValues);
    }

    @Override
    public String getCommand() {
        return "listenergy";
    }
}
