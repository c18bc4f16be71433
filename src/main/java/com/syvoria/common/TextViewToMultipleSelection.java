/*
 * A text field that ignores touch input and offers a multi-choice dialog instead. Static builders
 * turn recipients, partitions, string values or title/id pairs into SelectionItem lists, marking
 * an item checked when it appears in the caller's current selection. showSelectionDialog lists the
 * items with checkboxes that toggle them in place. OK passes the indices of checked items to the
 * registered listener, Clear unchecks all without closing, and Cancel just closes. Since items are
 * mutated directly, toggles remain in the caller's list even after Cancel.
 */
package com.syvoria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;
import java.util.Objects;

public class TextViewToMultipleSelection extends AppCompatEditText {
    private MultiSelectionListener selectionListener;

    /**
     * index is the value reported back on confirmation, title is the displayed label and checked
     * is the live state edited by the dialog.
     */
    public static class SelectionItem {
        public SelectionItem(String _title, int _index, Boolean _checked) {
            index = _index;
            title = _title;
            checked = _checked;
        }

        Boolean getChecked() {
            return checked;
        }

        void setChecked(Boolean _val) {
            checked = _val;
        }

        private String title;
        private Boolean checked;
        public int index;
    }

    public class SelectionAdapter extends BaseAdapter {

        private ArrayList<SelectionItem> items;
        private Context context;

        SelectionAdapter(ArrayList<SelectionItem> items, Context context) {
            super();
            this.items = items;
            this.context = context;

        }

        /**
         * Only the count and row views are used by the dialog; getItem returns null and getItemId
         * returns 0.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows handed back for recycling are reused, and inflating happens only when none is
            // supplied.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(vi);
                convertView = vi.inflate(R.layout.areas_check_item, null);
            }
            TextView tv = convertView.findViewById(R.id.areaTitle);
            tv.setText(items.get(position).title);
            CheckBox checkBox = convertView.findViewById(R.id.chkbox);
            // The checkbox state is rebound from the item on each call, so a recycled row does not
            // keep another item's tick.
            checkBox.setChecked(items.get(position).getChecked());
            // Each bind installs a fresh listener, so a recycled row toggles the item at its
            // current position.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.get(position).setChecked(!items.get(position).getChecked());
                }
            });
            return convertView;
        }

    }

    public TextViewToMultipleSelection(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public TextViewToMultipleSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static ArrayList<SelectionItem> buildItemsFromNames(ArrayList<PanelConfig.Recipient> recipients, ArrayList<Integer> selectedIdx) {
        ArrayList<SelectionItem> ret = new ArrayList<>();
        for (PanelConfig.Recipient recipient : recipients) {
            // The title combines index and name, for example "3 - Name", and the item is checked
            // when the recipient's index is in selectedIdx.
            ret.add(new SelectionItem(recipient.index + " - " + recipient.name, recipient.index, containsIndex(selectedIdx, recipient.index)));
        }
        return ret;
    }

    public static ArrayList<SelectionItem> buildItemsFromValues(String[] input, ArrayList<String> selectedIdx) {
        ArrayList<SelectionItem> ret = new ArrayList<>();
        // input and PanelConfig.VALUES_NOTIFICATION_EVENTS are read at the same position i; the
        // check uses the event value while index is the array position, so the events array must
        // be at least as long as input.
        for (int i = 0; i < input.length; i++)
            ret.add(new SelectionItem(input[i], i, listContainsString(PanelConfig.VALUES_NOTIFICATION_EVENTS[i], selectedIdx)));
        return ret;
    }

    /**
     * Keeps only partitions whose index is listed in filterPartitions, and never index 0 even if
     * listed. Result order follows partitions, not the filter.
     */
    public static ArrayList<SelectionItem> buildFilteredItems(int[] filterPartitions, ArrayList<PanelConfig.Partition> partitions, ArrayList<Integer> selectedIdx) {
        ArrayList<SelectionItem> ret = new ArrayList<>();
        for (PanelConfig.Partition partition : partitions) {
            boolean found = false;
            for (int item : filterPartitions) {
                if (partition.index == item) {
                    found = true;
                    break;
                }
            }
            if (found) {
                SelectionItem item = new SelectionItem(partition.desc, partition.index, containsIndex(selectedIdx, partition.index));
                if (item.index != 0)
                    ret.add(item);
            }
        }
        return ret;
    }

