/*
 * Shows the shared account list and lets the user unregister accounts. Each row's level and status
 * text comes from the account's isAdduser/isAddcam flags and its status. A row's delete button
 * asks for confirmation. On confirm, the account is appended to unregistering and an unregister
 * request is sent through the AlarmHandler with that index. onResult gets the reply and, on "OK"
 * or "accid_not_found", removes that account from accountStore, saves, tells the host activity and
 * redraws. The host activity must implement OnAccountListListener, because onCreate already uses
 * getMainActivity to build the store.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.AppToast;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountListResponse;

import java.util.ArrayList;

/**
 * Lists the video accounts held in the shared ConnectTaskFragment.accountStore and handles
 * unregister replies.
 */
public class AccountListFragment  extends ListFragment implements AlarmHandler.KeymasterCallback {
    /**
     * Callbacks the hosting activity provides: opening another screen with arguments, being told
     * an account was removed, and supplying the MainActivity used for the store, the UI thread and
     * toasts.
     */
    public interface OnAccountListListener {
        void openScreen(PageType screen, Bundle arguments);
        void onAccountRemoved();
        MainActivity getMainActivity();
    }
    private OnAccountListListener listener;
    private ArrayList<EmailVideo> accounts;
    private AccountAdapter adapter;
    /**
     * Sends the unregister requests and hands each reply back to onResult; it is created in
     * onCreate with this fragment as its callback.
     */
    AlarmHandler controller;
    // Each account whose unregister was sent; its position here is the index of the request.
    final ArrayList<EmailVideo> unregistering = new ArrayList<>();

