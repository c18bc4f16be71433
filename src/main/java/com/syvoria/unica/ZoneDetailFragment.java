/*
 * Shows and edits the settings of one panel device, chosen by deviceType and index: a wired zone,
 * an RF device, or an HS485 or RS485 bus device. onCreate reads those two keys from saved state or
 * from the arguments, and onResume then calls updatePage. updatePage copies the device's values
 * from ConnectTaskFragment.imageMessage into this fragment's fields, picks the option tables for
 * that device, then shows, hides and wires the rows of the layout. Each user edit builds a
 * ConfigRequest holding only the changed field and sends it through Connect; the enable box on
 * zones and RF devices sends a numbered message instead. The page talks to its host activity
 * through DetailEventListener, which onAttach requires the activity to implement.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToCombo;
import com.syvoria.common.TextViewToEdit;
import com.syvoria.common.TextViewToMultipleSelection;
import com.syvoria.common.Callbacks.ActionCallback;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.ConfigRequest.Hs485Command;
import com.syvoria.proto.ConfigRequest.RfDevCommand;
import com.syvoria.proto.ConfigRequest.Rs485Command;
import com.syvoria.proto.ConfigRequest.ZoneCommand;
import com.syvoria.proto.PanelConfig;
import com.syvoria.proto.PanelConfig.Hs485Device;
import com.syvoria.proto.PanelConfig.RfDevice;
import com.syvoria.proto.PanelConfig.Rs485Device;
import com.syvoria.proto.PanelConfig.ValueRule;
import com.syvoria.proto.PanelConfig.Zone;

import java.util.ArrayList;

import static com.syvoria.proto.PanelConfig.RF_PARTITIONS_VALUES;
import static com.syvoria.proto.PanelConfig.VALUES_INERT_INT;
import static com.syvoria.proto.PanelConfig.VALUES_INERT_PULSE;
import static com.syvoria.proto.PanelConfig.VALUES_INERT_SENS;
import static com.syvoria.proto.PanelConfig.VALUES_MW_SENS_IRW;
import static com.syvoria.proto.PanelConfig.VALUES_MW_SENS_MX;
import static com.syvoria.proto.PanelConfig.VALUES_PIR_SENS_IRW;
import static com.syvoria.proto.PanelConfig.VALUES_PIR_SENS_MX;
import static com.syvoria.proto.PanelConfig.VALUES_SHUTTER_PULSE;
import static com.syvoria.proto.PanelConfig.VALUES_SHUTTER_RESET;
import static com.syvoria.proto.PanelConfig.VALUES_SHUT_PULSE2;
import static com.syvoria.proto.PanelConfig.VALUES_SHUT_TIME_RESET2;
import static com.syvoria.proto.PanelConfig.VALUES_ZONE_MODE_OTHER;
import static com.syvoria.proto.PanelConfig.VALUES_ZONE_PULSE;
import static com.syvoria.proto.PanelConfig.ZONE_ALARM_LIMIT_VALUES;
import static com.syvoria.proto.PanelConfig.ZONE_BYPASSABLE_VALUES;
import static com.syvoria.proto.PanelConfig.ZONE_DELAY_VALUES;
import static com.syvoria.proto.PanelConfig.ZONE_FUNC_VALUES;
import static com.syvoria.proto.PanelConfig.ZONE_MODE_VALUES_CMXE;
import static com.syvoria.proto.PanelConfig.ZONE_MODE_VALUES_DEFAULT;
import static com.syvoria.proto.PanelConfig.ZONE_MODE_VALUES_DEFAULT_ICON_DOGMA;
import static com.syvoria.proto.PanelConfig.ZONE_MODE_VALUES_ER2_CMXW;
import static com.syvoria.proto.PanelConfig.ZONE_MODE_VALUES_EX8;
import static com.syvoria.proto.PanelConfig.ZONE_PARTITIONS_VALUES;

/**
 * One instance serves one device: index and deviceType are set in onCreate and written back in
 * onSaveInstanceState, while the remaining value fields are refilled by each updatePage call that
 * reaches the branch for this device kind.
 */
public class ZoneDetailFragment extends Fragment {

    /**
     * Position of the device in imageMessage's list for its kind. It stays -1 until onCreate reads
     * a bundle, and onCreate uses 0 when a non-null bundle lacks the key.
     */
    public int index = -1;
    /**
     * Selects the updatePage branch: "zone", "rfdev", "hs485" or "rs485". updatePage also ignores
     * calls whose type argument differs from this value.
     */
    public String deviceType = "";
    /**
     * Copies of the shown device's values, refilled by updatePage. Null means the device has no
     * such setting, and the matching row is then hidden.
     */
    String description = null;
    Integer enabled = null;
    String position = null;
    /**
     * Indexes listed by an RF or RS485 device. updatePage looks each one up both as a zone and as
     * an output to build the expansion text.
     */
    ArrayList<Integer> expansionPositions = null;

    /**
     * Zone values. A zoneMode of "shut" or "inert" also decides whether the shutter rows or the
     * inertial rows are shown.
     */
    String zoneMode = null;
    Integer zoneDelay = null;
    Integer zoneShutPulse = null;
    Integer zoneShutReset = null;
    Integer zoneInertPulse = null;
    Integer zoneInertInt = null;

    /**
     * Parallel name and value tables: a picker returns a position p, names[p] is shown and
     * values[p] is stored and sent.
     */
    String funcNames[];
    String funcValues[];

    /**
     * zonePartitions is loaded for zones and RF devices, and its edit listener refuses an empty
     * selection.
     */
    ArrayList<Integer> zonePartitions = null;
    String alarmLimitNames[];
    String alarmLimitValues[];
    String zoneAlarms = null;
    String zoneBypassable = null;
    String bypassableNames[];
    String bypassableValues[];
    /**
     * Flags held as Integer 1 or 0; the matching checkbox is shown checked only when the value is
     * exactly 1.
     */
    Integer zoneDelayed = null;
    Integer zoneIndoor = null;
    Integer zonePath = null;
    String zoneFunc = null;
    ArrayList<Integer> visiblePartitions = null;

    /**
     * repDevices holds RF device indexes whose descriptions fill the repeater row; a repRecEnabled
     * of exactly 1 shows the add button.
     */
    ArrayList<Integer> repDevices = null;
    Integer repRecEnabled = null;

    /**
     * RF device values. Each row below shows only when its value is non-null, and the two
     * sensitivity rows also need the tables picked by the motion-type switch.
     */
    String pirSens = null;
    String pirSensValues[];
    String pirSensNames[];
    /**
     * Signal strength from the last test. It sets the level bar weight and also picks the result
     * text and colour.
     */
    Integer testResult = null;
    Integer pirPulse = null;
    Integer mwEnabled = null;
    String mwSens = null;
    String mwSensValues[];
    String mwSensNames[];
    Integer mwPulse = null;
    ArrayList<Integer> mainPartitions = null;
    ArrayList<Integer> auxPartitions = null;
    Integer mainEnabled = null;
    Integer mainDelayed = null;
    Integer mainIndoor = null;
    String mainBypassable = null;
    String inertSens = null;
    String inertSensValues[];
    String inertSensNames[];
    Integer auxEnabled = null;
    Integer auxDelayed = null;
    String auxBypassable = null;
    Integer rfShutPulse = null;
    Integer rfShutReset = null;
    Integer camera = null;
    Integer privacy = null;
    Integer antimask = null;
    Integer antiRemove = null;
    Integer pirImmunity = null;

    /**
     * modeNames and modeValues are assigned only in the zone type switch, and only when one of its
     * cases applies.
     */
    String modeNames[];
    String modeValues[];
    /**
     * delayValues is set only for zones. partitionValues is RF_PARTITIONS_VALUES for RF devices
     * and ZONE_PARTITIONS_VALUES for the other kinds, and it feeds all four partition selection
     * dialogs.
     */
    int delayValues[];
    int partitionValues[];

    /**
     * Checkboxes kept as fields once updatePage finds them; the other checkboxes are locals inside
     * updatePage.
     */
    CheckBox enabledCheck;
    CheckBox delayedCheck;
    CheckBox indoorCheck;
    CheckBox pathCheck;
    CheckBox mwEnabledCheck;
    CheckBox pirImmunCheck;

    /**
     * Set when the user starts a signal test. Each rebuild reads it to decide whether the spinner
     * animation runs or stops.
     */
    boolean testRunning = false;

    /**
     * A public no-argument constructor lets the platform recreate the fragment; the device
     * identity comes from the arguments bundle instead.
     */
    public ZoneDetailFragment() {
    }

