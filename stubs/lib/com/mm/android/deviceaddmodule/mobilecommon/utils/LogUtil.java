// Stand-in for the Imou/Lechange device-add module (com.mm.android.deviceaddmodule, customised copy),
// which no registry serves: only the members the app calls.
package com.mm.android.deviceaddmodule.mobilecommon.utils;

import android.util.Log;

/** Debug and error lines to the Android log. */
public class LogUtil {
    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void errorLog(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
