/*
 * Builds the system menu, with rows for the control panel, zones, RF devices and the RS485 and
 * HS485 buses. Each row calls the host activity's navigate with its page type and a null bundle.
 * Row visibility is set once, at view creation, from the shared protocol version, panel model and
 * current user held in ConnectTaskFragment, and is not recomputed on resume. onResume only records
 * SYSTEM as the shared appState.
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

public class SystemFragment extends Fragment {


    public interface OnSystemListener {
        void navigate(PageType nextScreenType, Bundle b);
    }


    private OnSystemListener listener;


    public SystemFragment() {
        // Required empty public constructor
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                // Only an Activity context sets the listener; a host that does not implement
                // OnSystemListener fails here with a ClassCastException.
                listener = (OnSystemListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnSystemListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            View view= inflater.inflate(R.layout.system_fragment, container, false);

        LinearLayout ll;
        TextView tv=(TextView)view.findViewById(R.id.sys_panel);
        // The clicked view is passed on, but the open methods use only their page type.
        tv.setOnClickListener(v -> openControlPanel(v));

        tv=(TextView)view.findViewById(R.id.sys_zones);
        tv.setOnClickListener(v -> openZones(v));

        tv=(TextView)view.findViewById(R.id.sys_rf_devices);
        tv.setOnClickListener(v -> openRfDevices(v));

        tv=(TextView)view.findViewById(R.id.sys_RS485_devices);
        tv.setOnClickListener(v -> openRs485Devices(v));

        tv=(TextView)view.findViewById(R.id.sys_HS485_devices);
        tv.setOnClickListener(v -> openHs485Devices(v));

        ll = view.findViewById(R.id.ll_sys_zones);

        ll = view.findViewById(R.id.ll_sys_rf_devices);
        // The RF devices row is always shown.
        ll.setVisibility(View.VISIBLE);


        ll = view.findViewById(R.id.ll_sys_HS485_devices);
        // Protocol 10 and the IC464 and DG432 models never show the HS485 row, whoever the user
        // is.
        if(ConnectTaskFragment.connection.protocolVersion==10 || ConnectTaskFragment.imageMessage.model.equals("IC464") || ConnectTaskFragment.imageMessage.model.equals("DG432")){
            ll.setVisibility(View.GONE);
        }
        else{
            // A USR user, or an ADM with noCfg equal to 1, sees the row unless the HS485 list is
            // non-null and empty; a null list or one with entries keeps it visible. Any other
            // user, such as INST or an ADM whose noCfg is 0 or null, always sees it.
            if(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("USR") || (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg!=null && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg==1)) {
                if(ConnectTaskFragment.imageMessage.hs485!=null && ConnectTaskFragment.imageMessage.hs485.size()==0){
                    ll.setVisibility(View.GONE);
                }
                else{
                    ll.setVisibility(View.VISIBLE);
                }
            }
            else{
                ll.setVisibility(View.VISIBLE);
            }
        }

        ll = view.findViewById(R.id.ll_sys_RS485_devices);
        // RS485 follows the same rules as HS485, except that only the DG432 model excludes it, so
        // an IC464 on protocol 11 can show RS485 while its HS485 row is hidden.
        if(ConnectTaskFragment.connection.protocolVersion==10 || ConnectTaskFragment.imageMessage.model.equals("DG432")){
            ll.setVisibility(View.GONE);
        }
        else{
            if(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("USR") || (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg!=null && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg==1)){
                if(ConnectTaskFragment.imageMessage.rs485!=null && ConnectTaskFragment.imageMessage.rs485.size()==0)
                    ll.setVisibility(View.GONE);
                else
                    ll.setVisibility(View.VISIBLE);
            }
            else{
                ll.setVisibility(View.VISIBLE);
            }
        }




        return view;


    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.SYSTEM;
    }


    private void openControlPanel(View view) {
        listener.navigate(PageType.CONTROL_PANEL, null);

    }

    private void openZones(View view) {
        listener.navigate(PageType.ZONES, null);

    }

    private void openRfDevices(View view) {
        listener.navigate(PageType.RF_DEVICES, null);

    }

    private void openRs485Devices(View view) {
        listener.navigate(PageType.RS485_DEVICES, null);
    }

    private void openHs485Devices(View view) {
        listener.navigate(PageType.HS485_DEVICES, null);

    }
}
