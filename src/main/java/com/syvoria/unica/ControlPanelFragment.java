/*
 * Builds the control-panel menu screen from the connection state and panel image that
 * ConnectTaskFragment holds statically. Each section row is shown or hidden by protocol version,
 * panel contents and the current user's type. The host activity becomes the listener in onAttach,
 * so a click on a row becomes a navigate call with that row's page type and a null bundle.
 * onResume records this screen in the shared appState.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;

public class ControlPanelFragment extends Fragment {
    private OnControlPanelFragmentListener listener;

    public interface OnControlPanelFragmentListener {
        public void navigate(PageType screenType, Bundle b);
    }

    public ControlPanelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the context is an Activity; a host activity that does not
        // implement the interface fails here with a ClassCastException that names it.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener =  (OnControlPanelFragmentListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnControlPanelFragmentListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_panel_fragment, container, false);
        LinearLayout ll;

        // Protocol 10 hides the partitions and events rows. The events row is decided again
        // further down, while the partitions row stays hidden even though its click handler is
        // still set.
        if (ConnectTaskFragment.connection.protocolVersion == 10) {
            ll = (LinearLayout) view.findViewById(R.id.ll_panelPartitions);
            ll.setVisibility(View.GONE);

            ll = (LinearLayout) view.findViewById(R.id.ll_panelEvents);
            ll.setVisibility(View.GONE);
        }

        ll = view.findViewById(R.id.llFirmWare);
        // The firmware row is shown only for protocol 11, with the model name from
        // Connect.modelName and the image's firmware version, each after its localized title.
        if (ConnectTaskFragment.connection.protocolVersion == 11) {
            ll.setVisibility(View.VISIBLE);

            TextView tv;
            tv = (TextView) view.findViewById(R.id.tvModel);
            tv.setText(getString(R.string.titModel) + ": " + Connect.modelName(ConnectTaskFragment.imageMessage.model));
            tv = (TextView) view.findViewById(R.id.tvFirmWare);
            tv.setText(getString(R.string.titFirmwareVersion) + ": " + ConnectTaskFragment.imageMessage.version);
        } else {
            ll.setVisibility(View.GONE);
        }

        ll = (LinearLayout) view.findViewById(R.id.ll_panelGeneral);
        ll.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.panelGeneral)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.PANEL_GENERAL, null);
            }
        });

        ((TextView) view.findViewById(R.id.panelPartitions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.PANEL_PARTITIONS, null);
            }
        });



        ll = (LinearLayout) view.findViewById(R.id.ll_panelUsers);
        // The users row needs at least one user in the panel image; with an empty list it is
        // hidden and gets no click handler.
        if (ConnectTaskFragment.imageMessage.users.size() == 0)
            ll.setVisibility(View.GONE);
        else {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.panelUsers)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigate(PageType.PANEL_USERS, null);
                }
            });
           }

        ll = (LinearLayout) view.findViewById(R.id.ll_panelCommunicator);
        // The communicator row shows when a current user exists and its type is null, ADM or INST;
        // a USR user, or no current user at all, hides it.
        if (ConnectTaskFragment.imageMessage.getCurrentUser()!=null && (ConnectTaskFragment.imageMessage.getCurrentUser().type == null || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST"))) {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.panelCommunicator)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigate(PageType.PANEL_COMMUNICATOR, null);
                }
            });
        } else
            ll.setVisibility(View.GONE);


        ll = (LinearLayout) view.findViewById(R.id.ll_panelEvents);
        // This overrides the protocol-10 hiding above: a non-null, non-empty event list makes the
        // row visible on any protocol, and a null or empty list hides it.
        if (ConnectTaskFragment.imageMessage.events == null ||  ConnectTaskFragment.imageMessage.events.size() <= 0)
            ll.setVisibility(View.GONE);
        else {
            ll.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.panelEvents)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigate(PageType.EVENT_CATEGORY_LIST,null);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so appState names this screen again after returning from a page
        // opened here.
        ConnectTaskFragment.appState = PageType.CONTROL_PANEL;
    }
}
