/*
 * Lists the panel's phone recipients taken from imageMessage.phone and opens the detail page for
 * the one tapped. onResume sets appState and calls refreshRecipients, which copies
 * imageMessage.phone into the adapter's backing list, tells the host through onRecipientsChanged
 * and redraws. Tapping a row passes that recipient's panel index as "curr_recipient" to navigate,
 * the key RecipientDetailFragment reads. Each row shows index, name and a status built from the
 * use label and number. The host activity must implement RecipientsListEventListener.
 */
package com.syvoria.unica;

import static com.syvoria.unica.ConnectTaskFragment.appState;
import static com.syvoria.unica.ConnectTaskFragment.imageMessage;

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
import com.syvoria.proto.PanelConfig.Recipient;

import java.util.ArrayList;

public class RecipientsListFragment extends ListFragment {

    private RecipientsListEventListener listener;
    private RecipientsAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it must be refilled in place rather than
     * replaced.
     */
    private ArrayList<Recipient> recipients  = new ArrayList<Recipient>();
    /**
     * Use labels loaded in onCreate, paired by position with VALUES_RECIPIENTS_USE.
     */
    private String[] useNames;

    public interface RecipientsListEventListener {
        void navigate(PageType currScreen, Bundle args);
        void onRecipientsChanged();
    }



    /**
     * Needs onAttach and onCreate to have run, as it uses both listener and adapter; clear then
     * addAll keeps the adapter's list reference valid.
     */
    public void refreshRecipients(){
        recipients.clear();
        recipients.addAll(imageMessage.phone);
        listener.onRecipientsChanged();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (RecipientsListEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnRecipientsListEventListener");
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate; the fragment is already attached at this point, so resources
        // are available.
        useNames = getResources().getStringArray(R.array.recipientUseNames);

        super.onCreate(savedInstanceState);
        adapter = new RecipientsAdapter(getActivity(), R.layout.recipients_list_item, recipients);

        setListAdapter(adapter);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recipients_list_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Row positions follow imageMessage.phone order because refreshRecipients copies
                // that list in order.
                final Recipient currRecipient = imageMessage.phone.get(position);
                Bundle args = new Bundle();
                // Passes the panel index, not the row position; a recipient with index 3 in row 0
                // passes 3.
                args.putInt("curr_recipient", currRecipient.index);
                listener.navigate(PageType.COMM_RECIPIENT_DETAIL, args);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        appState = PageType.COMM_RECIPIENTS;
        // Rebuilding on each resume makes edits made on the detail page visible when returning.
        refreshRecipients();
    }




    /**
     * Rows are recycled: a RecipientViewHolder is created once per inflated row and kept in the
     * row's tag.
     */
    public class RecipientsAdapter extends ArrayAdapter<Recipient> {
        Context context;
        ArrayList<Recipient> items;
        /**
         * Holds only the holder of the row currently being bound; each getView overwrites it.
         */
        RecipientViewHolder viewHolder;
        int itemLayout;

        public RecipientsAdapter(Context context, int layoutResourceId, ArrayList<Recipient> data) {
            super(context, layoutResourceId, data);
            itemLayout = layoutResourceId;
            this.context = context;
            items = data;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                // The context is the activity passed in onCreate, so the cast to Activity holds
                // there.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);

                viewHolder = new RecipientViewHolder();
                viewHolder.nameView = (TextView)row.findViewById(R.id.recipient_name_tv);
                viewHolder.statusView = (TextView)row.findViewById(R.id.recipientStatus);
                viewHolder.indexView = (TextView)row.findViewById(R.id.recipient_name_tv0);
                row.setTag(viewHolder);
            } else {
                viewHolder = (RecipientViewHolder)row.getTag();
            }

            viewHolder.nameView.setText((items.get(position).name));
            viewHolder.indexView.setText(String.valueOf(items.get(position).index));

            // An empty number shows "-" whatever the use; num must not be null.
            if (items.get(position).num.isEmpty()){
                viewHolder.statusView.setText("-");
            }
            else {
                // Status is the use label, a space and the number; for example the use at position
                // 1 with number "555" shows useNames[1] + " 555", and a use outside the list gets
                // the same separate label the detail page uses.
                if (RecipientDetailFragment.findUseIndex(items.get(position).use) == -1)
                    viewHolder.statusView.setText(getString(R.string.device_manager_other_wifi) + " " + items.get(position).num);
                else
                    viewHolder.statusView.setText(useNames [  RecipientDetailFragment.findUseIndex(items.get(position).use) ] + " " + items.get(position).num);
            }

            return row;
        }


        class RecipientViewHolder {
            TextView nameView;
            TextView indexView;
            TextView statusView;
        }


    }

}
