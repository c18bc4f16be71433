/*
 * Holds one account's video-service data: an email, an account id and token with an expiry value,
 * revision counters, cached device lists, a channel list and installer-typed fields. Three
 * constructors fill different subsets of these: none, a partial copy of another instance, or a
 * mapping from a DeviceSelectionState, and clone copies yet another subset. Channel data is
 * appended with addToChannelList, emptied with clearChannelList and read through the list that
 * getChannelList returns.
 */
package com.syvoria.unica;

import com.syvoria.proto.AccountListResponse.InstallerInfo;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.List;

public class EmailVideo {

    public String email;

    int isAddcam;

    String status;

    int isAdduser;

    public EmailVideo()
    {

    }
    /**
     * Copies only the add-camera and add-user flags, status, email and nevVideoInstMail, so accid,
     * token, the revision values and all lists keep their defaults in the new object.
     */
    public EmailVideo(EmailVideo eFrom)
    {
        isAddcam=eFrom.isAddcam;
        isAdduser=eFrom.isAdduser;
        status=eFrom.status;
        email=eFrom.email;
        nevVideoInstMail=eFrom.nevVideoInstMail;
    }

    int token_expire;

    /**
     * Maps accountId to email, userName to accid, userEmail to token, retryCount to token_expire,
     * timeoutSeconds to listrevCache and lastResult to nevVideoInstMail; the device list is
     * assigned by reference, so this object and the state share one list.
     */
    public EmailVideo(DeviceSelectionState devSelState)
    {
        email=devSelState.accountId;
        accid=devSelState.userName;
        token=devSelState.userEmail;

        token_expire=devSelState.retryCount;

        listrevCache=devSelState.timeoutSeconds;
        nevVideoInstMail=devSelState.lastResult;

        mDeviceListCache=devSelState.devices;
    }

    String accid;
    String token;
    String nevVideoInstMail;


    /**
     * Appends rather than replaces, so two calls with three channels each leave six entries; call
     * clearChannelList first to swap in a new set.
     */
    public void addToChannelList(List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> list)
    {
        mChannelInfoList.addAll(list);
    }

    public void clearChannelList()
    {
        mChannelInfoList.clear();
    }

    int listrevCache;
    List<DeviceDetailListData.ResponseData.DeviceListBean> mDeviceListCache=new ArrayList<DeviceDetailListData.ResponseData.DeviceListBean>();

    // shallow copy: the cached device list is shared
    @Override
    public EmailVideo clone()
    {
        // Only identity, token and cache fields are carried over; the flags, status, channel list
        // and mDeviceList start fresh in the clone.
        EmailVideo eclone=new EmailVideo();

        eclone.email=email;
        eclone.accid=accid;
        eclone.token=token;
        eclone.nevVideoInstMail=nevVideoInstMail;

        eclone.token_expire=token_expire;
        eclone.listrevCache=listrevCache;

        eclone.mDeviceListCache=mDeviceListCache;

        return eclone;
    }


    /**
     * Returns the field itself, so anything the caller adds or removes changes this object's
     * channel list.
     */
    public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannelList()
    {
        return mChannelInfoList;
    }




    String emailByInstaller;
    int listrev;

    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> mChannelInfoList = new ArrayList<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean>();

    InstallerInfo onSite;
    int otpError;

    List<DeviceDetailListData.ResponseData.DeviceListBean> mDeviceList = new ArrayList<com.syvoria.video.openapi.entity.DeviceDetailListData.ResponseData.DeviceListBean>();

    ArrayList<InstallerInfo> workList;

}
