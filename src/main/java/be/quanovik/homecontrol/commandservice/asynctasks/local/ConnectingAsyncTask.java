/*
 * Opens a socket to an address on a background thread through LocalCommandUtils.connect, then on
 * the UI thread passes the socket to onConnected or calls onConnectingFailed when the connect gave
 * null. A cancelled task calls neither.
 */
package be.quanovik.homecontrol.commandservice.asynctasks.local;

import android.os.AsyncTask;

import be.quanovik.homecontrol.commandservice.utils.LocalCommandUtils;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ConnectingAsyncTask extends AsyncTask<InetAddress, Void, Socket>
{

	private final OnConnectingListener listener;

	public ConnectingAsyncTask(final OnConnectingListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Socket doInBackground(InetAddress... params)
	{
		// Only the first address passed to execute is used.
		Socket connectedToInetAddress = LocalCommandUtils.connect(params[0]);

		// If task is cancelled while doing background work, the socket should close itself
		if (isCancelled() && connectedToInetAddress != null)
		{
			try
			{
				Log.e("SOCKET", "Socket closed");
				connectedToInetAddress.close();
			}
			catch (IOException e)
			{
				Log.e("SOCKET", "IOException");
				e.printStackTrace();
			}
		}
		return connectedToInetAddress;
	}

	@Override
	protected void onPostExecute(Socket connectedSocket)
	{
		// A null listener or a cancelled task gets no callback at all.
		if (listener == null || isCancelled()) return;

		if (connectedSocket != null)
		{
			Log.e("SOCKET-IN", "Socket opened");
			listener.onConnected(connectedSocket);
		}
		else
		{
			NikoLog.d("SOCKET-IN", "Socket failed to open");
			listener.onConnectingFailed();
		}
	}

	public interface OnConnectingListener
	{

		void onConnected(Socket socket);

		void onConnectingFailed();
	}
}
