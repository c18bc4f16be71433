package com.syvoria.video.openapi.entity;

/**
 * Open API timeZoneConfigByWeek.
 */
public class TimeZoneConfigByWeekData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String areaIndex;
        public String timeZone;
        /**
         * Same form as timeZoneQueryByWeek returns.
         */
        public String beginSunTime;
        public String endSunTime;
    }

    /**
     * Gson ignores unknown fields, so the empty data class parses any reply.
     */
    public static class Response {
        public ResponseData data;
    }

    /** the reply carries no data the app reads */
    public static class ResponseData {
    }
}
