/*
 * Lists the event categories by their localized names and opens the event list for the one that is
 * tapped.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.EventCategory;

/**
 * The panel's event categories (EVENT_CATEGORY_LIST); a tap opens the events of that category
 * (PANEL_EVENTS with curr_event_category).
 */
public class EventCategoryListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.eventCategoryNames)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this list as the current page each time it is shown again.
        ConnectTaskFragment.appState = PageType.EVENT_CATEGORY_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle args = new Bundle();
        // The position picks the enum constant directly. The eventCategoryNames array must
        // therefore list its names in EventCategory's declaration order, and it must have no more
        // entries than the enum has constants.
        args.putSerializable("curr_event_category", EventCategory.values()[position]);
        ((MainActivity) requireActivity()).openScreen(PageType.PANEL_EVENTS, args);
    }
}
