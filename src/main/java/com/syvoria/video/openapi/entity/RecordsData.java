package com.syvoria.video.openapi.entity;

/**
 * One record of the playback list (recordType 1 = SD card record).
 */
public class RecordsData {
    /**
     * The other fields mirror LocalRecordsData's record, including the channelID spelling.
     */
    public int recordType;
    public String recordId;
    public String channelID;
    public String beginTime;
    public String endTime;
    public String type;
    public long fileLength;
}
