/*
 * Lazily created singleton around the system UsbManager that reports whether any attached USB
 * device has an interface of class 8; UsbConnectionReceiver asks it when media is mounted.
 */
package be.quanovik.homecontrol.upgrade.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import be.quanovik.homecontrol.utils.Log;

public class UsbDeviceManager {

    private static final String TAG = "UsbDeviceManager";

    protected static UsbDeviceManager mInstance;

    protected UsbManager mUsbManager;

    public static UsbDeviceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UsbDeviceManager(context);
        }
        return mInstance;
    }

    protected UsbDeviceManager(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Checks every interface of every attached device and returns true at the first class-8 match;
     * with no devices attached the answer is false.
     */
    public boolean isUsbMassStorageConnected() {

        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            Log.d(TAG, "usb device: " + usbDevice.getDeviceName() + ", class: " + usbDevice.getDeviceClass());
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {

                    if (usbDevice.getInterface(i).getInterfaceClass() == 8) { // USB mass storage class
                        return true;
                    }
                }
            }

        return false;
    }
}
