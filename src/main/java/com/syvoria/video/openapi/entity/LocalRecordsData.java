/*
 * Request and reply shapes of the SD card record query. RequestData carries the device, channel
 * and time window to send. Response.data receives the list of records mapped from the reply's data
 * field.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/**
 * Open API queryLocalRecords: the SD card records of a channel between two local times ("yyyy-MM-dd HH:mm:ss").
 */
public class LocalRecordsData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String beginTime;
        public String endTime;
        public String type;
        public String queryRange;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public List<RecordsBean> records;

        public static class RecordsBean {
            public String recordId;
            /**
             * Spelled channelID, unlike channelId in the request. Gson maps by field name, so this
             * spelling has to match the reply key.
             */
            public String channelID;
            public String beginTime;
            public String endTime;
            public long fileLength;
            public String type;
        }
    }
}