    /**
     * Call this after any change to accountStore.accounts; the adapter does not notice changes
     * made to the list directly.
     */
    public void refreshList(){
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is checked, so a host without the interface fails here at
        // attach time.
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            try {
                this.listener = (OnAccountListListener) activity;
            } catch (ClassCastException e) {
                // The hosting activity does not implement the required interface
                throw new ClassCastException(activity.toString() + " must implement OnAccountListListener");
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account list is created lazily and shared. The adapter wraps that same list
        // instance, so changes made through accountStore show up after refreshList.
        if(ConnectTaskFragment.accountStore==null)
            ConnectTaskFragment.accountStore=new AccountStore(listener.getMainActivity());
        if(ConnectTaskFragment.accountStore.accounts==null)
            ConnectTaskFragment.accountStore.accounts=new ArrayList<>();
        accounts=ConnectTaskFragment.accountStore.accounts;
        controller=new AlarmHandler(this);
        setListAdapter(adapter = new AccountAdapter(getActivity(), R.layout.account_list_item, accounts));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_list_fragment, container, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Marks this page as the current one in the shared app state each time the screen becomes
        // visible.
        ConnectTaskFragment.appState = PageType.VIDEO_ACCOUNT_LIST;
    }
    /**
     * Tapping a row does nothing; navigation and deletion go only through the row's own buttons.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onResult(final String response,String role,String operation,final int index,String error) {
        System.out.println("Accountlist response=" + response + " operation=" + operation);
        // The activity is the listener's: a reply that comes after the user left this screen still
        // takes the unregistered account out of the list.
        listener.getMainActivity().runOnUiThread(new Runnable() {
            @Override   public void run() {
                // Parsing runs on the UI thread. A reply that does not parse, or has no result, is
                // dropped with no message to the user.
                AccountListResponse res = AccountListResponse.from(response);
                if(res!=null && res.result!=null) {
                    // Only unregister replies are acted on; any other operation is ignored here.
                    if ("unregister".equals(operation)) {
                        // "accid_not_found" is handled like "OK", so the local copy is removed
                        // whenever the server no longer holds the account.
                        if (res.result.equals("OK") || res.result.equals("accid_not_found")) {
                            // index names the account in unregistering, so a list that changed
                            // before the reply still loses the account whose delete was confirmed.
                            ConnectTaskFragment.accountStore.accounts.remove(unregistering.get(index));
                            ConnectTaskFragment.accountStore.saveAccountData();
                            listener.onAccountRemoved();
                            refreshList();
                        } else {
                            // Any other result string is shown as it stands in a long toast, and
                            // the account stays in the list.
                            AppToast.makeText(listener.getMainActivity(), res.result, Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }});
    }
    /**
     * Binds each account to a row with a level/status line, a delete button and a phone-list link,
     * whose visibility depends on the account's level.
     */
    class AccountAdapter extends ArrayAdapter<EmailVideo> {
		AccountListFragment fragment=AccountListFragment.this;
        /**
         * accounts is the same list passed to super, so get(position) reads the list whose size
         * the adapter reports.
         */
        Context context; ArrayList<EmailVideo> accounts; int layoutResId;
        public AccountAdapter(Context context, int layoutResourceId,ArrayList<EmailVideo> data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.accounts=data;
        }
        /**
         * Keeps the row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder{
            TextView accountName;
            TextView accountStatus;
            TextView goToPhoneList;
            ImageButton deleteButton;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder=null;
            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.accountName =row.findViewById(R.id.accountName);
                holder.accountStatus =row.findViewById(R.id.accountStatus);
                holder.deleteButton=row.findViewById(R.id.deleteAccount);
                holder.goToPhoneList=row.findViewById(R.id.accountGoToPhoneList);
                row.setTag(holder);
            }else{
                holder = (ViewHolder)row.getTag();
            }
            EmailVideo account=accounts.get(position);
            holder.accountName.setText(account.email);
            // The delete button is made visible again on every bind, because a recycled row may
            // still have it GONE from a previous account.
            holder.deleteButton.setVisibility(View.VISIBLE);
            // t holds the level text and any loan status; s holds the status suffix used only for
            // plain users.
            String s="";String t="";
            // The two flags give four levels: 1/1 admin, 1/0 loan, 0/1 installer, 0/0 user. Only
            // admin and user keep the delete button, and only admin and loan show the phone-list
            // link. Any flag value other than 0 or 1 matches no branch and leaves the status text
            // empty.
            if(account.isAdduser==1 && account.isAddcam==1){
                t=getString(R.string.video_setup_level)+" "+getString(R.string.video_setup_admin);
                holder.goToPhoneList.setVisibility(View.VISIBLE);
            }else if(account.isAdduser==1 && account.isAddcam==0){
                t=getString(R.string.video_setup_level)+" "+getString(R.string.video_setup_loan);
                holder.deleteButton.setVisibility(View.GONE);
                holder.goToPhoneList.setVisibility(View.VISIBLE);
                // A status still unset (null) reads as enabled.
                if("suspended".equals(account.status))t+=" "+getString(R.string.status1)+" "+getString(R.string.video_setup_disabled);
                else t+=" "+getString(R.string.status1)+" "+getString(R.string.video_setup_enabled);
            }else if(account.isAdduser==0 && account.isAddcam==1){
                t=getString(R.string.video_setup_level)+" "+getString(R.string.video_setup_installer);
                holder.deleteButton.setVisibility(View.GONE);
                holder.goToPhoneList.setVisibility(View.GONE);
            }else if(account.isAdduser==0 && account.isAddcam==0){
                t=getString(R.string.video_setup_level)+" "+getString(R.string.video_setup_user);
                holder.goToPhoneList.setVisibility(View.GONE);
                // For a plain user, null or "?" shows "?", "pending" and "suspended" get their own
                // words, and any other value reads as enabled; for example, "active" shows
                // enabled.
                if(account.status==null || account.status.equals("?"))s=" "+getString(R.string.status1)+" ?";
                else if(account.status.equals("pending"))s=" "+getString(R.string.status1)+" "+getString(R.string.video_setup_pending);
                else if(account.status.equals("suspended"))s=" "+getString(R.string.status1)+" "+getString(R.string.video_setup_disabled);
                else
                    s=" "+getString(R.string.status1)+" "+getString(R.string.video_setup_enabled);

            }

            // For example, an admin row shows only the level words, because s stays empty for that
            // level.
            holder.accountStatus.setText(t+s);
            // A new listener is built on every bind, so it captures the account now at this
            // position. The account object, not the position, decides what is later removed.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this,account,position));
            holder.goToPhoneList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bunny = new Bundle();
                    // The phone list gets the index, not the account, so it refers to whatever
                    // account sits at that position when that screen reads it.
                    bunny.putInt("selectedAccount", position);
                    listener.openScreen(PageType.PHONE_LIST, bunny);
                }
            });
            return row;
        }
    }

}
