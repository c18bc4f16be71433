package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable container for the SMS page's buttons: out SMS, photo and home SMS buttons. The
 * constructor starts all three as empty lists rather than null.
 */
class VideoSnapshot implements Serializable {
    public ArrayList<ValueHolder> outSmsButtons;
    public ArrayList<TextHolder> photoButtons;
    public ArrayList<QrInfoModel> homeSmsButtons;

    VideoSnapshot() {
        this.outSmsButtons = new ArrayList<>();
        this.photoButtons = new ArrayList<>();
        this.homeSmsButtons = new ArrayList<>();
    }
}
