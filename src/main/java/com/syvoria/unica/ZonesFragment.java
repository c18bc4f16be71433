/*
 * Lists the panel's wired zones straight from the shared ConnectTaskFragment.imageMessage.zones,
 * and opens a zone's detail page on tap. The adapter wraps that list object itself, so sortZones
 * sorting it in place, and removeZone and updateZone editing it, change the rows once
 * notifyDataSetChanged runs. Each row's icons and status text are derived from the zone's func,
 * enabled, open and active values. The host activity must implement ZonesListener: canSelect gates
 * taps, openScreen receives the ZONE_DETAIL request, and refresh is called after sorting and
 * before an update. Static helpers turn wired zones and RF devices into ZoneItem values for other
 * callers.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.BaseDevice;
import com.syvoria.proto.PanelConfig.RfDevice;
import com.syvoria.proto.PanelConfig.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZonesFragment extends ListFragment {
    /**
     * Built in onCreate over the shared zones list, so any method using it must run after
     * onCreate.
     */
    private ZoneAdapter zoneAdapter;
    private ZonesListener listener;

    /**
     * Flat view of a zone or RF device, with a common field set for both sources.
     */
    public static class ZoneItem {
        /**
         * Either "RF" or "wired", depending on which converter built the item.
         */
        String type;
        String desc;
        Integer open; // stato rilevato (0: chiuso, 1: aperto, 2: sabotato, 3: mascherato)
        Integer active; // stato memorizzato (inserita...)
        Integer enabled; // la zona è attiva
        int index; // indice della zona
        Integer camera; // numero della telecamera o `null`
        ArrayList<Integer> partitions; // indici delle partizioni collegate alla zona
    }

    /**
     * Copies each field from the RF device, camera included. The partitions field refers to the
     * device's own list object rather than a copy.
     */
    public static ZonesFragment.ZoneItem rfDeviceToItem(RfDevice zone) {
        ZonesFragment.ZoneItem z = new ZonesFragment.ZoneItem();
        z.type = "RF";
        z.active = zone.active;
        z.open = zone.open;
        z.index = zone.index;
        z.partitions = zone.partitionsList;
        z.enabled = zone.enabled;
        z.desc = zone.desc;
        z.camera = zone.camera;
        return z;
    }

    /**
     * Wired zones have no camera here, so camera stays null. Partitions share the zone's list
     * object.
     */
    public static ZonesFragment.ZoneItem wiredZoneToItem(Zone zone) {
        ZonesFragment.ZoneItem z = new ZonesFragment.ZoneItem();
        z.type = "wired";
        z.active = zone.active;
        z.open = zone.open;
        z.index = zone.index;
        z.partitions = zone.partitionsList;
        z.enabled = zone.enabled;
        z.desc = zone.desc;
        return z;
    }

    /**
     * Builds a new list on each call: wired zones first, then RF devices, each in its source
     * order.
     */
    public static ArrayList<ZonesFragment.ZoneItem> loadZoneItems() {
        ArrayList<ZonesFragment.ZoneItem> zoneItems = new ArrayList<>();
        for (Zone zone : ConnectTaskFragment.imageMessage.zones)
            zoneItems.add(wiredZoneToItem(zone));
        for (RfDevice zone : ConnectTaskFragment.imageMessage.rfDev) {
            zoneItems.add(rfDeviceToItem(zone));
        }
        return zoneItems;
    }

    public void removeZone(int zoneIndex) {
        ConnectTaskFragment.imageMessage.getZoneFromIndex(zoneIndex);
        // The adapter's list is the shared zones list, so removing entries whose index field
        // matches removes them from imageMessage.zones too.
        for (int i = 0; i < zoneAdapter.zones.size(); i++)
            if (zoneAdapter.zones.get(i).index == zoneIndex)
                zoneAdapter.zones.remove(i);
        zoneAdapter.notifyDataSetChanged();
    }

    public void updateZone(int zoneIndex) {
        // Runs refresh before the list is touched, so the listener must be attached.
        listener.refresh();
        // The matching entries are replaced by the zone that getZoneFromIndex returns for the same
        // index, and the rows are then redrawn.
        Zone zone = ConnectTaskFragment.imageMessage.getZoneFromIndex(zoneIndex);
        for (int i = 0; i < zoneAdapter.zones.size(); i++)
            if (zoneAdapter.zones.get(i).index == zoneIndex)
                zoneAdapter.zones.set(i, zone);
        zoneAdapter.notifyDataSetChanged();
    }

    public void sortZones() {
        // Before attachment, listener and the adapter may not exist yet, so sorting is skipped.
        if (!isAdded()) // solo se il fragment è attaccato
            return;
        // Sorts the shared list in place by ascending index field, which reorders both the
        // adapter's rows and every other user of imageMessage.zones.
        Collections.sort(ConnectTaskFragment.imageMessage.zones, new Comparator<Zone>() {
            @Override
            public int compare(Zone o1, Zone o2) {
                // A negative difference puts o1 first; for example, indexes 3 and 7 give -4, so
                // zone 3 comes before zone 7.
                return o1.index - o2.index;
            }
        });
        zoneAdapter.notifyDataSetChanged();
        listener.refresh();
    }

    // Listener ------------------------------------------------------------------------------------

    public interface ZonesListener {
        /**
         * Receives the page to open together with its bundle of arguments.
         */
        void openScreen(PageType screen, Bundle extra);
        /**
         * Called after a sort and at the start of updateZone.
         */
        void refresh();
        /**
         * When false, list taps are ignored.
         */
        boolean canSelect();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null; an activity that does not implement
        // ZonesListener fails the cast, which is rethrown with the activity's description.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (ZonesListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnZonesListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // crea l'adapter della lista
        // The adapter gets the live shared list, not a copy.
        zoneAdapter = new ZoneAdapter(getActivity(), R.layout.zones_list_item_new, ConnectTaskFragment.imageMessage.zones);
        // The list shows whatever the shared zones list holds whenever notifyDataSetChanged is
        // called.
        setListAdapter(zoneAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view comes from zones_fragment rather than the default ListFragment layout.
        return inflater.inflate(R.layout.zones_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.ZONES;
        // Sorting on each resume keeps the rows in index order after the shared list has changed
        // while the page was hidden.
        sortZones();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!listener.canSelect())
            return;
        // The row's list position is read back from the tag that getView puts on the enable icon,
        // then used to pick the zone from the shared list.
        ImageView iv = v.findViewById(R.id.zoneEnable);
        int i = (int) iv.getTag();
        BaseDevice b = ConnectTaskFragment.imageMessage.zones.get(i);

        Bundle data = new Bundle();
        // The detail page receives the zone's own index field, not its row position, along with
        // the device kind "zone".
        data.putInt("curr_zone", b.index);
        data.putString("curr_dev", "zone");

        listener.openScreen(PageType.ZONE_DETAIL, data);
    }

    // Adapter -------------------------------------------------------------------------------------

    public class ZoneAdapter extends ArrayAdapter<Zone> {
        int itemLayout;
        Context context;
        /**
         * The same object as imageMessage.zones, so changes made elsewhere appear here without
         * copying.
         */
        ArrayList<Zone> zones;

        ZoneAdapter(Context context, int textViewResourceId, ArrayList<Zone> objects) {
            super(context, textViewResourceId, objects);
            this.itemLayout = textViewResourceId;
            this.context = context;
            this.zones = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled rows reuse their cached holder; new rows are inflated and cache their six
            // child views in the tag.
            View row = convertView;
            ZoneViewHolder holder;
            if (row == null) {
                // The context must be an Activity, since the inflater comes from the cast.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
                holder = new ZoneViewHolder();
                holder.openIcon = row.findViewById(R.id.zoneOpen);
                holder.armedIcon = row.findViewById(R.id.zoneArmed);
                holder.enableIcon = row.findViewById(R.id.zoneEnable);
                holder.nameText = row.findViewById(R.id.zoneName);
                holder.statusText = row.findViewById(R.id.zoneStatus);
                holder.typeText = row.findViewById(R.id.zoneType);
                row.setTag(holder);
            } else {
                holder = (ZoneViewHolder) row.getTag();
            }

            holder.nameText.setText(zones.get(position).desc); // nome
            // Clearing the status first stops a recycled row from keeping a previous zone's
            // status, because the status block below does not run for every zone.
            holder.statusText.setText(""); // a zone with no status to show shows none
            // With a func set, the type label is shown. An unknown func gives funcIndex -1 and the
            // generic "other" label; otherwise the index picks a name from the zoneFuncNames
            // array.
            if (zones.get(position).func != null) {
                holder.typeText.setVisibility(View.VISIBLE);
                int funcIndex = ConnectTaskFragment.imageMessage.getIndexZoneFuncFromValue(zones.get(position).func);
                if (funcIndex == -1)
                    holder.typeText.setText(R.string.device_type_other); // tipo
                else {
                    String[] zoneFuncNames = getResources().getStringArray(R.array.zoneFuncNames);
                    holder.typeText.setText(zoneFuncNames[funcIndex]); // tipo
                }
            } else
                holder.typeText.setVisibility(View.GONE);
            // A zone with func "none" or "other" shows no icons and no status text, since the
            // status block sits in the else branch.
            if (zones.get(position).func != null && (zones.get(position).func.equals("none") || zones.get(position).func.equals("other"))) {
                holder.openIcon.setImageResource(R.drawable.zone_open_button);
                holder.armedIcon.setImageResource(R.drawable.zone_disarmed_button);
                holder.openIcon.setVisibility(View.INVISIBLE);
                holder.armedIcon.setVisibility(View.INVISIBLE);
                holder.enableIcon.setVisibility(View.INVISIBLE);
            } else {
                // A null enabled value, or any value other than 1, counts as excluded: only the
                // disabled icon is shown. The status text below is still set from open.
                if (zones.get(position).enabled == null || zones.get(position).enabled != 1) {
                    holder.openIcon.setVisibility(View.INVISIBLE); // icona aperto
                    holder.armedIcon.setImageResource(R.drawable.zone_disarmed_button); // icona inserito
                    holder.armedIcon.setVisibility(View.INVISIBLE);
                    holder.enableIcon.setImageResource(R.drawable.zone_disabled_button); // icona abilitata/esclusa
                    holder.enableIcon.setVisibility(View.VISIBLE);
                } else { // è attiva
                    // Stato apertura -------------------------------------------------------------------------------------------------------------------

                    if (zones.get(position).open == null) {
                        // With an unknown open state, the image is reset but the icon stays
                        // hidden.
                        holder.openIcon.setImageResource(R.drawable.zone_open_button); // icona aperto
                        holder.openIcon.setVisibility(View.INVISIBLE); // icona aperto
                    } else {
                        // Open values 0 and 1 show the closed and open images; 2 (sabotaged) and 3
                        // (masked) share the alarm image.
                        switch (zones.get(position).open) {
                            case 0:
                                holder.openIcon.setImageResource(R.drawable.zone_closed_button); // icona aperto
                                holder.openIcon.setVisibility(View.VISIBLE); // icona aperto
                                break;
                            case 1:
                                holder.openIcon.setImageResource(R.drawable.zone_open_button); // icona aperto
                                holder.openIcon.setVisibility(View.VISIBLE); // icona aperto
                                break;
                            case 2:
                            case 3:
                                holder.openIcon.setImageResource(R.drawable.zone_alarm_button); // icona aperto
                                holder.openIcon.setVisibility(View.VISIBLE); // icona aperto
                                break;
                        }
                    }

                    // Stato armato/disarmato -----------------------------------------------------------------------------------------------------------
                    if (zones.get(position).active != null) {
                        // Active 1 shows the armed icon and 0 the disarmed icon; a null active
                        // value hides the icon.
                        if (zones.get(position).active == 1) {
                            holder.armedIcon.setImageResource(R.drawable.zone_armed_button); // icona inserito
                            holder.armedIcon.setVisibility(View.VISIBLE);
                        } else if (zones.get(position).active == 0) {
                            holder.armedIcon.setImageResource(R.drawable.zone_disarmed_button); // icona inserito
                            holder.armedIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.armedIcon.setImageResource(R.drawable.zone_armed_button); // icona inserito
                        holder.armedIcon.setVisibility(View.INVISIBLE);
                    }
                    // Stato esclusione -----------------------------------------------------------------------------------------------------------------
                    holder.enableIcon.setImageResource(R.drawable.zone_enabled_button); // icona abilitata/esclusa
                    // An enabled zone always shows the enabled icon.
                    holder.enableIcon.setVisibility(View.VISIBLE);
                    // An unknown open state keeps its icon hidden.
                    if (zones.get(position).open != null)
                        holder.openIcon.setVisibility(View.VISIBLE); // icona aperto
                }
                // stato zona ------------------------------------------------------------------------------------------------------------------------
                if (zones.get(position).open != null) {
                    // Status text: open 0 or 1 gives a grey OK, 2 a red sabotaged and 3 a red
                    // masked. A null open state leaves the text cleared.
                    switch (zones.get(position).open) {
                        case 0:
                        case 1:
                            holder.statusText.setTextColor(getResources().getColor(R.color.text_light_grey));
                            holder.statusText.setText(getString(R.string.status_ok));
                            break;
                        case 2:
                        case 3:
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_light_red));
                            if (zones.get(position).open == 2)
                                holder.statusText.setText(getString(R.string.status_sabotaged));
                            else
                                holder.statusText.setText(getString(R.string.status_masked));
                            break;
                    }
                }
            }
            // Stores the row position for onListItemClick, which uses it to find the zone in the
            // shared list.
            holder.enableIcon.setTag(position);
            return row;
        }

        /**
         * Caches the row's child views so a recycled row skips findViewById.
         */
        class ZoneViewHolder {
            ImageView openIcon, armedIcon, enableIcon;
            TextView nameText, statusText, typeText;
        }
    }
}
