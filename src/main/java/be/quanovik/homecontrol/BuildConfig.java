package be.quanovik.homecontrol;

/**
 * Build constants of the phone flavour. The version shown to users comes from the manifest
 * (versionName / versionCode), not from here.
 */
public final class BuildConfig {
    /** Debug build: turns on the verbose socket logging behind Log.canLog(). */
    public static final boolean DEBUG = true;
    /** Touch panel flavour (tabs, Touch1Activity, upgrade) instead of the phone app (drawer). */
    public static final boolean IS_TOUCH = false;
    /** Touch panel model; 3 is the panel with a notification LED. Not a panel here. */
    public static final int TOUCH_ID = 0;
    /** Draws the touch areas of the action controls, for debugging. */
    public static final boolean SHOW_TOUCHAREA = false;

    private BuildConfig() {
    }
}
