/*
 * Receives a new ConnectionInfo when the connection changes or when Wi-Fi quality changes.
 */
package be.quanovik.homecontrol.network;

public interface ConnectionInfoChangeListener {
	void onConnectionInfoChange(ConnectionInfo connectionInfo);
	void onWifiQualityChange(ConnectionInfo connectionInfo);
}
