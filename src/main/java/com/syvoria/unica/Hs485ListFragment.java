/*
 * Shows the panel's HS485 devices as a list sorted by device index, with name, type, status text
 * and enable icons per row. The host activity must implement OnHs485ListListener; onAttach binds
 * it and onCreate builds the adapter over the local items list and creates the Handler. Each
 * onResume marks HS485_DEVICES as the current page in ConnectTaskFragment.appState and reloads
 * items from ConnectTaskFragment.imageMessage.hs485. highlightIndex briefly marks the row for a
 * device index, and a click by an ADM or INST user opens the zone detail screen for that device.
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
import com.syvoria.proto.PanelConfig.Hs485Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Hs485ListFragment extends ListFragment {
        /**
         * Callbacks supplied by the host: onListUpdated runs after each reload, openScreen
         * performs navigation and canNavigate decides whether clicks are handled.
         */
        public interface OnHs485ListListener {
            void onListUpdated();
            void openScreen(PageType newScreen, Bundle extras);
            boolean canNavigate();
        }
        private ZoneAdapter  adapter;

        /**
         * Created in onCreate and used only to post the delayed highlight reset, so highlightIndex
         * must not run before onCreate.
         */
        public Handler handler;

        private OnHs485ListListener listener;

        public  Hs485ListFragment()
        {
            super();
        }


        /**
         * The adapter is built over this same list object, so refreshList changes what the list
         * shows just by editing it and calling notifyDataSetChanged.
         */
        private ArrayList<com.syvoria.proto.PanelConfig.Hs485Device> items = new ArrayList<Hs485Device>();

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);

            // This makes sure that the host activity has implemented the callback interface
            // If not, it throws an exception
            if (activity instanceof Activity) {
                Activity a=(Activity)activity;
                try {
                    listener = (OnHs485ListListener)a;
                } catch (ClassCastException e) {
                    throw new ClassCastException(a.toString()
                            + " must implement OnHs485ListListener");
                }
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built before the first onResume, so refreshList always finds an adapter to notify.
            adapter = new ZoneAdapter(getActivity(),
                    R.layout.hs485_list_item, items);

            setListAdapter(adapter);
            handler = new Handler();

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the same zones_fragment layout that RfListFragment inflates.
            return inflater.inflate(R.layout.zones_fragment, container, false);
        }





        @Override
        public void onResume() {
            super.onResume() ;

            // Recorded before the reload so the static page state already reads HS485_DEVICES
            // while the list refreshes.
            ConnectTaskFragment.appState=PageType.HS485_DEVICES;
            refreshList();

        }



        /**
         * Matches on the device's own index, not its row: with rows holding indexes 2, 5 and 9,
         * highlightIndex(5) scrolls to and marks row 1, and 500 ms later the mark is cleared. An
         * index with no matching device does nothing.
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

                    // Stops at the first match, so a duplicated device index highlights only its
                    // first row.
                    break;
                }
            }
        }

        public void refreshList()
        {
            // Before attach or after detach the call does nothing, and items keeps its previous
            // content.
            if(isAdded()==false)
                return;
            items.clear();
            // Copies references into the local list, so the sort below reorders only items and
            // leaves the order of hs485 untouched.
            items.addAll(ConnectTaskFragment.imageMessage.hs485);
            Collections.sort(items, new Comparator<Hs485Device>() {
                @Override
                public int compare(Hs485Device left, Hs485Device right) {
                    // Ascending by device index: indexes 7, 2, 4 become rows 2, 4, 7, which is why
                    // row positions and hs485 positions can differ.
                    return left.index-right.index;
                }
            });
            listener.onListUpdated();
            adapter.notifyDataSetChanged();

        }


        /**
         * Renders each device into an hs485_list_item row, caching child views in a holder kept in
         * the row's tag; selectedPosition is the row painted as highlighted.
         */
        public class ZoneAdapter extends ArrayAdapter<Hs485Device> {
            Context context; 
            int layoutResourceId;   
            ArrayList<Hs485Device> items;
            /**
             * -1 matches no row, since row positions start at 0.
             */
            private int selectedPosition = -1;
            public void setSelectedPosition(int pos){
                selectedPosition = pos;
            }
            ZoneAdapter(Context context, int layoutResourceId,
                               ArrayList<Hs485Device> items) {
                super(context, layoutResourceId, items);
                this.layoutResourceId = layoutResourceId;
                this.context = context;
                this.items=items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ZoneViewHolder holder = null;

                // A recycled row already carries its holder in its tag, so views are looked up
                // only when a row is first inflated.
                if (row == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = inflater.inflate(layoutResourceId, parent, false);

                    holder = new ZoneViewHolder();
                    holder.openIcon = (ImageView) row.findViewById(R.id.zoneOpen);
                    holder.armedIcon = (ImageView) row.findViewById(R.id.zoneArmed);
                    holder.enableIcon= (ImageView) row.findViewById(R.id.zoneEnable);

                    holder.nameText = (TextView) row.findViewById(R.id.zoneName);
                    holder.statusText = (TextView) row.findViewById(R.id.zoneStatus);
                    holder.typeText = (TextView) row.findViewById(R.id.zoneType);

                    row.setTag(holder);
                }
                else {
                    holder = (ZoneViewHolder)row.getTag();
                }


                // The else branch does not reset the status text colour because it is set for
                // every row just below, before the status is shown.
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

                holder.nameText.setText(items.get(position).desc);

                // Shows the localized label followed by the raw type, as in "label - type"; a null
                // type hides the line.
                if(items.get(position).type!=null)
                {
                    holder.typeText.setVisibility(View.VISIBLE);
                    holder.typeText.setText(ZoneDetailFragment.typeLabel(getActivity(), items.get(position).type) +" - "+items.get(position).type);
                } else {
                    holder.typeText.setVisibility(View.GONE);
                }

                holder.statusText.setTextColor(getResources().getColor(R.color.config_subtitle));
                if(items.get(position).status!=null)
                {
                    holder.statusText.setVisibility(View.VISIBLE);
                    // A status list holding just "ok" shows "OK" in subtitle colour; any other
                    // list shows red text built by resolving "status_" plus each code and joining
                    // with ", ", so codes a and b give the strings for status_a and status_b
                    // separated by a comma. An empty list shows empty red text, and a null status
                    // hides the line.
                    if(items.get(position).status.size()==1 && items.get(position).status.get(0).equals("ok"))
                    {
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

                // Any enabled value other than 1 counts as disabled and shows the disabled icon in
                // the open slot; an enabled device hides both the open and armed icons.
                if(!(items.get(position).enabled==1))
                {
                    holder.openIcon.setImageResource(R.drawable.ic_hs_disabled);
                    holder.openIcon.setVisibility(View.VISIBLE);
                    holder.armedIcon.setImageResource(R.drawable.ic_rf_disarmed);
                    holder.armedIcon.setVisibility(View.INVISIBLE);
                    holder.enableIcon.setImageResource(R.drawable.ic_user_disabled);
                }
                else {
                    holder.openIcon.setVisibility(View.INVISIBLE);
                    holder.armedIcon.setVisibility(View.INVISIBLE);
                    holder.enableIcon.setImageResource(R.drawable.ic_user_enabled);
                }

                // the row position is read back on click
                holder.enableIcon.setTag(position);
                return row;
            }

            class ZoneViewHolder
            {
                ImageView openIcon,armedIcon,enableIcon;
                TextView nameText,typeText,statusText;
            }

        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // While the host reports navigation is not allowed, clicks are ignored.
            if(!listener.canNavigate())
                return;

            // Clicks by users whose type is neither ADM nor INST do nothing.
            if(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")||
                    ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")) {
                ImageView zoneIcon = (ImageView) v.findViewById(R.id.zoneEnable);
                // The tag holds the row position in items, which after sorting differs from the
                // device's index, so the device is fetched first and its index is what goes into
                // curr_zone, with curr_dev naming the hs485 source for the detail screen.
                int itemPosition=(int)zoneIcon.getTag();
                Hs485Device device= items.get(itemPosition);
                Bundle extras=new Bundle();
                extras.putInt("curr_zone",device.index);
                extras.putString("curr_dev", "hs485");
                listener.openScreen(PageType.ZONE_DETAIL, extras);
            }
        }


    }
