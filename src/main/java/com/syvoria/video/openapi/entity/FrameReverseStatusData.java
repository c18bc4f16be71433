package com.syvoria.video.openapi.entity;

/**
 * Open API frameReverseStatus: the image direction of a channel ("normal" or "reverse").
 */
public class FrameReverseStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        /**
         * Direction is kept per channel, so the channel is named along with the device.
         */
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String direction;
    }
}
