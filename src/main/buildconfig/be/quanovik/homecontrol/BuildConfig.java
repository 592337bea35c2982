package be.quanovik.homecontrol;

/**
 * Build constants of the flavour being built: a template that Maven fills in (pom.xml, properties
 * buildconfig.*; the profile "touch" builds the touch panel). The version shown to users comes
 * from the manifest (versionName / versionCode), not from here.
 */
public final class BuildConfig {
    /** Debug build: turns on the verbose socket logging behind Log.canLog(). */
    public static final boolean DEBUG = true;
    /** Touch panel flavour (tabs, Touch1Activity, upgrade) instead of the phone app (drawer). */
    public static final boolean IS_TOUCH = ${buildconfig.isTouch};
    /** Touch panel model; 3 is the panel with a notification LED; 0 for the phone. */
    public static final int TOUCH_ID = ${buildconfig.touchId};
    /** Draws the touch areas of the action controls, for debugging. */
    public static final boolean SHOW_TOUCHAREA = false;

    private BuildConfig() {
    }
}
