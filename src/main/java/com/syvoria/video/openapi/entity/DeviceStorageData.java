package com.syvoria.video.openapi.entity;

/**
 * Open API deviceStorage: used and total bytes of a device's storage.
 */
public class DeviceStorageData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * A long, because card sizes pass the int limit of 2147483647 bytes.
         */
        public long usedBytes;
        public long totalBytes;
    }
}
