package be.quanovik.homecontrol.upgrade.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import be.quanovik.homecontrol.utils.Log;

/**
 * Keeps upgrade bookkeeping in one private preferences file named "upgrade". It holds the last
 * saved version code and name, plus the applied and forced-silent flags.
 */
public class VersionSaver {

    private static final String TAG = "VersionSaver";

    protected static final String PREF_TAG = "upgrade";

    protected static final String UPGRADE_APPLIED_KEY = "applied";
    protected static final String UPGRADE_FORCED_SILENT_KEY = "forced_silent";

    protected static final String UPGRADE_PREV_VERSION_CODE_KEY = "prev_version_code";
    protected static final String UPGRADE_PREV_VERSION_NAME_KEY = "prev_version_name";

    protected static VersionSaver mInstance;

    protected Context mContext;

    protected VersionSaver(Context context) {
        mContext = context;
    }

    public static VersionSaver getInstance(Context context) {
        // Lazily creates one shared instance. The context from the first call is kept, and
        // contexts passed on later calls are ignored.
        if (mInstance == null)
            mInstance = new VersionSaver(context);
        return mInstance;
    }

    /* Determines the shared preferences to be used for this class */
    protected SharedPreferences getUpgradeSharedPreferences() {
        if (mContext == null)
            return null;

        // MODE_MULTI_PROCESS exists only from Honeycomb on, so older releases open the file with
        // MODE_PRIVATE alone.
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mode |= Context.MODE_MULTI_PROCESS;
        return mContext.getSharedPreferences(PREF_TAG, mode);
    }

    /* Save current version name and code to be used in later app runs */
    public void saveCurrentVersion() {
        // Code and name are committed separately, code first, as two independent writes.
        Log.d(TAG,"saveCurrentVersion()");
        PackageInfo packageInfo = getCurrentPackageInfo();
        if (packageInfo == null) {
            Log.w(TAG,"packageInfo null, save failed");
            return;
        }
        saveVersionCode(packageInfo.versionCode);
        saveVersionName(packageInfo.versionName);
    }

    protected void saveVersionName(String name) {
        Log.d(TAG,"saveVersionName(): " + name);
        SharedPreferences preferences = getUpgradeSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(UPGRADE_PREV_VERSION_NAME_KEY, name);
        // commit() writes synchronously, so the value is persisted by the time this returns.
        editor.commit();
    }

    /* Get the last saved version name of this app */
    public String getLastSavedVersionName() {
        Log.d(TAG,"getLastSavedVersionName()");
        SharedPreferences preferences = getUpgradeSharedPreferences();
        // Returns null when no name has ever been saved.
        return preferences.getString(UPGRADE_PREV_VERSION_NAME_KEY, null);
    }

    protected void saveVersionCode(int code) {
        Log.d(TAG,"saveVersionCode(): " + code);
        SharedPreferences preferences = getUpgradeSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(UPGRADE_PREV_VERSION_CODE_KEY, code);
        editor.commit();
    }

    /* Get the last saved version code of this app, or -1 if none was saved */
    public int getLastSavedVersionCode() {
        Log.d(TAG,"getLastSavedVersionCode()");
        SharedPreferences preferences = getUpgradeSharedPreferences();
        // The key is absent after a fresh install or cleared app data, and then this returns -1.
        return preferences.getInt(UPGRADE_PREV_VERSION_CODE_KEY, -1);
    }

    /* Set/unset whether the current app version is upgraded or not */
    public void setUpgradeApplied(boolean upgrade) {
        Log.d(TAG,"setUpgradeApplied(): " + upgrade);
        SharedPreferences preferences = getUpgradeSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UPGRADE_APPLIED_KEY, upgrade);
        editor.commit();
    }

    /* Get whether this version of the app is upgraded or not */
    public boolean wasUpgradeApplied() {
        Log.d(TAG,"wasUpgradeApplied()");
        SharedPreferences preferences = getUpgradeSharedPreferences();
        // An absent flag reads as false, so a fresh install counts as not upgraded.
        return preferences.getBoolean(UPGRADE_APPLIED_KEY, false);
    }

    /* Set whether the current app version must run in silent mode or not */
    public void setUpgradeForcedSilent(boolean silent) {
        Log.d(TAG,"setUpgradeForcedSilent(): " + silent);
        SharedPreferences preferences = getUpgradeSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UPGRADE_FORCED_SILENT_KEY, silent);
        editor.commit();
    }

    /* Get whether the app is running in silent mode or not */
    public boolean isUpgradeForcedSilent() {
        Log.d(TAG,"isUpgradeForcedSilent()");
        SharedPreferences preferences = getUpgradeSharedPreferences();
        // An absent flag reads as false, so silent mode is off until explicitly set.
        return preferences.getBoolean(UPGRADE_FORCED_SILENT_KEY, false);
    }

    /* Get the current package info */
    public PackageInfo getCurrentPackageInfo() {
        PackageInfo info = null;
        PackageManager manager = mContext.getPackageManager();
        try {
            // Flags 0 requests only the basic fields, which include versionCode and versionName.
            // On NameNotFoundException the result stays null.
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

}
