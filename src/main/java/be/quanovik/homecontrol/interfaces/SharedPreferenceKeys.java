/*
 * Collects the string keys under which the app stores its settings, grouped into general,
 * connection, nacs, push button and energy options. The plain constants are fixed keys. The four
 * static helpers build per-device keys by appending a hyphen and the given id to the matching push
 * button constant, so each device gets its own entry.
 */
package be.quanovik.homecontrol.interfaces;

public class SharedPreferenceKeys {

	/* general options */
	public static final String niko = "niko";
	public static final String niko_tacaccepted = "niko_tacaccepted";

	/* connection options */
	public static final String nhc = "nhc";
	public static final String nhc_ip = "nhc_ip";
	public static final String nhc_currency = "nhc_currency";
	public static final String nhc_units = "nhc_units";
	public static final String nhc_language = "nhc_language";
	/**
	 * The stored key is "lastconfig", without the nhc_ prefix the constant's name suggests;
	 * changing the string would leave values saved under the old key unreachable.
	 */
	public static final String nhc_lastconfig = "lastconfig";
	public static final String nhc_apiversion = "nhc_apiversion";
	public static final String nhc_serial = "nhc_serial";
	public static final String nhc_swversion = "nhc_swversion";

	/* nacs options */
	public static final String nacs = "nacs";
	public static final String nacs_enabled = "nacs_enabled";
	public static final String nacs_gateway_name = "nacs_gateway_name";
	public static final String nacs_gateway_location = "nacs_gateway_location";
	public static final String nacs_ringtone_muted = "nacs_ringtone_muted";
	public static final String nacs_chime_muted = "nacs_chime_muted";
	public static final String nacs_connected_notification_enabled = "nacs_connected_notification_enabled";
	public static final String nacs_disconnected_notification_enabled = "nacs_disconnected_notification_enabled";
	public static final String nacs_ringtone_volume = "nacs_ringtone_volume";
	public static final String nacs_speaker_volume = "nacs_speaker_volume";
	public static final String nacs_selected_chime = "nacs_selected_chime";
	public static final String nacs_enable_answered = "nacs_enable_answered";

	/* Pushbutton options */
	public static final String nacs_pushbutton_subscribed = "nacs_pushbutton_subscribed";
	public static final String nacs_pushbutton_manualaction = "nacs_pushbutton_manualaction";
	public static final String nacs_pushbutton_doorlock = "nacs_pushbutton_doorlock";
	public static final String nacs_pushbutton_ringtone = "nacs_pushbutton_ringtone";

	/* energy options */
	public static final String	nhc_energysplitscreen 	= "energysplitscreen";
	/**
	 * Like nhc_lastconfig, the energy keys store strings without the nhc_ prefix.
	 */
	public static final String 	nhc_energychannel 		= "energychannel";

	/**
	 * For id "front" this returns "nacs_pushbutton_ringtone-front", and a null id gives a key
	 * ending in "-null" through string concatenation. The method shares its name with the
	 * constant, and Java tells them apart by call syntax.
	 */
	public static String nacs_pushbutton_ringtone(String nacsid) {
		return nacs_pushbutton_ringtone + "-" + nacsid;
	}

	public static String nacs_pushbutton_doorlock(String nacsid) {
		return nacs_pushbutton_doorlock + "-" + nacsid;
	}

	public static String nacs_pushbutton_manualaction(String nacsid) {
		return nacs_pushbutton_manualaction + "-" + nacsid;
	}

	public static String nacs_pushbutton_subscribed(String nacsid) {
		return nacs_pushbutton_subscribed + "-" + nacsid;
	}

}
