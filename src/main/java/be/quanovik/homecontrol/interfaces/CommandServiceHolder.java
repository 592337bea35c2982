/*
 * Declares what an object must offer to connect to a chosen command service type, report
 * connection problems to registered holder listeners, and forward messenger listener registration
 * to the underlying command service messenger.
 */
package be.quanovik.homecontrol.interfaces;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;

public interface CommandServiceHolder extends CommandServiceMessenger.CommandServiceMessengerWrapper {

	/**
	 * Register your CommandServiceHolderListener
	 */
	void registerCommandServiceHolderListener(CommandServiceHolderListener listener);
	/**
	 * Unregister your CommandServiceHolderListener
	 */
	void unregisterCommandServiceHolderListener(CommandServiceHolderListener listener);

	/**
	 * Connect to the supplied commandservice.
	 */
	void connectToCommandService(Class<? extends AbstractCommandService> aClass);

	/**
	 * Resets the CommandServiceHolder.
	 */
	void reset();

	/**
	 * The currently used CommandService type.
	 */
	Class<? extends AbstractCommandService> getConnectedCommandService();

	/************************************************************************************************************
	 * COMMANDSERVICEMESSENGER wrapper
	 ************************************************************************************************************/
	void registerCommandServiceMessengerListener(CommandServiceMessenger.CommandServiceMessengerListener listener, boolean resend);
	/**
	 * Counterpart of the two-argument register method above; callers should pass the same listener
	 * instance they registered.
	 */
	void unregisterCommandServiceMessengerListener(CommandServiceMessenger.CommandServiceMessengerListener listener);

}
