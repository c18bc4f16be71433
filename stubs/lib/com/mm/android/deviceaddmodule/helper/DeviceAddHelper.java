// Stand-in for the Imou/Lechange device-add module (com.mm.android.deviceaddmodule, customised copy),
// which no registry serves: only the members the app calls.
package com.mm.android.deviceaddmodule.helper;

/** Device name rules. */
public class DeviceAddHelper {
    /** Keeps the characters a device name may hold: letters, digits, CJK, '-', '_', '@' and spaces. */
    public static String strDeviceNameFilter(String name) {
        return name.replaceAll("[^a-zA-Z0-9\\-\\u4E00-\\u9FA5_@\\s]", "");
    }
}
