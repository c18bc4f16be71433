/*
 * Shows and edits one phone recipient from the panel configuration held in imageMessage. onCreate
 * resolves which recipient to show from saved state or the "curr_recipient" argument, where -1
 * means a new entry whose index is one past the highest index present. bindViews fills the name,
 * number and use views and wires each edit to send a ConfigRequest carrying a single PhoneEntry
 * with the recipient's index and only the changed field, through Connect.sendCommand. Edits never
 * change the local recipient object; for an existing entry bindViews reads it again from
 * imageMessage. The host activity must implement RecipientDetailEventListener.
 */
package com.syvoria.unica;

import static com.syvoria.proto.PanelConfig.VALUES_RECIPIENTS_USE;
import static com.syvoria.unica.ConnectTaskFragment.appState;
import static com.syvoria.unica.ConnectTaskFragment.imageMessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToCombo;
import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig.Recipient;
import com.syvoria.proto.PanelConfig.ValueRule;

import java.util.ArrayList;

public class RecipientDetailFragment extends Fragment {

    /**
     * For an existing entry this is the object returned by imageMessage.getRecipientFromIndex,
     * fetched again on each bindViews; for a new entry it is a local object that is not added to
     * imageMessage.phone.
     */
    public Recipient recipient;
    /**
     * Panel index (Recipient.index), not a list position; stays -1 until onCreate resolves it.
     */
    public int recipientIndex=-1;
    /**
     * When true, onSaveInstanceState stores -1, so a recreated fragment computes a fresh index
     * instead of looking up one the panel may not hold.
     */
    boolean isNewRecipient;

    private RecipientDetailEventListener listener;

    /**
     * Called from bindViews before the fields are filled.
     */
    public interface RecipientDetailEventListener {
        void refresh();
    }

