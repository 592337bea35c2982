package be.quanovik.homecontrol.interfaces;

/**
 * Callback through which a CommandServiceHolder reports failures, one enum value per call.
 */
public interface CommandServiceHolderListener {

	public enum CommandServiceHolderError {
		/**
		 * The user didn't enter any remote login credentials.
		 */
		REMOTE_NO_LOGIN_CREDENTIALS,

		/**
		 * The entered remote login credentials are wrong.
		 */
		REMOTE_WRONG_LOGIN_CREDENTIALS,

		NO_AVAILABLE_CONNECTIONS,

		/**
		 * Failed to discover the gateway.
		 */
		DISCOVERING_FAILS,

		GATEWAY_NOT_AVAILABLE,

		/**
		 * The connection UI should be opened.
		 */
		START_CONNECTION_UI,

	/**
	 * The service failed to retrieve the systeminfo.
	 */
	SYSTEMINFO_FAILED,

	/**
	 * The remote gateway is not connected to the remote server.
	 */
	REMOTE_NHC_OFFLINE,

	/**
	 * The token for the application was invalid.
	 */
	APPLICATION_TOKEN_INVALID,
	/**
	 * These constants are kept together as one group and are used as they stand.
	 */
	NRT_INVALID_GATEWAY, NRT_INVALID_SERVICE, NRT_GATEWAY_OFFLINE,
	NRT_REMOTE_ACCESS_DISABLED, NRT_PUBNUB_GRANT_FAILED,

	/**
	 * Covers failures that match none of the other values.
	 */
	UNKNOWN_ERROR,

	COMMAND_TIMEOUT,

	COCO_FORBIDEN,

	REMOTE_DISABLED;

	}

	void onCommandServiceHolderError(CommandServiceHolderError error);

}
