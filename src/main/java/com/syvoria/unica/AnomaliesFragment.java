/*
 * Shows the panel's anomalies as a list of descriptions. On each resume the fragment copies them
 * from the image message that ConnectTaskFragment holds statically, then records the anomalies
 * page as the app state. The adapter is created in onCreate around the fragment's own anomalies
 * list, so refreshAnomalies needs onCreate to have run first. On attach, a host activity must
 * implement the listener interface.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

public class AnomaliesFragment extends ListFragment {

	private OnAnomaliesEventListener listener;

	public AnomalyAdapter adapter;
	public ArrayList<PanelConfig.Anomaly> anomalies = new ArrayList<>();

    public interface OnAnomaliesEventListener {
	}

	/**
	 * Refills the list in place instead of replacing it, because the adapter wraps this same list
	 * object. Adapter must already exist, so this only works after onCreate.
	 */
	void refreshAnomalies() {
		anomalies.clear();
		anomalies.addAll(ConnectTaskFragment.imageMessage.system.anomalies);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Only Activity contexts are checked. Any other context leaves listener null instead of
		// throwing.
		if (activity instanceof Activity) {
			try {
				listener = (OnAnomaliesEventListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnAnomaliesEventListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new AnomalyAdapter(getActivity(), R.layout.anomalies_list_item, anomalies);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.anomalies_list_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAnomalies();
		ConnectTaskFragment.appState = PageType.ANOMALIES;
	}

	public static class AnomalyAdapter extends ArrayAdapter<PanelConfig.Anomaly> {
		int layoutResId;
		Context context;
		ArrayList<PanelConfig.Anomaly> items;
        /**
         * One holder field is shared by all rows and overwritten on every getView call, so it is
         * only meaningful within a single call.
         */
        ViewHolder holder;

		public AnomalyAdapter(Context context, int layoutResId, ArrayList<PanelConfig.Anomaly> items) {
			super(context, layoutResId, items);
			this.layoutResId = layoutResId;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// When the list passes no recycled row, one is inflated and its holder is saved as the
			// row's tag. A recycled row reuses its tag, so findViewById runs once per inflated
			// row.
			if (row == null) {
				// The adapter's context is cast to Activity here, so it must be created with an
				// Activity.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);

			    holder = new ViewHolder();
                holder.descriptionView = row.findViewById(R.id.anom_tv);
                row.setTag (holder);

            }
            else
			    holder = (ViewHolder) row.getTag();

            holder.descriptionView.setText(items.get(position).desc);
			return row;
		}

		class ViewHolder{
		    TextView descriptionView;
        }
	}

}
