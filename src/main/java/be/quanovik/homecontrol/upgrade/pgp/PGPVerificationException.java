/*
 * Checked exception offering the four usual Exception constructors, each passing its message and
 * cause straight to the superclass.
 */
package be.quanovik.homecontrol.upgrade.pgp;

public class PGPVerificationException extends Exception {

    public PGPVerificationException() {
    }

    public PGPVerificationException(String detailMessage) {
        super(detailMessage);
    }

    public PGPVerificationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PGPVerificationException(Throwable throwable) {
        super(throwable);
    }
}
