package com.syvoria.video.openapi.entity;

/**
 * Open API timeZoneQueryByWeek: a device's time zone (areaIndex) and DST rule ("" when off, else "MM-WW-DD HH:mm:ss").
 */
public class TimeZoneQueryByWeekData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Kept as text, in the form configTimeZone sends back as areaIndex.
         */
        public String areaIndex;
        public String beginSunTime;
        public String endSunTime;
    }
}
