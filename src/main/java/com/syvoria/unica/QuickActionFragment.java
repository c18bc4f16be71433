/*
 * Lists the home page's quick actions and runs the one that is tapped. On each resume it rebuilds
 * a single list: the panel image's smoke devices come first, then the activity's alert actions.
 * The desc of each element becomes the row text, in the same order. A tap dispatches on the
 * element's type to the same confirm dialog or click listener that the other screens use. List
 * positions and adapter rows line up because both come from one pass over actions.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

/**
 * Quick actions (QUICK_ACTION, the home page's homeManageId): the smoke generators and the
 * scenarios and programmed events marked as alerts, each run as from its own list or bookmark
 * button, after a confirmation.
 */
public class QuickActionFragment extends ListFragment {
    /**
     * Holds SmokeDevice, Scenario and ProgEvent objects together. Index i here is row i of the
     * adapter, and onListItemClick relies on that when it calls actions.get(position).
     */
    private final ArrayList<Object> actions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.QUICK_ACTION;
        // Cleared before refilling, so that each resume replaces the list instead of appending a
        // second copy of every action.
        actions.clear();
        actions.addAll(ConnectTaskFragment.imageMessage.smokeDev);
        actions.addAll(((MainActivity) requireActivity()).alertActions());
        ArrayList<String> names = new ArrayList<>();
        for (Object action : actions) {
            // The last branch casts to ProgEvent, so every element that is neither a smoke device
            // nor a scenario must be a ProgEvent.
            if (action instanceof PanelConfig.SmokeDevice) names.add(((PanelConfig.SmokeDevice) action).desc);
            else if (action instanceof PanelConfig.Scenario) names.add(((PanelConfig.Scenario) action).desc);
            else names.add(((PanelConfig.ProgEvent) action).desc);
        }
        // The names list is built in the same order as actions, so the row a user taps and the
        // action it runs always match.
        setListAdapter(new ArrayAdapter<>(requireContext(), R.layout.anomalies_list_item, R.id.anom_tv, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MainActivity activity = (MainActivity) requireActivity();
        Object action = actions.get(position);
        if (action instanceof PanelConfig.SmokeDevice) {
            // A smoke generator tap does not fire directly: it opens the same confirmation dialog
            // the output list uses, with the device index and description.
            OutputListFragment.showConfirmDialog(activity, ((PanelConfig.SmokeDevice) action).index, ((PanelConfig.SmokeDevice) action).desc);
        } else if (action instanceof PanelConfig.Scenario) {
            // Scenario and programmed-event taps reuse the listeners of their own lists, bound to
            // the main pager fragment. The tapped row view is passed as if their button had been
            // clicked.
            new ScenarioClickListener(activity.mainPagerFragment, (PanelConfig.Scenario) action).onClick(v);
        } else {
            new EventProgClickListener(activity.mainPagerFragment, (PanelConfig.ProgEvent) action).onClick(v);
        }
    }
}
