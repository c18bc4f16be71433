/*
 * Plain holder of account and device-selection state with no methods: counters and codes, the
 * user's identity, the installer list with its chosen entry, and device lists that start as empty
 * lists, so callers can add to them without a null check.
 */
package com.syvoria.unica;

import com.syvoria.proto.AccountListResponse;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectionState {
    public String accountId;
    int errorCode;
    String lastResult;
    int totalCount;
    int pageNumber;
    int retryCount;
    int timeoutSeconds;
    int selectedIndex;
    String userEmail;
    String userName;
    ArrayList<AccountListResponse.InstallerInfo> installations;
    AccountListResponse.InstallerInfo selectedInstallation;
    String vigName;
    String vigEmail;
    List<DeviceDetailListData.ResponseData.DeviceListBean> devices = new ArrayList();
    List<DeviceDetailListData.ResponseData.DeviceListBean> allDevices = new ArrayList();
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels = new ArrayList();
}
