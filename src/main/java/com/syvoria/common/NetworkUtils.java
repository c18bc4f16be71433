package com.syvoria.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/** Network state, device identity and small lookup helpers shared by the screens. */
public class NetworkUtils {

    /** True when the phone has an active, connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network's connected state is checked; no host is contacted. The two
        // methods below make the same check.
        return info != null && info.isConnected();
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkReachable(Context context) {
        return isNetworkAvailable(context);
    }

    /** Stable id of this phone, used as the MQTT client id. */
    public static String getDeviceId(Context context) {
        // Since Android 8 the value differs per app signing key and user, and a factory reset
        // changes it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Phone description sent to the key server on registration. */
    public static String getDeviceDescription() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Null-safe string equality. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean textEquals(String a, String b) {
        return isEqual(a, b);
    }

    /** Id of the resource called name of the given type ("id", "string", ...), 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        // Looks only in this app's package; 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Value of the field called name of a generated R class (such as R.string), 0 when there is none. */
    public static int getResourceId(String name, Class<?> rClass) {
        try {
            // The field is static, so no instance is needed; a missing or inaccessible field gives
            // 0.
            return rClass.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
