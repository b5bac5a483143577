/*
 * Static helpers that read device, app and network facts and keep small settings in the app's
 * default SharedPreferences. Each preference getter and setter fetches the default preferences for
 * the given Context, and setters write with commit. The first-start flag is built on the boolean
 * pair. The version lookups also copy their result into the public static versionName and
 * versionCode fields, so those fields hold their initial values until a lookup has run. The
 * identity helpers combine the Android ID, Wi-Fi MAC and build fields into either an MD5 hex
 * string or Base64-encoded JSON text.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.vsharelauncher.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil {
    /**
     * Key for the first-start flag. isFirstStart reads it with a default of true, so a fresh
     * install reports true until setFirstStart writes false.
     */
    private static String FIRST_START_KEY = "first_start";

    private static int pendingStatus = -1;

    /**
     * Set by getVersionName and stays null until that method has run.
     */
    public static String versionName = null;

    /**
     * Set by getVersionCode; -1 means it has not been called yet.
     */
    public static int versionCode = -1;

    public static Map<String, String> cache = new HashMap<String, String>();

    public static int getIntPref(Context context, String preference_key,
                                 int default_value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getInt(preference_key, default_value);
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Maps a Calendar day constant (SUNDAY through SATURDAY) to its localized name from the
     * application's resources. Any other value matches no case, so the empty string is returned.
     */
    public static String getWeekdayName(int weekParam) {
        Resources res = LaucherApplication.getInstance().getResources();
        String week = "";
        switch (weekParam) {
            case Calendar.SUNDAY:
                week = res.getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                week = res.getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                week = res.getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                week = res.getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                week = res.getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                week = res.getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                week = res.getString(R.string.saturday);
                break;
        }
        return week;
    }

    public static String getStringPref(Context context, String preference_key,
                                       String default_value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString(preference_key, default_value);
    }

    public static void setFirstStart(Context context, boolean isFirstStart) {
        setBoolPref(context, FIRST_START_KEY, isFirstStart);
    }

    public static boolean isFirstStart(Context context) {
        return getBoolPref(context, FIRST_START_KEY, true);
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That
     * exception is caught and turned into false, so a stack trace is printed on every negative
     * lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }

    public static boolean getBoolPref(Context context, String preference_key,
                                      boolean default_value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getBoolean(preference_key, default_value);
    }

    /**
     * Returns the MD5 digest of str as 32 uppercase hex characters, two per digest byte, or null
     * if any exception occurs, including a null str. getBytes uses the platform default charset.
     * Example: a digest byte 0x3C gives m = 60, written as '3' then 'C'; a byte 0x07 gives m = 7,
     * written as '0' then '7'.
     */
    public static final char[] md5Hex(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();
            int i = digest.length;
            char[] hexChars = new char[i << 1];
            int j = 0;
            int k = 0;
            // k moves two characters per byte while j counts digest bytes. With a 16-byte digest,
            // j never gets near the limit of its byte cast.
            while (k < i * 2) {
                int m = 0xFF & digest[j];
                j = (byte) (j + 1);
                // A value below 16 has a zero high nibble, so a literal '0' goes first to keep
                // exactly two characters per byte.
                if (m < 16) {
                    hexChars[k] = '0';
                    k++;
                    hexChars[k] = toHexChar(m);
                } else {
                    hexChars[k] = toHexChar(m >> 4);
                    k++;
                    hexChars[k] = toHexChar(m & 0xF);
                }
                k++;

            }
            return hexChars;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Values 0-9 map to 48 + nibble and 10-15 map to 65 + (nibble - 10), which are the character
     * codes of '0'-'9' and 'A'-'F'. For example, 12 gives 67, which is 'C'.
     */
    private static final char toHexChar(int nibble) {
        if (nibble < 10)
            return (char) (48 + nibble);
        return (char) (-10 + (65 + nibble));
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the UMENG_CHANNEL meta-data entry from this app's own manifest. It returns null when
     * context or the PackageManager is null, when there is no meta-data bundle or no such key, or
     * when the lookup throws.
     */
    public static String getChannel(Context context) {
        if (context != null)
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if ((applicationInfo != null) && (applicationInfo.metaData != null)) {
                        return applicationInfo.metaData.getString("UMENG_CHANNEL");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * commit writes synchronously, so the value is stored when the method returns; the string and
     * boolean setters below follow the same pattern.
     */
    public static void setIntPref(Context context, String preference_key,
                                  int value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(preference_key, value);
        editor.commit();
    }

    public static void setStringPref(Context context, String preference_key,
                                     String value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(preference_key, value);
        editor.commit();
    }

    public static void setBoolPref(Context context, String preference_key,
                                   boolean value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(preference_key, value);
        editor.commit();
    }

    /**
     * Walks the network interfaces in the order the system enumerates them and returns the first
     * non-loopback address whose text form is IPv4. It returns null when nothing matches or when
     * enumeration throws SocketException.
     */
    public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            System.err.print("error");
        }
        return null;
    }


    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Parses the first line of /proc/meminfo and takes whitespace token 1 as a kB figure, scales
     * it to bytes, then divides down to MB. Example: a value of 2048000 gives 2048000 * 1024
     * bytes, which is 2000 MB. It returns 0 when the file cannot be read.
     */
    public static long getTotalMemoryMb() {
        long initial_memory = 0L;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            initial_memory = new Integer(bufferedReader.readLine().split(
                    "\\s+")[1]).intValue() * 1024L;
            bufferedReader.close();
        } catch (IOException e) {

        }
        return initial_memory / 1024 / 1024;
    }

    /**
     * Formats the pixel width and height from the resource display metrics, for example 1080x1920.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        metrics = context.getResources().getDisplayMetrics();

        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getNoneValue() {
        return 0;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        metrics = context.getResources().getDisplayMetrics();

        return metrics.widthPixels;
    }

    /**
     * Falls back to "0.0" when the package lookup fails and stores whatever it returns in the
     * static versionName field.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        String versionName = "0.0";
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        DeviceUtil.versionName = versionName;
        return versionName;
    }

    /**
     * Does the same lookup as getVersionName with a fallback of 1 and stores the result in the
     * static versionCode field. UpdateChecker sends this value as version_code.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        int versionCode = 1;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        DeviceUtil.versionCode = versionCode;
        return versionCode;
    }

    /**
     * Looks only at the Wi-Fi network type; a missing NetworkInfo for Wi-Fi counts as not
     * connected.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            isWifiConnected = true;
        }
        return isWifiConnected;
    }

    /**
     * Concatenates the Android ID and the Wi-Fi MAC string, then returns their MD5 as 32 uppercase
     * hex characters. A null part is appended as the text "null", as Java string concatenation
     * does.
     */
    public static String getDeviceHash(Context context) {
        String androidId = getAndroidId(context);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        String device = androidId + mac;
        return new String(md5Hex(device));
    }

    /**
     * Builds a flat JSON object by string concatenation with every value in quotes, then
     * Base64-encodes its default-charset bytes. Base64.DEFAULT wraps output lines and adds a
     * trailing newline, so the result contains line breaks.
     */
    public static String getDeviceInfoJson(Context context) {
        String androidId = getAndroidId(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        String moudle = android.os.Build.MODEL;
        String manufacture = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        StringBuffer json = new StringBuffer();
        json.append("{");
        json.append("\"androidId\":\""+androidId+"\",");
        json.append("\"imei\":\""+imei+"\",");
        json.append("\"mac\":\""+mac+"\",");
        json.append("\"moudle\":\""+moudle+"\",");
        json.append("\"manufacture\":\""+manufacture+"\",");
        json.append("\"brand\":\""+brand+"\"");
        json.append("}");
        return Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
    }

    /**
     * Keeps only the part before the first underscore when one is present, so "zh_CN" would become
     * "zh"; a plain code is returned unchanged.
     */
    public static String getLanguage(Context context){
        String language = Locale.getDefault().getLanguage();
        if(language.split("_").length > 1){
            return language.split("_")[0];
        }
        return language;
    }

    /**
     * Resolves the activity that handles the HOME intent and returns its package, or null when the
     * resolved entry has no activityInfo.
     */
    public static String getHomePackage(final Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo tHomeResInfo = context.getPackageManager().resolveActivity(intent,
                0);
        if (tHomeResInfo.activityInfo == null) {
            return null;
        }
        return tHomeResInfo.activityInfo.packageName;
    }

    /**
     * Starts from the current time so that, if the package lookup throws, the caller gets the
     * current time rather than 0.
     */
    public static long getFirstInstallTime(Context context){
        Date currentTime = new Date(System.currentTimeMillis());
        long firstTime = currentTime.getTime();
        PackageManager packageManager= context.getPackageManager();
        try {
            firstTime = packageManager.getPackageInfo(context.getPackageName(),0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstTime;
    }
}
