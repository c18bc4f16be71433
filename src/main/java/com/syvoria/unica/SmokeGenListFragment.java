/*
 * Lists the panel's smoke generator devices from ConnectTaskFragment.imageMessage.smokeDev, one
 * row each through SmokeGenAdapter. Taps go to OutputListFragment.handleItemAction with
 * ObjectType.SMOKEGEN when the host activity allows selection. The host must implement
 * OnSmokeGenListListener, which onAttach checks, and each resume stores PageType.SMOKE_GEN_LIST in
 * the shared ConnectTaskFragment.appState. Rows reuse the output item layout with its icon, expand
 * arrow and motor button bar hidden, so only the description text shows.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

public class SmokeGenListFragment extends androidx.fragment.app.ListFragment {

    /**
     * Set from the host in onAttach and read on every tap to decide whether rows act.
     */
    private OnSmokeGenListListener smokeGenListener;

    public interface OnSmokeGenListListener{
        public boolean isSelectable();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity) {
            Activity a = (Activity) context;

            try {
                // A host without the interface fails here at attach, with a message naming it,
                // rather than on the first tap.
                smokeGenListener = (OnSmokeGenListListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnSmokeGenListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds the live smokeDev list from ConnectTaskFragment.imageMessage, so that list must be loaded
        // before this fragment is created.
        SmokeGenAdapter adapter = new SmokeGenAdapter(getActivity(), R.layout.output_list_item, ConnectTaskFragment.imageMessage.smokeDev);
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
        // This runs on every resume, so the shared state names this page whenever it becomes
        // visible again.
        ConnectTaskFragment.appState = PageType.SMOKE_GEN_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the smokeDev list behind the adapter.
        if(smokeGenListener.isSelectable())
            OutputListFragment.handleItemAction((MainActivity)getActivity(), v, position, l, PanelConfig.ObjectType.SMOKEGEN);
    }

    public class SmokeGenAdapter extends ArrayAdapter<PanelConfig.SmokeDevice>{

        int layoutRes;
        Context context;
        /**
         * This is the same list given to the superclass; getCount reads its size directly, so the
         * row count follows changes to smokeDev.
         */
        ArrayList<PanelConfig.SmokeDevice> items;

        SmokeGenAdapter(Context context, int layoutRes, ArrayList<PanelConfig.SmokeDevice> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent){
            // The cast needs the adapter's context to be an Activity, which getActivity() supplies
            // in onCreate; each call inflates a new row rather than reusing convertView.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View row = inflater.inflate(layoutRes, parent, false);

            ImageView img = row.findViewById(R.id.out_image_view);
            TextView txt = row.findViewById(R.id.out_text_view);
            ImageView expandImg = row.findViewById(R.id.command_expand);
            LinearLayout buttonsLl = row.findViewById(R.id.motor_buttons_ll);

            // The device object is stored as the text view's tag, so the tapped row carries its
            // device.
            txt.setTag(items.get(position));
            txt.setText(items.get(position).desc);

            // Unlike MotorAdapter, this also hides the motor button bar and expand arrow and sets
            // no collapsed flag.
            buttonsLl.setVisibility(View.GONE);
            expandImg.setVisibility(View.GONE);
            img.setVisibility(View.GONE);

            return row;
        }
    }
}