    /**
     * Requires a hosting Activity to implement DetailEventListener and keeps it as detailListener.
     * A failed cast is rethrown with a message naming the activity, and a context that is not an
     * Activity leaves the listener unassigned.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity) {

            Activity activity = (Activity) context;
            try {
                // The cast fails here, at attach time, rather than at the first callback, when the
                // host does not implement the interface.
                detailListener = (DetailEventListener) activity;
            } catch (ClassCastException ignored) {
                // The hosting activity does not implement the interface
                throw new ClassCastException(activity.toString() + " must implement OnUserDetailEventListener");
            }
        }
    }

    /**
     * Clears Connect.dataSent, then takes the index and device kind from saved state, or from the
     * arguments on first creation. With neither bundle it returns, keeping index -1 and an empty
     * deviceType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Because the flag starts cleared, onDetach's sync check sees it set only if it was set
        // again after this page was created.
        Connect.dataSent = false;

        // Saved state wins over the arguments, so a recreated fragment reopens the device it last
        // showed.
        if(savedInstanceState == null)
            savedInstanceState = getArguments();
        if(savedInstanceState == null)
            return;

        // The keys match those written in onSaveInstanceState; a missing key gives index 0 and an
        // empty kind.
        index = savedInstanceState.getInt("curr_zone", 0);
        deviceType = savedInstanceState.getString("curr_dev", "");
    }

    /**
     * Maps a hardware type code to the label shown in the type row as "label - code". Groups of
     * codes share one string resource. Six codes look up a resource named after the code itself,
     * and any other code gives an empty label, so "XYZ" would display as " - XYZ".
     */
    static String typeLabel(Context ctx, String type) {
        switch(type) {
            case "MX2P": case "MX3T": case "MX2PC": case "MX3TC":
            case "DTC":  case "DTW":
            case "MDC":  case "MDW":
                return ctx.getString(R.string.DTC);
            case "PIR":  case "IRW":
            case "IRE":
                return ctx.getString(R.string.PIR);
            case "PRW":  case "PRX":
            case "KR2":
                return ctx.getString(R.string.PRW);
            case "KPW":  case "KPA":
            case "TCH":
                return ctx.getString(R.string.KPW);
            case "CMW":  case "CMX":
            case "CMXE": case "CMXW":
                return ctx.getString(R.string.CMW);
            case "REP":
                return ctx.getString(R.string.REP);

            case "EX8":  case "SMK": case "ER2":
            case "SIR":  case "KT":  case "NI":
                // These codes rely on resolveString, which falls back to showing the code itself
                // when no resource with that name exists.
                return resolveString(ctx, type);
            default:
                return "";
        }
    }
    /**
     * Looks up a string resource by name in the app package. getIdentifier returns 0 when there is
     * none, and the name itself is then returned, so "KT" with no resource displays as "KT".
     */
    static String resolveString(Context ctx, String name) {
        String pkg  = ctx.getPackageName();
        int    resId = ctx.getResources().getIdentifier(name, "string", pkg);
        return resId != 0 ? ctx.getString(resId) : name;
    }
    static int drawableId(Context ctx, String name) {
        String pkg = ctx.getPackageName();
        // The name is prefixed with the "drawable/" type, so the type argument is null. The result
        // is 0 when no drawable has that name, and a caller has to check for 0 before using the
        // id.
        return ctx.getResources().getIdentifier("drawable/" + name, null, pkg);
    }



    /**
     * Opens the integer picker with the current delay preselected through imageMessage's
     * value-to-position lookup. The chosen position comes back to the listener set on the combo in
     * updatePage, which maps it through delayValues.
     */
    private void showDelayPicker(TextViewToCombo combo, View v) {
        combo.showIntPicker(R.string.zoneDelay,
                ConnectTaskFragment.imageMessage.getIndexZoneDelayFromValue(zoneDelay),
                delayValues);
    }
    /**
     * Preselects the current mode by its position in modeValues and lists modeNames, so both must
     * be the pair the zone type switch assigned for this zone.
     */
    private void showModePicker(TextViewToCombo combo, View v) {
        combo.showStringPicker(R.string.zoneMode,
                ConnectTaskFragment.imageMessage.getIndexZoneModeRobberyFromValue(
                        zoneMode, modeValues),
                modeNames);
    }
    /**
     * The shutter and inertial pickers follow the same pattern with fixed PanelConfig tables;
     * their listeners in updatePage index those same tables, so a picker position and the stored
     * value stay aligned.
     */
    private void showShutPulsePicker(TextViewToCombo combo, View v) {
        combo.showIntPicker(R.string.zoneShutPulse,
                ConnectTaskFragment.imageMessage.getIndexShutterPulseFromValue2(zoneShutPulse),
                PanelConfig.VALUES_SHUT_PULSE2);
    }
    private void showShutResetPicker(TextViewToCombo combo, View v) {
        combo.showIntPicker(R.string.zoneShutTReset,
                ConnectTaskFragment.imageMessage.getIndexShutterResetFromValue2(zoneShutReset),
                PanelConfig.VALUES_SHUT_TIME_RESET2);
    }
    private void showInertPulsePicker(TextViewToCombo combo, View v) {
        combo.showIntPicker(R.string.zoneInertPulse,
                ConnectTaskFragment.imageMessage.getIndexInertPulseFromValue2(zoneInertPulse),
                PanelConfig.VALUES_INERT_PULSE);
    }
    private void showInertIntPicker(TextViewToCombo combo, View v) {
        combo.showIntPicker(R.string.zoneInertInt,
                ConnectTaskFragment.imageMessage.getIndexInertIntFromValue2(zoneInertInt),
                PanelConfig.VALUES_INERT_INT);
    }

    /**
     * Clears the status line, then, only while the fragment is still added, clears the sent flag
     * and asks the host to go back. updatePage calls it when the RF or bus lookup finds no device
     * at this index.
     */
    public void exitDetail()
    {
        // Runs before the isAdded check, so the status is cleared even when the fragment is no
        // longer attached.
        detailListener.showStatus("");

        if(!isAdded() )
            return;

        // Clearing the flag before goBack means onDetach, if it runs afterwards, sends no sync
        // command.
        Connect.dataSent = false;
        detailListener.goBack();
    }

    /**
     * Host callbacks, assigned in onAttach and used for status text, edit marking, navigation and
     * timed waits.
     */
    private DetailEventListener detailListener;

    /**
     * Contract the host activity must fulfil: set status text, mark the page as edited, navigate
     * back, wait for a response with a timeout handler, and refresh devices.
     */
    public interface DetailEventListener {
        void showStatus(String text);
        void markEdited();
        void goBack();
        void waitForResponse(String string, int progress, boolean cancelable, long timeOut, ActionCallback timeOutHandler);
        void refreshDevice();
    }


    /**
     * Linear search using equals that returns the first matching position, or -1 when the array is
     * null or holds no match. It turns a stored sensitivity code into its position in the parallel
     * name table.
     */
    public int indexOf(String value, String[] values) {
        if (values != null)
            for (int i = 0; i < values.length; i++)
                if (values[i].equals(value))
                    return i;
        return -1;
    }

