/*
 * Lists the panel's partitions from the shared panel image and opens a partition's detail screen
 * when a row is tapped. onCreate builds the backing list and the adapter over that same list.
 * Every onResume runs reloadPartitions, which refills the list from
 * ConnectTaskFragment.imageMessage and notifies the adapter. getView draws each row and stores the
 * partition's index in the name view's tag, and onListItemClick reads that tag to build the extras
 * for the host's openScreen.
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
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

public class PartitionsFragment extends ListFragment {

    /**
     * The host decides whether navigation is allowed right now and opens the target page.
     */
    public interface PanelListener {
        boolean canNavigate();
        void openScreen(PageType page, Bundle extras);
    }


    /**
     * The same list instance is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    public ArrayList<PanelConfig.Partition> partitions;
    private PartitionAdapter partitionAdapter;
    private PanelListener listener;


    /**
     * && binds tighter than ||, so a partition is kept when its access is 1, or when the current
     * user's type is "ADM" or "INST". Example: a partition with access 0 is listed for an "ADM"
     * user and left out for a user of type "USR".
     */
    public void reloadPartitions(){


        partitions.clear();
        for (PanelConfig.Partition p : ConnectTaskFragment.imageMessage.partitions){

            // Index 0 is never listed, whatever the user's type.
            if (p.index==0)continue;

            if (p.access!=null && p.access==1 || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") ||
                            ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST") ){
                partitions.add(p);
            }
        }

        // The adapter views this list directly, so it only needs to be told that the contents
        // changed.
        partitionAdapter.notifyDataSetChanged();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                this.listener = (PanelListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnPanelPartitionsListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before the adapter and before reloadPartitions runs on resume, which both
        // depend on it.
        partitions=new ArrayList<PanelConfig.Partition>();

        this.partitionAdapter = new PartitionAdapter(getActivity(),
                R.layout.partitions_list_item, partitions);
        this.setListAdapter(partitionAdapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.panel_partitions_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.PANEL_PARTITIONS;

        // Reloading on every resume makes the list follow the current panel image.
        reloadPartitions();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (listener.canNavigate()) {
            final TextView tv = (TextView) v.findViewById(R.id.partName);
            // The tag holds the partition index, not the list position. Skipped partitions make
            // them differ; for example, if index 2 is filtered out, the row at position 1 may
            // carry index 3.
            int num = (int) tv.getTag();

            Bundle bundle=new Bundle();
            bundle.putInt("curr_part", num);

            listener.openScreen(PageType.PARTITION_DETAIL, bundle);
        }
    }

    // personalized adapter
    public class PartitionAdapter extends ArrayAdapter<PanelConfig.Partition> {

        Context context;
        int layoutRes;
        ArrayList<PanelConfig.Partition> items;

        PartitionAdapter(Context c, int layoutRes, ArrayList<PanelConfig.Partition> partitions) {
            super(c, layoutRes, partitions);
            this.layoutRes = layoutRes;
            this.context = c;
            this.items = partitions;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            PartitionViewHolder holder;
            if (convertView == null) {
                // The adapter's context must be an Activity to reach its layout inflater.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(this.layoutRes, parent, false);
                holder = new PartitionViewHolder();
                holder.openIcon = (ImageView) row.findViewById(R.id.partOpen);
                holder.armedIcon = (ImageView) row.findViewById(R.id.partArmed);
                holder.nameView = (TextView) row.findViewById(R.id.partName);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (PartitionViewHolder) row.getTag();
            }



            holder.nameView.setText(items.get(position).desc);

            // alarmedZones 1 shows the open icon. Any other non-null value shows the ok icon. Null
            // hides the icon, after resetting its image, because a recycled row may still hold an
            // earlier partition's icon.
            if (items.get(position).alarmedZones != null) {
                holder.openIcon.setVisibility(View.VISIBLE);
                if (items.get(position).alarmedZones == 1) {
                    holder.openIcon.setImageResource(R.drawable.ic_partition_zone_open);
                } else {
                    holder.openIcon.setImageResource(R.drawable.ic_partition_zone_ok);
                }
            } else {
                holder.openIcon.setImageResource(R.drawable.ic_partition_zone_ok);
                holder.openIcon.setVisibility(View.INVISIBLE);
            }

            if (items.get(position).armed != null) {
                holder.armedIcon.setVisibility(View.VISIBLE);
                // "tot" and "dis" have their own icons. Any other non-null state uses the "som"
                // icon.
                if (items.get(position).armed.equals("tot")) {
                    holder.armedIcon.setImageResource(R.drawable.ic_partition_armed_tot);
                } else if (items.get(position).armed.equals("dis")) {
                    holder.armedIcon.setImageResource(R.drawable.ic_partition_armed_dis);
                } else {
                    holder.armedIcon.setImageResource(R.drawable.ic_partition_armed_som);
                }
            } else {
                holder.armedIcon.setImageResource(R.drawable.ic_partition_armed_tot);
                holder.armedIcon.setVisibility(View.INVISIBLE);
            }


            // Read back by onListItemClick to find which partition was tapped.
            holder.nameView.setTag(items.get(position).index);

            return row;
        }

        class PartitionViewHolder {
            ImageView openIcon;
            ImageView armedIcon;
            TextView nameView;
        }
    }
}
