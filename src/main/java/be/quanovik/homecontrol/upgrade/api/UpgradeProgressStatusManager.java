/*
 * Holds the shared upgrade progress state as a lazily created single instance: a progress value on
 * a 0–400 scale, the current ApiUpgradeStatus step and the last error status. Setters store values
 * unchecked and getters return them as stored.
 */
package be.quanovik.homecontrol.upgrade.api;

import android.content.Context;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;

public class UpgradeProgressStatusManager {

    public static final int PROGRESSBAR_MAX = 400;
    public static final int STEP_START_VALUE = 10;


    /**
     * There are five constants; dropping STEP_0 leaves 4, so the step bases are 0, 100, 200 and
     * 300.
     */
    public static final int STEP_COUNT = ApiUpgradeStatus.values().length - 1; // -1 => Begin state

    public static final int STEP1_BASE_VALUE = 0;
    public static final int STEP2_BASE_VALUE = PROGRESSBAR_MAX / STEP_COUNT;
    public static final int STEP3_BASE_VALUE = STEP2_BASE_VALUE * 2;
    public static final int STEP4_BASE_VALUE = STEP2_BASE_VALUE * 3;

    protected static UpgradeProgressStatusManager mInstance;

    protected int mCurrentProgress;

    /**
     * Starts at not-started until a caller sets a step.
     */
    protected ApiUpgradeStatus mCurrentStatus = ApiUpgradeStatus.STEP_0_NOT_STARTED;
    /** Error tracking **/
    protected UpgradeStatus lastError;

    protected Context mContext;

    protected UpgradeProgressStatusManager(Context context) {
        mContext = context;
    }

    public UpgradeStatus getLastError() {
        return lastError;
    }

    public void setLastError(UpgradeStatus lastError) {
        this.lastError = lastError;
    }

    public static UpgradeProgressStatusManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpgradeProgressStatusManager(context);
        }

        return mInstance;
    }


    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    public int getCurrentProgressInPercentage() {
        // Integer division by 4 matches PROGRESSBAR_MAX of 400; for example, 250 gives 62.
        return mCurrentProgress / 4;
    }

    /**
     * Not clamped: values outside 0–400 are stored as given.
     */
    public void setCurrentProgress(int value) {
        this.mCurrentProgress = value;
    }

    public ApiUpgradeStatus getCurrentApiStatus() {
        return mCurrentStatus;
    }

    public void setCurrentApiStatus(ApiUpgradeStatus status) {
        this.mCurrentStatus = status;
    }
    
}
