/*
 * Immutable carrier for one count, built by the reader and passed over the Otto bus to whoever
 * shows the progress.
 */
package be.quanovik.homecontrol.energy;

/**
 * Otto event posted while a long reply line is read: the number of characters received of the
 * current line so far.
 */
public class DownloadProgressEvent {

    private final int received;

    public DownloadProgressEvent(int received) {
        this.received = received;
    }

    public int getReceived() {
        return received;
    }
}
