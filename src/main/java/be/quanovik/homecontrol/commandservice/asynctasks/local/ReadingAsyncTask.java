package be.quanovik.homecontrol.commandservice.asynctasks.local;

import android.os.AsyncTask;

import be.quanovik.homecontrol.energy.DownloadProgressEvent;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;

public class ReadingAsyncTask extends AsyncTask<Void, JsonElement, Void>
{

	private final BufferedReader in;
	private final OnReadingListener listener;
	private final JsonParser jsonParser = new JsonParser();

	private volatile boolean mCancelled = false;

	public ReadingAsyncTask(final BufferedReader in, final OnReadingListener listener)
	{
		this.in = in;
		this.listener = listener;

		// Paired with the unregister in onPostExecute.
		BusProvider.getBus().register(this);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// JSON responses are always sent on one line, so we read until we get to the end of the line
			StringBuilder response = new StringBuilder();
			int count;
			// number of characters received for the current line
			int received = 0;
			// Reads one char at a time. End of stream or an exception ends the task, which then
			// reports onConnectionLost.
			while ((count = in.read()) != -1) // If we reach the end of the stream (-1), the socket has died
			{
				if (isCancelled()) return null;
				char current = (char) count;

				if (Log.canLog() && response.length() == 0)
					Log.d("SOCKET-IN", "Receiving new data!");
				response = response.append(current);
				received++;

				// Counts chars of the current line only: at 2048 chars it logs "2KB" and posts a
				// progress event of 2048.
				if (received % 1024 == 0)
				{
					Log.d("SOCKET-IN", "Received " + (received / 1024) + "KB");
					DownloadProgressEvent event = new DownloadProgressEvent(received);
					BusProvider.getBus().post(event);
				}

				// Set by cancelLine from another thread. When the line ends, it is dropped
				// without parsing and reading goes on with the next line.
				if (mCancelled && current == '\n')
				{
					// Throw away data on the socket
					mCancelled = false;
					response = new StringBuilder();
					received = 0;
					continue;
				}

				if (current == '\n')
				{
					final String responseString = response.toString();
					if (Log.canLog())
					{
						Log.d("SOCKET-IN", "Received " + responseString.length() + " bytes");
						Log.d("SOCKET-IN", responseString);
					}

					try
					{
						JsonElement result = jsonParser.parse(responseString);
						publishProgress(result);
					}
					catch (Exception e)
					{
						// We do not want to return, a wrongly formatted response might crash this thread -> so log it
						Log.e("SOCKET-IN", e.getClass().getSimpleName() + ": " + e.getMessage());
						e.printStackTrace();
					}
					// Reset after every line, whether it parsed or not.
					response = new StringBuilder();
					received = 0;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SOCKET-IN", e.getClass().getSimpleName() + ": " + e.getMessage());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		Log.e("SOCKET-IN", "ReadingAsyncTask done");
		super.onPostExecute(aVoid);

		BusProvider.getBus().unregister(this);

		// Runs after every normal finish, including end of stream and a read error.
		if (listener != null)
			listener.onConnectionLost();
	}

	/**
	 * Tell this task to only read the next line, but trow it away by not parsing it (e.g. when doing chunked transfer)
	 */
	public void cancelLine()
	{
		mCancelled = true;
	}

	@Override
	protected void onCancelled()
	{
		Log.e("SOCKET-IN", "ReadingAsyncTask cancelled");
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Void aVoid)
	{
		Log.e("SOCKET-IN", "ReadingAsyncTask cancelled");
		super.onCancelled(aVoid);
	}

	@Override
	protected void onProgressUpdate(JsonElement... values)
	{
		// Lines parsed after cancellation are not delivered.
		if (listener == null || isCancelled()) return;

		JsonElement json = values[0];
		if (json != null)
		{
			listener.onDataReceived(json);
		}
	}

	public interface OnReadingListener
	{

		void onDataReceived(JsonElement response);

		void onConnectionLost();
	}
}
