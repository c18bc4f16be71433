/*
 * Lists the panel outputs that have a status. A tap toggles an output through
 * ConnectTaskFragment.connection, but only while the host reports selection mode. refreshList
 * sorts the shared outputs list by index in place, copies the outputs with a non-null status into
 * the fragment's list, and notifies the host before the adapter. The static handleItemAction
 * covers other object types too: motor rows expand into close, open and partial buttons,
 * programmed events are started, and smoke devices ask for confirmation before any message is
 * sent.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OutputListFragment extends ListFragment {

    private OnOutputListListener listener;
    OutputAdapter adapter;
    ArrayList<PanelConfig.Output> outputs =  new ArrayList<>();

    /**
     * Position indexes the list in ConnectTaskFragment.imageMessage for the given type, not the
     * fragment's filtered outputs list, so the two must line up.
     */
    public static void handleItemAction(MainActivity activity,View v, final int position, ListView l, PanelConfig.ObjectType ot) {
        // These ids must exist in the row passed in. Only the motor case uses them.
        TextView tv = v.findViewById(R.id.out_text_view);
        ImageView iv = v.findViewById(R.id.command_expand);
        LinearLayout ll = v.findViewById(R.id.motor_buttons_ll);

        switch (ot) {
            case OUT:
                final PanelConfig.Output output = ConnectTaskFragment.imageMessage.outputs.get(position);
                // The requested state is the opposite of the current one. Status 0 sends "1" and
                // "on", and any other status, such as 1, sends "0" and "off".
                ConnectTaskFragment.connection.sendMessage(650,Integer.toString(output.index),output.status == 0 ? "1" : "0",output.index,output.status == 0 ? "on" : "off");
                break;
            case MOTOR:
                final PanelConfig.Motor motor = ConnectTaskFragment.imageMessage.motors.get(position);
                // Expanded or collapsed state lives in a keyed tag on the text view. That tag must
                // already hold a Boolean, or the unboxing throws.
                if ((boolean)tv.getTag(R.string.motor_item_collapsed)) {
                    iv.setImageResource(R.drawable.ic_command_collapse);
                    tv.setTag(R.string.motor_item_collapsed, false);
                    ll.setVisibility(View.VISIBLE);
                    // The row's layout params are reset to wrap content so it resizes to show or
                    // hide the button bar.
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    v.requestLayout();
                    ImageView ivClose = v.findViewById(R.id.mot_butt_close);
                    // The three button listeners are bound again on each expand and capture this
                    // motor. They send code 661 with "0" for close, "1" for open and "2" for
                    // partial.
                    ivClose.setOnClickListener(new View.OnClickListener(){
                        @Override
                            public void onClick(View view){
                                ConnectTaskFragment.connection.sendMessage(661, Integer.toString(motor.index), "0",motor.index,"close");
                            }
                    });
                    ImageView ivOpen = v.findViewById(R.id.mot_butt_open);
                    ivOpen.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                                ConnectTaskFragment.connection.sendMessage(661, Integer.toString(motor.index), "1",motor.index,"open");
                            }
                    });
                    ImageView ivOpenPartial = v.findViewById(R.id.mot_butt_open_partial);
                    ivOpenPartial.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                                ConnectTaskFragment.connection.sendMessage(661, Integer.toString(motor.index), "2",motor.index,"partial");
                            }
                    });
                    // Moves the list selection to the expanded row.
                    l.setSelection(position);
                } else {
                    iv.setImageResource(R.drawable.ic_command_expand);
                    tv.setTag(R.string.motor_item_collapsed, true);
                    ll.setVisibility(View.GONE);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    v.requestLayout();
                }
                break;
            case EVPROG:
                final PanelConfig.ProgEvent prog = ConnectTaskFragment.imageMessage.progEvents.get(position);
                activity.sendCommand("",0,false,10000,null);
                ConnectTaskFragment.connection.sendMessage(671,Integer.toString(prog.index),"",prog.index,"start");
                break;
            case SMOKEGEN:
                final PanelConfig.SmokeDevice dev = ConnectTaskFragment.imageMessage.smokeDev.get(position);
                // Nothing is sent here. The message goes out only from the dialog's positive
                // button.
                showConfirmDialog(activity, dev.index, dev.desc);
                break;
        }
    }
    /**
     * The dialog title puts the device description and the confirm title on separate lines. Only
     * the positive button sends code 684 with the device index, and the negative button sends
     * nothing.
     */
    static void showConfirmDialog(final MainActivity activity, final int index,String popupTitle) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ConnectTaskFragment.connection.sendMessage(684,Integer.toString(index),"",index,"");
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(popupTitle + "\n" + activity.getString(R.string.titleSmokeConfirm));
        builder.setMessage(activity.getString(R.string.confirm_action_simple))
                .setPositiveButton(activity.getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(activity.getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    public  void refreshList() {
        // Returns when the fragment is not added, since listener and adapter are set only through
        // attach and create.
        if (!isAdded())
            return;
        // Sorting changes the shared list itself, so every other reader of imageMessage.outputs
        // sees the new order. Positions passed to handleItemAction must be computed after this
        // sort.
        Collections.sort(ConnectTaskFragment.imageMessage.outputs, new Comparator<PanelConfig.Output>() {
            @Override
            public int compare(PanelConfig.Output lhs, PanelConfig.Output rhs) {

                // The index is unboxed here, so every output must have a non-null index.
                return lhs.index.intValue() - rhs.index.intValue();
            }
        });
        outputs.clear();
        for (PanelConfig.Output output : ConnectTaskFragment.imageMessage.outputs) {
            // Outputs without a status are skipped, so fragment positions can differ from panel
            // positions. With panel outputs [A (null status), B (1)], the fragment list is [B],
            // and its row 0 is panel position 1.
            if (output.status != null)
                outputs.add(output);
        }

        listener.onOutputsChanged();
        adapter.notifyDataSetChanged();
    }

    public interface OnOutputListListener {
        public boolean isSelectionMode();
        public void onOutputsChanged();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            try {
                listener = (OnOutputListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnOutputListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new OutputAdapter(getActivity(), R.layout.output_list_item, outputs);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.OUTPUTS_LIST;
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored unless the host says selection mode is on. The row's output is passed as
        // its position in the panel list, which also holds the outputs left out of this one.
        if (listener.isSelectionMode())
            handleItemAction((MainActivity) getActivity(),v, ConnectTaskFragment.imageMessage.outputs.indexOf(outputs.get(position)), l, PanelConfig.ObjectType.OUT);
    }

    public class OutputAdapter extends ArrayAdapter<PanelConfig.Output> {
        int layoutResId;
        Context context;
        ArrayList<PanelConfig.Output> items;

        OutputAdapter(Context context, int layoutResId,ArrayList<PanelConfig.Output> items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored.
            View row = inflater.inflate(layoutResId, parent, false);

            ImageView imageView = row.findViewById(R.id.out_image_view);
            TextView textView = row.findViewById(R.id.out_text_view);
            ImageView expView = row.findViewById(R.id.command_expand);
            LinearLayout linLay = row.findViewById(R.id.motor_buttons_ll);
            // The untagged slot holds the output itself. It is separate from the keyed collapse
            // tag that the motor case reads.
            textView.setTag(items.get(position));
            textView.setText(items.get(position).desc);
            linLay.setVisibility(View.GONE);
            // Output rows never expand, so the expand icon and the motor buttons stay hidden.
            expView.setVisibility(View.GONE);
            // Unboxing is safe here only because refreshList keeps outputs whose status is
            // non-null. Status 1 shows the on icon, 0 the off icon, and any other value keeps the
            // layout's image.
            int status = items.get(position).status;
            switch (status) {
                case 1:
                    imageView.setImageResource(R.drawable.ic_out_on);
                    break;
                case 0:
                    imageView.setImageResource(R.drawable.ic_out_off);
                    break;
                default:
                    break;
            }
            return row;
        }
    }
}
