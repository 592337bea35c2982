/*
 * Plain set of registration states with no fields, values or behaviour.
 */
package be.quanovik.homecontrol.nacs.utils;

public enum RegistrationStatus {
    Unknown,
    Disconnected,
    Connecting,
    Connected,
    Error,
    Initialising
}
