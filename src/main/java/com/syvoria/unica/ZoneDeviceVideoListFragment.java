/*
 * Shows the cameras of one video account by name and opens the recordings of the tapped one.
 * onCreate reads the account index from the arguments and initialises that account's engine in the
 * shared accountStore. It then takes that account's device list. Adapter rows follow the list's
 * order, so a click position indexes cameras directly.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.List;

/**
 * ZONE_DEVICE_VIDEO_LIST: the cameras of one video account (argument selectedAccount, an index in
 * the account list), opened from the home page; a tap plays the camera's recordings (VIDEO_LIVE).
 */
public class ZoneDeviceVideoListFragment extends ListFragment {
    private List<DeviceDetailListData.ResponseData.DeviceListBean> cameras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying "selectedAccount"; with no arguments bundle this line
        // throws.
        int account = getArguments().getInt("selectedAccount");
        ConnectTaskFragment.accountStore.initEngine(account);
        cameras = ConnectTaskFragment.accountStore.getDeviceList(account);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The adapter is filled in list order, so row i shows cameras.get(i).name.
        for (DeviceDetailListData.ResponseData.DeviceListBean camera : cameras) adapter.add(camera.name);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The camera name is kept as lastTitle before the screen opens. The device id goes to
        // VIDEO_LIVE as video_device_sn, with coming_from set to "video_device".
        ConnectTaskFragment.lastTitle = cameras.get(position).name;
        Bundle args = new Bundle();
        args.putString("video_device_sn", cameras.get(position).deviceId);
        args.putString("coming_from", "video_device");
        ((MainActivity) getActivity()).openScreen(PageType.VIDEO_LIVE, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.ZONE_DEVICE_VIDEO_LIST;
    }
}
