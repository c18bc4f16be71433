/*
 * Lists the panel's info strings from ConnectTaskFragment.imageMessage.system.infos, one text row
 * each. onCreate binds the adapter straight to that list, with no refresh step here, and onResume
 * records INFO_ALARMED_ZONE as the current page in ConnectTaskFragment.appState. The host activity
 * must implement OnInfoAlEventListener, which has no methods; onAttach only checks the cast.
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

import java.util.ArrayList;

public class InfoAlarmedZoneFragment extends ListFragment {

    /**
     * Has no methods, so it only requires that the host activity declares it.
     */
    public interface OnInfoAlEventListener {
    }

    private OnInfoAlEventListener listener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        if (activity instanceof Activity) {
            Activity a = (Activity) activity;
            try {
                listener = (OnInfoAlEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnInfoAlEventListener");
            }
        }
    }

    public InfoAlarmedZoneFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the infos list itself rather than a copy, so the rows show whatever that list
        // holds when the list view redraws.
        InfoZoneAdapter adapter = new InfoZoneAdapter(getActivity(),
                R.layout.info_alarmed_zones_list_item, ConnectTaskFragment.imageMessage.system.infos);

        setListAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Recorded on every resume so the static page state matches this screen after returning to
        // it.
        ConnectTaskFragment.appState = PageType.INFO_ALARMED_ZONE;

    }

    private class InfoZoneAdapter extends ArrayAdapter<String> {
        Context context;
        int layoutResourceId;
        ArrayList<String> items;
        /**
         * Kept as an adapter field but reassigned in each getView call before use, so its value
         * between calls does not matter.
         */
        InfoViewHolder holder = null;

        InfoZoneAdapter(Context context, int layoutResourceId,
                               ArrayList<String> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Inflates and caches the text view once per new row; a recycled row takes its holder
            // back from the tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new InfoViewHolder();
                holder.infoText = row.findViewById(R.id.info_tv);
                row.setTag(holder);
            } else {
                holder = (InfoViewHolder) row.getTag();
            }
            holder.infoText.setText(items.get(position));


            return row;
        }

        private class InfoViewHolder {
            TextView infoText;
        }

    }
}
