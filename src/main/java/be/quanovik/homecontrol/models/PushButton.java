/*
 * Extends Action with per-button settings (ringtone, door lock, manual action and a subscription
 * flag) that are kept in SharedPreferences rather than in the object's own storage. After either
 * construction path, the settings are loaded under keys built from id, a dash and system. The
 * setters change only memory until saveMetadata writes all four values back.
 */
package be.quanovik.homecontrol.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.google.gson.JsonElement;

public class PushButton extends Action{

    /**
     * Needed by loadMetadata and saveMetadata to reach the preferences; held for the object's
     * lifetime.
     */
    private Context mContext;
    private int mRingtone;
    private int mDoorlock;
    private int mManualAction;
    private boolean mSubscribed;

    public PushButton(Context context)
    {
        mContext = context;
    }

    @Override
    public void constructFromCursor(Cursor cursor) {
        super.constructFromCursor(cursor);

        loadMetadata();
    }

    @Override
    public void constructFromJSON(JsonElement jsonElement) {
        super.constructFromJSON(jsonElement);

        loadMetadata();
    }

    private void loadMetadata(){
        // Runs after the superclass construction step, so the keys use id and system as that step
        // left them; missing keys give -1 for the three ints and false for the subscription.
        SharedPreferences sharedPreferences = ResourceUtils.getNacsSharedPreferences(mContext);

        mRingtone = sharedPreferences.getInt(SharedPreferenceKeys.nacs_pushbutton_ringtone(id+"-"+system), -1);
        mDoorlock = sharedPreferences.getInt(SharedPreferenceKeys.nacs_pushbutton_doorlock(id+"-"+system), -1);
        mManualAction = sharedPreferences.getInt(SharedPreferenceKeys.nacs_pushbutton_manualaction(id+"-"+system), -1);
        mSubscribed = sharedPreferences.getBoolean(SharedPreferenceKeys.nacs_pushbutton_subscribed(id + "-" + system), false);
    }

    public void saveMetadata(){
        SharedPreferences sharedPreferences = ResourceUtils.getNacsSharedPreferences(mContext);

        // All four values go in one edit; commit writes synchronously, and its success result is
        // not checked.
        sharedPreferences
                .edit()
                .putInt(SharedPreferenceKeys.nacs_pushbutton_ringtone(id + "-" + system), mRingtone)
                .putInt(SharedPreferenceKeys.nacs_pushbutton_doorlock(id + "-" + system), mDoorlock)
                .putInt(SharedPreferenceKeys.nacs_pushbutton_manualaction(id + "-" + system), mManualAction)
                .putBoolean(SharedPreferenceKeys.nacs_pushbutton_subscribed(id + "-" + system), mSubscribed)
                .commit();
    }

    public String getShortenedName(){
        String name = getName();

        // Removes a leading "#bell#" marker of six characters, e.g. "#bell#Front door" becomes
        // "Front door"; other names are returned unchanged.
        if(name.startsWith("#bell#"))
            name = name.substring(6);

        return name;
    }

    public int getRingtone() {
        return mRingtone;
    }

    public void setRingtone(int mRingtone) {
        this.mRingtone = mRingtone;
    }

    public int getDoorlock() {
        return mDoorlock;
    }

    public void setDoorlock(int mDoorlock) {
        this.mDoorlock = mDoorlock;
    }

    public int getManualAction() {
        return mManualAction;
    }

    public void setManualAction(int mManualAction) {
        this.mManualAction = mManualAction;
    }

    public boolean isSubscribed()
    {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed)
    {
        mSubscribed = subscribed;
    }

}
