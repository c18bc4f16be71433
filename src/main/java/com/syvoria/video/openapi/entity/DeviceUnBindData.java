package com.syvoria.video.openapi.entity;

/**
 * Open API request that unbinds a device from the account.
 */
public class DeviceUnBindData {
    public RequestData data = new RequestData();

    public static class RequestData {
        /**
         * The only field sent besides the token. The reply is not read.
         */
        public String deviceId;
    }
}
