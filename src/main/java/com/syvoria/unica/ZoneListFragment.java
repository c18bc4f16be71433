/*
 * Shows one panel partition's description and, when they are present, its entry and exit times,
 * and sends each edit to the panel. The partition index comes from the saved state or the
 * arguments. The partition is read again from the shared ConnectTaskFragment.imageMessage on every
 * refresh. Each edit builds a ConfigRequest holding one PartitionUpdate with the index and the
 * single changed field, then passes it to Connect.sendCommand.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

public class ZoneListFragment extends Fragment {
    private OnPartitionDetailEventListener listener;
    private PanelConfig.Partition partition=null;
    /**
     * Stays -1 when there is neither a saved state nor arguments. A bundle that lacks "curr_part"
     * gives 0.
     */
    public int partitionIndex=-1;
    /**
     * Copied from the partition in onCreate only when the value is non-null; otherwise these stay
     * 0.
     */
    int timeIn;
    int timeOut;

    /*
     * Container Activity must implement this interface
     * */
    public interface OnPartitionDetailEventListener {
        /**
         * Called with an empty string at the start of every refresh.
         */
        public void showMessage(String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a = (Activity) context;
            try {
                listener = (OnPartitionDetailEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnPartitionDetailEventListener");
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes precedence over the arguments; onSaveInstanceState stores "curr_part".
        Bundle arg=savedInstanceState==null?getArguments():savedInstanceState;
        if(arg!=null){
            partitionIndex=arg.getInt("curr_part",0);
        }
        // The lookup must return a partition, since its timeIn and timeOut are read right away.
        partition=ConnectTaskFragment.imageMessage.getPartitionFromIndex(partitionIndex);
        if(partition.timeIn!=null)
            timeIn=partition.timeIn;
        if(partition.timeOut!=null)
            timeOut=partition.timeOut;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partition_detail_fragment, container, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Marks this page as current in the shared app state.
        ConnectTaskFragment.appState=PageType.PARTITION_DETAIL;
        // Passing null makes refreshViews look the views up in the activity's decor view, so each
        // return to the page shows the latest partition data.
        refreshViews(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the same partition after a restart.
        outState.putInt("curr_part", partitionIndex);
    }
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Fills the freshly inflated view directly.
        refreshViews(v);
    }

    /*
    * Fills the partition fields; without a view the activity's decor view is used
    * */
    public void refreshViews(View v){
        // Skips the refresh while the fragment has no host, since the listener, getActivity and
        // getString need one.
        if(!isAdded())
            return;
        listener.showMessage("");
        // Reloaded each time, so the fields reflect the current shared data rather than the copy
        // taken in onCreate.
        partition=ConnectTaskFragment.imageMessage.getPartitionFromIndex(partitionIndex);
        if(v==null){
            if(getActivity()==null){
                return;
            }
            // The decor view covers the whole window, so the ids below are looked up across all of
            // it.
            v=getActivity().getWindow().getDecorView();
        }
        TextViewToEdit partName=v.findViewById(R.id.subTvPartName);
        partName.setText(partition.desc);
        partName.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(final String newDesc) {
                // Sends only the index and the new description. The cast requires the host
                // activity to be a MainActivity.
                ConfigRequest cr=new ConfigRequest();
                ConfigRequest.PartitionUpdate part=new ConfigRequest.PartitionUpdate();
                part.index=partitionIndex;
                part.desc=newDesc;
                cr.partitions=new ArrayList<>();
                cr.partitions.add(part);
                Connect.sendCommand(cr,(MainActivity)getActivity(),true);
            }
        });
        View rl=v.findViewById(R.id.rlPartNme);
        // Only an ADM user whose noCfg is 0, or an INST user, gets the click handler that opens
        // the name editor.
        if(
                (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg==0) ||
                        ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")
                ) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelConfig.ValueRule r=new PanelConfig.ValueRule("text",19);
                    partName.showEditDialog(getString(R.string.zoneDescription),r);
                }
            });
        }
        rl=v.findViewById(R.id.rlTimeIn);
        // The entry-time row is shown only when the partition has that value; a null value hides
        // it.
        if(partition.timeIn!=null){
            rl.setVisibility(View.VISIBLE);
            final TextViewToEdit tv=v.findViewById(R.id.subTvTimeIn);
            tv.setText(String.valueOf(partition.timeIn));
            tv.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
                @Override
                public void onTextChanged(final String newTimeIn) {
                    ConfigRequest cr=new ConfigRequest();
                    ConfigRequest.PartitionUpdate part=new ConfigRequest.PartitionUpdate();
                    part.index=partitionIndex;
                    // The dialog is opened with an "int" rule. A text that does not parse as an
                    // int makes parseInt throw before anything is sent.
                    part.timeIn=Integer.parseInt(newTimeIn);
                    cr.partitions=new ArrayList<>();
                    cr.partitions.add(part);
                    Connect.sendCommand(cr,(MainActivity)getActivity(),true);
                }
            });
            // setOnClickListener replaces any handler set by an earlier refresh.
            rl.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                PanelConfig.ValueRule r=new PanelConfig.ValueRule("int",0,4000);
                tv.showEditDialog(getString(R.string.entryTime),r);
                }
            });
        }else{
            rl.setVisibility(View.GONE);
        }
        rl=v.findViewById(R.id.rlTimeOut);
        // The exit-time row follows the same rule as the entry-time row.
        if(partition.timeOut!=null){
            rl.setVisibility(View.VISIBLE);
            final TextViewToEdit tv=v.findViewById(R.id.subTvTimeOut);
            tv.setText(String.valueOf(partition.timeOut));
            tv.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
                @Override
                public void onTextChanged(final String newTimeOut) {
                    ConfigRequest cr=new ConfigRequest();
                    ConfigRequest.PartitionUpdate part=new ConfigRequest.PartitionUpdate();
                    part.index=partitionIndex;
                    // Only the index and the new exit time are set in the update.
                    part.timeOut=Integer.parseInt(newTimeOut);
                    cr.partitions=new ArrayList<>();
                    cr.partitions.add(part);
                    Connect.sendCommand(cr,(MainActivity)getActivity(),true);
                }
            });
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelConfig.ValueRule r=new PanelConfig.ValueRule("int",0,4000);
                    tv.showEditDialog(getString(R.string.exitTime),r);
                }
            });
        }else{
            rl.setVisibility(View.GONE);
        }

    }
}
