/*
 * Request that sets a channel's image direction. DeviceUnbindApi sends its data as the parameters
 * and reads no reply data.
 */
package com.syvoria.video.openapi.entity;

/**
 * Open API modifyFrameReverseStatus.
 */
public class ModifyFrameReverseStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String direction;
    }
}
