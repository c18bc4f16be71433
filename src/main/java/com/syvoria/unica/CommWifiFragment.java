/*
 * Shows the Wi-Fi part of the merged panel image and turns each user edit into a config write that
 * carries only the changed field. Every refresh reads ConnectTaskFragment.imageMessage, so the
 * screen catches up once the panel's answer has been merged. The SSID arrives from the picker
 * screen as a fragment result, the passphrase from the password dialog, and the on/off flag from
 * the check box.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToEditPw;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

/**
 * The panel's Wi-Fi (COMM_WIFI): its status, whether it is used, the network it joins (picked on
 * COMM_WIFI_SELECT, whose choice comes back as the "select_ssid" result) and its password. Each
 * change is sent to the panel at once as system.wifi.
 */
public class CommWifiFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is tied to this fragment's lifecycle, so a result set while the picker
        // screen is showing is delivered once this page is started again. Only ssid is filled in;
        // the other Wi-Fi fields stay null.
        getParentFragmentManager().setFragmentResultListener("select_ssid", this, (key, result) -> {
            ConfigRequest.WifiConfig wifi = new ConfigRequest.WifiConfig();
            wifi.ssid = result.getString("SSID");
            send(wifi);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.comm_wifi_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.rlWifiSsid).setOnClickListener(v -> ((MainActivity) requireActivity()).openScreen(PageType.COMM_WIFI_SELECT, null));
        final TextViewToEditPw phrase = view.findViewById(R.id.subtvWifiPhrase);
        phrase.setOnTextChangedListener(newText -> {
            ConfigRequest.WifiConfig wifi = new ConfigRequest.WifiConfig();
            wifi.phrase = newText;
            send(wifi);
        });
        // The passphrase typed here is sent by the text-changed listener above. The screen itself
        // only ever shows whether one is set, never its text.
        view.findViewById(R.id.rlWifiPhrase).setOnClickListener(v ->
                phrase.showPasswordDialog(getString(R.string.c2Passphrase), new PanelConfig.ValueRule("text", 63), true));
        refreshViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes again because the image may have been merged with new panel values while
        // another page was on screen.
        ConnectTaskFragment.appState = PageType.COMM_WIFI;
        refreshViews(null);
    }

    /** Shows the panel's Wi-Fi settings; a null view means the activity window is searched. */
    public void refreshViews(View view) {
        // refreshViews is also called from outside this fragment, and requireActivity would throw
        // once the fragment is detached.
        if (!isAdded()) return;
        if (view == null) view = requireActivity().getWindow().getDecorView();
        PanelConfig.Wifi wifi = ConnectTaskFragment.imageMessage.system.wifi;
        ((TextView) view.findViewById(R.id.subtvWifiStatus)).setText(wifi.status == null || wifi.status.isEmpty() ? "-"
                : ZoneDetailFragment.resolveString(getActivity(), wifi.status));
        CheckBox enabled = view.findViewById(R.id.cbWifiEnabled);
        // The listener is removed before setChecked, so showing the panel's value is not sent back
        // as a write. A null enabled value shows as off.
        enabled.setOnCheckedChangeListener(null);
        enabled.setChecked(wifi.enabled != null && wifi.enabled == 1);
        enabled.setOnCheckedChangeListener((button, isChecked) -> {
            // Only a real tap sends a change, because isPressed is false when the state is changed
            // from code.
            if (!button.isPressed()) return;
            ConfigRequest.WifiConfig change = new ConfigRequest.WifiConfig();
            change.enabled = isChecked ? 1 : 0;
            send(change);
        });
        ((TextView) view.findViewById(R.id.subtvWifiSsid)).setText(wifi.ssid == null || wifi.ssid.isEmpty() ? "-" : wifi.ssid);
        ((TextView) view.findViewById(R.id.subtvWifiPhrase)).setText(wifi.phraseSet != null && wifi.phraseSet == 1
                ? R.string.c2PassphraseSet : R.string.c2PassphraseNotSet);
    }

    private void send(ConfigRequest.WifiConfig wifi) {
        ConfigRequest request = new ConfigRequest();
        request.system = new ConfigRequest.SystemConfig();
        request.system.wifi = wifi;
        // With showWait set to true, the wait dialog stays up until the panel acknowledges. The
        // request is queued and only goes out once the connection has logged in.
        Connect.sendCommand(request, (MainActivity) requireActivity(), true);
    }
}
