/*
 * Turns a raw response string into a JSON result for a command: it parses the text, and when it is
 * an object whose "cmd" equals getCommand(), hands its "data" element to the overload that
 * subclasses override. Subclasses can no longer override the string version, so every JSON command
 * goes through this check.
 */
package be.quanovik.homecontrol.commandservice;

import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.exceptions.InvalidJsonException;
import be.quanovik.homecontrol.utils.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mobi.zennotix.json.utils.JsonUtils;

public abstract class JsonCommand extends Command
{

	public JsonCommand(Bundle bundle)
	{
		super(bundle);
	}

	@Override
	public final void onTaskPostExecuteWithSuccess(Context context, Bundle bundle, String value)
	{
		JsonElement element = new JsonParser().parse(value);
		// A response that parses to anything but an object is ignored without error.
		if (element.isJsonObject())
		{
			final JsonObject result = element.getAsJsonObject();

			final String cmd = JsonUtils.getString(result, "cmd");
			final JsonElement data = result.get("data");

			if (cmd.equals(getCommand()))
			{
				onTaskPostExecuteWithSuccess(context, bundle, data);
			}
			else
			{
				// A response for a different command is treated as an error, not skipped.
				throw new InvalidJsonException("This is not the correct response.");
			}
		}
	}

	protected void onTaskPostExecuteWithSuccess(Context context, Bundle bundle, JsonElement data)
	{
		// Default handling only logs the data.
		Log.d(getClass().getName(), data.toString());
	}

}
