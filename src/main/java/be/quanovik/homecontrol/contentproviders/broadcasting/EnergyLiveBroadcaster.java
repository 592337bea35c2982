/*
 * Keeps recent live energy readings for each channel in memory and pushes each change to
 * registered listeners. One shared instance is created lazily and registered on the app's bus.
 * reset swaps in a fresh instance but carries the listener list over. setValue appends a
 * timestamped measurement to the channel's bounded list and notifies that channel, while getlive
 * reads the newest value. A static global channel lets callers read a live value without naming a
 * channel, and changing it also notifies listeners.
 */
package be.quanovik.homecontrol.contentproviders.broadcasting;

import android.util.SparseArray;

import be.quanovik.homecontrol.energy.LiveMeasurement;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.LimitedSizeArrayList;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EnergyLiveBroadcaster extends ContentProviderBroadcaster {

    public static final int NO_VALUE = -1;

    /**
     * Capacity passed to each channel's LimitedSizeArrayList.
     */
    protected static final int MAX_LIST_SIZE = 60;

    protected static EnergyLiveBroadcaster ourInstance;

    /**
     * Static, so the chosen channel survives reset().
     */
    private static int channelGlobal;

    /**
     * Channel to value map
     */
    protected SparseArray<LimitedSizeArrayList<LiveMeasurement>> channelValueMap;
    
    private static final String TAG = "EnergyLiveBroadcaster";

    public static EnergyLiveBroadcaster getInstance() {
        if(ourInstance == null) {
            reset();
        }
        return ourInstance;
    }

    public static void reset() {
        Log.d(TAG, "reset()");
        // Keeping the listener list
        ArrayList<OnContentProviderChanged> listeners = (ourInstance != null) ? ourInstance.mListeners : null;

        BusProvider.getBus().unregister(ourInstance);
        ourInstance = new EnergyLiveBroadcaster();
        BusProvider.getBus().register(ourInstance);

        if(listeners != null){
            ourInstance.mListeners = listeners;
        }
    }
    
    protected EnergyLiveBroadcaster() {
    	this.channelValueMap = new SparseArray<>();
    }

    public static int getChannelGlobal() {
        return channelGlobal;
    }

    public static void setChannelGlobal(int channel) {
        NikoLog.d(Topic.DB_WRITE, EnergyLiveBroadcaster.class.getSimpleName(), "setChannelGlobal " + channel);
        channelGlobal = channel;
        getInstance().notifyChange(channelGlobal);
    }
    
    public void setValue(int value, int channel) {
    	// A channel's list is created when its first value arrives.
    	if(channelValueMap.get(channel) == null) {
    		channelValueMap.put(channel, new LimitedSizeArrayList<LiveMeasurement>(MAX_LIST_SIZE));
    	}
    	LiveMeasurement entry = new LiveMeasurement();
    	entry.setTimestamp(System.currentTimeMillis());
    	entry.setChannel(channel);
    	entry.setValue(value);
    	// The H:m:s pattern does not zero-pad, so 09:05:03 logs as 9:5:3.
    	Log.d(TAG, "Adding time="+new SimpleDateFormat("H:m:s").format(entry.getTimestampDate())+" channel="+entry.getChannel()+" value="+entry.getValue());
    	channelValueMap.get(channel).add(entry);
        notifyChange(channel);
    }
    
    @Override
    public void notifyChange(int channel) {
        Log.d(TAG, "notifyChange("+channel+") to "+ mListeners.size() +" listeners");
        for(OnContentProviderChanged listener : mListeners) {
            listener.onChange(channel);
        }
    }
    

    public int getlive(){
        return getlive(getChannelGlobal());
    }
    
    public int getlive(int channel){
    	List<LiveMeasurement> LiveMeasurements = channelValueMap.get(channel);
    	// Returns -1, equal to NO_VALUE, when no reading has been stored for the channel.
    	if(LiveMeasurements == null || LiveMeasurements.size() == 0) {
    		return -1;
    	} else {
    		return LiveMeasurements.get(LiveMeasurements.size()-1).getValue();
    	}
    }
    
    public ArrayList<LiveMeasurement> getValueList(int channel){
    	return new ArrayList<LiveMeasurement>(channelValueMap.get(channel));
    }

    public static void clear() {
        NikoLog.d(Topic.DB_WRITE, EnergyLiveBroadcaster.class.getSimpleName(), "clear()");
        // Drops all stored readings but keeps listeners and the global channel; no notification is
        // sent.
        getInstance().channelValueMap.clear();
    }

}
