/*
 * Lists the partitions the user can reach, showing each one's name and an icon when it holds
 * memory alarms, and opens the area page for a partition that has any. onCreate sorts the shared
 * ConnectTaskFragment.imageMessage.partitions by index and binds an adapter to the private areas
 * list. Each onResume refills areas from that shared list and redraws it. A click maps the chosen
 * row back to a position in the shared list and hands it through navigateTo to the host activity,
 * which must implement OnMemAlarmEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.Partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MemAlarmListFragment extends ListFragment  {
    //--------------callbacks-------------------------------------------------------------------------------------------
    // The container Activity must implement this interface so the frag can
    // deliver messages

    public interface OnMemAlarmEventListener {
        /** Called by  MemAlarmListFragment when an item is selected  */
        public void navigateTo(PageType area, Bundle index);
    }
    //-----------------------------------------------------------------------------------------

    private OnMemAlarmEventListener listener;

    //-----------------------------------------------------------------------------------------
    private ArrayList<Partition> areas= new ArrayList<Partition>();

    //----------------------------------------------------------------------------------------
    class MemAlarmAdapter extends ArrayAdapter<Partition> {

        int layoutResourceId;
        Context context;

        ArrayList<Partition> areas;
        public MemAlarmAdapter(Context context, int layoutResourceId, ArrayList<Partition> areas )
        {
            super(context,layoutResourceId,areas);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.areas= areas;
        }

        //----------------------------------------------------------
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are reused: a new row stores its holder as its tag, a reused row returns it, so
            // lookups happen once per row.
            MemAlarmItemHolder holder = null;
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new MemAlarmItemHolder();
                holder.name = row.findViewById(R.id.mem_alarm_area);
                holder.icon = row.findViewById(R.id.img_mem_alarm_area);
                row.setTag(holder);

            }
            else
            {
                holder = (MemAlarmItemHolder)row.getTag();
            }

            Partition partition=areas.get(position);

            holder.name.setText(partition.desc);

            // The icon shows only when the partition has at least one memory alarm, which matches
            // the rows a click will open.
            if(partition.memAlarmList.size() >0 ) holder.icon.setVisibility(ImageView.VISIBLE);
            else holder.icon.setVisibility(ImageView.GONE);

            return row;


        }
        class MemAlarmItemHolder
        {
            TextView name;
            ImageView icon;
        }
    }


    //  -----------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null; an Activity without the interface fails
        // here with a message that names it.
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            try {
                listener = (OnMemAlarmEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnMemAlarmEventListener");
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sorts the shared partition list in place by index, which changes the order for all other
        // users of ConnectTaskFragment.imageMessage.partitions.
        Collections.sort(ConnectTaskFragment.imageMessage.partitions, new Comparator<Partition>() {

            @Override
            public int compare(Partition o1, Partition o2) {
                // Orders ascending by index; for example, indexes 3, 1, 2 become 1, 2, 3.
                return o1.index- o2.index;
            }
        });


        // The adapter wraps areas, which is still empty here and is filled in onResume; areas is
        // refilled in place, so this adapter keeps seeing it.
        setListAdapter( new MemAlarmAdapter(getActivity(),R.layout.mem_alarm_list_item, areas));
    }   // end onCreate

    //--------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.mem_alarm_list_fragment, container,
                false);

    }	//end onCreateView

    //--------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Marks the memory-alarm page as current in the shared appState.
        ConnectTaskFragment.appState=PageType.MEM_ALARM;
        // areas is rebuilt on every resume, so access changes in the shared list show up when the
        // page returns.
        areas.clear();
        for(Partition pt: ConnectTaskFragment.imageMessage.partitions) {
            // Skips partitions whose access is null or anything but 1; the null test comes first,
            // so the unboxing compare never sees null.
            if(pt.access==null || pt.access!=1) continue;
            areas.add(pt);
        }
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

    }
    //----------------------------------------------------------------------------------------

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // MemAlarmAreaFragment takes the area as a position in the full partitions list, which
        // also holds the partitions filtered out of areas.
        int areaIndex=ConnectTaskFragment.imageMessage.partitions.indexOf(areas.get(position));
        // For example, partitions A (access 1), B (access 0) and C (access 1) give areas A and C;
        // clicking the second row gives areaIndex 2, not 1.
        Bundle args = new Bundle();
        args.putInt( 	"currarea", areaIndex);
        // Partitions without memory alarms, the rows drawn without the icon, do not navigate even
        // though the bundle was built.
        if(areas.get(position).memAlarmList.size() <=0 ) return;
        this.listener.navigateTo( PageType.MEM_ALARM_AREA, args);
    }
    //----------------------------------------------------------------------------------------
}
