/*
 * Shows the panel's RF devices as a list sorted by device index, with name, type, status text,
 * open, armed and enabled icons per row. The host activity must implement OnRfListListener;
 * onAttach binds it, and onCreate builds the adapter over the local items list and creates the
 * Handler. Each onResume sets RF_DEVICES in ConnectTaskFragment.appState and reloads items from
 * ConnectTaskFragment.imageMessage.rfDev. highlightIndex briefly marks the row for a device index,
 * and a click opens the zone detail screen for that device.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.RfDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RfListFragment extends ListFragment {

    /**
     * Callbacks supplied by the host: onListUpdated after each reload, openScreen for navigation
     * and canNavigate to gate clicks.
     */
    public interface OnRfListListener {

        void onListUpdated();
        void openScreen(PageType newScreen, Bundle extras);
        boolean canNavigate();

    }

    public RfListFragment() {
        super();
    }


    private RfDeviceAdapter adapter;

    public Handler handler;

    private OnRfListListener listener;

    /**
     * Shared by reference with the adapter, so refreshList updates the rows by editing this list
     * and notifying the adapter.
     */
    private ArrayList<RfDevice> items = new ArrayList<RfDevice>();


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof Activity) {
            Activity a=(Activity)activity;
            try {
                listener = (OnRfListListener)a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnRfListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and Handler exist from here on, so refreshList and highlightIndex depend on
        // onCreate having run.
        adapter= new RfDeviceAdapter(getActivity(),
                R.layout.rf_list_item, items);

        setListAdapter(adapter);
        handler = new Handler();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same zones_fragment layout as the HS485 list.
        return inflater.inflate(R.layout.zones_fragment, container, false);
    }





    @Override
    public void onResume() {
        super.onResume() ;

        // The page state is set before the reload, on every resume.
        ConnectTaskFragment.appState=PageType.RF_DEVICES;
        refreshList();
    }

    /**
     * Matches the device's index, not its row: with indexes 1, 3 and 8, highlightIndex(3) scrolls
     * to and marks row 1, then the Handler clears the mark after 500 ms. No match leaves the list
     * unchanged.
     */
    public void highlightIndex(int index)
    {
        for (int i = 0; i < items.size(); i++) {
            if(index == items.get(i).index)
            {
                getListView().smoothScrollToPosition(i);
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
                // clear the highlight after a short delay
               handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setSelectedPosition(-1);
                        adapter.notifyDataSetChanged();

                    }
                }, 500);

                // Only the first row with a matching index is highlighted.
                break;
            }
        }
    }

public void refreshList()
{


    // Does nothing unless the fragment is attached, leaving the old items in place.
    if(isAdded()==false)
        return;
    items.clear();

    // Copies references into items, so sorting leaves rfDev's own order unchanged.
    items.addAll(ConnectTaskFragment.imageMessage.rfDev);
    Collections.sort(items, new Comparator<RfDevice>() {
        @Override
        public int compare(RfDevice left, RfDevice right) {
            // Ascending by index, so device indexes 4, 1, 3 end up as rows 1, 3, 4.
            return left.index-right.index;
        }
    });
    listener.onListUpdated();
    adapter.notifyDataSetChanged();

}
/**
 * Renders each RF device into an rf_list_item row, with a holder cached in the row tag;
 * selectedPosition is the highlighted row, -1 for none.
 */
public class RfDeviceAdapter extends ArrayAdapter<RfDevice> {
    Context context;
    int layoutResourceId;
    ArrayList<RfDevice> items;
    private int selectedPosition = -1;
    public void setSelectedPosition(int pos){
        selectedPosition = pos;
    }
    RfDeviceAdapter(Context context, int layoutResourceId,
                              ArrayList<RfDevice> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items=items;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RfViewHolder holder = null;

        // Child views are looked up only for a newly inflated row; recycled rows reuse their
        // tagged holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RfViewHolder();
            holder.openIcon = (ImageView) row.findViewById(R.id.zoneOpen);
            holder.armedIcon = (ImageView) row.findViewById(R.id.zoneArmed);
            holder.enableIcon= (ImageView) row.findViewById(R.id.zoneEnable);

            holder.nameText = (TextView) row.findViewById(R.id.zoneName);
            holder.statusText = (TextView) row.findViewById(R.id.zoneStatus);
            holder.typeText = (TextView) row.findViewById(R.id.zoneType);

            row.setTag(holder);
        }
        else {
            holder = (RfViewHolder)row.getTag();
        }


