// Stand-in for the camera vendor's device-add module (not served by any registry): the list adapter
// of Wi-Fi networks, one row each with the network name and an open/secured mark.
package com.mm.android.deviceaddmodule.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.deviceaddmodule.entity.WlanInfo;
import com.syvoria.polservicesecurity.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private final int layout;
    private final List<WlanInfo> list;
    private final Activity activity;

    public WifiListAdapter(int layout, List<WlanInfo> list, Activity activity) {
        this.layout = layout;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(layout, parent, false);
        WlanInfo info = list.get(position);
        ((TextView) row.findViewById(R.id.dev_wifi_name)).setText(info.getWlanSSID());
        ((ImageView) row.findViewById(R.id.iv_wifi)).setImageResource(info.getWlanEncry() != 0 ? R.drawable.ic_wifi_lock : R.drawable.ic_wifi_open);
        return row;
    }
}
