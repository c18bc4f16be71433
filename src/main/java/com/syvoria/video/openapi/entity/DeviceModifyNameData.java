package com.syvoria.video.openapi.entity;

/**
 * Open API modifyDeviceName: renames a device (channelId "") or one of its channels.
 */
public class DeviceModifyNameData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        /**
         * A null channelId is left out of the params, while "" is sent.
         */
        public String channelId;
        public String name;
    }
}
