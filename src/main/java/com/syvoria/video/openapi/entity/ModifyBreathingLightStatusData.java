/*
 * Request that sets a device's status LED; status holds the new state.
 */
package com.syvoria.video.openapi.entity;

/**
 * Open API modifyBreathingLight.
 */
public class ModifyBreathingLightStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String status;
    }
}
