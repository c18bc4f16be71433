/*
 * Shows the panel's event history as a scrolling list whose rows come from the static history in
 * ConnectTaskFragment.imageMessage, plus an optional placeholder row with index -2 that is drawn
 * as a progress bar. reloadEvents refills the one events list that the adapter wraps, so onStart
 * and refreshList both redraw from it. Scrolling to the last row sends a request for more entries,
 * and loadingMore blocks a second request until refreshList or onResume clears it. Tapping a row
 * whose photo icon holds a non-negative index starts an image transfer and opens the photo page.
 * The hosting activity must implement HisEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.HistoryEntry;

import java.util.ArrayList;

public class HisEventFragment extends ListFragment {

    /**
     * Assigned in onAttach only when the context is an Activity, and left null otherwise.
     * reloadEvents, the scroll listener and the click handler all call it.
     */
    private HisEventListener listener;
    /**
     * First visible row. onPause captures it and onResume restores it, and it is kept across
     * recreation under "positionlv".
     */
    private int listPosition;
    private int oldCount;
    private Handler handler;
    /**
     * Blocks repeated "more events" requests. It is true from onCreateView until onResume, set
     * again when a request goes out, and cleared by refreshList.
     */
    private boolean loadingMore;
    /**
     * The adapter is built on this same list instance, so clearing or refilling it changes what is
     * drawn. It must be mutated in place, never reassigned.
     */
    private ArrayList<HistoryEntry> events = new ArrayList<>();

    public interface HisEventListener {
        void navigate(PageType next, Bundle arguments);

        boolean hasMore();

        ConnectionState getConnectionState();
    }

    /**
     * Rebuilds the rows from the current history. A placeholder is added only when connected and
     * pendingCount is 9, the same value the scroll listener requires. For example, 20 history
     * entries while connected with pendingCount 9 give 21 rows, and the last one is a progress
     * bar.
     */
    private void reloadEvents() {
        events.clear();
        events.addAll(ConnectTaskFragment.imageMessage.history);
        if (listener.getConnectionState() == ConnectionState.isConnected && ConnectTaskFragment.pendingCount == 9) {
            final HistoryEntry loadingItem = new HistoryEntry();
            loadingItem.index = -2;
            events.add(loadingItem);
        }
    }

    public void removeLoadingItem() {
        //Rimuovi la barra di loading dalla adapter
        if (events.size() > 0) {
            // Only a trailing placeholder is removed. An empty list or a real last entry leaves
            // the list unchanged and skips the redraw.
            if (events.get(events.size() - 1).index == -2) {
                events.remove(events.size() - 1);
                ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    public void refreshList() {
        // getListView needs the fragment's view, so a refresh that arrives while the fragment is
        // not added is dropped.
        if (!isAdded()) return;

        // The first visible position and the pixel offset of its top are captured, so the list
        // keeps its place after the rows are replaced. The offset is 0 when no child row exists.
        final int scrollPosition = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int topOfFirstVisibleElement = (v == null) ? 0 : v.getTop();

        ((ArrayAdapter) getListAdapter()).clear();
        // The adapter's clear empties events itself, because the adapter wraps that list.
        // reloadEvents then refills the same instance.
        reloadEvents();
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        // Re-enables the scroll-triggered request now that the list holds the latest data.
        loadingMore = false;
        getListView().setSelectionFromTop(scrollPosition, topOfFirstVisibleElement);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            try {
                listener = (HisEventListener) act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act.toString() + " must implement OnHisEventEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match those written in onSaveInstanceState. A fresh start begins at row 0.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("positionlv", 0);
            oldCount = savedInstanceState.getInt("oldcountlv", 0);
        } else {
            listPosition = 0;
            oldCount = 0;
        }
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.his_event_list_fragment, container, false);
        // Keeps onScroll events that fire while the list is first laid out from sending a request.
        // onResume clears the flag.
        loadingMore = true;
        return v;
    }

    @Override
    public void onDetach() {
        ConnectTaskFragment.loadedFlag = true;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that onResume, or a saved-state bundle, can return to the same row.
        listPosition = getListView().getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        // The row is restored, requests are allowed again, and the shared appState records the
        // history page as current.
        super.onResume();
        getListView().setSelection(listPosition);
        loadingMore = false;
        ConnectTaskFragment.appState = PageType.HIS_EVENT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("positionlv", listPosition);
        outState.putInt("oldcountlv", oldCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the rows are rebuilt and a new adapter replaces the previous one
        // each time the fragment returns to the foreground.
        reloadEvents();
        final HisEventAdapter adapter = new HisEventAdapter(getActivity(), R.layout.his_event_list_item, events);
        setListAdapter(adapter);

        getListView().setDividerHeight(1);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. For example, first 12 plus visible 8 equals
                // total 20. A total of 0 is skipped so an empty list does not trigger a request.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!loadingMore) {
                        if (listener.hasMore()) {
                            if (ConnectTaskFragment.pendingCount == 9) {
                                // Set before sending because onScroll fires repeatedly during a
                                // fling, and each call would otherwise send another request.
                                loadingMore = true;
                                // Protocol 10 changes pendingCount to 0, so reloadEvents adds no
                                // placeholder until pendingCount is 9 again. Other versions leave
                                // it at 9.
                                if (ConnectTaskFragment.connection.protocolVersion == 10)
                                    ConnectTaskFragment.pendingCount = 0;//codice "0" per il protocollo v10
                                else
                                    ConnectTaskFragment.pendingCount = 9;
                                ConnectTaskFragment.connectingFlag = true;
                                //Richiedi alla centrale altri eventi
                                ConnectTaskFragment.connection.sendMessage(811, Integer.toString(9), "", 9, "");
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ImageView fotoView = v.findViewById(R.id.his_foto);
        final TextView zoneView = v.findViewById(R.id.his_zone_event_item);
        // The tag comes from getView. It is -1 for the placeholder and for entries without images,
        // and the entry index otherwise, so those rows return at the next check.
        int index = (int) fotoView.getTag();

        if (index < 0) return;
        if (!listener.hasMore()) return;

        // The transfer is prepared and photoRequests set before navigating, and request 111 goes
        // out only after the photo page is opened, carrying the entry index as text.
        ConnectTaskFragment.prepareImageTransfer(index, -1, 1, zoneView.getText().toString());
        ConnectTaskFragment.connection.photoRequests = 1;
        listener.navigate(PageType.PHOTO, null);
        ConnectTaskFragment.connection.sendMessage(111, Integer.toString(index), "", 0, "");
    }

    /**
     * ArrayAdapter using the view-holder pattern. The holder field is overwritten on each getView
     * call and only describes the row being bound.
     */
    private class HisEventAdapter extends ArrayAdapter<HistoryEntry> {

        int layoutId;
        Context context;
        ArrayList<HistoryEntry> items;
        HisEventViewHolder holder;

        private HisEventAdapter(Context context, int res, ArrayList<HistoryEntry> items) {
            super(context, res, items);
            layoutId = res;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final View v;
            // A new row is inflated only when there is no recycled view. Its child lookups are
            // cached in the view tag so recycled rows skip findViewById.
            if (convertView == null) {
                final Activity act = (Activity) context;
                final LayoutInflater inflater = act.getLayoutInflater();
                v = inflater.inflate(layoutId, parent, false);

                holder = new HisEventViewHolder();
                holder.timeView = v.findViewById(R.id.his_time_event_item);
                holder.nameView = v.findViewById(R.id.his_name_event_item);
                holder.areaView = v.findViewById(R.id.his_area_event_item);
                holder.zoneView = v.findViewById(R.id.his_zone_event_item);
                holder.fotoView = v.findViewById(R.id.his_foto);
                holder.progressLayout = v.findViewById(R.id.llHeaderProgress);
                holder.eventLayout = v.findViewById(R.id.llEvent);
                v.setTag(holder);

            } else {
                v = convertView;
                holder = (HisEventViewHolder) v.getTag();
            }

            // Rows are recycled, so each branch sets every visibility the other branch changes.
            // The placeholder hides the event and photo views and tags the photo -1 so a tap on it
            // is ignored.
            if (items.get(position).index == -2) {
                //Progress bar per indicare il download di ulteriori eventi
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.eventLayout.setVisibility(View.GONE);
                holder.fotoView.setVisibility(View.GONE);
                holder.fotoView.setTag(-1);
            } else {
                holder.progressLayout.setVisibility(View.GONE);
                holder.eventLayout.setVisibility(View.VISIBLE);
                //Evento
                holder.timeView.setText(items.get(position).date);
                holder.nameView.setText(items.get(position).event);
                holder.areaView.setText(items.get(position).par1);
                holder.zoneView.setText(items.get(position).par2);

                // The photo icon is shown only for a positive imageCount. A null attachment or a
                // null count hides it with INVISIBLE, which keeps the row's layout width.
                if (items.get(position).attachment != null && items.get(position).attachment.imageCount != null && items.get(position).attachment.imageCount > 0) {
                    holder.fotoView.setVisibility(View.VISIBLE);
                    holder.fotoView.setTag(items.get(position).index);
                } else {
                    holder.fotoView.setVisibility(View.INVISIBLE);
                    holder.fotoView.setTag(-1);
                }
            }
            return v;
        }

        private class HisEventViewHolder {
            TextView timeView;
            TextView nameView;
            TextView areaView;
            TextView zoneView;
            ImageView fotoView;
            LinearLayout progressLayout;
            LinearLayout eventLayout;
        }
    }
}
