package com.syvoria.proto;

import com.syvoria.unica.DeviceSelectionState;

import java.util.List;

/**
 * The video accounts as saved by older versions (default preference "device_video_accounts"),
 * Gson-mapped; read once and converted to VideoAccountList.
 */
public class LegacyVideoAccountList {
    /**
     * Gson leaves this null when the saved JSON has no emails entry.
     */
    public List<DeviceSelectionState> emails;
}
