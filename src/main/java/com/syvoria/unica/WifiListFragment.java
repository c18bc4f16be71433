/*
 * Scans for Wi-Fi networks and lets the user pick one, returning its SSID as the "select_ssid"
 * fragment result and then going back. onCreate registers scanReceiver and starts a scan. When
 * results arrive, the receiver turns every network with a non-empty SSID into a WlanInfo and
 * replaces the list contents through updateWifiList. onCreateView must run initView before
 * initData, because initData attaches the adapter to the list view that initView finds. The
 * receiver is unregistered in onDestroy.
 */
package com.syvoria.unica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mm.android.deviceaddmodule.adapter.WifiListAdapter;
import com.mm.android.deviceaddmodule.entity.WlanInfo;
import com.syvoria.polservicesecurity.R;

import java.util.ArrayList;
import java.util.List;

public class WifiListFragment extends Fragment {
    /**
     * Backing list of the adapter; updateWifiList changes it in place, so the adapter keeps
     * working on the same list.
     */
    private List<WlanInfo> wifiList;
    private WifiListAdapter adapter;

    private TextView nameView;
    private ImageView signalView;
    ListView listView;
    private WifiManager wifiManager;

    public WifiListFragment() {
    }

    public static WifiListFragment newInstance() {
        return new WifiListFragment();
    }

    /**
     * Needs listView from initView, so it must run after it.
     */
    protected void initData() {
        wifiList = new ArrayList<>();
        adapter = new WifiListAdapter(R.layout.device_add_wifi_list_item, wifiList, getActivity());
        listView.setAdapter(adapter);
    }

    void initView(View view) {
        nameView = view.findViewById(R.id.dev_wifi_name);
        signalView = view.findViewById(R.id.iv_wifi);
        listView = view.findViewById(R.id.wifi_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("SSID", wifiList.get(position).getWlanSSID());
                getActivity().getSupportFragmentManager().setFragmentResult("select_ssid", bundle);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Wi-Fi service comes from the application context, while the receiver is registered
        // on the activity and stays registered from here until onDestroy.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(scanReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        initView(view);
        initData();
        return view;
    }


    @Override
    public void onResume ()
    {
        super.onResume();
        ConnectTaskFragment.appState = PageType.COMM_WIFI_SELECT;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * A null list clears all entries; the list view is made visible in either case.
     */
    public void updateWifiList(List<WlanInfo> list) {
        listView.setVisibility(View.VISIBLE);
        wifiList.clear();
        if (list != null) {
            wifiList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<WlanInfo> wlanList = new ArrayList<>();
                List<ScanResult> scanWifiList = wifiManager.getScanResults();
                for (ScanResult net : scanWifiList) {
                    // Networks with an empty SSID are skipped.
                    if (net.SSID.length() > 0) {
                        WlanInfo info = new WlanInfo();
                        // The scan's signal level in dBm is mapped onto 100 steps, from 0 to 99.
                        info.setWlanQuality(WifiManager.calculateSignalLevel(net.level, 100));
                        info.setWlanSSID(net.SSID);
                        // The same security value from securityType is stored as both the
                        // encryption and the auth mode.
                        info.setWlanEncry(securityType(net));
                        info.setWlanAuthMode(securityType(net));
                        wlanList.add(info);
                    }
                }
                updateWifiList(wlanList);
            }
        }
    };

    /**
     * Returns 1 when the capabilities string mentions WEP, PSK or EAP and 0 otherwise, so a
     * network advertising only [ESS] gives 0.
     */
    int securityType(ScanResult net)
    {
        int type;

        if (net.capabilities.contains("WEP"))
            type = 1;
        else if (net.capabilities.contains("PSK"))
            type = 1;
        else if (net.capabilities.contains("EAP"))
            type = 1;
        else
            type = 0;
        return type;
    }

}
