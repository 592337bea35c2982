/*
 * Looks for a system on the local network by sending a one-byte 'D' UDP broadcast to port 10000 on
 * each address of each connected interface and waiting for a reply of up to 17 bytes, which
 * HomeControlSystem.fromByteArray parses. The first parsed system is returned; otherwise up to
 * three rounds run, and each failed round publishes progress, which reaches the listener as
 * onDiscoveryTimeout. onPostExecute then reports the incompatibility, the system found, or
 * failure.
 */
package be.quanovik.homecontrol.commandservice.asynctasks.local;

import android.net.TrafficStats;
import android.os.AsyncTask;

import be.quanovik.homecontrol.models.HomeControlSystem;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.NetworkUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.List;

/**
 * AsyncTask for discovering home control systems on the local network
 */
public class DiscoveringAsyncTask extends AsyncTask<Void, Void, HomeControlSystem>
{

	public static final String DISCOVERINGTAG = "DISCOVERING";
	private static final char DISCOVERINGCHARACTER = 'D';
	/**
	 * Counts rounds, starting at 1, so only the second and third rounds log a retry line.
	 */
	protected int mRetryCounter = 0;
	private final OnDiscoveringListener listener;

	/**
	 * Set when a reply cannot be parsed; it is checked before cancellation when results are
	 * reported.
	 */
	private boolean mCocoIncompat;

	public DiscoveringAsyncTask(final OnDiscoveringListener listener)
	{
		this.listener = listener;
		this.mCocoIncompat = false;
	}

	@Override
	protected HomeControlSystem doInBackground(Void... params)
	{
		DatagramSocket udpSocket = null;
		for (int connectionAttempt = 0; connectionAttempt < 3; ++connectionAttempt)
		{
			try
			{
				++mRetryCounter;
				if (mRetryCounter != 1)
				{
					ConnectivityLogger.logLine("LOCAL_DISCOVERY", "RETRY STEP " + mRetryCounter + "/3");
				}

				byte[] msg = {DISCOVERINGCHARACTER};

				DatagramPacket dgram;

				List<NetworkInterface> interfaces = NetworkUtils.getConnectedNetworkInterfaces();
				NikoLog.d(DISCOVERINGTAG, "Interface count: " + interfaces.size());
				for (NetworkInterface netInterface : interfaces)
				{
					NikoLog.d(DISCOVERINGTAG, "Interface name: " + netInterface.getName());
					NikoLog.d(DISCOVERINGTAG, "Interface address count: " + netInterface.getInterfaceAddresses().size());
					if (isCancelled()) return null;
					for (InterfaceAddress ifAddress : netInterface.getInterfaceAddresses())
					{
						NikoLog.d(DISCOVERINGTAG, "Interface address: " + ifAddress.getAddress().toString());
						if (isCancelled()) return null;

						InetAddress bcastAdr = ifAddress.getBroadcast();
						// Addresses without a broadcast address, such as IPv6 ones, are skipped.
						if (bcastAdr == null)
						{
							continue; // no broadcast address
						}

						// Tag all the upcoming sockets for analyzing the network stats
						TrafficStats.setThreadStatsTag(12345);

						dgram = new DatagramPacket(msg, 0, 1, bcastAdr, 10000);
						// A new socket is made per broadcast address; it is closed after the reply
						// loop, and the finally block closes the last one if an exception skipped
						// that.
						udpSocket = new DatagramSocket();
						udpSocket.setBroadcast(true);
						// A silent network makes receive throw after 5000 ms; the outer catch then
						// ends the whole round, so later interfaces are not tried in that round.
						udpSocket.setSoTimeout(5000);
						Log.d(DISCOVERINGTAG, "Send discovery package to " + bcastAdr.toString() + " via interface " + netInterface.getDisplayName());
						udpSocket.send(dgram);

						byte[] receiveByteMessage = new byte[17];
						DatagramPacket receivePacket = new DatagramPacket(receiveByteMessage, 0, 17);
						HomeControlSystem system = null;
						boolean systemFound = false;
						// Replies that parse to null are skipped and reading goes on, each receive
						// having its own timeout; cancellation is checked only between receives.
						while (systemFound == false && !isCancelled())
						{
							udpSocket.receive(receivePacket);
							try
							{
								system = HomeControlSystem.fromByteArray(receivePacket.getData(), receivePacket.getLength());
								systemFound = system != null;
							}
							catch (Exception e)
							{
								// A reply that throws while parsing stops discovery at once, with
								// no further rounds.
								mCocoIncompat = true;
								return null;
							}
						}

						udpSocket.close();

						if (null != system)
						{
							Log.i(DISCOVERINGTAG, "System discovered: " + system.toString());
							return system;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Logged only; the round counts as failed and the next one starts.
				Log.e(DiscoveringAsyncTask.class.getSimpleName(), e.getMessage(), e);
			}
			finally
			{
				// Always close the socket!
				if (udpSocket != null)
				{
					udpSocket.close();
				}
			}
			ConnectivityLogger.logLine("LOCAL_DISCOVERY", "RETRY STEP " + mRetryCounter + "/3 FAILED");
			// Runs after the third round as well, so a full failure gives onDiscoveryTimeout three
			// times before onDiscoveringFailed.
			publishProgress();
		}

		// If we don't return earlier, nothing was discovered
		return null;
	}

	@Override
	protected void onPostExecute(HomeControlSystem homeControlSystem)
	{
		// With no listener the result is dropped.
		if (listener == null) return;
		if (mCocoIncompat)
		{
			listener.onCocoIncompatibility();
		}
		else if (!isCancelled())
		{
			if (homeControlSystem != null)
			{
				listener.onDiscovered(homeControlSystem);
			}
			else
			{
				listener.onDiscoveringFailed();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);
		if (listener != null)
		{
			listener.onDiscoveryTimeout();
		}
	}

	public interface OnDiscoveringListener
	{

		void onDiscovered(final HomeControlSystem system);

		void onDiscoveringFailed();

		void onDiscoveryTimeout();

		void onCocoIncompatibility();
	}
}
