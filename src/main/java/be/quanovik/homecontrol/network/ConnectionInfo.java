/*
 * Holds an immutable snapshot of the active network: a type code, a display name and a quality
 * from 0 to MAX_QUALITY. Equality checks type and name only, so copy(int) gives an equal snapshot
 * that carries a new quality.
 */
package be.quanovik.homecontrol.network;

import android.net.ConnectivityManager;

public class ConnectionInfo {
	public static final int MAX_QUALITY = 5;
	public static final int NONE = -1;
	public static final int MOBILE = 0;
	public static final int WIFI = 1;
	public static final int ETHERNET = ConnectivityManager.TYPE_ETHERNET;
	public static final int WIFI_SIGNAL_LEVEL_POOR = 1;
	/**
	 * Six levels give qualities 0 to 5, which matches MAX_QUALITY.
	 */
	public static final int WIFI_SIGNAL_LEVELS = 6;
	public final int TYPE;
	public final int QUALITY;
	public final String NAME;

	public ConnectionInfo(int type, String name, int quality){
		TYPE = type;
		// A null name becomes empty, so NAME is never null.
		NAME = name == null ? "" : name;
		QUALITY = quality;
	}

	@Override
	public String toString() {
		return "ConnectionInfo{" +
			"TYPE=" + TYPE +
			", QUALITY=" + QUALITY +
			", NAME='" + NAME + '\'' +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConnectionInfo that = (ConnectionInfo) o;

		if (TYPE != that.TYPE) return false;
		return NAME != null ? NAME.equals(that.NAME) : that.NAME == null;

	}

	public ConnectionInfo copy(){
		return new ConnectionInfo(TYPE, NAME, QUALITY);
	}

	public ConnectionInfo copy(int quality){
		return new ConnectionInfo(TYPE, NAME, quality);
	}
}
