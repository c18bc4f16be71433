package com.syvoria.video.openapi.entity;

import java.util.List;

/**
 * Open API queryLocalRecordPlan: the SD recording rules of a channel, one per day.
 */
public class LocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String channelId;
        public List<RulesItem> rules;
    }

    public static class RulesItem {
        /**
         * One day, with its own begin and end time. setLocalRecordPlan writes the rules in the
         * same shape.
         */
        public String period;
        public String beginTime;
        public String endTime;
    }
}
