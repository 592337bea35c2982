/*
 * Derives a client id from a device MAC address and finds the local IP address. getMacAddress
 * computes the address once and caches it in a static field shared by all callers. Touch builds
 * read the eth0 hardware address. Other builds try, in order, the interface owning the local IP,
 * the Wi-Fi MAC and Installation.id. getClientId turns that address into an uppercase id, and the
 * IP helpers pick a non-loopback interface address with a Wi-Fi fallback.
 */
package be.quanovik.homecontrol.nacs.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.utils.Installation;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class IdentifierUtils {
    private static final String TAG = "IdentifierUtils";

    /**
     * Cached getMacAddress result. A null result is recomputed on the next call, while any
     * non-null value, even an empty one, is kept and never reset here.
     */
    private static String MAC_ADDR = null;

    /**
     * Strips colons and dashes, appends _000 and uppercases, so aa:bb:cc:dd:ee:ff gives
     * AABBCCDDEEFF_000; a null address gives null.
     */
    public static String getClientId(Context context) {
        String macAddress = getMacAddress(context);
        return macAddress != null
                ? (macAddress.replace(":", "").replace("-", "") + "_000").toUpperCase()
                : macAddress;
    }

    public static String getMacAddress(Context context) {
        if (MAC_ADDR == null) {
            Log.d(TAG, "Mac Address null");
            if (BuildConfig.IS_TOUCH)
                MAC_ADDR = initMacAddressT2("eth0");
            else
                MAC_ADDR = initMacAddressMobile(context);
        }
        Log.d(TAG, "Mac Address returned: " + MAC_ADDR);
        return MAC_ADDR;
    }

    /**
     * Uses the first interface whose name matches case-insensitively, or simply the first
     * interface when the name is null. Returns an empty string if that interface has no hardware
     * address, and null if none matches or enumeration throws.
     */
    private static String initMacAddressT2(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Tries three sources in order and keeps the first that succeeds. Any exception in the
     * interface lookup, for example when no interface owns the address, leaves address null and
     * moves on.
     */
    private static String initMacAddressMobile(Context context) {
        String address = null;
        try {
            InetAddress inetAddress = getInetAddress(context);
            byte[] bytes = NetworkInterface.getByInetAddress(inetAddress).getHardwareAddress();
            StringBuilder builder = new StringBuilder(18);

            // print out the bytes in hex notation
            for (byte b : bytes) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02x", b));
            }
            address = builder.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (address == null) {
            // alternative way
            try {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                String wifiMac = info.getMacAddress();
                // A usable Wi-Fi MAC is returned at once and skips the log below. The fixed value
                // 02:00:00:00:00:00 is rejected, since it is not specific to one device.
                if (wifiMac != null && !"02:00:00:00:00:00".equals(wifiMac))
                    return wifiMac.toUpperCase();
            } catch (Exception ex) {
            }
        }

        if (address == null) {
            // Last resort: the Installation.id value without dashes, uppercased, so a client id
            // still exists when no MAC can be read.
            address = Installation.id(context);
            address = address.replace("-", "");
            address = address.toUpperCase();
        }
        NikoLog.d(Topic.NETWORK, TAG, "return mac: " + address);
        return address;
    }

    public static InetAddress getInetAddress(Context context) {
        return getInetAddress(context, true);
    }

    public static InetAddress getInetAddress(Context context, boolean wantIPv4) {
        return initInetAddressMobile(context, wantIPv4);
    }

    // last non-loopback address of any interface, falling back to the wifi address
    private static InetAddress initInetAddressMobile(Context context, boolean wantIPv4) {
        InetAddress localInetAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    boolean ipv6 = false;
                    try {
                        if(inetAddress instanceof Inet6Address) {
                            ipv6 = true;
                        }
                    }
                    catch (Exception e) {}
                    if (!(inetAddress.isLoopbackAddress())
                            &&
                            ((wantIPv4 && ipv6 == false)
                                    || (!wantIPv4) )) {
                        // Each match overwrites the previous one, so the result is the last
                        // qualifying address in enumeration order, not the first.
                        localInetAddress = inetAddress;
                    }
                }
            }
        } catch (SocketException se) {
            // ignore
        }

        if (localInetAddress == null) {
            // alternative hack
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            byte[] bytes = new byte[4];
            bytes[0] = (byte) (ipAddress & 0xff);
            bytes[1] = (byte) ((ipAddress >> 8) & 0xff);
            bytes[2] = (byte) ((ipAddress >> 16) & 0xff);
            bytes[3] = (byte) ((ipAddress >> 24) & 0xff);

            try {
                localInetAddress = InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
                // ignore
            }
        }
        return localInetAddress;
    }

    public static String getIpAddress(Context context) {
        InetAddress inetAddress = getInetAddress(context);
        return inetAddress != null ? inetAddress.getHostAddress() : null;
    }
}
