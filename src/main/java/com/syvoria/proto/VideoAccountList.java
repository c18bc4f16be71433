package com.syvoria.proto;

import com.syvoria.unica.EmailVideo;

import java.util.ArrayList;

/**
 * The saved video accounts (default preference "device_video_accounts_new"), Gson-mapped.
 */
public class VideoAccountList {
    /**
     * Gson leaves this null when the saved JSON lacks emails, so readers must check it.
     */
    public ArrayList<EmailVideo> emails;
}
