/*
 * Edits the panel's date, time, time zone and DST setting. On creation initData builds
 * pendingDateTime from the panel's last reported date and time, advanced by the milliseconds since
 * connection.lastDateSync, copies the panel's zone and DST, and finds areaIndex as the zone's
 * position in timeZoneValues. refreshView, run on each resume, shows these values and wires the
 * rows: the send row sends the phone's current clock, the DST picker sends the chosen VALUES_DST
 * entry, and the zone row navigates to TIME_ZONE_LIST with areaIndex. The chosen zone index comes
 * back through applyTimeZone, which sends the matching table value.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.NetworkUtils;
import com.syvoria.common.TextViewToCombo;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

import java.util.Calendar;

public class TimeSettingsAlarmFragment extends Fragment {

    private CheckBox dstCheckBox;
    private RelativeLayout timeZoneCell;
    /**
     * The position in this table is the area index: index 2 holds 300 and pairs with the string
     * resource "tza2" in refreshView.
     */
    int [] timeZoneValues = {100, 200, 300, 400, 500,
            600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200,
            2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000, 3100, 3200, 3300, 3400, 3500, 3600, 3700, 3800, 3900, 4000,
            4100, 4200, 4300, 4400, 4500, 4600, 4700, 4800, 4900, 5000, 5100, 5200, 5300, 5400, 5500,
            5600, 5700, 5800, 5900, 6000, 6100, 6200, 6300, 6400, 6500, 6600, 6700, 6800, 6900, 7000, 7100, 7200, 7300, 7400};
    private String areaIndex; // time area. Change when we select time zone
    private TextViewToCombo dstCombo;
    private TextView dateTimeText;
    private String dstValue;
    String []dstNames; // names with value and description
    private TextView timeZoneText;
    /**
     * Built in initData and shown by refreshView; the DST handler and the zone lookup update it
     * afterwards.
     */
    ConfigRequest.DateTimeSettings pendingDateTime;


    private TimeSettingsAlarmListener timeSettingsListener;

    public interface TimeSettingsAlarmListener {
        void navigate(PageType pageType, Bundle bundle);
        void setTitle(String title);
    }

    /**
     * Requires system.dateTime to be present, with time as "HH:mm" and date as day/month/year
     * separated by slashes.
     */
    void initData() {
        long msCorrection = 0;
        pendingDateTime = new ConfigRequest.DateTimeSettings();

        // Elapsed time since the last sync; for example a reported "23:50" plus 20 minutes shows
        // "00:10" on the following day.
        msCorrection =   System.currentTimeMillis() - ConnectTaskFragment.connection.lastDateSync;

        String []parts = ConnectTaskFragment.imageMessage.system.dateTime.time.split(":");
        String []partsDate = ConnectTaskFragment.imageMessage.system.dateTime.date.split("/");

        Calendar currentDate = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; seconds are set to 0.
        currentDate.set(Integer.parseInt(partsDate[2]),Integer.parseInt(partsDate[1]) -1, Integer.parseInt(partsDate[0])
                ,Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),0);// set panel dt

        currentDate.setTimeInMillis(currentDate.getTimeInMillis() + msCorrection );// now
        String sHour = String.format("%02d",currentDate.get(Calendar.HOUR_OF_DAY));
        String sMinute = String.format("%02d",currentDate.get(Calendar.MINUTE));
        pendingDateTime.time = sHour + ":" + sMinute;

        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH) +1;
        int day= currentDate.get(Calendar.DAY_OF_MONTH);

        String s = String.format("%02d",day) + "/" + String.format("%02d",month) + "/" + String.format("%04d",year);
        pendingDateTime.date = s;
        pendingDateTime.timeZone = ConnectTaskFragment.imageMessage.system.dateTime.timeZone;
        pendingDateTime.dst = ConnectTaskFragment.imageMessage.system.dateTime.dst;

        // A zone not found in the table leaves areaIndex unchanged, null on a fresh instance, so
        // refreshView skips the zone text.
        for (int i = 0; i < timeZoneValues.length; i++) {

            if (timeZoneValues[i] == pendingDateTime.timeZone) {
                areaIndex = String.valueOf(i);
                break;
            }
        }


    }
    @Override
    public void onAttach(Context context) {
        super.onAttach( context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                timeSettingsListener = (TimeSettingsAlarmFragment.TimeSettingsAlarmListener) activity;
            }

            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnTimeSettingsAlarmListener");
            }
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending values are computed once per creation; later resumes redisplay them without
        // recomputing the clock.
        initData();
    }

    /*
        Initial View
         */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView returns the inflated layout; the super call's result is not used.
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.time_settings_alarm_device_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Records this page as visible in the shared static state; the refresh below is the first
        // one, since onViewCreated does not refresh.
        ConnectTaskFragment.appState = PageType.ALARM_TIME_SETTINGS;
        refreshView(null);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }




    /*
        RefreshView delle varie righe
     */
    void refreshView(View callerView) {
        if (!isAdded()) return;
        timeSettingsListener.setTitle("");
        View v;
        if (callerView == null) {
            if (getActivity() == null) return;
            v = getActivity().getWindow().getDecorView();
        } else {
            v = callerView ;
        }

        // Reloaded on every refresh, with one display name for each DST option.
        dstNames = getResources().getStringArray(R.array.dstArr);

        timeZoneText = v.findViewById(R.id.tv_sub_timezone);

        dstCheckBox = v.findViewById(R.id.checkbox_dst);

        dateTimeText = v.findViewById(R.id.subDateTime);
        dateTimeText.setText(pendingDateTime.date + " " + pendingDateTime.time);
         RelativeLayout rlSendDatetime = v.findViewById(R.id.rlSendDateTime);

         // The request sends the phone's current clock rather than pendingDateTime, and leaves
         // zone and DST unset.
         rlSendDatetime.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 ConfigRequest.DateTimeSettings dateTimeSettings = new ConfigRequest.DateTimeSettings();
                 Calendar now = Calendar.getInstance();
                 String sHour = String.format("%02d",now.get(Calendar.HOUR_OF_DAY));
                 String sMinute = String.format("%02d",now.get(Calendar.MINUTE));
                 dateTimeSettings.time = sHour + ":" + sMinute;

                 int year = now.get(Calendar.YEAR);
                 int month = now.get(Calendar.MONTH) +1;
                 int day= now.get(Calendar.DAY_OF_MONTH);

                 String s = String.format("%02d",day) + "/" + String.format("%02d",month) + "/" + String.format("%04d",year);

                 dateTimeSettings.date = s;

                 ConfigRequest configRequest = new ConfigRequest();
                 configRequest.system = new ConfigRequest.SystemConfig();
                 configRequest.system.dateTime = dateTimeSettings;
                 Connect.sendCommand(configRequest, (MainActivity)getActivity(), true);
             }
         } );

        timeZoneCell = v.findViewById(R.id.cellTimeZone);
        timeZoneCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("areaIndex", areaIndex);
                bundle.putString("type","alarm");
                timeSettingsListener.navigate(PageType.TIME_ZONE_LIST, bundle);
            }

        });
        dstCombo = v.findViewById(R.id.subTvDst);
        dstValue = pendingDateTime.dst;
        // The helper maps the DST value to its position, which must fall within dstNames for the
        // lookup below.
        int index = ConnectTaskFragment.imageMessage.getIndexDstFromValue(dstValue);
        dstCombo.setText(dstNames[index]);

        dstCombo.setOnTextChangedListener(new TextViewToCombo.ValueSelectedListener() {

            @Override
            public void onValueSelected(int selectedIndex) {
                dstCombo.setText(dstNames[selectedIndex]);
                // dstValue follows the choice, so the picker opens at it until the next refresh.
                pendingDateTime.dst = PanelConfig.VALUES_DST[selectedIndex];
                dstValue = pendingDateTime.dst;


                ConfigRequest configRequest = new ConfigRequest();
                configRequest.system = new ConfigRequest.SystemConfig();
                configRequest.system.dateTime = new ConfigRequest.DateTimeSettings();
                // The request carries only the DST field of dateTime.
                configRequest.system.dateTime.dst=PanelConfig.VALUES_DST[selectedIndex];
                Connect.sendCommand(configRequest, (MainActivity)getActivity(), true);
            }


        });
        RelativeLayout cellDst = v.findViewById(R.id.rlDst);
        cellDst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the position of the current dstValue.
                dstCombo.showStringPicker(R.string.titDST, ConnectTaskFragment.imageMessage.getIndexDstFromValue(dstValue), dstNames);
            }

        });
        if (areaIndex != null) {

            // The string resource is found by name, so area index 5 reads the resource "tza5".
            int resId = NetworkUtils.getResourceId("tza" + areaIndex, R.string.class);
            timeZoneText.setText(resId);

            // Keeps the pending zone in step with the area index, including one set earlier
            // through applyTimeZone.
            pendingDateTime.timeZone = timeZoneValues[Integer.parseInt(areaIndex)];
        }
    }

    //Receive a new time area
    public void applyTimeZone(String _areaIndex) {
        // The new index must parse as an integer within the table's bounds; the label and
        // pendingDateTime catch up on the next refreshView.
        areaIndex = _areaIndex;
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.system = new ConfigRequest.SystemConfig();
        configRequest.system.dateTime = new ConfigRequest.DateTimeSettings();
        configRequest.system.dateTime.timeZone=timeZoneValues[Integer.parseInt(areaIndex)];
        Connect.sendCommand(configRequest, (MainActivity)getActivity(), true);

    }


}
