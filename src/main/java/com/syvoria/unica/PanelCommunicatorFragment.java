/*
 * Shows the communicator menu, with one row per channel (recipients, surveillance, LAN, cloud,
 * GSM, Wi-Fi), each opening its page through the host activity's navigate. Which rows appear, and
 * their status lines, come from refreshViews, which reads the panel image, connection protocol and
 * current user held statically in ConnectTaskFragment. refreshViews runs on the inflated view in
 * onCreateView and again in onViewCreated. It also runs on each resume against the activity's
 * decor view, so the rows follow changes to the shared image. Each refresh also clears the host's
 * message through showMessage.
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

public class PanelCommunicatorFragment extends Fragment {
    private OnPanelCommunicatorEventListener listener;

    public interface OnPanelCommunicatorEventListener {
        public void navigate(PageType screenType, Bundle b);
        public void showMessage(String message);
    }

    public PanelCommunicatorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                // Cast in onAttach so the listener exists before any view is built; only an
                // Activity context sets it, and one lacking the interface fails with a
                // ClassCastException.
                listener = (OnPanelCommunicatorEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnPanelCommunicatorEventListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_communicator_fragment, container, false);
        // Click handlers are set on every row, including rows that refreshViews later hides.
        view.findViewById(R.id.commDest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_RECIPIENTS,null);
            }
        });
        view.findViewById(R.id.commSurv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_SURV_STATUS,null);
            }
        });
        view.findViewById(R.id.commLAN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_LAN,null);
            }
        });
        view.findViewById(R.id.commCloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_CLOUD,null);
            }
        });
        view.findViewById(R.id.commGSM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_GSM,null);
            }
        });
        view.findViewById(R.id.commWIFI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(PageType.COMM_WIFI,null);
            }
        });
        refreshViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.PANEL_COMMUNICATOR;
        // No view is passed here, so refreshViews looks the rows up in the activity window's decor
        // view.
        refreshViews(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The same view gets a second refresh here, right after onCreateView has already refreshed
        // it.
        refreshViews(view);
    }

    /**
     * Recomputes each row's visibility and status text from the panel image. A null view means the
     * activity window is searched. Calling this while not added does nothing.
     */
    public void refreshViews(View view) {
        // Returning early while detached keeps getString and getResources, which need an attached
        // fragment, from being reached.
        if (!isAdded()) {
            return;
        }

        // Clears any message the host shows, on every refresh that gets past the isAdded check.
        listener.showMessage("");
        if (view == null){
            if (getActivity() == null) {
                return;
            }

            // The decor view spans the whole window, so findViewById finds the rows as long as
            // this fragment's layout is attached to it.
            view = getActivity().getWindow().getDecorView();
        }

        View llSurvBtn;
        LinearLayout llDestBtn;
        View llLanBtn;
        LinearLayout llWifiBtn;
        View llGsmBtn;
        LinearLayout llCloudBtn;

        llSurvBtn = (LinearLayout)view.findViewById(R.id.llcommSurv);
        // Surveillance shows only on protocol 11, for an ADM user whose noCfg is 0 or for any INST
        // user. An ADM user with a null noCfg does not see it, as for the GSM row below.
        if (ConnectTaskFragment.connection.protocolVersion == 11 && (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")&&ConnectTaskFragment.imageMessage.getCurrentUser().noCfg!=null&&ConnectTaskFragment.imageMessage.getCurrentUser().noCfg==0 || (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")))) {
            llSurvBtn.setVisibility(View.VISIBLE);
        }
        else{
            llSurvBtn.setVisibility(View.GONE);
        }

        llDestBtn = (LinearLayout)view.findViewById(R.id.llcommDest);
            // Recipients need protocol 11 and at least one phone entry; a null phone list hides
            // the row just like an empty one.
            if(ConnectTaskFragment.connection.protocolVersion==11 && ( ConnectTaskFragment.imageMessage.phone != null && ConnectTaskFragment.imageMessage.phone.size()>0)){
                llDestBtn.setVisibility(View.VISIBLE);
            }
            else{
                llDestBtn.setVisibility(View.GONE);
            }


        llLanBtn = (LinearLayout)view.findViewById(R.id.llcommLAN);
        // LAN appears when the image has LAN data and the user is ADM or INST.
        if (ConnectTaskFragment.imageMessage.system.lan != null &&(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST"))) {
            llLanBtn.setVisibility(View.VISIBLE);
            TextView subTvlan= (TextView)view.findViewById(R.id.subTvLAN);
            String statusLan;
            int colorLan;
            // An enabled Wi-Fi (enabled == 1) takes precedence: LAN then reads notActive whatever
            // lanWifi holds, and its text color is left as a previous refresh or the layout set
            // it.
            if(ConnectTaskFragment.imageMessage.system.wifi != null && ConnectTaskFragment.imageMessage.system.wifi.enabled==1){
                statusLan=getString(R.string.notActive);
            }
            else if(ConnectTaskFragment.imageMessage.system.lan.lanWifi.equals("ok") || ConnectTaskFragment.imageMessage.system.lan.lanWifi.equals("active")){
                statusLan=getString(R.string.ok);
                colorLan=getResources().getColor(R.color.status_green);
                subTvlan.setTextColor(colorLan);
            }
            else{
                statusLan=getString(R.string.error);
                colorLan=getResources().getColor(R.color.status_red);
                subTvlan.setTextColor(colorLan);
            }
            subTvlan.setText(statusLan);

        }
        else{
            llLanBtn.setVisibility(View.GONE);
        }

        llWifiBtn = (LinearLayout)view.findViewById(R.id.llcommWIFI);
        if (ConnectTaskFragment.imageMessage.system.wifi != null && (ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST"))) {
            llWifiBtn.setVisibility(View.VISIBLE);
            TextView subTvWifi= (TextView)view.findViewById(R.id.subTvWIFI);
            String status = ConnectTaskFragment.imageMessage.system.wifi.status;
            int colorWifi;
            // A null or empty status shows a dash and leaves the text color unchanged.
            if (status == null || status.length() == 0) {
                subTvWifi.setText("-");
            }
            else{
                subTvWifi.setText(ZoneDetailFragment.resolveString(getActivity(),ConnectTaskFragment.imageMessage.system.wifi.status));

                // The raw status decides the color while the shown text is the resolved string:
                // connected and none are green, and any other value, for example disconnected, is
                // red.
                if(ConnectTaskFragment.imageMessage.system.wifi.status.equals("connected") || ConnectTaskFragment.imageMessage.system.wifi.status.equals("none"))
                    colorWifi=getResources().getColor(R.color.status_green);
                else
                    colorWifi=getResources().getColor(R.color.status_red);

                subTvWifi.setTextColor(colorWifi);
            }
        }
        else{
            llWifiBtn.setVisibility(View.GONE);
        }

        llGsmBtn = (LinearLayout)view.findViewById(R.id.llcommGSM);

        // The row is hidden unless the user type is null, the user is INST, the user is ADM with
        // noCfg equal to 0 on protocol 11, or the user is any ADM on protocol 10. For example, a
        // USR user on protocol 11 matches none of these, so the row is hidden; an ADM with noCfg 1
        // on protocol 11 is hidden too.
        if (ConnectTaskFragment.imageMessage.getCurrentUser().type != null&&((ConnectTaskFragment.connection.protocolVersion != 11 || (!ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")||ConnectTaskFragment.imageMessage.getCurrentUser().noCfg==null || ConnectTaskFragment.imageMessage.getCurrentUser().noCfg!=0))
                &&(ConnectTaskFragment.connection.protocolVersion != 10 || !ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")) && !ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")))
            llGsmBtn.setVisibility(View.GONE);
        else{
            llGsmBtn.setVisibility(View.VISIBLE);
            TextView subTvGsm = (TextView)view.findViewById(R.id.subTvGSM);
            // Protocol 10 shows the row with an empty status line and never reads system.gsm.
            if (ConnectTaskFragment.connection.protocolVersion == 10) {
                subTvGsm.setText("");
            }
            else {
                if (ConnectTaskFragment.imageMessage.system.gsm.enabled == 0) {
                    subTvGsm.setText(R.string.disabledM);
                } else {
                    subTvGsm.setText(getString(R.string.enabledM) + " - " + getString(R.string.status1) + " " + (ConnectTaskFragment.imageMessage.system.gsm.gsm == null ? "-" : ZoneDetailFragment.resolveString(getActivity(),ConnectTaskFragment.imageMessage.system.gsm.gsm)));
                    // Only the status "offline" is red; any other GSM status, or none ("-"), is green.
                    subTvGsm.setTextColor((!"offline".equals(ConnectTaskFragment.imageMessage.system.gsm.gsm)) ? getResources().getColor(R.color.status_green) : getResources().getColor(R.color.status_red));
                }
            }
        }

        llCloudBtn = (LinearLayout)view.findViewById(R.id.llcommCloud);
        // Cloud depends only on the image having cloud data; the user type is not checked.
        if (ConnectTaskFragment.imageMessage.system.cloud != null) {
            llCloudBtn.setVisibility(View.VISIBLE);
            TextView subTvCloud = (TextView) view.findViewById(R.id.subTvCloud);
            // An enabled value of 0 shows disabled; any other value shows enabled with the status
            // appended.
            if (ConnectTaskFragment.imageMessage.system.cloud.enabled == 0) {
                subTvCloud.setText(R.string.disabledM);
            } else {
                // The cloud status is shown raw, not passed through resolveString like GSM
                // and Wi-Fi.
                subTvCloud.setText(getString(R.string.enabledM) + " - " + getString(R.string.status1) + " " + ConnectTaskFragment.imageMessage.system.cloud.status);
            }
        }else{
            llCloudBtn.setVisibility(View.GONE);
        }

    }



}
