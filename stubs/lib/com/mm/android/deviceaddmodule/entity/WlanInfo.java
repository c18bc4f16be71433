// Stand-in for the camera vendor's device-add module (not served by any registry): a Wi-Fi network
// as its list shows it, with the members the app calls.
package com.mm.android.deviceaddmodule.entity;

public class WlanInfo {
    private String wlanSSID;
    private int wlanQuality;
    private int wlanEncry;
    private int wlanAuthMode;

    public String getWlanSSID() {
        return wlanSSID;
    }

    public void setWlanSSID(String ssid) {
        wlanSSID = ssid;
    }

    public void setWlanQuality(int quality) {
        wlanQuality = quality;
    }

    public int getWlanEncry() {
        return wlanEncry;
    }

    public void setWlanEncry(int encry) {
        wlanEncry = encry;
    }

    public void setWlanAuthMode(int authMode) {
        wlanAuthMode = authMode;
    }
}
