/*
 * Lists the program events held in ConnectTaskFragment.imageMessage.progEvents, one row per event
 * with its description and two checkboxes for bookmark and alert state, both stored through
 * MainActivity's mainPagerFragment. Row taps go to OutputListFragment.handleItemAction with type
 * EVPROG, but only while the hosting activity, which must implement EvProgListListener, reports
 * the list enabled. onResume records EV_PROG_LIST as the current app state.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

/**
    Shows the list of the program events.
 */
public class EvProgListFragment extends ListFragment {
    private EvProgListListener evProgListListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context is not an Activity, the listener stays null.
        if(context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                evProgListListener = (EvProgListListener)activity;
            } catch(ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnEvProgListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter's items field refers to this same list, so getCount follows its current
        // size.
        setListAdapter(new EvProgAdapter(getActivity(), R.layout.event_prog_list_item, ConnectTaskFragment.imageMessage.progEvents));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_prog_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.EV_PROG_LIST;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int pos, long id) {
        // Taps are ignored while the hosting activity reports the list disabled.
        if(evProgListListener.isListEnabled())
            OutputListFragment.handleItemAction((MainActivity)getActivity(), view, pos, listView, PanelConfig.ObjectType.EVPROG);
    }

    public interface EvProgListListener {
        public boolean isListEnabled();
    }

    /**
     * Keeps its own layout id, context and list reference so getView can inflate rows and read
     * events directly.
     */
    public class EvProgAdapter extends ArrayAdapter<PanelConfig.ProgEvent> {
        int layoutId;
        Context context;
        ArrayList<PanelConfig.ProgEvent> items;

        EvProgAdapter(Context context, int resource, ArrayList<PanelConfig.ProgEvent> objects) {
            super(context, resource, objects);
            layoutId = resource;
            this.context = context;
            this.items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Writes the checkbox's new state as the bookmark, keyed by the event's index field rather
         * than the row position.
         */
        private void onPreferChecked(final int position, View v) {
            CheckBox checkBox = (CheckBox)v;
            ((MainActivity)EvProgListFragment.this.requireActivity()).mainPagerFragment.setBookmarked(PanelConfig.ObjectType.EVPROG,items.get(position).index,checkBox.isChecked());

        }

        /**
         * Same as the bookmark handler, but for the alert flag.
         */
        private void onAlertPreferChecked(final int position, View v) {
            CheckBox checkBox = (CheckBox)v;
            ((MainActivity)EvProgListFragment.this.requireActivity()).mainPagerFragment.setAlertEnabled(PanelConfig.ObjectType.EVPROG,items.get(position).index,checkBox.isChecked());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so both checkboxes
            // are always rebuilt from mainPagerFragment's stored state.
            View v = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            TextView textView = v.findViewById(R.id.out_text_view);
            // The tag carries the whole event object for code that reads the row's text view
            // later.
            textView.setTag(items.get(position));
            textView.setText(items.get(position).desc);


            MainPagerFragment mainPagerFragment = ((MainActivity)requireActivity()).mainPagerFragment;
            final boolean favoriteState = mainPagerFragment.isBookmarked(PanelConfig.ObjectType.EVPROG, items.get(position).index);
            CheckBox preferChecked = v.findViewById(R.id.btn_sce_prefer);
            preferChecked.setChecked(favoriteState);
            // A click listener, not a checked-change listener, so the setChecked call above does
            // not write the state back.
            preferChecked.setOnClickListener(box -> onPreferChecked(position, box));

            final boolean alertState = mainPagerFragment.isAlertEnabled(PanelConfig.ObjectType.EVPROG, items.get(position).index);
            CheckBox alertChecked = v.findViewById(R.id.btn_sce_alert_prefer);
            alertChecked.setChecked(alertState);
            alertChecked.setOnClickListener(box -> onAlertPreferChecked(position, box));

            return v;
        }
    }
}
