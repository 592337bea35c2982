/*
 * Tracks Bluetooth availability and connected headset or A2DP devices, and switches call audio to
 * and from Bluetooth through SipAudioManager. The constructor fetches the adapter and asks it for
 * headset and A2DP profile proxies, which arrive later through a listener. It then registers a
 * receiver for wired-headset plug intents and for Bluetooth adapter, ACL and connection-state
 * intents. The listener and the receiver update the shared boolean flags, and each connection
 * intent re-scans both proxies via checkIfBluetoothDeviceIsConnected. Callers read the flags
 * through the getters and must call destroy() to unregister the receiver and close the proxies.
 */
package com.beldanix.vbyantisip;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Manage external accessories.
 */
public class ExternalAccessoryManager {

	private static final String TAG = "ExternalAccessoryManager";

	protected Context mContext = null;
	protected AmsipBroadcastReceiver mAmsipBroadcastReceiver = null;
	/**
	 * Null when the device has no Bluetooth, when the lookup threw, or after destroy();
	 * startRoutingAudioToBluetooth and destroy check for that.
	 */
	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * Profile proxy set by the listener in checkBluetoothDevice once the service binds, and
	 * cleared when it unbinds; it stays null until then, so a scan before binding reports no
	 * device.
	 */
	protected BluetoothHeadset mBluetoothHeadset;
	protected BluetoothA2dp mBluetoothA2dp;
	/**
	 * Recomputed by checkIfBluetoothDeviceIsConnected from both proxies; the headset listener can
	 * only set it to true.
	 */
	protected boolean mBluetoothDeviceIsConnected = false;
	/**
	 * Set at construction from isEnabled() and afterwards by adapter state intents, where only
	 * STATE_ON counts as enabled.
	 */
	protected boolean mBluetoothIsEnabledOnDevice = false;
	/**
	 * True only between a start that reached SipAudioManager and the next stop, so stop does
	 * nothing if routing was never started.
	 */
	protected boolean mBluetoothOn;
			
	public ExternalAccessoryManager(Context context) {
		mContext = context;
		mAmsipBroadcastReceiver = new AmsipBroadcastReceiver();
		// The adapter lookup and the proxy requests are issued before the receiver is registered
		// and can deliver intents.
		checkBluetoothDevice(mContext);
		registerBroadcastReceivers();	
	}
	
	protected void registerBroadcastReceivers() {
		
		IntentFilter intentFilter = new IntentFilter();
		
		// Wired headset
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		
		// Bluetooth intents are only listened for on API 11 and up, matching the API gate in
		// checkBluetoothDevice and in the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		}
		
		mContext.registerReceiver(mAmsipBroadcastReceiver, intentFilter);
	}

	//
	// Check headset is connected
	//
	
	/**
	 * Check bluetooth availability
	 */
	private void checkBluetoothDevice(Context context) {
		// On API 18 and up the adapter comes from BluetoothManager, and older versions use the
		// static default adapter. Any exception leaves the adapter null, which the check below
		// treats like missing hardware.
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
				if(bluetoothManager != null) {
					mBluetoothAdapter = bluetoothManager.getAdapter();
				}
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable get bluetooth adapter", e);
			mBluetoothAdapter = null;
		}
		
		if (mBluetoothAdapter == null) {
			// Device don't support bluetooth
			return;
		}
		
