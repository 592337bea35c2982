package be.quanovik.homecontrol.utils.log;

/**
 * Every NikoLog tag starts with one of these names.
 */
public enum Topic {
	UI_UPDATE,
	USER_INPUT,
	DB_WRITE,
	DB_READ,
	ANDROID,
	NETWORK,
	DEFAULT		//default topic used if no topic was specified.
}
