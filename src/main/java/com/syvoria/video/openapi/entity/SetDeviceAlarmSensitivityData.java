/*
 * Request that writes a channel's motion detection sensitivity and threshold. The reply body is
 * ignored and success is reported as true.
 */
package com.syvoria.video.openapi.entity;

/**
 * Open API setDeviceAlarmSensitivity.
 */
public class SetDeviceAlarmSensitivityData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public int sensitive;
        public int threshold;
    }
}
