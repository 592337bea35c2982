package be.quanovik.homecontrol.energy;

/**
 * Otto event that asks the local command service to give up the reply line it is reading.
 */
public class CancelLineEvent {
}
