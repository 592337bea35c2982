/*
 * Checked exception for a command timeout that always carries the same fixed message, so callers
 * must catch or declare it.
 */
package be.quanovik.homecontrol.commandservice.exceptions;

/**
 * When a command times out
 */
public class CommandTimeoutException extends Exception {

	private static final long serialVersionUID = -7363168304741862194L;

	public CommandTimeoutException(){
        super("timeout has passed");
    }
}
