/*
 * Turns two system broadcasts into a USB_STORAGE_CONNECTED upgrade status sent through
 * UpgradeStateBroadcaster: a USB device attach whose device-level class is 8, and a media mount
 * while UsbDeviceManager finds an attached device with a class-8 interface. Any other action, or
 * an attach without a device extra, is ignored.
 */
package be.quanovik.homecontrol.upgrade.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.Log;

public class UsbConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "UsbConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive() ");

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.d(TAG, "onReceive() UsbManager.ACTION_USB_DEVICE_ATTACHED");

            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (usbDevice != null) {
                Log.d(TAG, "Device connected: " + usbDevice.getDeviceName() +
                        ": type: " + usbDevice.getDeviceClass());

                // Only the device-level class is checked here; devices that declare their class
                // per interface report 0 and are caught on the later media mount instead.
                if (usbDevice.getDeviceClass() == 8) { // USB mass storage class
                    UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.USB_STORAGE_CONNECTED);
                }
            }

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            Log.d(TAG, "onReceive() android.intent.action.MEDIA_MOUNTED");
            if (UsbDeviceManager.getInstance(context).isUsbMassStorageConnected()) {
                UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.USB_STORAGE_CONNECTED);
            }
        }
    }
}
