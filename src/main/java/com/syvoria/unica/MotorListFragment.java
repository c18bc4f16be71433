/*
 * Shows the panel's motors as a list, one row for each entry of
 * ConnectTaskFragment.imageMessage.motors, bound through MotorAdapter. The host activity must
 * implement OnMotorListListener, and onAttach checks this. A tap is passed to
 * OutputListFragment.handleItemAction with ObjectType.MOTOR only when that listener says the list
 * is selectable. Each resume stores PageType.MOTORS_LIST in the shared
 * ConnectTaskFragment.appState.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

public class MotorListFragment extends androidx.fragment.app.ListFragment {

    /**
     * Set in onAttach from the host activity and read on every row click.
     */
    private OnMotorListListener motorListener;

    /**
     * The host activity implements this to decide whether tapping a row does anything.
     */
    public interface OnMotorListListener {
        public boolean isSelectable();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){

            Activity a=(Activity) context;

            try {
                // A host without the interface fails here at attach, with a message naming the
                // activity, instead of failing later on the first tap.
                motorListener = (OnMotorListListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnMotorListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds the live motors list from ConnectTaskFragment.imageMessage, so that list must be loaded before
        // this fragment is created.
        MotorAdapter adapter = new MotorAdapter(getActivity(), R.layout.output_list_item, ConnectTaskFragment.imageMessage.motors);
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, including a return from another page, so the shared state
        // names the motors list whenever it is visible.
        ConnectTaskFragment.appState = PageType.MOTORS_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When the host disables selection, rows stay clickable but do nothing; position indexes
        // the motors list behind the adapter.
        if(motorListener.isSelectable())
            OutputListFragment.handleItemAction((MainActivity)getActivity(), v, position, l, PanelConfig.ObjectType.MOTOR);
    }

    /**
     * Adapter showing the motors in the list view
     */
    public class MotorAdapter extends ArrayAdapter<PanelConfig.Motor> {

        /**
         * Row layout, inflated again for every row.
         */
        int layoutRes;

        Context context;

        /**
         * This is the same list given to the superclass; getCount reads its size directly, so
         * adding or removing motors changes the row count.
         */
        ArrayList<PanelConfig.Motor> items;

        MotorAdapter(Context context, int layoutRes, ArrayList<PanelConfig.Motor> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // The cast needs the adapter to be built with an Activity, which onCreate supplies
            // through getActivity(); every call inflates a new row rather than reusing
            // convertView.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View row = inflater.inflate(layoutRes, parent, false);

            ImageView img = row.findViewById(R.id.out_image_view);
            TextView txt = row.findViewById(R.id.out_text_view);

            // The motor object is stored as the text view's default tag, so the tapped row carries
            // its motor.
            txt.setTag(items.get(position));
            txt.setText(items.get(position).desc);

            img.setVisibility(View.GONE);

            // A row starts marked collapsed unless it already has a collapsed flag; the string
            // resource id serves only as a unique tag key.
            if(txt.getTag(R.string.motor_item_collapsed) == null)
                txt.setTag(R.string.motor_item_collapsed, Boolean.TRUE);

            return row;
        }
    }
}
