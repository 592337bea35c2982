/*
 * Immutable progress event carrying a step count and a done flag. The expected total is one static
 * field shared by every instance, so setsTotal must be called before listeners read getTotal.
 */
package be.quanovik.homecontrol.commandservice.events;

public class SyncProgress {

    public final boolean isDone;
    public final int progress;
    private static int sTotal;

    public SyncProgress(int progress, boolean isDone) {
        this.progress = progress;
        this.isDone = isDone;
    }

    public static int getTotal() {
        return sTotal;
    }

    public static void setsTotal(int sTotal) {
        SyncProgress.sTotal = sTotal;
    }

    @Override
    public String toString() {
        return "SyncProgress{" +
                "isDone=" + isDone +
                ", progress=" + progress +
                '}';
    }
}