		// Bluetooth profile proxies are only used since API level 11
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		
		// Reached only on API 11 and up; older versions return above, leaving this flag false.
		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothIsEnabledOnDevice = true;
		}
		
		// Proxies are delivered asynchronously with one callback per requested profile, so the
		// proxy fields are set after the constructor returns.
		BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				Log.i(TAG, "bluetooth: onServiceConnected");
				if (profile == BluetoothProfile.A2DP) {
					mBluetoothA2dp = (BluetoothA2dp) proxy;
					Log.i(TAG, "bluetooth: onServiceConnected BluetoothProfile.A2DP");
				}
				if (profile == BluetoothProfile.HEADSET) {
					mBluetoothHeadset = (BluetoothHeadset) proxy;
					Log.i(TAG, "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
					// Only the headset proxy is scanned on connect. A device found here sets the
					// flag to true, but nothing here clears it, and A2DP devices are counted later
					// by checkIfBluetoothDeviceIsConnected.
					for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
						if (mBluetoothHeadset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED) {
							// Headset is connected
							Log.i(TAG, "bluetooth: onServiceConnected headset device connected: " + device);
							mBluetoothDeviceIsConnected = true;
						}
					}
				}
			}

			// Nulling the proxy makes later scans and destroy() skip that profile.
			public void onServiceDisconnected(int profile) {
				Log.i(TAG, "bluetooth: onServiceDisconnected");
				if (profile == BluetoothProfile.A2DP) {
					mBluetoothA2dp = null;
					Log.i(TAG, "bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
				}
				if (profile == BluetoothProfile.HEADSET) {
					mBluetoothHeadset = null;
					Log.i(TAG, "bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
				}
			}
		};	
		
		// Both profiles share one listener, which tells them apart by the profile argument.
		mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
		mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
	}
	
    public void checkIfBluetoothDeviceIsConnected(){
    	// Check bluetooth devices are connected
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
    	
        // The flag is reset, then set if any device on either proxy reports STATE_CONNECTED.
        // Example: with the headset proxy still null and one connected A2DP speaker the result is
        // true; with both proxies null it is false.
        mBluetoothDeviceIsConnected = false;
        if (mBluetoothHeadset != null) {
	        for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
	        	if (mBluetoothHeadset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED) {
	                Log.i(TAG, "bluetooth: checkIfBluetoothDeviceIsConnected headset device connected: " + device);
	                mBluetoothDeviceIsConnected = true;
	            }
	        }
        }
        if (mBluetoothA2dp != null) {
	        for (BluetoothDevice device : mBluetoothA2dp.getConnectedDevices()) {
	        	if (mBluetoothA2dp.getConnectionState(device) == BluetoothA2dp.STATE_CONNECTED) {
	                Log.i(TAG, "bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connected: " + device);
	                mBluetoothDeviceIsConnected = true;
	            }
	        }
        }
    }
    
    /**
     * Routing starts only when the adapter exists and is enabled and SipAudioManager reports SCO
     * usable off call; otherwise mBluetoothOn keeps its old value.
     */
    public void startRoutingAudioToBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
    	if (mBluetoothAdapter == null) return;
    	
    	if (!mBluetoothAdapter.isEnabled()) return;
		if (SipAudioManager.getInstance(mContext).isBluetoothScoAvailableOffCall()) {
			Log.i(TAG, "bluetooth: startRoutingAudioToBluetooth");
			SipAudioManager.getInstance(mContext).startRoutingAudioToBluetooth();
			mBluetoothOn = true;
		}
    }
	
	public void stopRoutingAudioToBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		// SipAudioManager is only told to stop after a start made through this object.
		if (mBluetoothOn) {
			Log.i(TAG, "bluetooth: setBluetoothOff");
			SipAudioManager.getInstance(mContext).stopRoutingAudioToBluetooth();
			mBluetoothOn = false;
		}
    }
	
	public boolean isBluetoothDeviceIsConnected() {
		return mBluetoothDeviceIsConnected;
	}
	
	public boolean isBluetoothIsEnabledOnDevice() {
		return mBluetoothIsEnabledOnDevice;
	}
	
	public boolean isBluetoothOn() {
		return mBluetoothOn;
	}

	/**
	 * Unregisters the receiver, closes whichever proxies arrived and nulls the adapter, so later
	 * start calls return early; the proxy fields keep their references.
	 */
	public void destroy() {
		mContext.unregisterReceiver(mAmsipBroadcastReceiver);
		
		// Close the bluetooth profile proxies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			}
			if (mBluetoothAdapter != null && mBluetoothA2dp != null) {
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
			}
			mBluetoothAdapter = null;
		}
	}
	
	/**
	 * Inner, non-static receiver so it can write the outer flags and call the re-scan.
	 */
	private class AmsipBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Adapter state changes only update the enabled flag and return, and TURNING_ON
				// and TURNING_OFF both count as disabled. A missing extra reads as 0, which
				// matches no case and leaves the flag unchanged.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
					int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
					Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + previousState + " -> " + state);
	                switch (state) {
	                    case BluetoothAdapter.STATE_OFF:
	                        Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
	                        mBluetoothIsEnabledOnDevice = false;
	                        break;
	                        
	                    case BluetoothAdapter.STATE_TURNING_OFF:
	                        Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
	                        mBluetoothIsEnabledOnDevice = false;
	                        break;

	                    case BluetoothAdapter.STATE_ON:
	                        Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
	                        mBluetoothIsEnabledOnDevice = true;
	                        break;
	                        
	                    case BluetoothAdapter.STATE_TURNING_ON:
	                        Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
	                        mBluetoothIsEnabledOnDevice = false;
	                        break;
	                }
	                
	    			return;
				}
				// ACL link events decide nothing themselves: the device is logged and the proxies
				// are re-scanned.
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.i(TAG, "bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!" );
					checkIfBluetoothDeviceIsConnected();
				}
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.i(TAG, "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!" );
					checkIfBluetoothDeviceIsConnected();
				}
				if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
					
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Without a device in the intent, the event is dropped before any re-scan.
					if (device == null) return;
					
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
					int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
					
					Log.i(TAG, "bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + device.getName() + " state " + previousState + " -> " + state);
					
					checkIfBluetoothDeviceIsConnected();
					return;
				}
			}
			// Wired headset plug events are only logged and change no field; missing extras log as
			// -1 and a null name.
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				try {
					int state = intent.getIntExtra("state", -1);
					int microphone = intent.getIntExtra("microphone", -1);
					String name = intent.getStringExtra("name");
					Log.i(TAG,"HeadsetStateReceiver: state=" + state + " mic=" + microphone + " name=" + name);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
