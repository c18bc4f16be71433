package com.syvoria.video.openapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Open API device list (one page): the reply data holds the total count and the devices with
 * their channels, Gson-mapped.
 */
public class DeviceDetailListData {

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Total over all pages, while deviceList holds only this page, e.g. 20 of 45.
         */
        public int count;
        /**
         * Null when the reply has no deviceList.
         */
        public List<DeviceListBean> deviceList;

        public static class DeviceListBean {
            public String deviceId;
            public String name;
            public String deviceModel;
            /** "IPC" for cameras, "NVR" for recorders */
            public String catalog;
            public String version;
            /** email of the owning account, set by the app after loading */
            public String account;
            /**
             * Null when the reply carries no channels for the device.
             */
            public ArrayList<ChannelsBean> channels;

            public static class ChannelsBean {
                /** owning device, set by the app after loading */
                public String deviceId;
                public String channelId;
                public String channelName;
            }
        }
    }
}
