/*
 * Lists the RS485 devices from the shared panel configuration, sorted by device index, and lets
 * permitted users open a device's detail screen. refreshList copies the shared list into a private
 * list that the adapter wraps, sorts it, tells the listener and redraws; onResume calls it every
 * time. highlightZone scrolls to the row with a given device index and tints it for half a second,
 * using a Handler created in onCreate. A tap opens the zone detail screen only when the listener
 * allows editing and the current user's type is "ADM" or "INST".
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Rs485ListFragment extends ListFragment {

	/**
	 * Created in onCreate, so highlightZone must not run before then. It schedules the delayed
	 * removal of the highlight.
	 */
	public Handler handler;
	private Rs485ListListener listener;
	private Rs485Adapter adapter;
	/**
	 * The list object the adapter wraps. It is only ever refilled in place and never replaced, so
	 * the adapter keeps seeing its contents.
	 */
	private ArrayList<PanelConfig.Rs485Device> rs485Zones = new ArrayList<>();

	public Rs485ListFragment() {
	}

	/**
	 * index is a device's own index value, not a list position. For example, with sorted indexes
	 * [2, 5, 9], highlightZone(5) scrolls to and tints row 1. With no match nothing happens, and
	 * only the first match is used because of the break.
	 */
	public void highlightZone(int index) {
		for (int i = 0; i < rs485Zones.size(); i++)
			if (index == rs485Zones.get(i).index.intValue()) {
				getListView().smoothScrollToPosition(i);
				adapter.setSelectedPosition(i);
				adapter.notifyDataSetChanged();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// After 500 ms the highlight is cleared to -1, whichever row is tinted at
						// that moment.
						adapter.setSelectedPosition(-1);
						adapter.notifyDataSetChanged();
					}
				}, 500);
				break;
			}
	}


	public void refreshList() {
		if (!isAdded()) return;
		// Clearing and refilling, instead of assigning a new list, keeps the adapter bound to the
		// same object.
		rs485Zones.clear();
		rs485Zones.addAll(ConnectTaskFragment.imageMessage.rs485);
		Collections.sort(rs485Zones, new Comparator<PanelConfig.Rs485Device>() {
			@Override
			public int compare(PanelConfig.Rs485Device a, PanelConfig.Rs485Device b) {
				// Ascending order by device index. For indexes 7 and 3 this returns 4, so 3 is
				// placed first.
				return a.index.intValue() - b.index.intValue();
			}
		});

		// The listener is told before the list redraws.
		listener.onZonesChanged();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity) {
			Activity a = (Activity) context;
			try {
				listener = (Rs485ListListener) a;
			} catch (final ClassCastException cce) {
				throw new ClassCastException(a.toString() + " must implement OnRs485ListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts on the empty rs485Zones list, which is filled on the first onResume.
		adapter = new Rs485Adapter(getActivity(), R.layout.rs485_list_item, rs485Zones);
		setListAdapter(adapter);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.zones_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectTaskFragment.appState = PageType.RS485_DEVICES;
		refreshList();
	}

	public class Rs485Adapter extends ArrayAdapter<PanelConfig.Rs485Device> {
		int layoutResId;
		Context context;
		ArrayList<PanelConfig.Rs485Device> zones;



		Rs485Adapter(Context context, int resource, ArrayList<PanelConfig.Rs485Device> objects) {
			super(context, resource, objects);
			layoutResId = resource;
			this.context = context;
			zones = objects;
		}

		/**
		 * -1 means no row is highlighted. Any other value is a position in zones, set by
		 * highlightZone.
		 */
		private int selectedPosition = -1;

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ZoneViewHolder holder;
			if (row == null) {
				Activity a = (Activity) context;
				LayoutInflater inflater = a.getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
				holder = new ZoneViewHolder();
				holder.openIcon = (ImageView) row.findViewById(R.id.zoneOpen);
				holder.armedIcon = (ImageView) row.findViewById(R.id.zoneArmed);
				holder.enableIcon = (ImageView) row.findViewById(R.id.zoneEnable);
				holder.zoneName = (TextView) row.findViewById(R.id.zoneName);
				holder.zoneStatus = (TextView) row.findViewById(R.id.zoneStatus);
				holder.zoneType = (TextView) row.findViewById(R.id.zoneType);

				row.setTag(holder);
			} else {
				holder = (ZoneViewHolder) row.getTag();
			}

			// The highlighted row gets a light blue background and black text. Other rows get a
			// transparent background and the normal colours, which resets any recycled row that
			// was highlighted before.
			if(position == selectedPosition){
				row.setBackgroundColor(getResources().getColor(R.color.selection_light_blue));
				holder.zoneStatus.setTextColor(getResources().getColor(R.color.background_black_color));
				holder.zoneName.setTextColor(getResources().getColor(R.color.background_black_color));
				holder.zoneType.setTextColor(getResources().getColor(R.color.background_black_color));
			} else {
				row.setBackgroundColor(Color.TRANSPARENT);
				holder.zoneName.setTextColor(getResources().getColor(R.color.text_light_grey));
				holder.zoneType.setTextColor(getResources().getColor(R.color.config_subtitle));
			}

			holder.zoneName.setText(zones.get(position).desc);
			if (zones.get(position).type != null) {
				holder.zoneType.setVisibility(View.VISIBLE);
				// Shows the resolved type label followed by the raw type, in the form "label -
				// type". A null type hides the line.
				holder.zoneType.setText(ZoneDetailFragment.typeLabel(getActivity(), zones.get(position).type) + " - " + zones.get(position).type);
			} else {
				holder.zoneType.setVisibility(View.GONE);
			}

			holder.zoneStatus.setTextColor(getResources().getColor(R.color.config_subtitle));
			if (zones.get(position).status != null) {
				holder.zoneStatus.setVisibility(View.VISIBLE);
				// A single "ok" status shows "OK". Any other list shows red text that joins, with
				// ", ", each entry resolved from the key "status_" plus its code. For example,
				// ["open", "tamper"] resolves "status_open" and "status_tamper". An empty list
				// gives empty red text, and a null status hides the line.
				if ((zones.get(position).status.size() == 1) && (zones.get(position).status.get(0).equals("ok"))) {
					holder.zoneStatus.setText("OK");
				} else {
					holder.zoneStatus.setTextColor(getResources().getColor(R.color.status_light_red));
					String sts = "";
					if (zones.get(position).status.size() > 0) {
						String descr = "status_" + zones.get(position).status.get(0);
						sts = ZoneDetailFragment.resolveString(getActivity(), descr);
						for (int i = 1; i < zones.get(position).status.size(); i++) {
							descr = "status_" + zones.get(position).status.get(i);
							sts += ", " + ZoneDetailFragment.resolveString(getActivity(), descr);
						}
					}
					holder.zoneStatus.setText(sts);
				}
			} else {
				holder.zoneStatus.setVisibility(View.GONE);
			}

			// enabled must be non-null. A value of 1 hides the open and warning icons and shows a
			// filled marker. Any other value shows the open icon, leaves the warning icon set but
			// invisible, and shows an unfilled marker.
			if(zones.get(position).enabled.intValue()==1){
				holder.openIcon.setVisibility(View.INVISIBLE);
				holder.armedIcon.setVisibility(View.INVISIBLE);
				holder.enableIcon.setImageResource(R.drawable.bg_filled);
			} else {
				holder.openIcon.setImageResource(R.drawable.ic_open);
				holder.openIcon.setVisibility(View.VISIBLE);
				holder.armedIcon.setImageResource(R.drawable.ic_warning);
				holder.armedIcon.setVisibility(View.INVISIBLE);
				holder.enableIcon.setImageResource(R.drawable.bg_not_filled);
			}
			// The row position is stored on the icon so that onListItemClick can read it back from
			// the tapped view.
			holder.enableIcon.setTag(Integer.valueOf(position));
			return row;
		}

		class ZoneViewHolder {
			ImageView openIcon;
			ImageView armedIcon;
			ImageView enableIcon;
			TextView zoneName;
			TextView zoneStatus;
			TextView zoneType;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Two gates apply: the listener must allow editing, and the current user's type must be
		// "ADM" or "INST". Otherwise the tap does nothing.
		if (listener.canEditZones()) {
			if (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")
					|| ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")) {

				// the row's position is stored as the tag of the enable icon
				ImageView enableImage = (ImageView) v.findViewById(R.id.zoneEnable);
				int index = ((Integer) enableImage.getTag()).intValue();
				// The tag equals the row's position, which is also its position in the sorted
				// rs485Zones list.
				PanelConfig.BaseDevice device = rs485Zones.get(index);

				Bundle args = new Bundle();
				// The detail screen receives the device's own index, not the row position,
				// together with "rs485" as the device kind.
				args.putInt("curr_zone", device.index.intValue());
				args.putString("curr_dev", "rs485");

				listener.openScreen(PageType.ZONE_DETAIL, args);
			}
		}
	}

	/**
	 * The hosting activity must implement this interface. It handles navigation, is told when the
	 * list is reloaded, and decides whether rows can be opened.
	 */
	public interface Rs485ListListener {
		void openScreen(PageType page, Bundle args);

		void onZonesChanged();
		boolean canEditZones();
	}
}
