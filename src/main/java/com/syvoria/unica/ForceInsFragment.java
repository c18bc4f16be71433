/*
 * Shows a list of anomaly messages with a force button, and goes back automatically when a
 * countdown in seconds runs out. onCreate takes the area and timeout from saved state or from the
 * arguments and ConnectTaskFragment.forceArmTimeout, records the opening time, posts the timeout
 * task and builds the list from infosForce, or from infos when infosForce is null or empty.
 * onPause cancels the timer, and onResume posts it again for the seconds left. onSaveInstanceState
 * stores the remaining time, so a recreated fragment counts down from there. Pressing the button,
 * when the host's canForce allows it, cancels the timer and sends a message over the shared
 * connection using its saved area and mode.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;

import java.util.ArrayList;
import java.util.Calendar;

// Fragment che mostra la richiesta di forzare l'inserimento -----------------------------------------

public class ForceInsFragment extends ListFragment {
    private Handler handler;
    private Runnable timeoutTask; // torna indietro allo scadere del timeout
    /**
     * Both values are whole seconds, openedAt counted from the epoch at onCreate, so the elapsed
     * time is truncated to a second.
     */
    private long timeOut = 0, openedAt; // timeOut in secondi
    /**
     * Taken from the arguments or the saved state, defaulting to 0; copied into
     * ConnectTaskFragment.activeIndex when forcing.
     */
    public int area = 0;

    private AnomalyAdapter adapter;
    private ForceInsListener listener;

    /**
     * Does nothing before onCreate has built the adapter. The adapter wraps the shared anomaly
     * list itself, so this redraws whatever that list holds now.
     */
    public void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    // Listener ------------------------------------------------------------------------------------

    public interface ForceInsListener {
        boolean canForce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null; an activity that does not implement
        // ForceInsListener makes the cast throw, with the activity named in the message.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (ForceInsListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnForceInsEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the thread running onCreate, so the timeout task runs on that
        // same thread.
        handler = new Handler();

        // The restored timeOut is already the remainder saved by onSaveInstanceState, and openedAt
        // is reset below, so the countdown resumes from that remainder.
        if (savedInstanceState != null) { // viene ricreato dopo essere stato tolto
            timeOut = savedInstanceState.getLong("time_out", 0);
            area = savedInstanceState.getInt("area", 0);
        } else { // deve essere creato da zero
            Bundle b = getArguments();
            // Without arguments or saved state, timeOut stays 0 and the task is posted with no
            // delay.
            if (b != null) {
                area = b.getInt("area", 0);
                // The timeout is read once at creation; later changes to forceArmTimeout do not
                // affect this instance.
                timeOut = ConnectTaskFragment.forceArmTimeout;
            }
        }

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // A fragment detached when the timer fires has no activity and does nothing.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.forceTimeOut, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        };

        // For example, with timeOut 30 and openedAt T, the task fires at about T plus 30 seconds
        // unless it is cancelled.
        openedAt = Calendar.getInstance().getTimeInMillis() / 1000;
        // onResume removes this post before posting again, so only one copy is ever pending.
        handler.postDelayed(timeoutTask, timeOut * 1000);
        // The adapter holds the chosen list object, so refreshList shows later changes to that
        // list.
        if (ConnectTaskFragment.imageMessage.system.infosForce != null && ConnectTaskFragment.imageMessage.system.infosForce.size() != 0)
            adapter = new AnomalyAdapter(getActivity(), R.layout.anomalies_list_item, ConnectTaskFragment.imageMessage.system.infosForce);
        else {
            adapter = new AnomalyAdapter(getActivity(), R.layout.anomalies_list_item, ConnectTaskFragment.imageMessage.system.infos);
        }

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.force_fragment, container, false);
        TextView forceButton = view.findViewById(R.id.forceInsButt);
        forceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When forcing is not allowed, the timer keeps running and the screen still times
                // out.
                if (!listener.canForce())
                    return;
                handler.removeCallbacks(timeoutTask); // è stato forzato, non deve andare in timeout
                // The active index is set to this fragment's area before the message goes out.
                ConnectTaskFragment.activeIndex = area;
                Connect con = ConnectTaskFragment.connection;
                // savedArea must hold a decimal number, or parseInt throws NumberFormatException.
                String code = con.savedArea;
                con.sendMessage(250, code, con.savedMode, Integer.parseInt(code), ConnectTaskFragment.connection.savedMode);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // Pausing cancels the timer; onResume posts it again for the time left.
        handler.removeCallbacks(timeoutTask);
        // Removing the task first means a paused screen cannot time out behind another page.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.FORCE_INS;
        // onCreate has already posted the task before the first resume, so it is removed here to
        // avoid a second pending copy.
        handler.removeCallbacks(timeoutTask);
        // The delay is the time left: with timeOut 30 and resume 12 s after openedAt, it waits 18
        // s. Once time is up, the delay is zero or negative and the task runs at once.
        handler.postDelayed(timeoutTask, (timeOut - (Calendar.getInstance().getTimeInMillis() / 1000 - openedAt)) * 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        long currTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // Saves the remaining seconds, for example 30 minus 12 gives 18, which becomes the full
        // timeOut of the recreated fragment.
        savedInstanceState.putLong("time_out", timeOut - (currTime - openedAt));
        savedInstanceState.putInt("area", area);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Sottoclasse adapter -------------------------------------------------------------------------

    public class AnomalyAdapter extends ArrayAdapter<String> {
        /**
         * Row layout passed to the constructor and inflated for each new row.
         */
        int itemLayout;
        Context context;
        ArrayList<String> items;
        /**
         * One field shared by all rows and reassigned on every getView call, so it only holds the
         * row currently being bound.
         */
        AnomalyViewHolder holder;

        public AnomalyAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.itemLayout = textViewResourceId;
            this.context = context;
            this.items = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled rows reuse their cached holder; new rows are inflated and cache the anom_tv
            // text view in their tag.
            View row = convertView;
            if (row == null) {
                // The adapter's context must be an Activity, since its inflater comes from the
                // cast.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
                holder = new AnomalyViewHolder();
                holder.messageText = row.findViewById(R.id.anom_tv);
                row.setTag(holder);
            } else {
                holder = (AnomalyViewHolder) row.getTag();
            }
            // Each row shows the message string at its position in the wrapped list.
            String anomaly = items.get(position);
            holder.messageText.setText(anomaly);
            return row;
        }

        class AnomalyViewHolder {
            TextView messageText;
        }
    }
}
