package com.syvoria.video.openapi.entity;

/**
 * Open API deviceSdcardStatus: the SD card state of a device ("normal", "abnormal", ...).
 */
public class SdStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Kept as text and passed to the callback unchanged.
         */
        public String status;
    }
}
