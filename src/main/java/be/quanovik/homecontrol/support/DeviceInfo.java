/*
 * Gathers a snapshot of device and app details into immutable string fields: OS release, a
 * MAC-based SIP username, IP, app version, locale and manufacturer with model. create is the only
 * public way to build one, and it returns null when the package info cannot be read. The
 * constructor maps any null value to "Unknown", so every field is non-null.
 */
package be.quanovik.homecontrol.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;

import java.util.Locale;

public class DeviceInfo
{
    public final String sip_username;
    public final String ip;
    public final String appVersion;
    public final String language;
    public final String OS;
    public final String device_name;

    protected DeviceInfo(String sip_username, String ip, String appVersion, String language, String os,
                         String device_name)
    {
        this.sip_username = ifNotNull(sip_username);
        this.ip = ifNotNull(ip);
        this.appVersion = ifNotNull(appVersion);
        this.language = ifNotNull(language);
        this.OS = ifNotNull(os);
        this.device_name = ifNotNull(device_name);
    }

    public static DeviceInfo create(Context context)
    {
        String os = Build.VERSION.RELEASE;
        String sip_username = IdentifierUtils.getMacAddress(context);
        String ip = IdentifierUtils.getIpAddress(context);

        PackageInfo packageInfo = null;
        try
        {
            // A NameNotFoundException leaves packageInfo null, which makes create return null
            // instead of a partial object.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        if (packageInfo != null)
        {
            // For example, versionName "2.1.0-Beta" with versionCode 42 becomes "2.1.0-beta (42)
            // rel"; a null versionName gives " (42) rel".
            String appVersion = (packageInfo.versionName != null ? packageInfo.versionName.toLowerCase() : "") + " ("
                    + packageInfo.versionCode + ")";
            appVersion += " rel";
            String language = Locale.getDefault().toString();
            String device_name = Build.MANUFACTURER + " " + Build.MODEL;
            return new DeviceInfo(sip_username, ip, appVersion, language, os, device_name);
        }
        return null;
    }

    /**
     * Substitutes "Unknown" for null.
     */
    private String ifNotNull(String param)
    {
        return param == null ? "Unknown" : param;
    }
}
