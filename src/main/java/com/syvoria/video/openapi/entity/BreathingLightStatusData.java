package com.syvoria.video.openapi.entity;

/**
 * Open API breathingLightStatus: the status LED of a device ("on" or "off").
 */
public class BreathingLightStatusData {
    /**
     * Gson turns these fields into the request params, and the token is added to them.
     */
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String status;
    }
}
