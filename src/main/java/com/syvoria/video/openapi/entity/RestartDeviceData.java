/*
 * Request to restart one device, and the reply holding result, which restartDevice hands to its
 * callback as received.
 */
package com.syvoria.video.openapi.entity;

/**
 * Open API restartDevice.
 */
public class RestartDeviceData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String result;
    }
}