    public static ArrayList<SelectionItem> buildItemsFromPairs(ArrayList<String> title, ArrayList<String> ids, ArrayList<String> selectedIdx) {
        ArrayList<SelectionItem> ret = new ArrayList<>();
        // title and ids are parallel lists, with ids at least as long as title; index is the
        // position, while the checked state is matched by id.
        for (int i = 0; i < title.size(); i++) {
            ret.add(new SelectionItem(title.get(i), i, listHasString(ids.get(i), selectedIdx)));
        }
        return ret;
    }

    public static boolean listContainsString(String elem, ArrayList<String> selectedIdx) {
        for (String check : selectedIdx) {
            // check.equals(elem) means a null entry in the list throws, while a null elem simply
            // matches nothing.
            if (check.equals(elem)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIndex(ArrayList<Integer> selectedIdx, int index) {
        for (Integer check : selectedIdx) {
            // Unboxes check and compares by value; a null entry in selectedIdx would throw.
            if (check == index) {
                return true;
            }
        }
        return false;
    }

    public static boolean listHasString(String elem, ArrayList<String> list) {
        for (String check : list) {
            if (check.equals(elem)) {
                return true;
            }
        }

        return false;
    }

    // Touch input is not handled here; selection goes through the dialog.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Collects indices of checked items in list order, giving an empty list when none is checked;
     * selectionListener must be set before OK is pressed.
     */
    private void applySelection(ArrayList<SelectionItem> list, DialogInterface dialog, int which) {
        ArrayList<Integer> output = new ArrayList<>();
        for (SelectionItem item : list) {
            if (item.checked)
                output.add(item.index);
        }
        selectionListener.onSelectionConfirmed(output);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {

    }

    private static void onClearClick(DialogInterface dialog, int which) {
    }

    public void showSelectionDialog(final ArrayList<SelectionItem> items, int selectionId) {
        final SelectionAdapter adapter;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Back key and outside taps do not close the dialog; only its buttons do.
        builder.setCancelable(false);
        builder.setTitle(selectionId);
        adapter = new SelectionAdapter(items, getContext());
        // Row taps do nothing, so only the checkboxes change the state.
        builder.setAdapter(adapter, TextViewToMultipleSelection::ignoreClick);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> applySelection(items, dialog, which));
        // The neutral handler given here is replaced in onShow, because buttons exist only after
        // show and the default button handling dismisses the dialog.
        builder.setNeutralButton(R.string.clear, TextViewToMultipleSelection::onClearClick);
        // A null listener means Cancel only dismisses, and earlier toggles stay in the items.
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        final ListView listView = alertDialog.getListView();
        // Removes the item click handling set up by the builder, leaving toggling to the checkbox
        // listeners.
        listView.setOnItemClickListener(null);
        listView.setDivider(ResourcesCompat.getDrawable(getResources(),
                R.color.divider_combo, null));
        listView.setDividerHeight(1);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Replace the neutral button's handler so clearing keeps the dialog open
                Button clearButton = alertDialog
                        .getButton(AlertDialog.BUTTON_NEUTRAL);
                clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (SelectionItem item : items) {
                            item.setChecked(false);
                        }
                        // Rebinds the visible rows so the checkboxes show the cleared state.
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
        alertDialog.show();
    }

    public void setOnIntegerSelectionListener(MultiSelectionListener listener) {
        this.selectionListener = listener;
    }

    public interface MultiSelectionListener {
        void onSelectionConfirmed(ArrayList<Integer> numbers);
    }
}
