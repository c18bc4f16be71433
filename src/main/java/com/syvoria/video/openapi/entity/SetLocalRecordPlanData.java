package com.syvoria.video.openapi.entity;

/**
 * Open API setLocalRecordPlanRules: one time window for the listed days (period is a comma list of day names).
 */
public class SetLocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        /**
         * e.g. "Monday,Tuesday" becomes two rules with the same window.
         */
        public String period;
        public String beginTime;
        public String endTime;
    }
}
