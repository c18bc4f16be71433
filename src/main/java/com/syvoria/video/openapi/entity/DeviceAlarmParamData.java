package com.syvoria.video.openapi.entity;

/**
 * Open API getDeviceAlarmParam: motion detection sensitivity (0..100) and threshold of a channel.
 */
public class DeviceAlarmParamData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Fields missing from the reply stay 0.
         */
        public int sensitive;
        public int threshold;
    }
}
