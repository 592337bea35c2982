/*
 * Unchecked exception for a failed command, with a default message when no cause text is given, so
 * callers need not declare it.
 */
package be.quanovik.homecontrol.commandservice.exceptions;

/**
 * When a command fails
 */
public class CommandFailedException extends RuntimeException {

	private static final long serialVersionUID = -4311646474592797205L;

	public CommandFailedException(){
        super("command failed for an unknown reason");
    }

    public CommandFailedException(String cause){
        super(cause);
    }
}