        // The status text colour is left out of the else branch because each status branch below
        // sets it.
        if (position == selectedPosition) {
            row.setBackgroundColor(getResources().getColor(R.color.selection_light_blue));
            holder.statusText.setTextColor(getResources().getColor(R.color.background_black_color));
            holder.nameText.setTextColor(getResources().getColor(R.color.background_black_color));
            holder.typeText.setTextColor(getResources().getColor(R.color.background_black_color));
        } else {
            row.setBackgroundColor(0);
            holder.nameText.setTextColor(getResources().getColor(R.color.text_light_grey));
            holder.typeText.setTextColor(getResources().getColor(R.color.config_subtitle));
        }

        holder.index = items.get(position).index;
        // A null or empty description shows "???" in place of a name.
        if(items.get(position).desc!=null && items.get(position).desc.length()>0)
            holder.nameText.setText(items.get(position).desc);
        else
            holder.nameText.setText("???");

        if(items.get(position).type!=null)
        {
            holder.typeText.setVisibility(View.VISIBLE);
            holder.typeText.setText(ZoneDetailFragment.typeLabel(getActivity(), items.get(position).type) +" - "+items.get(position).type);
        } else {
            holder.typeText.setVisibility(View.GONE);
        }

        if(items.get(position).status!=null)
        {
            holder.statusText.setVisibility(View.VISIBLE);
            // Exactly one "ok" entry shows "OK" in light grey; any other list shows red text of
            // the "status_"-prefixed codes resolved and joined with ", ", and an empty list gives
            // empty red text.
            if(items.get(position).status.size()==1 && items.get(position).status.get(0).equals("ok"))
            {
                holder.statusText.setTextColor(getResources().getColor(R.color.text_light_grey));
                holder.statusText.setText("OK");
            }
            else
            {
                holder.statusText.setTextColor(getResources().getColor(R.color.status_light_red));
                String s="";
                if(items.get(position).status.size()>0)
                {
                    s=ZoneDetailFragment.resolveString(getActivity(), "status_"+items.get(position).status.get(0));
                    for(int i=1;i<items.get(position).status.size();i++)
                    {
                        s=s+", "+ZoneDetailFragment.resolveString(getActivity(), "status_"+items.get(position).status.get(i));
                    }
                }
                holder.statusText.setText(s);
            }
        }
        else
        {
            holder.statusText.setVisibility(View.GONE);
        }


        // For an enabled device, open 1 or 0 picks the open or closed icon and active 1 or 0 the
        // armed or disarmed icon; a null value hides that icon, and any other value leaves the
        // icon as the recycled row last had it.
        if((items.get(position).enabled==1))
        {
            if(items.get(position).open!=null)
            {
                if(items.get(position).open==1)
                {
                    holder.openIcon.setImageResource(R.drawable.ic_rf_open);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
                else if(items.get(position).open==0)
                {
                    holder.openIcon.setImageResource(R.drawable.ic_rf_closed);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.openIcon.setImageResource(R.drawable.ic_rf_open);
                holder.openIcon.setVisibility(View.INVISIBLE);
            }

            if(items.get(position).active!=null)
            {
                if(items.get(position).active==1)
                {
                    holder.armedIcon.setImageResource(R.drawable.ic_rf_armed);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                }
                else if(items.get(position).active==0)
                {
                    holder.armedIcon.setImageResource(R.drawable.ic_rf_disarmed);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.armedIcon.setImageResource(R.drawable.ic_rf_disarmed);
                holder.armedIcon.setVisibility(View.INVISIBLE);
            }

            holder.enableIcon.setImageResource(R.drawable.ic_user_enabled);
        }
        else
        {
            // A device whose enabled value is not 1 shows neither state icon, only the disabled
            // enable icon.
            holder.openIcon.setVisibility(View.INVISIBLE);
            holder.armedIcon.setImageResource(R.drawable.ic_rf_disarmed);
            holder.armedIcon.setVisibility(View.INVISIBLE);
            holder.enableIcon.setImageResource(R.drawable.ic_user_disabled);

        }
        // the row position is read back on click
        holder.enableIcon.setTag(position);
        return row;
    }


    /**
     * Also stores the device index of the bound row, next to the cached child views.
     */
    class RfViewHolder
    {
        ImageView openIcon,armedIcon,enableIcon;
        TextView nameText,typeText,statusText;
        int index;
    }

}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are dropped while the host disallows navigation.
        if(!listener.canNavigate())
            return;
        // Unlike the HS485 list, any user type may open details; the row position tagged in
        // getView selects the device.
        ImageView zoneIcon=(ImageView)v.findViewById(R.id.zoneEnable);
        int itemPosition=(int)zoneIcon.getTag();
        RfDevice device= items.get(itemPosition);
        Bundle extras=new Bundle();
        // Passes the device index, not the row position, together with "rfdev" so the detail
        // screen knows the source list.
        extras.putInt("curr_zone",device.index);
        extras.putString("curr_dev","rfdev");
        listener.openScreen(PageType.ZONE_DETAIL, extras);
    }

}
