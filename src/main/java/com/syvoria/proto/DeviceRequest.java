package com.syvoria.proto;

import com.google.gson.Gson;

/**
 * Body of a cloud QR request (register_device_qrcode, device_associated_qrcode); fields left null
 * are not sent.
 */
public class DeviceRequest {
    public String systemId;
    public String deviceId;
    public String sessionId;
    public String qrcode;
    public String language;

    /**
     * Gson leaves null fields out by default, so only the fields that were set are sent.
     */
    public String toJsonText() {
        return new Gson().toJson(this);
    }
}
