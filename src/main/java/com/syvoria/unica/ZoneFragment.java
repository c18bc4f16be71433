/*
 * Edits the panel's LAN settings (host, IP, gateway, netmask, DNS servers, DHCP) in a working
 * copy, lanConfig, taken from the shared ConnectTaskFragment.imageMessage when the fragment is
 * created. updateView binds every widget to that copy, and edit dialogs and the DHCP box write
 * back into it. The DHCP box calls updateView again, so the colours and editability of the address
 * fields follow the toggle. hasLanChanged compares the copy with the shared image, and
 * saveLanConfig sends it with Connect.sendCommand. The hosting activity must implement
 * LanListener, and it must also be a MainActivity for the save to work.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

public class ZoneFragment extends Fragment {

    /**
     * Assigned in onAttach only when the context is an Activity. updateView calls it first, before
     * any other check.
     */
    private LanListener listener;
    /**
     * Working copy of the LAN settings. All edits land here, and the shared image is not changed
     * until a save is sent.
     */
    ConfigRequest.LanConfig lanConfig;
    /**
     * Found again on every updateView, so it always points at the checkbox in the view that was
     * last bound.
     */
    CheckBox dhcpCheckBox;

    public interface LanListener {
        void resetStatus(String s);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            try {
                listener = (LanListener) act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act.toString() + " must implement OnUserDetailEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy is taken field by field in onCreate only. Edits replace values in lanConfig and
        // do not change the image, and a recreated fragment starts again from the image.
        lanConfig = new ConfigRequest.LanConfig();
        lanConfig.host = ConnectTaskFragment.imageMessage.system.lan.host;
        lanConfig.mask = ConnectTaskFragment.imageMessage.system.lan.mask;
        lanConfig.gw = ConnectTaskFragment.imageMessage.system.lan.gw;
        lanConfig.ip = ConnectTaskFragment.imageMessage.system.lan.ip;
        lanConfig.dhcp = ConnectTaskFragment.imageMessage.system.lan.dhcp;
        lanConfig.dns1 = ConnectTaskFragment.imageMessage.system.lan.dns1;
        lanConfig.dns2 = ConnectTaskFragment.imageMessage.system.lan.dns2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.comm_lan_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // appState records the LAN page as current. Rebinding here, after onViewCreated, also
        // refreshes the status text from the current image.
        ConnectTaskFragment.appState = PageType.COMM_LAN;
        // This rebinds from lanConfig.dhcp, so a DHCP toggle the user has not saved is still
        // shown when the screen returns.
        updateView(null, lanConfig.dhcp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved, so edits that were not sent are lost when the fragment is recreated,
        // and onCreate copies from the image again.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first bind uses the fragment's own view, because the activity window may not contain
        // it yet.
        updateView(view, lanConfig.dhcp);
    }

    /**
     * Returns true if any field differs. For example, switching DHCP from 0 to 1 with no other
     * edit returns true. Every lanConfig field must be non-null, because equals is called on it.
     */
    public boolean hasLanChanged() {
        return !lanConfig.host.equals(ConnectTaskFragment.imageMessage.system.lan.host)
                || !lanConfig.mask.equals(ConnectTaskFragment.imageMessage.system.lan.mask)
                || !lanConfig.gw.equals(ConnectTaskFragment.imageMessage.system.lan.gw)
                || !lanConfig.ip.equals(ConnectTaskFragment.imageMessage.system.lan.ip)
                || !lanConfig.dhcp.equals(ConnectTaskFragment.imageMessage.system.lan.dhcp)
                || !lanConfig.dns1.equals(ConnectTaskFragment.imageMessage.system.lan.dns1)
                || !lanConfig.dns2.equals(ConnectTaskFragment.imageMessage.system.lan.dns2);
    }

    public void saveLanConfig() {
        // With DHCP on, the gateway, IP and netmask are cleared in lanConfig itself before
        // sending. A later bind therefore shows them empty.
        if (lanConfig.dhcp == 1) {
            lanConfig.gw = null;
            lanConfig.ip = null;
            lanConfig.mask = null;
        }

        // The request carries only system.lan, built from the working copy.
        final ConfigRequest request = new ConfigRequest();
        request.system = new ConfigRequest.SystemConfig();
        request.system.lan = lanConfig;
        Connect.sendCommand(request, (MainActivity) getActivity(), true);
    }

    /**
     * Binds every field from lanConfig (the status from the shared image) and sets dhcp-dependent
     * colours and click handlers.
     * view may be null; then the widgets are found through the activity's window. It runs again on
     * each DHCP toggle, so listeners are replaced rather than stacked.
     */
    public void updateView(View view, Integer dhcp) {
        // Runs before the isAdded check, so the host's status is reset even when no binding
        // follows.
        listener.resetStatus("");

        if (!isAdded()) return;

        if (view == null) {
            // A window lookup needs an activity. Without one, nothing is bound.
            if (getActivity() == null) return;
            // Without a view, look the widgets up in the activity's window
            view = getActivity().getWindow().getDecorView();
        }

        dhcpCheckBox = view.findViewById(R.id.cbDhcpEnabled);
        // dhcp is unboxed here and in each colour choice below, so it must be non-null. The value
        // 1 means checked.
        dhcpCheckBox.setChecked(dhcp == 1);
        dhcpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked during a bind also fires this listener. The isPressed test limits
                // changes to real user taps and keeps updateView from re-entering itself on every
                // bind.
                if (buttonView.isPressed()) {
                    lanConfig.dhcp = isChecked ? 1 : 0;
                    updateView(null, lanConfig.dhcp);
                }
            }
        });

        final TextView statusView = view.findViewById(R.id.subtvLanStatus);
        // Shows "not active" when Wi-Fi is enabled. Otherwise it shows ok when lanWifi is "ok" or
        // "active", and error for any other value.
        statusView.setText(ConnectTaskFragment.imageMessage.system.wifi.enabled == 1 ? R.string.notActive :
                (ConnectTaskFragment.imageMessage.system.lan.lanWifi.equals("ok") || ConnectTaskFragment.imageMessage.system.lan.lanWifi.equals("active")) ?
                        R.string.ok : R.string.error);

        final TextViewToEdit hostView = view.findViewById(R.id.subtvLanHost);
        hostView.setText(lanConfig.host);
        // Each edit callback writes to the working copy and then redraws the field, so lanConfig
        // always holds what is displayed.
        hostView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.host = text;
                hostView.setText(text);
            }
        });
        RelativeLayout relativeLayout = view.findViewById(R.id.rlLanHost);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host stays editable in both DHCP modes, unlike the address fields below.
                PanelConfig.ValueRule vr = new PanelConfig.ValueRule("text", 33);
                hostView.showEditDialog(getString(R.string.lanHost), vr);
            }
        });

        final TextViewToEdit ipView = view.findViewById(R.id.subtvLanIP);
        // With DHCP on, the IP, gateway and netmask fields are drawn grey and their row click
        // handlers are removed, so the colour matches whether they can be edited.
        ipView.setTextColor(getResources().getColor(dhcp == 0 ? R.color.config_subtitle_editable : R.color.text_light_grey));
        ipView.setText(lanConfig.ip);
        ipView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.ip = text;
                ipView.setText(text);
            }
        });
        // When dhcp is 1, the listener of an earlier dhcp == 0 pass is removed, so the field cannot
        // be opened after DHCP is switched on.
        if (dhcp == 0) {
            relativeLayout = view.findViewById(R.id.rlLanIP);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelConfig.ValueRule vr = new PanelConfig.ValueRule("ip");
                    ipView.showEditDialog(getString(R.string.lanIP), vr);
                }
            });
        } else {
            view.findViewById(R.id.rlLanIP).setOnClickListener(null);
        }

        final TextViewToEdit gwView = view.findViewById(R.id.subtvLanGW);
        gwView.setTextColor(getResources().getColor(dhcp == 0 ? R.color.config_subtitle_editable : R.color.text_light_grey));
        gwView.setText(lanConfig.gw);
        // Same pattern as the IP field: the copy is updated here, and the row listener is set or
        // cleared by the dhcp value.
        gwView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.gw = text;
                gwView.setText(text);
            }
        });
        // With dhcp 1, any earlier click handler on the gateway row is removed, so the field
        // cannot be opened.
        if (dhcp == 0) {
            relativeLayout = view.findViewById(R.id.rlLanGW);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelConfig.ValueRule vr = new PanelConfig.ValueRule("ip");
                    gwView.showEditDialog(getString(R.string.lanGateway), vr);
                }
            });
        } else {
            view.findViewById(R.id.rlLanGW).setOnClickListener(null);
        }

        final TextViewToEdit maskView = view.findViewById(R.id.subtvLanNetmask);
        maskView.setTextColor(getResources().getColor(dhcp == 0 ? R.color.config_subtitle_editable : R.color.text_light_grey));
        maskView.setText(lanConfig.mask);
        maskView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.mask = text;
                maskView.setText(text);
            }
        });
        // The netmask row follows the same rule, so a DHCP toggle changes all three address rows
        // in one pass.
        if (dhcp == 0) {
            relativeLayout = view.findViewById(R.id.rlLanNetmask);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelConfig.ValueRule vr = new PanelConfig.ValueRule("ip");
                    maskView.showEditDialog(getString(R.string.lanNetmask), vr);
                }
            });
        } else {
            view.findViewById(R.id.rlLanNetmask).setOnClickListener(null);
        }

        // Both DNS fields stay editable whatever the DHCP mode, and they use the same "ip" rule as
        // the address fields.
        final TextViewToEdit dns1View = view.findViewById(R.id.subtvLanDNS1);
        dns1View.setText(lanConfig.dns1);
        dns1View.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.dns1 = text;
                dns1View.setText(text);
            }
        });
        relativeLayout = view.findViewById(R.id.rlLanDNS1);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PanelConfig.ValueRule vr = new PanelConfig.ValueRule("ip");
                dns1View.showEditDialog(getString(R.string.lanDNS1), vr);
            }
        });

        // The second DNS field is bound the same way as the first, writing to lanConfig.dns2.
        final TextViewToEdit dns2View = view.findViewById(R.id.subtvLanDNS2);
        dns2View.setText(lanConfig.dns2);
        dns2View.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                lanConfig.dns2 = text;
                dns2View.setText(text);
            }
        });
        relativeLayout = view.findViewById(R.id.rlLanDNS2);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PanelConfig.ValueRule vr = new PanelConfig.ValueRule("ip");
                dns2View.showEditDialog(getString(R.string.lanDNS2), vr);
            }
        });

        // A warning block whose visibility depends on the protocol version and the panel model.
        final LinearLayout linearLayout = view.findViewById(R.id.llWarning);

        // The warning is decided only for protocol 11. Models IC464 and DG432 hide it, and other
        // models show it. Other protocol versions leave it as inflated.
        if (ConnectTaskFragment.connection.protocolVersion == 11) {
            if (ConnectTaskFragment.imageMessage.model.equals("IC464") || ConnectTaskFragment.imageMessage.model.equals("DG432")) {
                linearLayout.setVisibility(View.GONE);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