    /**
     * Rebuilds the page from imageMessage. Calls for another device kind are ignored, and so are
     * calls for another index unless targetIndex is negative, so updatePage(v, "rfdev", -1)
     * refreshes whichever RF device is shown. With v null the views are found through the
     * activity's decor view. Listeners are rebound on every rebuild that is not cut short.
     */
    public void updatePage(View v, String type, int targetIndex)
    {
        if(!type.equals(deviceType))
            return;

        // A negative target means any index of this kind; otherwise only the page showing that
        // exact index refreshes.
        if(targetIndex >= 0 && targetIndex != this.index)
            return;

        // After detaching there are no resources or host to work with, so the rebuild stops here.
        if(!isAdded() )
            return;

        detailListener.showStatus("");

        // onResume and the anti-removal timeout pass null, so views are then searched through the
        // whole window.
        if (v == null) {
            if (getActivity() == null)
                return;
            v = getActivity().getWindow().getDecorView();
        }

        if(deviceType.equals("zone"))
        {
            // Copies the zone's fields so that listeners and pickers read the values just loaded.
            Zone inDevice = ConnectTaskFragment.imageMessage.getZoneFromIndex(this.index);

            this.description = inDevice.desc;
            this.enabled = inDevice.enabled;
            this.zonePartitions = inDevice.partitionsList;
            this.zoneAlarms = inDevice.alarms;
            this.zoneBypassable = inDevice.bypassable;
            this.zoneDelayed = inDevice.delayed;
            this.zoneIndoor = inDevice.indoor;
            this.zonePath = inDevice.path;
            this.zoneFunc = inDevice.func;
            this.position = inDevice.position;
            this.zoneDelay = inDevice.delay;
            this.zoneMode = inDevice.mode;
            this.zoneShutPulse = inDevice.shutPulse;
            this.zoneShutReset = inDevice.shutReset;
            this.zoneInertPulse = inDevice.inertPulse;
            this.zoneInertInt = inDevice.inertInt;



            // Zones use the zone partition table and are the only kind that gets a delay table.
            partitionValues = ZONE_PARTITIONS_VALUES;
            delayValues = ZONE_DELAY_VALUES;

            // The zone's type and, for some types, its function pick the mode name and value
            // tables. For example, an ER2 zone with func "burg" uses the ER2/CMXW table, and with
            // any other function it uses the CMXE table.
            if (inDevice.type != null) {
                switch (inDevice.type) {
                    case "EX8_1":
                        modeNames = getResources().getStringArray(R.array.zoneModeNamesEx8);
                        modeValues = ZONE_MODE_VALUES_EX8;
                        break;
                    case "CMXW":
                    case "ER2":
                        // A CMXW or ER2 zone with no function gets no mode tables assigned.
                        if (zoneFunc != null) {
                            if (zoneFunc.equals("burg")) {
                                modeNames = getResources().getStringArray(R.array.zoneModeNamesEr2);
                                modeValues = ZONE_MODE_VALUES_ER2_CMXW;
                            } else {
                                modeNames = getResources().getStringArray(R.array.zoneModeNamesCMXE);
                                modeValues = ZONE_MODE_VALUES_CMXE;
                            }
                        }
                        break;
                    case "CMXE":
                        modeNames = getResources().getStringArray(R.array.zoneModeNamesCMXE);
                        modeValues = ZONE_MODE_VALUES_CMXE;
                        break;
                    // NO_CFG leaves the mode tables unassigned.
                    case "NO_CFG":
                        break;
                    default:
                        if (zoneFunc != null) {
                            // Two specific panel model strings have their own tables: a "burg"
                            // function gets ZONE_MODE_VALUES_DEFAULT_ICON_DOGMA, and any other
                            // function gets the EX8 set.
                            if ((ConnectTaskFragment.imageMessage.model.equals("DG432") || ConnectTaskFragment.imageMessage.model.equals("IC464")))
                            {
                                if (zoneFunc.equals("burg"))
                                {
                                    modeNames = getResources().getStringArray(R.array.zoneModeNamesDefaultIconDogma);
                                    modeValues = ZONE_MODE_VALUES_DEFAULT_ICON_DOGMA;
                                }
                                else
                                {
                                    modeNames = getResources().getStringArray(R.array.zoneModeNamesEx8);
                                    modeValues = ZONE_MODE_VALUES_EX8;
                                }
                            }
                            else if (zoneFunc.equals("burg"))
                            {
                                modeNames = getResources().getStringArray(R.array.zoneModeNamesDefault);
                                modeValues = ZONE_MODE_VALUES_DEFAULT;
                            }
                            else
                            {
                                modeNames = getResources().getStringArray(R.array.zoneModeNamesOther);
                                modeValues = VALUES_ZONE_MODE_OTHER;
                            }
                        }
                        break;
                }
            }
        }
        else if(deviceType.equals("rfdev")) {
            RfDevice inDevice = ConnectTaskFragment.imageMessage.getRfDevFromIndex(this.index);

            // When no RF device exists at this index, the page closes instead of rendering.
            if (inDevice == null)
            {
                exitDetail();
                return;
            }

            description = inDevice.desc;
            enabled = inDevice.enabled;
            testResult = inDevice.testRes;
            zonePartitions = inDevice.partitionsList;
            zoneAlarms = inDevice.alarms;
            zoneBypassable = inDevice.bypassable;
            zoneDelayed = inDevice.delayed;
            zoneIndoor = inDevice.indoor;
            zonePath = inDevice.path;
            // The type parameter is reused for the device's hardware code, which the type row, the
            // "REP" check and the "CMXE" label checks read later.
            type = inDevice.type;
            pirSens = inDevice.pirSens;
            pirPulse = inDevice.pirPulse;
            mwEnabled = inDevice.mwEnab;
            mwSens = inDevice.mwSens;
            mwPulse = inDevice.mwPulse;
            mainPartitions = inDevice.mainPartitions;
            auxPartitions = inDevice.auxPartitions;
            mainEnabled = inDevice.mainEnabled;
            mainDelayed = inDevice.mainDelayed;
            mainIndoor = inDevice.mainIndoor;
            mainBypassable = inDevice.mainBypassable;
            inertSens = inDevice.inerSens;
            auxEnabled = inDevice.auxEnabled;
            auxDelayed = inDevice.auxDelayed;
            auxBypassable = inDevice.auxBypassable;
            rfShutPulse = inDevice.shutPulse;
            rfShutReset = inDevice.shutReset;
            camera = inDevice.camera;
            privacy = inDevice.privacy;
            antimask = inDevice.antimask;
            antiRemove = inDevice.antirem;
            repRecEnabled = inDevice.enRepRec;
            repDevices = inDevice.repDevList;
            pirImmunity = inDevice.pirImmun;
            expansionPositions = inDevice.position;
            visiblePartitions = inDevice.visiblePartitions;

            // RF devices use their own partition table in every partition dialog on this page.
            partitionValues = RF_PARTITIONS_VALUES;


            // Only these motion types get sensitivity tables. For any other type they are not
            // assigned here, and while they are null the sensitivity rows stay hidden.
            if (inDevice.type != null) {
                switch (inDevice.type) {
                    case "PIR":
                    case "IRW":
                    case "MDW":
                    case "MDC":
                    case "DTW":
                    case "DTC":
                        pirSensValues = VALUES_PIR_SENS_IRW;
                        pirSensNames = getResources().getStringArray(R.array.pirSensNamesIrw);
                        mwSensValues = VALUES_MW_SENS_IRW;
                        mwSensNames = getResources().getStringArray(R.array.mwSensNamesIrw);
                        break;
                    case "MX2P":
                    case "MX2PC":
                    case "MX3T":
                    case "MX3TC":
                        pirSensValues = VALUES_PIR_SENS_MX;
                        pirSensNames = getResources().getStringArray(R.array.pirSensNamesMx);
                        mwSensValues = VALUES_MW_SENS_MX;
                        mwSensNames = getResources().getStringArray(R.array.mwSensNamesMx);
                        break;
                }
            }
        }
        else if(deviceType.equals("hs485")) {
            // Only description, enabled state, type, visible partitions and repeater data are
            // copied for HS485 devices.
            Hs485Device inDevice = ConnectTaskFragment.imageMessage.getHs485FromIndex(this.index);

            // A missing bus device closes the page through exitDetail, just as a missing RF device
            // does.
            if (inDevice == null) {
                exitDetail();
                return;
            }

            this.description = inDevice.desc;
            this.enabled = inDevice.enabled;
            type = inDevice.type;
            this.visiblePartitions = inDevice.visiblePartitions;
            this.partitionValues = ZONE_PARTITIONS_VALUES;

            this.repRecEnabled = inDevice.enRepRec;
            this.repDevices = inDevice.repDevList;
        }
        else if (deviceType.equals("rs485")) {
            // RS485 devices also carry expansion positions, but no repeater data is copied for
            // them.
            Rs485Device inDevice = ConnectTaskFragment.imageMessage.getRs485FromIndex(this.index);

            if (inDevice == null) {
                exitDetail();
                return;
            }

            this.description = inDevice.desc;
            this.enabled = inDevice.enabled;
            type = inDevice.type;
            this.expansionPositions = inDevice.position;
            this.visiblePartitions = inDevice.visiblePartitions;
            this.partitionValues = ZONE_PARTITIONS_VALUES;
        }

        // These tables are the same for every device kind; they are set after the branches so that
        // any row below can use them.
        bypassableValues = ZONE_BYPASSABLE_VALUES;
        bypassableNames = getResources().getStringArray(R.array.zoneBypassableNames);

        funcValues = ZONE_FUNC_VALUES;
        funcNames = getResources().getStringArray(R.array.zoneFuncNames);

        alarmLimitNames = getResources().getStringArray(R.array.zoneAlarmLimitNames);
        alarmLimitValues = ZONE_ALARM_LIMIT_VALUES;

        inertSensValues = VALUES_INERT_SENS;
        inertSensNames = getResources().getStringArray(R.array.inertSensNames);

        // The type row appears for non-zone devices that have a type, as "label - code"; a "PIR"
        // device shows the PIR label followed by " - PIR".
        LinearLayout llZoneType = v.findViewById(R.id.rlZoneType);
        if(type == null || deviceType == null || deviceType.equals("zone")) {
            llZoneType.setVisibility(View.GONE);
        }
        else {
            TextView tvZoneType = v.findViewById(R.id.subTvZoneType);
            llZoneType.setVisibility(View.VISIBLE);
            tvZoneType.setText(typeLabel(
                    getActivity(), type) + " - " + type);
        }

        LinearLayout llZoneName = v.findViewById(R.id.rlZoneName);
        // The name row exists only when the connection's protocolVersion is 11; with any other
        // version names are neither shown nor editable here.
        if(ConnectTaskFragment.connection.protocolVersion != 11)
        {
            llZoneName.setVisibility(View.GONE);
        }
        else {
            llZoneName.setVisibility(View.VISIBLE);

            TextViewToEdit tvZoneName = v.findViewById(R.id.subTvZoneName);
            tvZoneName.setText(description);
            // A name edit sends a request with only the index and the new desc, placed in the list
            // that matches deviceType. For an unknown kind the request carries no device list.
            tvZoneName.setOnTextChangedListener(desc -> {
                ConfigRequest req = new ConfigRequest();
                if(deviceType.equals("zone"))
                {
                    ZoneCommand zoneCommand = new ZoneCommand();
                    zoneCommand.index = index;
                    zoneCommand.desc = desc;
                    req.zones = new ArrayList<>();
                    req.zones.add(zoneCommand);
                }
                else if(deviceType.equals("rfdev"))
                {
                    RfDevCommand command = new RfDevCommand();
                    command.index = index;
                    command.desc = desc;
                    req.rfDev = new ArrayList<>();
                    req.rfDev.add(command);
                }
                else if(deviceType.equals("hs485"))
                {
                    Hs485Command command = new Hs485Command();
                    command.index = index;
                    command.desc = desc;
                    req.hs485 = new ArrayList<>();
                    req.hs485.add(command);
                }
                else if(deviceType.equals("rs485"))
                {
                    Rs485Command command = new Rs485Command();
                    command.index = index;
                    command.desc = desc;
                    req.rs485 = new ArrayList<>();
                    req.rs485.add(command);
                }
                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            // Only an ADM user with noCfg equal to 0, or an INST user, gets the click that opens
            // the editor; other users see the name read-only.
            if((ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM")
                    && ConnectTaskFragment.imageMessage.getCurrentUser().noCfg == 0)
                    || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")) {
                llZoneName.setOnClickListener(v1 -> {
                    // The editor receives a ValueRule built from "text" and 19 along with the
                    // description title.
                    ValueRule val = new ValueRule("text", 19);
                    tvZoneName.showEditDialog(getString(R.string.zoneDescription), val);
                });
            }
        }

        LinearLayout llZoneFunc = v.findViewById(R.id.rlZoneFunc);
        TextViewToCombo tvZoneFunc = v.findViewById(R.id.subTvZoneFunc);
        // The function row shows only when zoneFunc is set, which the shown branches do only for
        // zones. A value imageMessage cannot place shows the generic "other" label.
        if(zoneFunc == null) {
            llZoneFunc.setVisibility(View.GONE);
        }
        else {
            llZoneFunc.setVisibility(View.VISIBLE);
            int valueIndex = ConnectTaskFragment.imageMessage.getIndexZoneFuncFromValue(zoneFunc);
            if(valueIndex == -1)
                tvZoneFunc.setText(R.string.device_type_other);
            else
                tvZoneFunc.setText(funcNames[valueIndex]);

            // The lambda parameter named index hides the field, so the command uses this.index;
            // the parameter is the picker position into funcValues.
            tvZoneFunc.setOnTextChangedListener(index -> {
                // The field is updated before sending, so the picker reopens at the new function
                // even before the next refresh.
                zoneFunc = funcValues[index];

                ConfigRequest req = new ConfigRequest();
                ZoneCommand zoneCommand = new ZoneCommand();
                zoneCommand.index = this.index;
                zoneCommand.func = zoneFunc;
                req.zones = new ArrayList<>();
                req.zones.add(zoneCommand);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });

            llZoneFunc.setOnClickListener(v1 -> tvZoneFunc.showStringPicker(R.string.zoneFunc,
                    ConnectTaskFragment.imageMessage.getIndexZoneFuncFromValue(zoneFunc), funcNames));
        }

        // The section containers group the rows; their visibility is decided here and adjusted by
        // the individual rows further down.
        LinearLayout llHideNotUsed = v.findViewById(R.id.llHideNotUsed);
        LinearLayout llContactSection = v.findViewById(R.id.llContactSection);
        LinearLayout llSettingsSection = v.findViewById(R.id.llSettingsSection);
        LinearLayout llPirSection = v.findViewById(R.id.llPirSection);
        LinearLayout llMwSection = v.findViewById(R.id.llMwSection);
        LinearLayout llAssignedAreasSection = v.findViewById(R.id.llAssignedAreasSection);
        LinearLayout llInertSection = v.findViewById(R.id.llInertSection);
        LinearLayout llDoorSection = v.findViewById(R.id.llDoorSection);
        LinearLayout llAuxSection = v.findViewById(R.id.llAuxSection);
        LinearLayout llShutterSection = v.findViewById(R.id.llShutterSection);
        LinearLayout llCameraSection = v.findViewById(R.id.llCameraSection);

        // The contact section starts hidden and is shown only by the delay or mode rows below.
        llContactSection.setVisibility(View.GONE);

        // A zone with func "none" hides all sections and returns, so none of the rows after this
        // point are bound or refreshed for it.
        if (zoneFunc != null && zoneFunc.equals("none")) {
            llHideNotUsed.setVisibility(View.GONE);
            llSettingsSection.setVisibility(View.GONE);
            llPirSection.setVisibility(View.GONE);
            llMwSection.setVisibility(View.GONE);
            llAssignedAreasSection.setVisibility(View.GONE);
            llInertSection.setVisibility(View.GONE);
            llDoorSection.setVisibility(View.GONE);
            llAuxSection.setVisibility(View.GONE);
            llShutterSection.setVisibility(View.GONE);
            llCameraSection.setVisibility(View.GONE);
            return;
        }

        // The settings section shows when at least one of these shared settings exists.
        if (repDevices == null && visiblePartitions == null && zonePartitions == null &&
                zoneAlarms == null && antimask == null && antiRemove == null && zoneBypassable == null &&
                zoneDelayed == null && zoneIndoor == null && zonePath == null)
                llSettingsSection.setVisibility(View.GONE);
        else
                llSettingsSection.setVisibility(View.VISIBLE);
        // The remaining sections start visible; each one is hidden again further down when its key
        // value is missing, for example the PIR section when pirSens or its table is null.
        llHideNotUsed.setVisibility(View.VISIBLE);
        llPirSection.setVisibility(View.VISIBLE);
        llMwSection.setVisibility(View.VISIBLE);
        llAssignedAreasSection.setVisibility(View.VISIBLE);
        llInertSection.setVisibility(View.VISIBLE);
        llDoorSection.setVisibility(View.VISIBLE);
        llAuxSection.setVisibility(View.VISIBLE);
        llShutterSection.setVisibility(View.VISIBLE);
        llCameraSection.setVisibility(View.VISIBLE);

        LinearLayout llRepDevices = v.findViewById(R.id.llRepDevices);
        // The repeater row shows only with protocol version 11 and a device whose type is "REP".
        if (ConnectTaskFragment.connection.protocolVersion != 11 || type == null || !type.equals("REP")) {
            llRepDevices.setVisibility(View.GONE);
        }
        else
        {
            llRepDevices.setVisibility(View.VISIBLE);
            String desc = "";
            // Joins the linked RF devices' descriptions with blank lines, so indexes [2, 5] give
            // the desc of 2, "\n\n", then the desc of 5. An empty result displays "-".
            if(repDevices != null)
                for (int i = 0; i < repDevices.size(); i++) {
                    // This local shadows the index field only inside the loop; the click handlers
                    // below read the field.
                    int index = repDevices.get(i);

                    desc += ConnectTaskFragment.imageMessage.getRfDevFromIndex(index).desc;
                    if(i < repDevices.size()-1)
                        desc += "\n\n";
                }

            TextView tv = v.findViewById(R.id.subtvRepDevices);

            if(desc.length() > 0)
                tv.setText(desc);
            else
                tv.setText("-");

            ImageButton add = v.findViewById(R.id.repAdd);
            ImageButton remove = v.findViewById(R.id.repRemove);
            // The add and remove buttons appear only when repRecEnabled is exactly 1, and remove
            // also needs at least one linked device.
            if(repRecEnabled != null && repRecEnabled == 1)
            {
                add.setVisibility(View.VISIBLE);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConfigRequest req = new ConfigRequest();
                        // RF devices get an RfDevCommand; any other kind is sent an Hs485Command,
                        // the only other kind whose branch loads repeater data.
                        if(deviceType.equals("rfdev"))
                        {
                            RfDevCommand command = new RfDevCommand();
                            command.index = index;
                            // "rep_rec" goes out with just the index; the list shown here changes
                            // only when a later updatePage reloads repDevices.
                            command.cmd = "rep_rec";
                            req.rfDev = new ArrayList<>();
                            req.rfDev.add(command);
                        }
                        else
                        {
                            Hs485Command command = new Hs485Command();
                            command.index = index;
                            command.cmd = "rep_rec";
                            req.hs485 = new ArrayList<>();
                            req.hs485.add(command);
                        }

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                });

                if(repDevices.size() > 0)
                {
                    remove.setVisibility(View.VISIBLE);
                    remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConfigRequest req = new ConfigRequest();
                            if(deviceType.equals("rfdev"))
                            {
                                RfDevCommand command = new RfDevCommand();
                                command.index = index;
                                // "rep_rem" carries no device index from the list, only this
                                // device's own index.
                                command.cmd = "rep_rem";
                                req.rfDev = new ArrayList<>();
                                req.rfDev.add(command);
                            }
                            else
                            {
                                Hs485Command command = new Hs485Command();
                                command.index = index;
                                command.cmd = "rep_rem";
                                req.hs485 = new ArrayList<>();
                                req.hs485.add(command);
                            }

                            Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                    });
                }
                else
                    remove.setVisibility(View.GONE);
            }
            else
            {
                add.setVisibility(View.GONE);
                remove.setVisibility(View.GONE);
            }
        }

        // Each rebuild of an RF page that gets this far asks the host for a device refresh.
        if (deviceType.equals("rfdev"))
            detailListener.refreshDevice();

        LinearLayout llEnabledZone = v.findViewById(R.id.rlEnabledZone);
        enabledCheck = v.findViewById(R.id.cbZoneEnabled);
        if(enabled == null) {
            llEnabledZone.setVisibility(View.GONE);
        }
        else {
            llEnabledZone.setVisibility(View.VISIBLE);
            // setChecked also fires any listener left from an earlier updatePage, so the isPressed
            // check below is what keeps a refresh from sending a command.
            enabledCheck.setChecked(enabled == 1);
            enabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    // Only a user press sends; programmatic state changes pass through without
                    // effect.
                    if (arg0.isPressed()) {
                        detailListener.markEdited();
                        // The command is the opposite of the stored state, not of isChecked:
                        // enabled 0 sends "1" and "enable", any other value sends "0" and
                        // "disable". The field is refreshed only by the next updatePage.
                        final String val = enabled == 0 ? "1" : "0";
                        final String cmd = enabled == 0 ? "enable" : "disable";

                        // Zones and RF devices use numbered messages 350 and 450 with index, value
                        // and command; bus devices use a ConfigRequest that carries only the
                        // command.
                        if (deviceType.equals("zone"))
                            ConnectTaskFragment.connection.sendMessage(350, String.valueOf(index), val, index, cmd);
                        else if (deviceType.equals("rfdev"))
                            ConnectTaskFragment.connection.sendMessage(450, String.valueOf(index), val, index, cmd);
                        else if (deviceType.equals("hs485"))
                        {
                            ConfigRequest req = new ConfigRequest();
                            Hs485Command command = new Hs485Command();
                            command.index = index;
                            command.cmd = cmd;
                            req.hs485 = new ArrayList<>();
                            req.hs485.add(command);
                            Connect.sendCommand(req, (MainActivity)getActivity(), true);
                        }
                        else if (deviceType.equals("rs485"))
                        {
                            ConfigRequest req = new ConfigRequest();
                            Rs485Command command = new Rs485Command();
                            command.index = index;
                            command.cmd = cmd;
                            req.rs485 = new ArrayList<>();
                            req.rs485.add(command);
                            Connect.sendCommand(req, (MainActivity)getActivity(), true);
                        }
                    }
                }
            });
        }

        LinearLayout llSignalTest = v.findViewById(R.id.rlSignalTest);
        // The signal test row is hidden unless the protocol version is 11, the device is an RF
        // device, and the user is either an ADM with noCfg 0 or an INST.
        if (ConnectTaskFragment.connection.protocolVersion != 11 || !deviceType.equals("rfdev") ||
                !(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") &&
                ConnectTaskFragment.imageMessage.getCurrentUser().noCfg == 0) &&
                !ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")) {
           llSignalTest.setVisibility(View.GONE);
        }
        else
        {
            ImageView spinSignalTest = v.findViewById(R.id.spinSignalTest);
            // A new animation drawable is set on each rebuild, then started or stopped to match
            // testRunning, so a running test keeps spinning across refreshes.
            spinSignalTest.setImageDrawable(getContext().getResources().getDrawable(R.drawable.test_signal_animation));

            AnimationDrawable testAnimation = (AnimationDrawable)spinSignalTest.getDrawable();

            if(testRunning) {
                spinSignalTest.setVisibility(View.VISIBLE);
                testAnimation.start();
            }
            else {
                spinSignalTest.setVisibility(View.INVISIBLE);
                testAnimation.stop();
            }

            TextView subtvSignalTest = v.findViewById(R.id.subtvSignalTest);
            TextView tvSignalTest = v.findViewById(R.id.tvSignalTest);

            View levelBar = v.findViewById(R.id.levelSignalTest1);
            LinearLayout.LayoutParams levelBarParams = (LinearLayout.LayoutParams)levelBar.getLayoutParams();

            // With no result, the level bar gets weight 0 and the text "-".
            if(testResult == null) {
                levelBarParams.weight = 0;

                subtvSignalTest.setText("-");
            }
            else {
                // The bar's layout weight is the result itself, and the bands pick text and
                // colour: 0 is red, 1 to 39 and 40 to 59 are yellow with different texts, 60 to 79
                // and 80 or more are green. A result of 55 gives signal_test3 in yellow and weight
                // 55.
                levelBarParams.weight = testResult;

                String result;
                if(testResult == 0) {
                    result = getString(R.string.signal_test1);
                    subtvSignalTest.setTextColor(getResources().getColor(R.color.status_red));
                }
                else if(testResult < 40) {
                    result = getString(R.string.signal_test2);
                    subtvSignalTest.setTextColor(getResources().getColor(R.color.status_yellow));
                }
                else if(testResult < 60) {
                    result = getString(R.string.signal_test3);
                    subtvSignalTest.setTextColor(getResources().getColor(R.color.status_yellow));
                }
                else if(testResult < 80) {
                    result = getString(R.string.signal_test4);
                    subtvSignalTest.setTextColor(getResources().getColor(R.color.status_green));
                }
                else {
                    result = getString(R.string.signal_test5);
                    subtvSignalTest.setTextColor(getResources().getColor(R.color.status_green));
                }

                subtvSignalTest.setText(result);
                tvSignalTest.setText(R.string.signal_test);
            }

            // Setting the params back applies the new weight to the bar.
            levelBar.setLayoutParams(levelBarParams);

            llSignalTest.setVisibility(View.VISIBLE);
            llSignalTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting a test sends "test" with false as the last sendCommand argument,
                    // where edits pass true. It then shows the spinner and the running text and
                    // sets testRunning so that rebuilds keep the animation going.
                    ConfigRequest req = new ConfigRequest();
                    RfDevCommand command = new RfDevCommand();
                    command.index = index;
                    command.cmd = "test";
                    req.rfDev = new ArrayList<>();
                    req.rfDev.add(command);

                    Connect.sendCommand(req, (MainActivity)getActivity(), false);

                    spinSignalTest.setVisibility(View.VISIBLE);
                    testAnimation.start();

                    tvSignalTest.setText(R.string.signal_test_running);

                    testRunning = true;
                }
            });
        }

        LinearLayout llVisPart = v.findViewById(R.id.rlVisPart);
        // Visible partitions row for RF and bus devices; the selection is sent in the list for
        // deviceType, and unlike the assigned partitions row an empty selection is not refused.
        if (visiblePartitions == null) {
            llVisPart.setVisibility(View.GONE);
        }
        else
        {
            llVisPart.setVisibility(View.VISIBLE);
            TextViewToMultipleSelection tvVisPart = v.findViewById(R.id.subTvVisPart);

            tvVisPart.setText(partitionNames(visiblePartitions));

            tvVisPart.setOnIntegerSelectionListener(visiblePartitions -> {
                ConfigRequest req = new ConfigRequest();
                if(deviceType.equals("hs485"))
                {
                    Hs485Command command = new Hs485Command();
                    command.index = index;
                    // The selection is sent as chosen; the visiblePartitions field keeps its old
                    // list until the next refresh.
                    command.visiblePartitions = visiblePartitions;
                    req.hs485 = new ArrayList<>();
                    req.hs485.add(command);
                }
                else if(deviceType.equals("rs485"))
                {
                    Rs485Command command = new Rs485Command();
                    command.index = index;
                    command.visiblePartitions = visiblePartitions;
                    req.rs485 = new ArrayList<>();
                    req.rs485.add(command);
                }
                else if(deviceType.equals("rfdev"))
                {
                    RfDevCommand command = new RfDevCommand();
                    command.index = index;
                    command.visiblePartitions = visiblePartitions;
                    req.rfDev  = new ArrayList<>();
                    req.rfDev.add(command);
                }

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });

            llVisPart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built from partitionValues, the panel's partitions and the
                    // currently loaded selection.
                    tvVisPart.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(
                            partitionValues, ConnectTaskFragment.imageMessage.partitions, visiblePartitions), R.string.devVisible);
                }
            });
        }

        //Position devices handled here
        LinearLayout llPosition = v.findViewById(R.id.rlZonePosition);
        TextView tvPosition = v.findViewById(R.id.subTvZonePosition);
        // Position text is shown for display only and is never edited here.
        if (position == null) {
            llPosition.setVisibility(View.GONE);
        }
        else
        {
            llPosition.setVisibility(View.VISIBLE);
            tvPosition.setText(position);
        }

        //Expansion devices handled here
        LinearLayout llExpPosition = v.findViewById(R.id.rlExpPosition);
        TextView tvExpPosition = v.findViewById(R.id.subTvExpPosition);

        // Each listed index is looked up first as a zone and then, in a second pass, as an output;
        // each hit adds the input or output label, the slot number and the desc. A list [7, 9]
        // where only zone 7 and output 9 exist yields input 1's line, a blank line, then output
        // 2's line.
        if(expansionPositions == null || expansionPositions.size() <= 0)
            llExpPosition.setVisibility(View.GONE);
        else
        {
            String expansionTitle = "";
            for (int i = 0; i < expansionPositions.size(); i++) {
                int zoneIndex = expansionPositions.get(i);

                // Slots with no zone at that index are skipped but still advance the slot number.
                if(ConnectTaskFragment.imageMessage.getZoneFromIndex(zoneIndex) != null)
                    expansionTitle += getString(R.string.titInput) + " " + (i+1) + " - " +
                            ConnectTaskFragment.imageMessage.getZoneFromIndex(zoneIndex).desc + "\n\n";
            }
            for (int i = 0; i < expansionPositions.size(); i++) {
                int outIndex = expansionPositions.get(i);

                if(ConnectTaskFragment.imageMessage.getOutputFromIndex(outIndex) != null)
                    expansionTitle += getString(R.string.titOutput) + " " + (i+1) + " - " +
                            ConnectTaskFragment.imageMessage.getOutputFromIndex(outIndex).desc + "\n\n";
            }
            // The two characters removed here are the last "\n\n" separator, when any slot resolved.
            if (!expansionTitle.isEmpty())
                expansionTitle = expansionTitle.substring(0, expansionTitle.length()-2);
            tvExpPosition.setText(expansionTitle);
        }

        LinearLayout llShutPulse = v.findViewById(R.id.rlShutPulse);
        LinearLayout llShutReset = v.findViewById(R.id.rlShutTReset);
        LinearLayout llInertPulse = v.findViewById(R.id.rlInertPulse);
        LinearLayout llInertInt = v.findViewById(R.id.rlInertInt);
        // Mode-dependent rows: "shut" shows the two shutter rows, "inert" shows the two inertial
        // rows, and any other or missing mode hides all four.
        if(zoneMode != null && zoneMode.equals("shut")) {
            llShutPulse.setVisibility(View.VISIBLE);
            llShutReset.setVisibility(View.VISIBLE);

            llInertPulse.setVisibility(View.GONE);
            llInertInt.setVisibility(View.GONE);
        }
        else if( zoneMode != null && zoneMode.equals("inert"))
        {
            llShutPulse.setVisibility(View.GONE);
            llShutReset.setVisibility(View.GONE);

            llInertPulse.setVisibility(View.VISIBLE);
            llInertInt.setVisibility(View.VISIBLE);
        }
        else {
            llShutPulse.setVisibility(View.GONE);
            llShutReset.setVisibility(View.GONE);
            llInertPulse.setVisibility(View.GONE);
            llInertInt.setVisibility(View.GONE);
        }

        LinearLayout llZoneDelay = v.findViewById(R.id.rlZoneDelay);
        // The delay row shows the raw value; choosing picker position p stores delayValues[p] and
        // sends only the new delay.
        if (zoneDelay == null) {
            llZoneDelay.setVisibility(View.GONE);
        }
        else {
            TextViewToCombo tvZoneDelay = v.findViewById(R.id.subTvZoneDelay);
            tvZoneDelay.setText(String.valueOf(zoneDelay));
            tvZoneDelay.setOnTextChangedListener(valueIndex -> {
                zoneDelay = delayValues[valueIndex];

                ConfigRequest req = new ConfigRequest();
                ZoneCommand zoneCommand = new ZoneCommand();
                zoneCommand.index = index;
                zoneCommand.delay = zoneDelay;

                req.zones = new ArrayList<>();
                req.zones.add(zoneCommand);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });

            // Having a delay is one of the two things that reveal the contact section.
            llContactSection.setVisibility(View.VISIBLE);
            llZoneDelay.setVisibility(View.VISIBLE);

            llZoneDelay.setOnClickListener(v1 -> showDelayPicker(tvZoneDelay, v1));
        }

        LinearLayout llZoneMode = v.findViewById(R.id.rlZoneMode);
        if (zoneMode == null) {
            llZoneMode.setVisibility(View.GONE);
        } else {
            TextViewToCombo tvZoneMode = v.findViewById(R.id.subTvZoneMode);
            // The stored mode is turned into a position in modeValues by
            // getIndexZoneModeRobberyFromValue, and the modeNames entry at that position is shown.
            tvZoneMode.setText(modeNames[ConnectTaskFragment.imageMessage.
                            getIndexZoneModeRobberyFromValue(zoneMode,
                                    modeValues)]);
            tvZoneMode.setOnTextChangedListener(valueIndex -> {
                // Stores the chosen mode before sending; the shut and inert rows still follow the
                // old mode until the next rebuild.
                zoneMode = modeValues[valueIndex];

                ConfigRequest req = new ConfigRequest();
                ZoneCommand zoneCommand = new ZoneCommand();
                zoneCommand.index = index;
                zoneCommand.mode = zoneMode;

                req.zones = new ArrayList<>();
                req.zones.add(zoneCommand);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llContactSection.setVisibility(View.VISIBLE);
            llZoneMode.setVisibility(View.VISIBLE);

            llZoneMode.setOnClickListener(v1 -> showModePicker(tvZoneMode, v1));
        }

        // The shutter and inertial combos are bound on every rebuild that reaches here, even while
        // their rows are hidden, and they show "-" when the value is missing. Each selection sends
        // a zone command.
        TextViewToCombo tvShutPulse = v.findViewById(R.id.subTvShutPulse);
        tvShutPulse.setText(zoneShutPulse != null ? String.valueOf(zoneShutPulse) : "-");
        tvShutPulse.setOnTextChangedListener(valueIndex -> {
            // The picker position indexes the same PanelConfig table that showShutPulsePicker
            // listed.
            zoneShutPulse = VALUES_SHUT_PULSE2[valueIndex];

            ConfigRequest req = new ConfigRequest();
            ZoneCommand zoneCommand = new ZoneCommand();
            zoneCommand.index = index;
            zoneCommand.shutPulse = zoneShutPulse;

            req.zones = new ArrayList<>();
            req.zones.add(zoneCommand);

            Connect.sendCommand(req, (MainActivity)getActivity(), true);
        });
        llShutPulse.setOnClickListener(v1 -> showShutPulsePicker(tvShutPulse, v1));

        TextViewToCombo tvShutTReset = v.findViewById(R.id.subTvShutTReset);
        tvShutTReset.setText(zoneShutReset != null ? String.valueOf(zoneShutReset) : "-");
        tvShutTReset.setOnTextChangedListener(valueIndex -> {
            // Same mapping for the reset time through VALUES_SHUT_TIME_RESET2.
            zoneShutReset = VALUES_SHUT_TIME_RESET2[valueIndex];

            ConfigRequest req = new ConfigRequest();
            ZoneCommand zoneCommand = new ZoneCommand();
            zoneCommand.index = index;
            zoneCommand.shutReset = zoneShutReset;

            req.zones = new ArrayList<>();
            req.zones.add(zoneCommand);

            Connect.sendCommand(req, (MainActivity)getActivity(), true);
        });
        llShutReset.setOnClickListener(v1 -> showShutResetPicker(tvShutTReset, v1));

        TextViewToCombo tvInertPulse = v.findViewById(R.id.subTvInertPulse);
        tvInertPulse.setText(zoneInertPulse != null ? String.valueOf(zoneInertPulse) : "-");
        tvInertPulse.setOnTextChangedListener(valueIndex -> {
            // The inertial pulse and interval pickers map through VALUES_INERT_PULSE and
            // VALUES_INERT_INT in the same way.
            zoneInertPulse = VALUES_INERT_PULSE[valueIndex];

            ConfigRequest req = new ConfigRequest();
            ZoneCommand zoneCommand = new ZoneCommand();
            zoneCommand.index = index;
            zoneCommand.inertPulse = zoneInertPulse;

            req.zones = new ArrayList<>();
            req.zones.add(zoneCommand);

            Connect.sendCommand(req, (MainActivity)getActivity(), true);
        });
        llInertPulse.setOnClickListener(v1 -> showInertPulsePicker(tvInertPulse, v1));

        TextViewToCombo tvInertInt = v.findViewById(R.id.subTvInertInt);
        tvInertInt.setText(zoneInertInt != null ? String.valueOf(zoneInertInt) : "-");
        tvInertInt.setOnTextChangedListener(valueIndex -> {
            zoneInertInt = VALUES_INERT_INT[valueIndex];

            ConfigRequest req = new ConfigRequest();
            ZoneCommand zoneCommand = new ZoneCommand();
            zoneCommand.index = index;
            zoneCommand.inertInt = zoneInertInt;

            req.zones = new ArrayList<>();
            req.zones.add(zoneCommand);

            Connect.sendCommand(req, (MainActivity)getActivity(), true);
        });
        llInertInt.setOnClickListener(v1 -> showInertIntPicker(tvInertInt, v1));

        LinearLayout llAssignedPartitions = v.findViewById(R.id.rlAssignedPartitions);
        // Assigned partitions row for zones and RF devices. The listener does not update
        // zonePartitions, so the dialog reopens with the last loaded list until the next
        // updatePage.
        if (zonePartitions == null) {
            llAssignedPartitions.setVisibility(View.GONE);
        }
        else {
            llAssignedPartitions.setVisibility(View.VISIBLE);
            TextViewToMultipleSelection tvAssignedPartitions = v.findViewById(R.id.subTvAssignedPartitions);
            tvAssignedPartitions.setText(partitionNames(zonePartitions));

            tvAssignedPartitions.setOnIntegerSelectionListener(partitionsList -> {
                // An empty selection is refused with a toast, so at least one partition stays
                // assigned.
                if(partitionsList.size() > 0) {
                    ConfigRequest req = new ConfigRequest();
                    if (deviceType.equals("zone")) {
                        ZoneCommand zoneCommand = new ZoneCommand();
                        zoneCommand.index = index;
                        zoneCommand.partitionsList = partitionsList;
                        req.zones = new ArrayList<>();
                        req.zones.add(zoneCommand);
                    }
                    else if(deviceType.equals("rfdev"))
                    {
                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.partitionsList = partitionsList;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);
                    }

                    Connect.sendCommand(req, (MainActivity)getActivity(), true);
                }
                else
                    Toast.makeText(getActivity(), R.string.at_least_partition, Toast.LENGTH_LONG).show();

            });

            llAssignedPartitions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAssignedPartitions.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(
                            partitionValues, ConnectTaskFragment.imageMessage.partitions, zonePartitions), R.string.zoneAssignedPartitions);
                }
            });
        }

        LinearLayout llAlarmsLimit = v.findViewById(R.id.rlAlarmsLimit);
        TextViewToCombo tvAlarmsLimit = v.findViewById(R.id.subTvAlarmsLimit);
        if (zoneAlarms == null) {
            llAlarmsLimit.setVisibility(View.GONE);
        } else {
            llAlarmsLimit.setVisibility(View.VISIBLE);
            // imageMessage turns the stored limit into a position in alarmLimitNames; a selection
            // maps back through alarmLimitValues.
            tvAlarmsLimit.setText(alarmLimitNames[ConnectTaskFragment.imageMessage.getIndexZoneAlarmLimitFromValue(zoneAlarms)]);

            tvAlarmsLimit.setOnTextChangedListener(valueIndex -> {
                zoneAlarms = alarmLimitValues[valueIndex];

                ConfigRequest req = new ConfigRequest();
                if (deviceType.equals("zone")) {
                    ZoneCommand zoneCommand = new ZoneCommand();
                    zoneCommand.index = index;
                    zoneCommand.alarms = zoneAlarms;
                    req.zones = new ArrayList<>();
                    req.zones.add(zoneCommand);
                }
                else if(deviceType.equals("rfdev"))
                {
                    RfDevCommand command = new RfDevCommand();
                    command.index = index;
                    command.alarms = zoneAlarms;
                    req.rfDev = new ArrayList<>();
                    req.rfDev.add(command);
                }

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llAlarmsLimit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAlarmsLimit.showStringPicker(R.string.zoneAlarmsNumber,
                            ConnectTaskFragment.imageMessage.getIndexZoneAlarmLimitFromValue(zoneAlarms), alarmLimitNames);
                }
            });
        }

        // Antimask is sent as 1 or 0 from the new check state; only RF devices load this value.
        LinearLayout llAntimask = v.findViewById(R.id.llAntimask);
        if (antimask == null) {
            llAntimask.setVisibility(View.GONE);
        }
        else {
            llAntimask.setVisibility(View.VISIBLE);
            CheckBox cbAntimask = ((CheckBox)v.findViewById(R.id.cbAntimask));

            cbAntimask.setChecked(antimask == 1);
            cbAntimask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {

                        ConfigRequest req = new ConfigRequest();
                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.antimask = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llAntiRem = v.findViewById(R.id.llAntiRem);
        if (antiRemove == null) {
            llAntiRem.setVisibility(View.GONE);
        }
        else {
            llAntiRem.setVisibility(View.VISIBLE);

            CheckBox cbAntiRem = v.findViewById(R.id.cbAntiRem);

            cbAntiRem.setChecked(antiRemove == 1);
            cbAntiRem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();
                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        // Anti-removal sends "pos_rec" when checked and "pos_rem" when unchecked,
                        // with false as the last sendCommand argument.
                        command.cmd = isChecked ? "pos_rec" : "pos_rem";
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), false);

                        // The host waits with no text, progress 0, not cancelable, and a timeout
                        // of 40000. On timeout the page rebuilds from imageMessage, which sets the
                        // box back to the stored antiRemove value.
                        detailListener.waitForResponse("", 0, false, 40000,
                                () -> updatePage(null, deviceType, index));
                    }
                }
            });
        }

        LinearLayout llBypassable = v.findViewById(R.id.rlBypassable);
        TextViewToCombo tvBypassable = v.findViewById(R.id.subTvBypassable);
        if (zoneBypassable == null) {
            llBypassable.setVisibility(View.GONE);
        }
        else {
            llBypassable.setVisibility(View.VISIBLE);
            // The stored code is mapped to a position in bypassableNames; selections map back
            // through bypassableValues, which the main and aux bypass rows share.
            int valueIndex = ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(zoneBypassable);
            tvBypassable.setText(bypassableNames[valueIndex]);

            tvBypassable.setOnTextChangedListener(new TextViewToCombo.ValueSelectedListener() {
                @Override
                public void onValueSelected(int valueIndex) {

                    zoneBypassable = bypassableValues[valueIndex];

                    ConfigRequest req = new ConfigRequest();
                    if (deviceType.equals("zone")) {
                        ZoneCommand zoneCommand = new ZoneCommand();
                        zoneCommand.index = index;
                        zoneCommand.bypassable = zoneBypassable;
                        req.zones = new ArrayList<>();
                        req.zones.add(zoneCommand);
                    }
                    else if(deviceType.equals("rfdev"))
                    {
                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.bypassable = zoneBypassable;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);
                    }

                    Connect.sendCommand(req, (MainActivity)getActivity(), true);
                }
            });
            llBypassable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvBypassable.showStringPicker(R.string.zoneBypassable,
                            ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(zoneBypassable), bypassableNames);
                }
            });
        }

        // The delayed, indoor and path boxes send 1 or 0 from isChecked in the zone or RF list;
        // for other kinds the request carries no device list.
        LinearLayout llDelayed = v.findViewById(R.id.rlDelayed);
        if (zoneDelayed == null) {
            llDelayed.setVisibility(View.GONE);
        }
        else {
            llDelayed.setVisibility(View.VISIBLE);
            delayedCheck = v.findViewById(R.id.cbDelayed);

            delayedCheck.setChecked(zoneDelayed == 1);
            delayedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        if (deviceType.equals("zone")) {
                            ZoneCommand command = new ZoneCommand();
                            command.index = index;
                            command.delayed = isChecked ? 1 : 0;
                            req.zones = new ArrayList<>();
                            req.zones.add(command);
                        }
                        else if(deviceType.equals("rfdev"))
                        {
                            RfDevCommand command = new RfDevCommand();
                            command.index = index;
                            command.delayed = isChecked ? 1 : 0;
                            req.rfDev = new ArrayList<>();
                            req.rfDev.add(command);
                        }

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llIndoor = v.findViewById(R.id.rlIndoor);
        if (zoneIndoor == null) {
            llIndoor.setVisibility(View.GONE);
        }
        else {
            llIndoor.setVisibility(View.VISIBLE);
            indoorCheck = v.findViewById(R.id.cbIndoor);

            indoorCheck.setChecked(zoneIndoor == 1);
            indoorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        if (deviceType.equals("zone")) {
                            ZoneCommand command = new ZoneCommand();
                            command.index = index;
                            command.indoor = isChecked ? 1 : 0;
                            req.zones = new ArrayList<>();
                            req.zones.add(command);
                        }
                        else if(deviceType.equals("rfdev"))
                        {
                            RfDevCommand command = new RfDevCommand();
                            command.index = index;
                            command.indoor = isChecked ? 1 : 0;
                            req.rfDev = new ArrayList<>();
                            req.rfDev.add(command);
                        }

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llPath = v.findViewById(R.id.rlPath);
        if (zonePath == null) {
            llPath.setVisibility(View.GONE);
        }
        else {
            llPath.setVisibility(View.VISIBLE);
            pathCheck = v.findViewById(R.id.cbPath);

            pathCheck.setChecked(zonePath == 1);
            pathCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        if (deviceType.equals("zone")) {
                            ZoneCommand command = new ZoneCommand();
                            command.index = index;
                            command.path = isChecked ? 1 : 0;
                            req.zones = new ArrayList<>();
                            req.zones.add(command);
                        }
                        else if(deviceType.equals("rfdev"))
                        {
                            RfDevCommand command = new RfDevCommand();
                            command.index = index;
                            command.path = isChecked ? 1 : 0;
                            req.rfDev = new ArrayList<>();
                            req.rfDev.add(command);
                        }

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        // PIR sensitivity needs both a value and a table from the motion-type switch; without
        // either, the whole PIR section is hidden.
        LinearLayout llPirSens = v.findViewById(R.id.llPirSens);
        if (pirSens == null || pirSensValues == null) {
            llPirSens.setVisibility(View.GONE);
            llPirSection.setVisibility(View.GONE);
        }
        else {
            TextViewToCombo tvPirSens = v.findViewById(R.id.subTvPirSens);
            llPirSens.setVisibility(View.VISIBLE);
            // indexOf finds the stored code's position in pirSensValues, and the name at that
            // position is shown, so a code at position 2 shows pirSensNames[2].
            tvPirSens.setText(pirSensNames[indexOf(pirSens, pirSensValues)]);

            tvPirSens.setOnTextChangedListener(valueIndex -> {
                pirSens = pirSensValues[valueIndex];

                ConfigRequest req = new ConfigRequest();
                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.pirSens = pirSens;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llPirSens.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvPirSens.showStringPicker(R.string.pirSens, indexOf(pirSens, pirSensValues), pirSensNames);
                }
            });
        }

        // PIR immunity sends 1 or 0 and does not affect the PIR section's visibility.
        LinearLayout llPirImmun = v.findViewById(R.id.llPirImmun);
        if (pirImmunity == null) {
            llPirImmun.setVisibility(View.GONE);
        }
        else {
            llPirImmun.setVisibility(View.VISIBLE);

            pirImmunCheck = v.findViewById(R.id.cbPirImmun);

            pirImmunCheck.setChecked(pirImmunity == 1);
            pirImmunCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.pirImmun = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        // The PIR pulse is a count offset by one from the picker: position 0 means 1, so position
        // 2 stores and sends 3, and the picker reopens at pirPulse - 1.
        LinearLayout llPirPulse = v.findViewById(R.id.llPirPulse);
        if (pirPulse == null) {
            llPirPulse.setVisibility(View.GONE);
        }
        else {
            TextViewToCombo tvPirPulse = v.findViewById(R.id.subTvPirPulse);

            llPirPulse.setVisibility(View.VISIBLE);

            tvPirPulse.setText(String.valueOf(pirPulse));
            tvPirPulse.setOnTextChangedListener(valueIndex -> {
                pirPulse = valueIndex+1;

                ConfigRequest req = new ConfigRequest();
                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.pirPulse = pirPulse;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llPirPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvPirPulse.showStringPicker(R.string.pirPulse, pirPulse - 1, VALUES_ZONE_PULSE);
                }
            });
        }

        // Microwave sensitivity mirrors the PIR row with its own tables but does not hide the MW
        // section; mwEnabled decides that below.
        LinearLayout llMwSens = v.findViewById(R.id.llMwSens);
        if (mwSens == null || mwSensValues == null) {
            llMwSens.setVisibility(View.GONE);
        }
        else {
            llMwSens.setVisibility(View.VISIBLE);
            TextViewToCombo tvMwSens = v.findViewById(R.id.subTvMwSens);
            tvMwSens.setText(mwSensNames[indexOf(mwSens, mwSensValues)]);

            tvMwSens.setOnTextChangedListener(valueIndex -> {
                mwSens = mwSensValues[valueIndex];

                ConfigRequest req = new ConfigRequest();
                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.mwSens = mwSens;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llMwSens.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvMwSens.showStringPicker(R.string.pirSens, indexOf(mwSens, mwSensValues), mwSensNames);
                }
            });
        }

        // A missing mwEnabled hides the whole microwave section, including the sensitivity and
        // pulse rows.
        LinearLayout llMWEnabled = v.findViewById(R.id.llMWEnabled);
        if (mwEnabled == null) {
            llMWEnabled.setVisibility(View.GONE);
            llMwSection.setVisibility(View.GONE);
        }
        else {
            llMWEnabled.setVisibility(View.VISIBLE);
            mwEnabledCheck = v.findViewById(R.id.cbMWEnabled);

            mwEnabledCheck.setChecked(mwEnabled == 1);
            mwEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.mwEnab = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        // The MW pulse uses the same off-by-one mapping as the PIR pulse: picker position p is
        // sent as p + 1.
        LinearLayout llMwPulse = v.findViewById(R.id.llMwPulse);
        if (mwPulse == null) {
            llMwPulse.setVisibility(View.GONE);
        }
        else {
            llMwPulse.setVisibility(View.VISIBLE);
            TextViewToCombo tvMwPulse = v.findViewById(R.id.subTvMwPulse);
            tvMwPulse.setText(String.valueOf(mwPulse));

            tvMwPulse.setOnTextChangedListener(valueIndex -> {
                mwPulse = valueIndex+1;

                ConfigRequest req = new ConfigRequest();
                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.mwPulse = mwPulse;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llMwPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvMwPulse.showStringPicker(R.string.pirPulse, mwPulse - 1, VALUES_ZONE_PULSE);
                }
            });
        }

        // CMXE devices show an alternate label for the main partitions.
        TextView tvMainAssigned = v.findViewById(R.id.tvAssignedPartitionsMain);
        tvMainAssigned.setText(type != null && type.equals("CMXE") ? R.string.mainAssigned2 : R.string.mainAssigned);

        LinearLayout llAssignedMain = v.findViewById(R.id.llAssignedMain);
        // Main partitions decide the assigned areas section; the aux row alone does not reveal it.
        if (mainPartitions == null) {
            llAssignedMain.setVisibility(View.GONE);
            llAssignedAreasSection.setVisibility(View.GONE);
        }
        else {
            llAssignedMain.setVisibility(View.VISIBLE);
            llAssignedAreasSection.setVisibility(View.VISIBLE);
            TextViewToMultipleSelection tvAssignedMain = v.findViewById(R.id.subTvAssignedPartitionsMain);
            tvAssignedMain.setText(partitionNames(mainPartitions));

            tvAssignedMain.setOnIntegerSelectionListener(mainPartitions -> {
                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.mainPartitions = mainPartitions;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });

            llAssignedMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAssignedMain.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(
                            partitionValues, ConnectTaskFragment.imageMessage.partitions, mainPartitions), R.string.zoneAssignedPartitions);
                }
            });
        }

        LinearLayout llAssignedAux = v.findViewById(R.id.llAssignedAux);
        if (auxPartitions == null) {
            llAssignedAux.setVisibility(View.GONE);
        }
        else {
            // For one specific panel model string with a CMXE device, the aux row is relabelled.
            if (ConnectTaskFragment.imageMessage.model != null && ConnectTaskFragment.imageMessage.model.equals("UN15167") && type.equals("CMXE")) {
                TextView tvAssignedPartitionsAux = v.findViewById(R.id.tvAssignedPartitionsAux);
                tvAssignedPartitionsAux.setText(R.string.aux);
            }

            llAssignedAux.setVisibility(View.VISIBLE);
            TextViewToMultipleSelection tvAssignedAux = v.findViewById(R.id.subTvAssignedPartitionsAux);
            tvAssignedAux.setText(partitionNames(auxPartitions));

            tvAssignedAux.setOnIntegerSelectionListener(auxPartitions -> {
                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.auxPartitions = auxPartitions;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });

            llAssignedAux.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAssignedAux.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(
                            partitionValues, ConnectTaskFragment.imageMessage.partitions, auxPartitions), R.string.zoneAssignedPartitions);
                }
            });
        }

        // mainEnabled decides the door section; each main box sends only its own field as 1 or 0.
        LinearLayout llDoorEnabled = v.findViewById(R.id.llDoorEnabled);
        if (mainEnabled == null) {
            llDoorEnabled.setVisibility(View.GONE);
            llDoorSection.setVisibility(View.GONE);
        }
        else {
            llDoorEnabled.setVisibility(View.VISIBLE);

            CheckBox cbDoorEnabled = v.findViewById(R.id.cbDoorEnabled);

            cbDoorEnabled.setChecked(mainEnabled == 1);
            cbDoorEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.mainEnabled = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llDoorDelayed = v.findViewById(R.id.llDoorDelayed);
        if (mainDelayed == null) {
            llDoorDelayed.setVisibility(View.GONE);
        }
        else {
            llDoorDelayed.setVisibility(View.VISIBLE);

            CheckBox cbDoorDelayed = v.findViewById(R.id.cbDoorDelayed);

            cbDoorDelayed.setChecked(mainDelayed == 1);
            cbDoorDelayed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.mainDelayed = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llDoorIndoor = v.findViewById(R.id.llDoorIndoor);
        if (mainIndoor == null) {
            llDoorIndoor.setVisibility(View.GONE);
        }
        else
        {
            llDoorIndoor.setVisibility(View.VISIBLE);
            CheckBox cbDoorIndoor = v.findViewById(R.id.cbDoorIndoor);

            cbDoorIndoor.setChecked(mainIndoor == 1);
            cbDoorIndoor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.mainIndoor = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llDoorBypassable = v.findViewById(R.id.llDoorBypassable);
        if (mainBypassable == null) {
            llDoorBypassable.setVisibility(View.GONE);
        }
        else {
            llDoorBypassable.setVisibility(View.VISIBLE);
            TextViewToCombo tvDoorBypassable = v.findViewById(R.id.subtvDoorBypassable);
            // The lambda parameter is named valueIndex1 because valueIndex is already a local in
            // this block.
            int valueIndex = ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(mainBypassable);
            tvDoorBypassable.setText(bypassableNames[valueIndex]);

            tvDoorBypassable.setOnTextChangedListener(valueIndex1 -> {
                mainBypassable = bypassableValues[valueIndex1];

                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.mainBypassable = mainBypassable;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llDoorBypassable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvDoorBypassable.showStringPicker(R.string.zoneBypassable,
                            ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(mainBypassable), bypassableNames);
                }
            });
        }

        // Inertial sensitivity is placed by imageMessage rather than by indexOf, but selections
        // still map through inertSensValues.
        LinearLayout llInertSens = v.findViewById(R.id.llInertSens);
        if (inertSens == null) {
            llInertSens.setVisibility(View.GONE);
            llInertSection.setVisibility(View.GONE);
        }
        else {
            llInertSens.setVisibility(View.VISIBLE);

            TextViewToCombo tvInertSens = v.findViewById(R.id.subTvInertSens);
            int valueIndex = ConnectTaskFragment.imageMessage.getIndexInertSensitivityFromValue(inertSens);
            tvInertSens.setText(inertSensNames[valueIndex]);
            tvInertSens.setOnTextChangedListener(valueIndex1 -> {
                inertSens = inertSensValues[valueIndex1];

                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.inerSens = inertSens;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llInertSens.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvInertSens.showStringPicker(R.string.pirSens,
                            ConnectTaskFragment.imageMessage.getIndexInertSensitivityFromValue(inertSens), inertSensNames);
                }
            });
        }

        // A missing auxEnabled hides the whole aux section; aux delayed and bypass rows follow
        // their own values.
        LinearLayout llAuxEnabled = v.findViewById(R.id.llAuxEnabled);
        if (auxEnabled == null) {
            llAuxEnabled.setVisibility(View.GONE);
            llAuxSection.setVisibility(View.GONE);
        }
        else {
            llAuxEnabled.setVisibility(View.VISIBLE);
            CheckBox cbAuxEnabled = v.findViewById(R.id.cbAuxEnabled);

            cbAuxEnabled.setChecked(auxEnabled == 1);
            cbAuxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.auxEnabled = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llAuxDelayed = v.findViewById(R.id.llAuxDelayed);
        if (auxDelayed == null) {
            llAuxDelayed.setVisibility(View.GONE);
        }
        else {
            llAuxDelayed.setVisibility(View.VISIBLE);
            CheckBox cbAuxDelayed = v.findViewById(R.id.cbAuxDelayed);

            cbAuxDelayed.setChecked(auxDelayed == 1);
            cbAuxDelayed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.auxDelayed = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        LinearLayout llAuxBypassable = v.findViewById(R.id.llAuxBypassable);
        if (auxBypassable == null) {
            llAuxBypassable.setVisibility(View.GONE);
        }
        else {
            llAuxBypassable.setVisibility(View.VISIBLE);
            TextViewToCombo tvAuxBypassable = v.findViewById(R.id.subtvAuxBypassable);
            int valueIndex = ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(auxBypassable);
            tvAuxBypassable.setText(bypassableNames[valueIndex]);

            tvAuxBypassable.setOnTextChangedListener(valueIndex1 -> {
                auxBypassable = bypassableValues[valueIndex1];

                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.auxBypassable = auxBypassable;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llAuxBypassable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAuxBypassable.showStringPicker(R.string.zoneBypassable,
                            ConnectTaskFragment.imageMessage.getIndexZoneBypassableFromValue(auxBypassable), bypassableNames);
                }
            });
        }

        // RF shutter pulse entries are strings: the picked entry is parsed to an int before it is
        // stored and sent, and the picker reopens at the position of the current value's text, so
        // 5 is looked up as "5".
        LinearLayout llShutterPulse = v.findViewById(R.id.llShutterPulse);
        if (rfShutPulse == null) {
            llShutterPulse.setVisibility(View.GONE);
            llShutterSection.setVisibility(View.GONE);
        }
        else {

            llShutterPulse.setVisibility(View.VISIBLE);
            TextViewToCombo tvShutterPulse = v.findViewById(R.id.subtvShutterPulse);
            tvShutterPulse.setText(String.valueOf(rfShutPulse));

            tvShutterPulse.setOnTextChangedListener(valueIndex -> {
                rfShutPulse = Integer.parseInt(VALUES_SHUTTER_PULSE[valueIndex]);

                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.shutPulse = rfShutPulse;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llShutterPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvShutterPulse.showStringPicker(R.string.pirPulse,
                            ConnectTaskFragment.imageMessage.getIndexShutterPulseFromValue(
                                    String.valueOf(rfShutPulse)), VALUES_SHUTTER_PULSE);
                }
            });
        }

        LinearLayout llShutterReset = v.findViewById(R.id.llShutterReset);
        if (rfShutReset == null) {
            llShutterReset.setVisibility(View.GONE);
        }
        else {
            llShutterReset.setVisibility(View.VISIBLE);
            TextViewToCombo tvShutterReset = v.findViewById(R.id.subtvShutterReset);
            tvShutterReset.setText(String.valueOf(rfShutReset));

            tvShutterReset.setOnTextChangedListener(valueIndex -> {
                // The reset time follows the same string-to-int mapping through
                // VALUES_SHUTTER_RESET.
                rfShutReset = Integer.parseInt(VALUES_SHUTTER_RESET[valueIndex]);

                ConfigRequest req = new ConfigRequest();

                RfDevCommand command = new RfDevCommand();
                command.index = index;
                command.shutReset = rfShutReset;
                req.rfDev = new ArrayList<>();
                req.rfDev.add(command);

                Connect.sendCommand(req, (MainActivity)getActivity(), true);
            });
            llShutterReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvShutterReset.showStringPicker(R.string.rollShutterResetTime,
                            ConnectTaskFragment.imageMessage.getIndexShutterResetFromValue(
                                    String.valueOf(rfShutReset)), VALUES_SHUTTER_RESET);
                }
            });
        }

        // The camera row needs a camera value, protocol version 11 and an ADM or INST user; unlike
        // the name and signal test rows, noCfg is not checked.
        LinearLayout llCameraEnable = v.findViewById(R.id.llCameraEnable);
        if (camera == null || ConnectTaskFragment.connection.protocolVersion != 11 ||
                !(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") ||
                        ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST"))) {
            llCameraEnable.setVisibility(View.GONE);
            llCameraSection.setVisibility(View.GONE);
        }
        else {
            llCameraEnable.setVisibility(View.VISIBLE);
            CheckBox cbCameraEnable = v.findViewById(R.id.cbCameraEnable);

            cbCameraEnable.setChecked(camera == 1);
            cbCameraEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.camera = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }

        // The privacy row depends only on privacy being non-null, not on the camera checks above.
        LinearLayout llCameraPrivacy = v.findViewById(R.id.llCameraPrivacy);
        if (privacy == null) {
            llCameraPrivacy.setVisibility(View.GONE);
        }
        else {
            llCameraPrivacy.setVisibility(View.VISIBLE);
            CheckBox cbCameraPrivacy = v.findViewById(R.id.cbCameraPrivacy);

            cbCameraPrivacy.setChecked(privacy == 1);
            cbCameraPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    if (arg0.isPressed()) {
                        ConfigRequest req = new ConfigRequest();

                        RfDevCommand command = new RfDevCommand();
                        command.index = index;
                        command.privacy = isChecked ? 1 : 0;
                        req.rfDev = new ArrayList<>();
                        req.rfDev.add(command);

                        Connect.sendCommand(req, (MainActivity)getActivity(), true);
                    }
                }
            });
        }
    }

    /**
     * Joins partition descriptions with ", ": [1, 3] with descriptions "Hall" and "Garage" gives
     * "Hall, Garage", and the final two characters trimmed are the trailing separator. An empty
     * list gives "". Every caller checks for null before calling.
     */
    private String partitionNames(ArrayList<Integer> partitionsList) {
        String partString = "";
        if (partitionsList.size() > 0) {
            for (int partIndex : partitionsList) {
                partString += ConnectTaskFragment.imageMessage.getPartitionFromIndex(partIndex).desc + ", ";
            }
            partString = partString.substring(0, partString.length() - 2);
        }
        return partString;
    }

    /**
     * If the shared sent flag is set when an RF page detaches, sends one "sync" command for this
     * index and clears the flag; zone and bus pages send nothing.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        if (Connect.dataSent && deviceType.equals("rfdev")) {
            ConfigRequest req = new ConfigRequest();
            RfDevCommand command = new RfDevCommand();
            command.index = index;
            command.cmd = "sync";
            req.rfDev = new ArrayList<>();
            req.rfDev.add(command);
            Connect.sendCommand(req, (MainActivity) getActivity(), false);

            // Clearing the flag after the sync stops a later page from sending another sync for
            // the same edits.
            Connect.dataSent = false;
        }
    }

    /**
     * Stores the same keys that onCreate reads, so recreation restores the same device.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curr_zone", index);
        outState.putString("curr_dev", deviceType);
    }

    /**
     * Only inflates the layout; the rows are filled later by updatePage from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.zone_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
    }

    /**
     * Marks the app state as the zone detail page, then rebuilds from imageMessage using the
     * window's views, so each return to this page shows current data.
     */
    @Override
    public void onResume() {
        super.onResume();

        ConnectTaskFragment.appState = PageType.ZONE_DETAIL;
        updatePage(null, deviceType, index);
    }

}
