package be.quanovik.homecontrol.models;

import be.quanovik.homecontrol.utils.Log;

import java.net.InetAddress;

public class HomeControlSystem
{

	// Constants
	private static final byte	DISCOVERINGRESPONSESIMULATOR	= 0x33;
	private static final byte	DISCOVERINGRESPONSENETWORK		= 0xe;
	private static final byte	DISCOVERINGRESPONSESUCCESS		= 0x44;

	// Fields
	private boolean				network;
	private String				serial;
	private InetAddress			ipAddress;
	private int					type;
	private int					extendedType;

	public HomeControlSystem(boolean _network, String _serial, InetAddress _ipAddress, int _type, int _extendedType)
	{
		network = _network;
		serial = _serial;
		ipAddress = _ipAddress;
		type = _type;
		extendedType = _extendedType;
	}

	/**
	 * -1 marks type and extended type as not reported, as for type 14 answers.
	 */
	public HomeControlSystem(boolean _network, String _serial, InetAddress _ipAddress)
	{
		this(_network, _serial, _ipAddress, -1, -1);
	}

	/**
	 * Creates a new instance of the HomeControlSystem class using a byte array
	 * as input
	 * 
	 * @param answer The byte array answer
	 * @param type The message type (14 or 17)
	 * @return A HomeControlSystem if the byte array is valid, else null
	 * @throws Exception in case of a successful response with an unsupported extended type
	 */
	public static HomeControlSystem fromByteArray(byte[] answer, int type) throws Exception
	{
		// Every answer is logged before any check, including ones rejected below.
		StringBuffer s = new StringBuffer(answer.length);
		for (int i = 0; i < answer.length; i++)
		{
			s.append(String.valueOf(answer[i]) + ";");
		}

		Log.d("DISCOVERING", type + ": " + s.toString());

		// Expected layout: byte 0 is the success marker and byte 1 is network or simulator. Bytes
		// 2-5 are the serial and bytes 6-9 the IPv4 address. For type 17, bytes 14-16 are
		// controller type, state and extended type. A shorter answer throws
		// ArrayIndexOutOfBoundsException.
		if (type != 14 && type != 17)
		{
			return null;
		}

		// Validate if the packet is a successful discovering response
		if (answer[0] != DISCOVERINGRESPONSESUCCESS)
		{
			return null;
		}

		// Validate if the packet is sent by an actual controller
		// (network/simulator)

		boolean network;
		switch (answer[1])
		{
			case DISCOVERINGRESPONSENETWORK:
				network = true;
				break;
			case DISCOVERINGRESPONSESIMULATOR:
				network = false;
				break;
			default:
				return null;
		}

		String serial;
		StringBuilder serialSB = new StringBuilder();
		for (int i = 2; i < 6; ++i)
		{
			if (i > 2)
			{
				serialSB.append(".");
			}
			// Masking reads the byte as unsigned, so -64 prints as 192.
			serialSB.append(answer[i] & 0xFF);
		}
		serial = serialSB.toString();

		InetAddress ipAddress;
		StringBuilder ipAddressSB = new StringBuilder();
		for (int i = 6; i < 10; ++i)
		{
			if (i > 6)
			{
				ipAddressSB.append(".");
			}
			ipAddressSB.append(answer[i] & 0xFF);
		}
		
		try {
			// A dotted-decimal literal is parsed without a name lookup. Any failure yields null
			// rather than an exception.
			ipAddress = InetAddress.getByName(ipAddressSB.toString());
		} catch (Exception e) {
			return null;
		}

		if (type == 17)
		{
			// These bytes stay signed, so values of 128 and up become negative and fail the checks
			// below.
			int controllerType = (int) answer[14];
			int controllerState = (int) answer[15];
			int controllerExtendedType = (int) answer[16];

			if (controllerType < 1 || (controllerExtendedType != 1 && controllerExtendedType != 3)
					|| controllerState < 1)
			{
				// Extended type 2 is not supported
				if (controllerExtendedType == 2)
				{
					// Unlike other rejections, this throws, so callers can tell extended type 2
					// apart from an invalid answer.
					throw new Exception("Invalid extended type");
				}

				return null;
			}

			return new HomeControlSystem(network, serial, ipAddress, controllerType, controllerExtendedType);
		}
		else
		{
			return new HomeControlSystem(network, serial, ipAddress);
		}
	}

	public boolean isNetwork()
	{
		return network;
	}

	public String getSerial()
	{
		return serial;
	}

	public InetAddress getIpAddress()
	{
		return ipAddress;
	}

	@Override
	public String toString()
	{
		return "DiscoveringAnswer(" + "network=" + network + ";" + "serial=" + serial + ";" + "ipAddress="
				+ ipAddress.toString() + ")";
	}

}
