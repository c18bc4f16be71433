/*
 * Shows a single-choice list of localized timezone names and reports the tapped position to the
 * host. onCreate reads "areaIndex" and "type" from the arguments and builds the names from string
 * resources named by a prefix plus an index. Each onResume marks and scrolls to the current
 * areaIndex. A click reports the position as a string together with the type, so position i
 * matches the resource built with index i.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;

import java.util.ArrayList;
import java.util.List;

public class TimezoneFragment extends ListFragment {
    private TimezoneListener listener;

    /**
     * The host receives the chosen position as a string together with the list type passed in.
     */
    public interface TimezoneListener {
        void onZoneSelected(String areaIndex, String type);
    }

    private TimezoneAdapter timezoneAdapter;
    /**
     * Stored as a string and parsed as an int in onResume. It defaults to "0" when the argument is
     * missing.
     */
    private String areaIndex;
    List<String> zoneNames;
    String type;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                this.listener = (TimezoneListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnDeviceVideoAuthListListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        zoneNames=new ArrayList<String>();

        Bundle bundle = this.getArguments();
        if (bundle!=null){
            areaIndex = bundle.getString("areaIndex", "0");
            type = bundle.getString("type", "0");

            // The default list reads resources "tza0" to "tza73". The "video" type reads "tz0" to
            // "tz100".
            int count=74;
            String tzPrefix="tza";
            if (type.equals("video")){
                count=101;
                tzPrefix="tz";
            }

            for (int i=0; i < count; i++){
                String str=tzPrefix+i;
                // Each name is looked up by its resource name in the R.string class.
                String n = getString(NetworkUtils.getResourceId(str, R.string.class));
                zoneNames.add(n);
            }
        }

        // Without arguments, the adapter is built over an empty list.
        this.timezoneAdapter = new TimezoneAdapter(getActivity(),
                R.layout.timezone_list_item, zoneNames);

        this.setListAdapter(timezoneAdapter);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.timezone_list_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.TIME_ZONE_LIST;

        // Single-choice mode lets setItemChecked highlight the current zone, and setSelection
        // scrolls to it.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(Integer.parseInt(areaIndex), true);
        getListView().setSelection(Integer.parseInt(areaIndex));
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is passed back as a string, in the same form as the areaIndex argument this
        // list reads.
        this.listener.onZoneSelected(String.valueOf(position),type);
    }

    private class TimezoneAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutRes;
        List<String> items;

        public TimezoneAdapter(Context c, int layoutRes, List<String> list) {
            super(c, layoutRes, list);
            this.layoutRes = layoutRes;
            this.context = c;
            this.items = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ZoneViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(this.layoutRes, parent, false);
                holder = new ZoneViewHolder();
                holder.label = row.findViewById(R.id.firstLine);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ZoneViewHolder) row.getTag();
            }

            // The list holds display names only, so the row shows the stored string as it is.
            String zone = items.get(position);

            holder.label.setText(zone);
            holder.value = zone;

            return row;
        }

        class ZoneViewHolder {
            TextView label;
            String value;
        }
    }
}
