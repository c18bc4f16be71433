// Stand-in for the camera vendor's player SDK (com.lechange.opensdk), which no registry serves:
// only the members the app calls.
package com.lechange.opensdk.media;

/** What to play back: one SD card record of a device channel, its times in epoch ms. */
public class LCOpenSDK_ParamDeviceRecord {
    final String accessToken;
    final String deviceId;
    final int channel;
    final String recordId;
    final long beginTime;
    final long endTime;

    public LCOpenSDK_ParamDeviceRecord(String accessToken, String deviceId, int channel, String psk, String playToken,
                                       String recordId, long beginTime, long endTime, int offsetTime, int bateMode, boolean useCache) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.channel = channel;
        this.recordId = recordId;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }
}
