/*
 * Shows the events of one category, taken from the shared ConnectTaskFragment.imageMessage, as a
 * list sorted by index. onCreate reads the category from the arguments and binds an adapter to a
 * list owned by this fragment. onResume refills that same list, and setDisplayMode chooses which
 * detail appears under each event name. Tapping a row asks the host activity, through
 * EventsListener, to open the detail panel for that event.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.Event;
import com.syvoria.proto.PanelConfig.EventCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventsListFragment extends ListFragment
{
    /**
     * Read from the "curr_event_category" argument and matched against Event.page through
     * getNumVal().
     */
    public EventCategory category;
    private EventsListener listener;
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place and then
     * notifyDataSetChanged() is called; assigning a new list would leave the adapter showing the
     * old one.
     */
    private ArrayList<Event> events;
    /**
     * Holds one of the R.id.action_* menu ids that selects the row subtitle; it starts as
     * action_numbers.
     */
    int displayMode;
    EventsAdapter adapter;

    public EventsListFragment()
    {
    }

    /**
     * Implemented by the host activity to open another panel
     */
    public interface EventsListener
    {
        void openPanel(PageType s, Bundle b);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // For a context that is not an Activity, listener stays null.
        if (context instanceof Activity)
        {
            Activity a = (Activity) context;
            try
            {
                listener = (EventsListener) a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a.toString() + " must implement OnEventsListEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle intentValues = getArguments();
        if(intentValues!=null)
        {
            category = (EventCategory) intentValues.getSerializable("curr_event_category");
        }

        displayMode = R.id.action_numbers;
        events = new ArrayList<>();
        adapter = new EventsAdapter(getActivity(), R.layout.events_list_item, events);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.events_list_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records in shared static state that the events panel is the current page.
        ConnectTaskFragment.appState = PageType.PANEL_EVENTS;

        // The list is rebuilt on every resume, so changes made in other panels to
        // ConnectTaskFragment.imageMessage show up when returning here; category must be set by then or this
        // throws.
        events.clear();
        for (Event e : ConnectTaskFragment.imageMessage.events)
            if (e.page==category.getNumVal())
                events.add(e);

        //sort events per index
        Collections.sort(events, new Comparator<Event>()
        {
            @Override
            public int compare(Event t1, Event t2)
            {
                // Ascending by index: for indexes 3 and 7 this returns -4, so 3 comes first.
                return t1.index-t2.index;
            }
        });

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                // Position indexes straight into events because the adapter shows this list.
                Event e = events.get(position);
                Bundle b = new Bundle();
                // Sends the event's own index, not the row position; the third row may carry index
                // 12.
                b.putInt("curr_event", e.index);
                listener.openPanel(PageType.PANEL_EVENT_DETAIL, b);
            }
        });
    }

    /**
     * Expects one of the R.id.action_* ids handled in getView; the redraw rebuilds every visible
     * subtitle.
     */
    public void setDisplayMode(int displayMode)
    {
        this.displayMode = displayMode;
        adapter.notifyDataSetChanged();
    }

    public class EventsAdapter extends ArrayAdapter<Event>
    {
        /**
         * Shared across calls; getView assigns it before each use.
         */
        ViewHolder holder;
        int layoutRes;
        Context context;
        ArrayList<Event> items;

        public EventsAdapter(Context context, int resource, ArrayList<Event> objects)
        {
            super(context, resource, objects);
            layoutRes = resource;
            this.context = context;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            // New rows are inflated once and their views cached in the tag, so recycled rows skip
            // findViewById.
            if (row == null)
            {
                // The context is cast to Activity, so the adapter must be built with an Activity,
                // as onCreate does with getActivity().
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.nameView = row.findViewById(R.id.event_name_tv);
                holder.subView = row.findViewById(R.id.event_name_subtv);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            //fill views
            //main Text
            holder.nameView.setText(items.get(position).desc);

            //subtext
            String s="-";
            // Subtitles default to "-" when the selected mode has nothing to show.
            switch(displayMode)
            {
                case R.id.action_numbers:
                    // Joins recipient names with ", " and then drops the trailing two characters,
                    // so calls [1, 4] give "A, B, " and then "A, B".
                    if (items.get(position).calls.size()>0)
                    {
                        s = "";
                        for(int i : items.get(position).calls)
                        {
                            s+= ConnectTaskFragment.imageMessage.getRecipientFromIndex(i).name + ", ";
                        }

                        s = s.substring(0, s.length()-2);
                    }
                    holder.subView.setText(s);
                    break;
                case R.id.action_notifications:
                    // Uses the same options EventDetailFragment builds and shows the label at its
                    // selected index.
                    EventDetailFragment.CategoryOptions co = EventDetailFragment.buildCategoryOptions(items.get(position), getContext());
                    holder.subView.setText(co.labels.get(co.selectedIndex));
                    break;
                case R.id.action_cms:
                    // Only survEn equal to 1 shows the enabled label with the short code label and
                    // survCode; any other value keeps "-".
                    if (items.get(position).survEn==1)
                        s = getString(R.string.enabledM) + " - " + getString(R.string.cidShort) + items.get(position).survCode;
                    holder.subView.setText(s);
                    break;
                case R.id.action_local_sign:
                    holder.subView.setText(EventDetailFragment.formatSirenList(items.get(position).sirens, getContext()));
                    break;
            }

            return row;
        }

        class ViewHolder
        {
            TextView nameView;
            TextView subView;
        }
    }
}
