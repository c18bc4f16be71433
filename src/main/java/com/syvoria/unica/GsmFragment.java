/*
 * Shows and edits the panel's GSM settings. loadGsmSettings copies apn and enabled from the shared
 * panel image (ConnectTaskFragment.imageMessage.system.gsm) into gsmSettings each time the view is
 * created. refreshViews then redraws the rows from that staged copy and from the image, depending
 * on connection.protocolVersion and the panel model. For models IC464 and DG432, a checkbox or APN
 * edit goes straight to the panel through Connect.sendCommand. For other models the edit only
 * changes gsmSettings; isGsmChanged compares it with the image, and saveGsmSettings sends it.
 * gsmSettings must be loaded before refreshViews or isGsmChanged run, because both dereference it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

public class GsmFragment extends Fragment {

    /**
     * Host callback. refreshViews calls it with an empty string at the start of every redraw.
     */
    public interface GsmListener {
        void onGsmEvent(String command);
    }

    /**
     * Set only in onAttach, and only when the context is an Activity.
     */
    private GsmListener listener;
    /**
     * Staged copy of the GSM config. It stays null until loadGsmSettings runs from onCreateView.
     */
    ConfigRequest.GsmConfig gsmSettings;
    /**
     * Assigned only when the protocol version is not 10, because that is the only branch that
     * looks the checkbox up.
     */
    CheckBox enabledCheckBox;


    public GsmFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                this.listener = (GsmListener) a;
            } catch (ClassCastException e) {
                // The cast failure is rethrown with the activity's name, so the crash shows which
                // host lacks the interface.
                throw new ClassCastException(a.toString() + " must implement OnCommGsmEventListener");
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


        // Reloading on every view creation replaces gsmSettings with a fresh copy of the image, so
        // staged edits that were never saved are lost when the view is rebuilt.
        loadGsmSettings();
        return inflater.inflate(R.layout.comm_gsm_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the visible page in the shared static app state.
        ConnectTaskFragment.appState = PageType.COMM_GSM;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passing the freshly inflated view makes the lookups use it rather than the activity's
        // decor view.
        refreshViews(view);
    }

    /**
     * A null staged apn counts as unchanged, even when the image has one. Enabled is compared with
     * equals, so it is a boxed value. Example: staged apn "web" against image apn "internet" gives
     * true.
     */
    public boolean isGsmChanged() {

        boolean apnChanged = (gsmSettings.apn != null ? !gsmSettings.apn.equals(ConnectTaskFragment.imageMessage.system.gsm.apn) : false);
        boolean enabledChanged = !gsmSettings.enabled.equals(ConnectTaskFragment.imageMessage.system.gsm.enabled);

        return (apnChanged || enabledChanged);
    }

    public void loadGsmSettings() {

        // A new object is used so that staged edits change only this copy and never the image's
        // GsmConfig fields.
        gsmSettings = new ConfigRequest.GsmConfig();
        gsmSettings.apn = ConnectTaskFragment.imageMessage.system.gsm.apn;
        gsmSettings.enabled = ConnectTaskFragment.imageMessage.system.gsm.enabled;
    }


    /**
     * Builds a request whose system part carries only the staged GSM config. When enabled is 0,
     * the staged apn is cleared first, so no APN travels with a disable and the staged copy keeps
     * no APN afterwards. It always returns true.
     */
    public boolean saveGsmSettings() {

        ConfigRequest command = new ConfigRequest();
        command.system = new ConfigRequest.SystemConfig();

        if (gsmSettings.enabled == 0){
            gsmSettings.apn = null;
        }
        command.system.gsm = gsmSettings;
        // The cast requires the host activity to be a MainActivity.
        Connect.sendCommand(command, (MainActivity)getActivity(), true);

        return true;
    } // saveGsmSettings


    /**
     * Redraws every section from gsmSettings and the panel image. It returns early if the fragment is
     * detached. A null view falls back to the activity's decor view.
     */
    public void refreshViews(View v) {

        // This runs before the isAdded check, so the host is notified even when the redraw is then
        // skipped.
        listener.onGsmEvent("");

        if (!isAdded()){
            return;
        }

        if (v==null){
            if (getActivity() == null){
                return;
            }
            v = getActivity().getWindow().getDecorView();
        }

        // Copied into a final local so the listeners created below can redraw the same root later.
        final View root=v;

        // WARNING
        LinearLayout warningLayout = v.findViewById(R.id.llWarning);
        // The warning is hidden by default. It appears only under protocol 11 on models other than
        // IC464 and DG432; for example, protocol 11 with model "IC464" keeps it hidden.
        warningLayout.setVisibility(View.GONE);
        if (ConnectTaskFragment.connection.protocolVersion == 11){
            if (ConnectTaskFragment.imageMessage.model.equals("IC464") || ConnectTaskFragment.imageMessage.model.equals("DG432")){
                warningLayout.setVisibility(View.GONE);
            } else {
                warningLayout.setVisibility(View.VISIBLE);
            }
        }



        // GSM enabled
        LinearLayout llEnabled = root.findViewById(R.id.llEnabled);
        // Protocol 10 hides the enabled row, and no checkbox listener is installed.
        if (ConnectTaskFragment.connection.protocolVersion == 10) {
            llEnabled.setVisibility(View.GONE);
        } else {
            enabledCheckBox = (CheckBox)root.findViewById(R.id.cbEnabled);
            // The checkbox shows the staged value, not the image value.
            enabledCheckBox.setChecked((gsmSettings.enabled==1?true:false));
            enabledCheckBox.setOnCheckedChangeListener
                    (new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // isPressed filters out changes made by code. A later refresh calls
                            // setChecked on the same checkbox while the old listener is still
                            // attached, and without this guard that would trigger another send or
                            // refresh.
                            if (buttonView.isPressed()){
                                // For these models, the request carries only the new enabled flag.
                                // gsmSettings is not updated here.
                                if (ConnectTaskFragment.imageMessage.model.equals("IC464") || ConnectTaskFragment.imageMessage.model.equals("DG432")){
                                    // send to panel immediately
                                    ConfigRequest command = new ConfigRequest();
                                    command.system = new ConfigRequest.SystemConfig();
                                    command.system.gsm = new ConfigRequest.GsmConfig();
                                    command.system.gsm.enabled = (isChecked ? 1 : 0);
                                    Connect.sendCommand(command, (MainActivity)getActivity(), true);

                                } else {
                                    gsmSettings.enabled = (isChecked ? 1 : 0);
                                    // The redraw is needed because under protocol 11 the
                                    // visibility of the resting section depends on the staged
                                    // enabled flag.
                                    refreshViews(root);
                                }
                            }
                        }
                    });
        }


        // hide resting section for protocol version 10
        LinearLayout llRestingPart2 = (LinearLayout)root.findViewById(R.id.llRestingPart2);

        if (ConnectTaskFragment.connection.protocolVersion == 10){
            llRestingPart2.setVisibility(View.GONE);
        } else {
            llRestingPart2.setVisibility(View.VISIBLE);
        }


        LinearLayout divRestingPart=(LinearLayout)root.findViewById(R.id.llRestingPart);
        // Example: protocol 11 with staged enabled 0 hides every status row, the APN, credit and
        // signal rows. Protocol 10 always shows them.
        if (gsmSettings.enabled==0 && ConnectTaskFragment.connection.protocolVersion == 11){
            divRestingPart.setVisibility(View.GONE);
        } else {
            divRestingPart.setVisibility(View.VISIBLE);

            // GSM status
            LinearLayout llGSM = (LinearLayout)root.findViewById(R.id.rlGSMStatus);
            // The status rows below read the image, not the staged copy, so they show what the
            // panel last reported.
            if (ConnectTaskFragment.imageMessage.system.gsm.gsm != null){
                llGSM.setVisibility(View.VISIBLE);
                TextView tv = (TextView)root.findViewById(R.id.subtvGSMStatus);
                tv.setText(ZoneDetailFragment.resolveString(getActivity(), ConnectTaskFragment.imageMessage.system.gsm.gsm));

                int color = getResources().getColor(R.color.status_green);
                // Only "offline" turns red. Any other reported value is shown green.
                if (ConnectTaskFragment.imageMessage.system.gsm.gsm.equals("offline")){
                    color = getResources().getColor(R.color.status_red);
                }
                tv.setTextColor(color);
            } else {
                llGSM.setVisibility(View.GONE);
            }

            // LTE status
            LinearLayout llLTE = (LinearLayout)root.findViewById(R.id.rlLteStatus);
            if (ConnectTaskFragment.imageMessage.system.gsm.gprsLte != null){
                llLTE.setVisibility(View.VISIBLE);
                TextView tv = (TextView)root.findViewById(R.id.subtvLteStatus);
                tv.setText(ZoneDetailFragment.resolveString(getActivity(), ConnectTaskFragment.imageMessage.system.gsm.gprsLte));

                int color = getResources().getColor(R.color.status_green);
                // Green only for "ok" or "connected". Any other value, for example "searching", is
                // red.
                if (!ConnectTaskFragment.imageMessage.system.gsm.gprsLte.equals("ok") &&
                        !ConnectTaskFragment.imageMessage.system.gsm.gprsLte.equals("connected")) {
                    color = getResources().getColor(R.color.status_red);
                }
                tv.setTextColor(color);

            } else {
                llLTE.setVisibility(View.GONE);
            }

            // SIM status
            LinearLayout llSim = (LinearLayout)root.findViewById(R.id.rlSimStatus);
            if (ConnectTaskFragment.imageMessage.system.gsm.pinState != null){
                llSim.setVisibility(View.VISIBLE);
                TextView tv = (TextView)root.findViewById(R.id.subtvSimStatus);
                String text = ConnectTaskFragment.imageMessage.system.gsm.pinState;
                // Only these three known states are translated. Any other pin state is shown as
                // the raw string.
                if (ConnectTaskFragment.imageMessage.system.gsm.pinState.equals("puk_error") ||
                        ConnectTaskFragment.imageMessage.system.gsm.pinState.equals("pin_error") ||
                        ConnectTaskFragment.imageMessage.system.gsm.pinState.equals("ok")){
                    text = ZoneDetailFragment.resolveString(getActivity(), ConnectTaskFragment.imageMessage.system.gsm.pinState);
                }
                tv.setText(text);

                int color = getResources().getColor(R.color.status_green);
                // "ok" stays green, and so does any untranslated state. Only the two error states
                // turn red.
                if (ConnectTaskFragment.imageMessage.system.gsm.pinState.equals("puk_error") ||
                        ConnectTaskFragment.imageMessage.system.gsm.pinState.equals("pin_error") ){
                    color = getResources().getColor(R.color.status_red);
                }

                tv.setTextColor(color);

            } else {
                llSim.setVisibility(View.GONE);
            }

            // APN
            final TextViewToEdit apnView=(TextViewToEdit)root.findViewById(R.id.subtvSimApn);
            // The APN field shows the staged value.
            apnView.setText(gsmSettings.apn);
            apnView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener(){
                @Override
                public void onTextChanged(String newText){
                    // The immediate request carries only the new APN. Neither gsmSettings nor the
                    // shown text is changed on this path.
                    if (ConnectTaskFragment.imageMessage.model.equals("IC464") || ConnectTaskFragment.imageMessage.model.equals("DG432")){
                        // send to panel immediately
                        ConfigRequest command = new ConfigRequest();
                        command.system = new ConfigRequest.SystemConfig();
                        command.system.gsm = new ConfigRequest.GsmConfig();
                        command.system.gsm.apn = newText;
                        Connect.sendCommand(command, (MainActivity)getActivity(), true);

                    } else {
                        gsmSettings.apn = newText;
                        // On the staged path the listener updates the displayed text itself.
                        apnView.setText(newText);

                    }
                }
            });
            LinearLayout llApn = (LinearLayout)root.findViewById(R.id.rlSimApn);
            // A tap anywhere on the APN row opens the editor, and its result comes back through
            // the text listener above.
            llApn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    apnView.showEditDialog(getString(R.string.gsmSimApn),
                            new PanelConfig.ValueRule("text", 63));
                }
            });

            // Credit
            LinearLayout llCredit=(LinearLayout)root.findViewById(R.id.rlCredit);
            TextView tvCredit=(TextView)root.findViewById(R.id.idRemainingCredit);
            // Credit and days are shown exactly as reported, and their rows are hidden when the
            // value is absent.
            if (ConnectTaskFragment.imageMessage.system.gsm.credit !=null){
                llCredit.setVisibility(View.VISIBLE);
                tvCredit.setText(ConnectTaskFragment.imageMessage.system.gsm.credit);
            } else {
                llCredit.setVisibility(View.GONE);
            }
            // Days
            LinearLayout llCreditDays=(LinearLayout)root.findViewById(R.id.rlCreditDays);
            TextView tvDays=(TextView)root.findViewById(R.id.idDaysAfter);
            if (ConnectTaskFragment.imageMessage.system.gsm.days !=null){
                llCreditDays.setVisibility(View.VISIBLE);
                tvDays.setText(ConnectTaskFragment.imageMessage.system.gsm.days);
            } else {
                llCreditDays.setVisibility(View.GONE);
            }
            // Signal level
            ImageView llSignalLevels=(ImageView)root.findViewById(R.id.idSignalLevels);
            if (ConnectTaskFragment.imageMessage.system.gsm.level !=null){
                llSignalLevels.setVisibility(View.VISIBLE);
                // The icon is chosen by resource name. For example, level "3" looks up
                // "ic_gsm2_lev3".
                String resName="ic_gsm2_lev" + ConnectTaskFragment.imageMessage.system.gsm.level;
                llSignalLevels.setImageResource(
                        ZoneDetailFragment.drawableId(getContext(), resName));
            } else {
                llSignalLevels.setVisibility(View.GONE);
            }
            // LTE and antenna signal icons
            ImageView llSignalLte=(ImageView)root.findViewById(R.id.idSignalLTE);
            ImageView llSignalAntenna=(ImageView)root.findViewById(R.id.idSignalAntenna);

            // The signal icon is chosen from the panel config, not the staged value. A null gsm or
            // gprsLte string counts as neither "offline" nor "ok". When GSM is disabled, the icon
            // keeps its last image.
            if (ConnectTaskFragment.connection.protocolVersion == 11) {
                llSignalLte.setVisibility(View.VISIBLE);
                llSignalAntenna.setVisibility(View.VISIBLE);


                // This test uses the image's enabled flag rather than the staged one.
                if (ConnectTaskFragment.imageMessage.system.gsm.enabled == 1) {
                    if ("offline".equals(ConnectTaskFragment.imageMessage.system.gsm.gsm)) {
                        llSignalLte.setImageResource(R.drawable.ic_gsm2_no_sign);
                    } else if ("ok".equals(ConnectTaskFragment.imageMessage.system.gsm.gprsLte)) {
                        llSignalLte.setImageResource(R.drawable.ic_gsm2_data);
                    } else {
                        llSignalLte.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // INVISIBLE keeps the space of both icons so the layout does not shift.
                llSignalLte.setVisibility(View.INVISIBLE);
                llSignalAntenna.setVisibility(View.INVISIBLE);
            }
        }

    } // refreshViews


}
