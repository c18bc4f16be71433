package com.syvoria.proto;

import java.util.ArrayList;

/**
 * Video account messages exchanged with a panel.
 */
public class AccountMessages {

    /** The video account linked to a panel and its zone to camera mapping. */
    public static class AccountInfo {
        public String master_video_account;
        /**
         * Elements are untyped; readers must cast each one.
         */
        public ArrayList<Object> zone_video_mapping_array;
    }
}
