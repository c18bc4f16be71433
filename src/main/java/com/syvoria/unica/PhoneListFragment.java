/*
 * Screen state: the account index comes from the fragment arguments, and onCreate immediately asks
 * AlarmHandler for that account's client list. Replies come back through onResult, tagged with an
 * operation name. A "clientlist" reply refills clients, which the adapter wraps. A successful
 * "clientauth" reply, from approving or deleting a phone, triggers a fresh list request. Each
 * request shows the host's progress indicator, and onResult hides it. The hosting activity must
 * implement PhoneListListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountListResponse;
import com.syvoria.proto.AccountListResponse.PhoneClient;

import java.util.ArrayList;

/**
 * Lists the phones linked to the selected account, except the owner, and lets the user approve
 * pending ones or remove them through the key server (AlarmHandler).
 */
public class PhoneListFragment extends ListFragment implements AlarmHandler.KeymasterCallback {

    /**
     * Assigned in onAttach only when the context is an Activity. Progress show and hide calls go
     * through it.
     */
    private PhoneListListener listener;
    /**
     * Wraps clients, so onResult updates the rows by changing that list and calling
     * notifyDataSetChanged.
     */
    private PhoneListAdapter adapter;
    private ArrayList<PhoneClient> clients = new ArrayList<>();
    /**
     * Created in onCreate with this fragment as the callback that receives every reply.
     */
    private AlarmHandler presenter;
    /**
     * Index into ConnectTaskFragment.accountStore.accounts. It stays 0 when there are no arguments
     * and becomes -1 when the arguments lack the key.
     */
    int selectedAccount;

    public interface PhoneListListener {

        void hideProgress();

        void showProgress();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            try {
                listener = (PhoneListListener) act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act.toString() + " must implement OnPhoneListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            selectedAccount = args.getInt("selectedAccount", -1);
        }
        presenter = new AlarmHandler(this);
        // Offline, only a toast is shown and no request is sent, so the list stays empty until
        // another request is made.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            listener.showProgress();
            presenter.sendClientList(ConnectTaskFragment.accountStore.accounts.get(selectedAccount).accid, selectedAccount);
        } else {
            Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
        // The adapter is set here in onCreate, before the view exists. ListFragment attaches it to
        // the list once the view is created.
        adapter = new PhoneListAdapter(getActivity(), R.layout.phone_list_item, clients);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.phone_list_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.PHONE_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onResult(final String responseString, final String role, final String operation, final int accountIndex, final String error) {
        // The callback may arrive off the main thread, and the UI is only touched inside
        // runOnUiThread. A fragment already detached has no activity and drops the reply.
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The reply is parsed here, and the code below handles a null result from the
                // parse as a failed request.
                AccountListResponse response = AccountListResponse.from(responseString);
                // The wait ends with any list reply, and with an approve or delete that failed
                // (no list request follows it).
                if (operation.equals("clientlist") || response == null || response.result == null)
                    listener.hideProgress();

                if (response != null && response.result != null) {
                    // A successful approve or delete is followed by a new list request for the
                    // account index carried in the reply, not for selectedAccount.
                    if (operation.equals("clientauth")) {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            // The progress indicator is left shown. It is hidden when the
                            // clientlist reply arrives.
                            presenter.sendClientList(ConnectTaskFragment.accountStore.accounts.get(accountIndex).accid, accountIndex);
                        } else {
                            listener.hideProgress();
                            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                        }
                    }

                    // A list reply replaces the rows only when the result is "OK" and it carries a
                    // client list. Any other reply leaves the rows from before.
                    if (operation.equals("clientlist") && response.result.equals("OK") && response.clientlist != null) {

                        clients.clear();

                        // Entries with status "owner" are skipped, so the owner is never shown or
                        // offered for removal. Each status must be non-null because equals is
                        // called on it.
                        for (PhoneClient client : response.clientlist) {
                            if (!client.status.equals("owner"))
                                clients.add(client);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private class PhoneListAdapter extends ArrayAdapter<PhoneClient> {

        int layoutId;
        Context context;
        ArrayList<PhoneClient> items;

        public PhoneListAdapter(Context context, int res, ArrayList<PhoneClient> items) {
            super(context, res, items);
            layoutId = res;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View v;
            final PhoneViewHolder holder;
            if (convertView == null) {
                final Activity act = (Activity) context;
                final LayoutInflater inflater = act.getLayoutInflater();
                v = inflater.inflate(layoutId, parent, false);

                holder = new PhoneViewHolder();
                holder.descrView = v.findViewById(R.id.phoneName);
                holder.deleteButton = v.findViewById(R.id.deletePhone);
                holder.switchView = v.findViewById(R.id.switchPhone);
                v.setTag(holder);

            } else {
                v = convertView;
                holder = (PhoneViewHolder) v.getTag();
            }

            holder.switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PhoneClient client = items.get(position);
                    // The switch sends an approval (true) only for a "pending" client. Taps on
                    // other statuses do nothing.
                    if (client.status.equals("pending")) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            listener.showProgress();
                            presenter.sendClientAuth(ConnectTaskFragment.accountStore.accounts.get(selectedAccount).accid, client.id, selectedAccount, true);
                        } else {
                            Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PhoneClient client = items.get(position);

                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        listener.showProgress();
                        // Delete sends the same auth call with false, whatever the client's
                        // status.
                        presenter.sendClientAuth(ConnectTaskFragment.accountStore.accounts.get(selectedAccount).accid, client.id, selectedAccount, false);
                    } else {
                        Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                    }
                }
            });

            final PhoneClient client = items.get(position);

            holder.descrView.setText(client.descr);
            // pending shows the switch unchecked and the delete button. allow shows delete only.
            // Any other status hides both and returns early.
            if (client.status.equals("pending")) {
                holder.switchView.setVisibility(View.VISIBLE);
                // The check is cleared because a recycled switch may still show the checked state
                // of an earlier row.
                holder.switchView.setChecked(false);
            } else if (!client.status.equals("allow")) {
                holder.switchView.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                return v;
            } else {
                holder.switchView.setVisibility(View.GONE);
            }
            holder.deleteButton.setVisibility(View.VISIBLE);

            return v;
        }

        class PhoneViewHolder {
            TextView descrView;
            Switch switchView;
            ImageButton deleteButton;
        }
    }
}
