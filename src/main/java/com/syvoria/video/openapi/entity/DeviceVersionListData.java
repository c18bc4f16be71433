package com.syvoria.video.openapi.entity;

import java.util.List;

/**
 * Open API deviceVersionList: firmware version of the devices and the upgrade on offer, if any.
 */
public class DeviceVersionListData {
    public RequestData data = new RequestData();

    public static class RequestData {
        /**
         * One string, sent as given.
         */
        public String deviceIds;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public List<DeviceVersionListBean> deviceVersionList;

        public static class DeviceVersionListBean {
            /**
             * The installed firmware. upgradeInfo.version is the firmware on offer.
             */
            public String version;
            public UpgradeInfoBean upgradeInfo;

            /** null when the firmware is up to date */
            public UpgradeInfoBean getUpgradeInfo() {
                return upgradeInfo;
            }

            public static class UpgradeInfoBean {
                public String version;
                public String description;

                public String getVersion() {
                    return version;
                }

                public String getDescription() {
                    return description;
                }
            }
        }
    }
}
