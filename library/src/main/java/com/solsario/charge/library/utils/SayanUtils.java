package com.solsario.charge.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsario.charge.library.SayanCharge;

/**
 * Device, network and text helpers for the library's requests and USSD codes.
 */
public class SayanUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Brings a mobile number to the 09xxxxxxxxx form: separators are dropped, and a leading
     * +98, 0098 or 98, or a missing 0, is replaced by 0. Example: "+98 912 345 6789" gives
     * "09123456789". Other numbers keep their digits as they are.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return null;
        String digits = phoneNumber.replaceAll("\\D", "");
        if (digits.startsWith("0098")) digits = digits.substring(4);
        else if (digits.startsWith("98") && digits.length() == 12) digits = digits.substring(2);
        if (digits.startsWith("9") && digits.length() == 10) digits = "0" + digits;
        return digits;
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("09\\d{9}");
    }

    /**
     * The ANDROID_ID of this device and app signing key, which needs no permission.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The host app's versionName, or "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Maps the SIM's MCC and MNC to SayanCharge's OPERATOR_ values. Any other SIM, or none, gives
     * 0, which has no gateway entry.
     */
    public static int getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getSimOperator()) {
            case "43235":
                return SayanCharge.OPERATOR_IRANCELL;
            case "43211":
                return SayanCharge.OPERATOR_HAMRAH_AVAL;
            case "43220":
                return SayanCharge.OPERATOR_RIGHTEL;
            case "43232":
                return SayanCharge.OPERATOR_TALIYA;
            default:
                return 0;
        }
    }

    /**
     * Pads on the left with zeros up to length; a longer text stays as it is.
     */
    public static String leadingZeros(String text, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) sb.insert(0, '0');
        return sb.toString();
    }

    /**
     * Pads on the right with zeros up to length; a longer text stays as it is.
     */
    public static String trailingZeros(String text, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) sb.append('0');
        return sb.toString();
    }

    public static boolean containsInt(int[] values, int value) {
        for (int v : values)
            if (v == value) return true;
        return false;
    }
}
