package be.quanovik.homecontrol.commandservice.exceptions;

/**
 * When a command receives invalid json
 */
public class InvalidJsonException extends CommandFailedException {

	private static final long serialVersionUID = -7363168355741862194L;

	/**
	 * Extends CommandFailedException, so it is unchecked and caught by handlers of that type.
	 */
	public InvalidJsonException(String message) {
		super(message);
	}
}