    /**
     * Returns the position of curr in VALUES_RECIPIENTS_USE, or -1 when absent ("other" or a use
     * the list lacks).
     */
    public static int findUseIndex(String curr){
        // Linear scan with equals; with duplicates the first match wins, and a null curr matches
        // nothing and gives -1.
        for (int i=0; i<VALUES_RECIPIENTS_USE.length; i++)
            if (VALUES_RECIPIENTS_USE[i].equals(curr))
                return i;
        return -1;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked only for Activity contexts; any other context leaves listener unset.
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (RecipientDetailEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnRecipientDetailEventListener");
            }
        }
    }


    public RecipientDetailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNewRecipient = false;

        Bundle args = null;

        // The saved state is preferred over the arguments; onSaveInstanceState keeps the index of
        // an existing recipient and -1 for one not yet on the panel.
        if (savedInstanceState != null){
            args = savedInstanceState;
        }else {
            args = getArguments();
        }

        if (args != null){
            recipientIndex = args.getInt("curr_recipient", -1);
        }

        // The new index is the highest existing index plus one; for example indexes 1, 2 and 5
        // give 6, and an empty list gives 1 because the scan starts from 0.
        if (recipientIndex==-1)  {
            isNewRecipient = true;
            int index=0;

            for (Recipient r : imageMessage.phone) {
                if (r.index>index)
                    index=r.index;
            }

            recipientIndex = index+1;

            recipient = new Recipient();
            recipient.index = recipientIndex;
            recipient.name="";
            recipient.num = "";
            // Default use for a new entry, a value listed in VALUES_RECIPIENTS_USE.
            recipient.use = "sms_ring";

        } else {
            isNewRecipient = false;
            // Looked up by panel index, not by position in imageMessage.phone.
            recipient = imageMessage.getRecipientFromIndex(recipientIndex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recipient_detail_fragment, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records the current page in the shared appState.
        appState = PageType.COMM_RECIPIENT_DETAIL;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curr_recipient", isNewRecipient ? -1 : recipientIndex);
    }



    /**
     * Deleting is done by resetting the slot on the panel: the command sends an empty number, the
     * name "<recipient label> <index>" and use "sms" for the same index, and nothing is removed
     * locally. The negative button dismisses without sending.
     */
    public void showDeleteDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(recipient.name);
        dialogBuilder.setMessage(R.string.recipientDeleteConfirm)
                .setPositiveButton(R.string.confirm_action_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {

                                ConfigRequest cfg = new ConfigRequest();
                                ConfigRequest.PhoneEntry pe = new ConfigRequest.PhoneEntry();
                                pe.index = recipient.index;
                                pe.name = getString(R.string.recipient) + " " + recipient.index;
                                pe.num = "";
                                pe.use = "sms";

                                cfg.phone = new ArrayList<>();
                                cfg.phone.add(pe);

                                Connect.sendCommand(cfg, (MainActivity) getActivity(), true);
                            }
                        }
                )
                .setNegativeButton(R.string.confirm_action_no, null);

        dialogBuilder.create().show();

    }


    /**
     * v may be null, in which case the activity's decor view is searched instead; the method
     * returns early when the fragment is not added or has no activity.
     */
    public void bindViews(View v) {
        View root = v;

        if (!isAdded())
            return;

        // Reread on every bind so the views show the panel's current values after commands have
        // been applied.
        if (!isNewRecipient) {
            recipient = imageMessage.getRecipientFromIndex(recipientIndex);
        }

        // get the parent activity view
        if (root == null) {
            if (getActivity() == null)
                return;
            root = getActivity().getWindow().getDecorView();
        }


        listener.refresh();

        final TextViewToEdit tvName = root.findViewById(R.id.subTvRecipientName);
        tvName.setText(recipient.name);
        // The edit dialog's result arrives here; the command sets only index and name, so the
        // number and use stay unchanged.
        tvName.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String v) {
                ConfigRequest cfg = new ConfigRequest();
                ConfigRequest.PhoneEntry pe = new ConfigRequest.PhoneEntry();
                pe.index = recipient.index;
                pe.name = v;
                cfg.phone = new ArrayList<ConfigRequest.PhoneEntry>();
                cfg.phone.add(pe);
                Connect.sendCommand(cfg, (MainActivity) getActivity(), true);
            }
        });
        LinearLayout llName = root.findViewById(R.id.llRecName);
        llName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueRule vRule = new ValueRule("text", 19);
                // Opens the edit dialog; the value entered comes back through the onTextChanged
                // listener above, which sends it.
                tvName.showEditDialog(getString(R.string.titName), vRule);
            }
        });


        final TextViewToEdit tvNumber = root.findViewById(R.id.subTvNumber);
        tvNumber.setText(recipient.num);
        // Sends only index and number, leaving name and use as they were.
        tvNumber.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String v) {
                ConfigRequest cfg = new ConfigRequest();
                ConfigRequest.PhoneEntry pe = new ConfigRequest.PhoneEntry();
                pe.index = recipient.index;
                pe.num = v;

                cfg.phone = new ArrayList<>();
                cfg.phone.add(pe);
                Connect.sendCommand(cfg, (MainActivity) getActivity(), true);
            }
        });


        LinearLayout llNumber = root.findViewById(R.id.llRecNumber);
        llNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueRule vRule = new ValueRule("phone", 23);
                // The "phone" rule applies to this dialog; its result arrives through the listener
                // above.
                tvNumber.showEditDialog(getString(R.string.titOutSmsButtonId), vRule);
            }
        });


        // combo Type
        final String[] useNames = getResources().getStringArray(R.array.recipientUseNames);
        final TextViewToCombo tvType = root.findViewById(R.id.subTvType);

        // "other" and any use the list lacks get their own label rather than the array lookup.
        if (findUseIndex(recipient.use) == -1)
            tvType.setText(R.string.device_manager_other_wifi);

        else
            tvType.setText( useNames[ findUseIndex(recipient.use) ] );

        // The picked position indexes VALUES_RECIPIENTS_USE directly; picking position 0 sends
        // VALUES_RECIPIENTS_USE[0] as the new use.
        tvType.setOnTextChangedListener(new TextViewToCombo.ValueSelectedListener() {
            @Override
            public void onValueSelected(int position) {
                ConfigRequest cfg = new ConfigRequest();
                ConfigRequest.PhoneEntry pe = new ConfigRequest.PhoneEntry();
                pe.index = recipient.index;
                pe.use = VALUES_RECIPIENTS_USE[position];

                cfg.phone = new ArrayList<>();
                cfg.phone.add(pe);
                Connect.sendCommand(cfg, (MainActivity) getActivity(), true);
            }
        });
        LinearLayout llType = root.findViewById(R.id.llRecType);
        llType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current use; for "other" or an unknown use that position is -1.
                tvType.showStringPicker(com.syvoria.polservicesecurity.R.string.zoneMode, findUseIndex(recipient.use), useNames);
            }
        });

    }

}
