/*
 * Base class for commands: each instance takes the next number from a class-wide counter as its
 * ID, carries cancel and silent-cancel flags, and offers empty hooks for before execution and
 * after success or error that subclasses override. Progress reported by a subclass goes to a
 * listener set from outside, and the system serial is read from shared preferences when not yet
 * known. Static helpers turn a command name and a Bundle into the Gson object sent on the wire, or
 * into an org.json envelope for PubNub publishing.
 */
package be.quanovik.homecontrol.commandservice;

import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.google.gson.JsonObject;

import mobi.zennotix.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command
{

	protected String system;

	public final long ID;
	/**
	 * Shared by every subclass, so IDs rise across all command types; the first command created
	 * gets 0.
	 */
	private static long lastID = 0;

	private AbstractCommandService.OnPublishProgressListener onPublishProgressListener;
	private boolean isCancelled;
	private boolean isSilentCancelled = false;

	public Command(final Bundle bundle)
	{
		// The Bundle is not read here; subclasses decide what to take from it.
		ID = lastID++;
	}

	public abstract String getCommand();

	public void setOnPublishProgressListener(final AbstractCommandService.OnPublishProgressListener onPublishProgressListener)
	{
		this.onPublishProgressListener = onPublishProgressListener;
	}

	public boolean isCancelled()
	{
		return isCancelled;
	}

	public boolean isSilentCancelled()
	{
		return isSilentCancelled;
	}

	public void cancel()
	{
		isCancelled = true;
		isSilentCancelled = false;
	}

	/**
	 * Both cancel methods set isCancelled; only the silent flag tells the two kinds apart for
	 * whoever reads them.
	 */
	public void cancelSilent()
	{
		isCancelled = true;
		isSilentCancelled = true;
	}

	public long getTimeout()
	{
		// 120000 ms (two minutes) in remote mode, 5000 ms otherwise.
		return NikoNetworkManager.getInstance().isInRemoteMode() ? 120000 : 5000;
	}

	public void onTaskPreExecute(final Context context)
	{
	}

	@SuppressWarnings("unused")
	public void getCommandParams(final Bundle bundle)
	{
	}

	@SuppressWarnings ("unused")
	public void onTaskPostExecuteWithSuccess(final Context context, final Bundle bundle, final String value)
	{
	}

	@SuppressWarnings ("unused")
	public void onTaskPostExecuteWithError(final Context context, final Bundle bundle, final Exception e)
	{
	}

	protected void publishProgress(final float progress)
	{
		// With no listener set, progress values are dropped.
		if (onPublishProgressListener != null)
		{
			onPublishProgressListener.onPublishProgress(progress);
		}
	}

	/**
	 * If system is still empty, we will try to get it out of SharedPreferences
	 */
	public String getSystem(Context context)
	{
		// Once a non-empty serial is stored it is returned without reading preferences again;
		// while it stays empty, each call with a context reads them again.
		if (StringUtils.isEmpty(system) && null != context)
		{
			// try to get system from sharedPreferences
			system = ResourceUtils.getNhcSharedPreferences(context).getString("nhc_serial", "");
		}

		return system;
	}

	public static final JsonObject getAsJsonObject(final String cmd, final Bundle params)
	{
		final JsonObject result = new JsonObject();
		result.addProperty("cmd", cmd);

		if (null != params)
		{
			for (String key : params.keySet())
			{
				final Object value = params.get(key);
				// Only Integer values stay numeric; all other values go through String.valueOf, so
				// a Bundle of id=5 and on=true gives {"cmd":..., "id":5, "on":"true"} and a null
				// value becomes the text "null".
				if (value instanceof Integer)
				{
					result.addProperty(key, (Integer) value);
				}
				else
				{
					result.addProperty(key, String.valueOf(value));
				}
			}
		}

		return result;
	}

	public static final JSONObject getAsPubnubJsonObject(final String cmd, final Bundle params, final PubnubConfig config, final String correlationId)
	{
		// The command JSON plus CRLF is carried as a plain string inside "data", not as a nested
		// object.
		String data = getAsJsonObject(cmd, params).toString() + "\r\n";

		final JSONObject payload = new JSONObject();
		try
		{
			final JSONObject payloadContent = new JSONObject();
			payloadContent.put("correlation_id", correlationId);
			payloadContent.put("data", data);

			payload.put("auth_key", config.authenticationKey);
			payload.put("id", config.nhcID);
			payload.put("service", "NHC");
			payload.put("payload", payloadContent);
		}
		catch (JSONException e)
		{
			// A JSONException is only printed, and the payload built so far is still returned.
			e.printStackTrace();
		}

		return payload;
	}
}
