package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable container for account groups, notes and device records. The constructor starts all
 * three as empty lists rather than null.
 */
class VideoSnapshot implements Serializable {
    public ArrayList<ValueHolder> accountGroups;
    public ArrayList<TextHolder> noteRecords;
    public ArrayList<QrInfoModel> deviceRecords;

    VideoSnapshot() {
        this.accountGroups = new ArrayList<>();
        this.noteRecords = new ArrayList<>();
        this.deviceRecords = new ArrayList<>();
    }
}
