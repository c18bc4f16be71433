/*
 * Shows and edits a video device's time zone and daylight-saving (DST) rule. onCreate starts an
 * asynchronous query for the device named by the "sn" argument. onTimeZoneQuery parses the
 * returned begin and end strings into the month, week and day fields and fills the labels. Tapping
 * the begin or end row loads that edge into three pickers, whose listeners write back into the
 * begin or end fields chosen by editingBegin. The save row turns those fields and the area index
 * into device strings and a table code, then sends them with configTimeZone.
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
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;
import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

import java.util.Locale;

/**
 * This fragment is the callback for both the query and the config request, so the answers arrive
 * in onTimeZoneQuery, onTimeZoneConfig or onError on this instance.
 */
public class TimeSettingsFragment extends Fragment implements videoapi.TimeZoneQueryCallback, videoapi.TimeZoneConfigCallback {

    /**
     * Interface for listener implement
     */
    public interface TimeSettingsListener {
        /**
         * Called with an empty string when a query answer or an error arrives, and with the
         * success text when the config answer arrives.
         */
        public void showMessage(String message);
        public void showProgress();
        public void navigateTo(final PageType screen, final Bundle data);
    }

    /**
     * Assigned in onAttach when the host is an Activity. onCreate, the click handlers and the
     * callbacks all call it, so the host must implement TimeSettingsListener.
     */
    private TimeSettingsListener listener;
    private RelativeLayout timeZoneCell;
    private TextView timeZoneText;

    private DeviceDetailListData.ResponseData.DeviceListBean device;

    private String deviceSn;
    private CheckBox dstCheckBox;
    /**
     * Follows the checkbox through its change listener, and decides whether saving sends DST
     * strings or two empty ones.
     */
    private boolean dstEnabled;
    /**
     * True while the pickers edit the begin edge and false for the end edge. The begin and end
     * rows set it, and every picker listener and the Done row read it.
     */
    private boolean editingBegin;
    private NumberPicker weekPicker,dayPicker,monthPicker;
    private LinearLayout dstEditArea;
    private TextView beginValue, endValue;
    private RelativeLayout dstBeginCell, dstEndCell;

    videoapi.DeviceUnbindApi deviceApi;
    /**
     * Area index as a decimal string. It stays null until onTimeZoneQuery or setAreaIndex supplies
     * one, and saving sends nothing while it is null.
     */
    private String areaIndex;
    /**
     * Raw strings from the last query, read by fixed positions: characters 0-1 hold the month, 3-4
     * the week and 6-7 the day. The save handler writes this same layout.
     */
    private String beginSunTime, endSunTime;

    RelativeLayout  dstDoneCell;

    String[] weekNames, dayNames, monthNames;

    //Time zone code sent to the device for each area index
    int timeZoneTable[]={32,31,30,29, 28,28,27,27, 27,26,26,26, 26,25,25,25, 24,24,24,24,
            24,24,23,22, 22,22,22,22, 22,21,21,20, 20,0,0,0, 0,1,1,1,
            1,1,1,1, 2,2,2,2, 2,2,2,2, 3,3,3,3,
            3,3,4,5, 5,5,5,5, 3,6,7,7, 8,8,9,10,
            10,10,11,12, 12,13,13,13, 13,13,13,14,
            14,14,15,15, 16,16,16,16, 16,17,17,17,
            18,18,18,19, 19};

    /**
     * Rule shown before any query answer. Months run 1-12, weeks 1-5 and days 0-6, matching the
     * picker ranges and the indexing in updateDstLabels.
     */
    int beginMonth=3;
    int beginWeek=5;
    int beginDay=0;
    int endMonth=10;
    int endWeek=5;
    int endDay=0;

    /**
     * Turns DST off in both the field and the UI. Unticking a ticked box also runs the checkbox
     * listener.
     */
    private void hideDstFields(){
        // Non ci sono dati di ora legale: nascondiamo i campi
        // e deflagiamo il checkbox
        dstEnabled=false;
        dstBeginCell.setVisibility(View.GONE);
        dstEndCell.setVisibility(View.GONE);
        dstCheckBox.setChecked(false);
    }
    /**
     * Week and month are 1-based, so they are shifted down one to index the name arrays; day is
     * used as is. Example: week 5, day 0, month 3 reads weekNames[4], dayNames[0], monthNames[2].
     * The arrays must be loaded and the labels found before this runs.
     */
    public void updateDstLabels(){
        beginValue.setText(weekNames[beginWeek-1]+" "+dayNames[beginDay]+" "+monthNames[beginMonth-1]);
        endValue.setText(weekNames[endWeek-1]+" "+dayNames[endDay]+" "+monthNames[endMonth-1]);
    }

    /**
     * Stores the index that onResume shows and the save handler sends. It does not refresh the
     * label by itself.
     */
    public void setAreaIndex(String areaIndex){
        this.areaIndex = areaIndex;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if (c instanceof Activity) {
            Activity a = (Activity) c;
            try {
                listener = (TimeSettingsListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()  + " must implement OnNewEditDeviceListener");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, deviceSn stays null and is still used for the store lookup and the
        // query.
        Bundle arg = getArguments();
        if(arg != null){
            deviceSn = arg.getString("sn");
        }
        device = ConnectTaskFragment.accountStore.getDeviceBean(deviceSn);
        // Progress is shown before the query starts. The answer or the error then calls
        // showMessage.
        listener.showProgress();
        TimeZoneQueryByWeekData request=new TimeZoneQueryByWeekData();
        request.data.deviceId=deviceSn;
        deviceApi=videoapi.ApiClient.getInstance().getDeviceApi();
        deviceApi.queryTimeZone(request, this);


        // Loaded here so that updateDstLabels and the pickers in onCreateView can index them.
        weekNames=getResources().getStringArray(R.array.week_arr);
        dayNames=getResources().getStringArray(R.array.day_arr);
        monthNames=getResources().getStringArray(R.array.month_arr);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.time_settings_video_device_fragment, container, false);

        timeZoneText = v.findViewById(R.id.tv_sub_timezone);
        dstCheckBox= v.findViewById(R.id.checkbox_dst);

        beginValue =v.findViewById(R.id.tv_timezone_begin_value);
        endValue =v.findViewById(R.id.tv_timezone_end_value);
        // Shows the default rule, or one already parsed, as soon as the view exists.
        updateDstLabels();

        //Inizializza i number pickers
        weekPicker =v.findViewById(R.id.numberPickerWeek);
        // Values 1-5 need one weekNames entry each. Value 5 is sent to the device as -1.
        weekPicker.setMaxValue(5);
        weekPicker.setMinValue(1);
        weekPicker.setDisplayedValues(weekNames);
        weekPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                // Writes the begin or end week, depending on which row opened the editor.
                int currItem = weekPicker.getValue();
                if(editingBegin){
                    beginWeek =currItem;
                }else{
                    endWeek =currItem;
                }
            }
        });

        dayPicker =v.findViewById(R.id.numberPickerDay);
        // Days run 0-6, so dayNames is indexed directly by the value.
        dayPicker.setMaxValue(6);
        dayPicker.setMinValue(0);
        dayPicker.setDisplayedValues(dayNames);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                int currItem = dayPicker.getValue();
                if(editingBegin)
                    beginDay=currItem;
                else
                    endDay=currItem;
            }
        });

        monthPicker =v.findViewById(R.id.numberPickerMonth);
        // Months run 1-12; labels read monthNames[month-1].
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                int currItem = monthPicker.getValue();
                if(editingBegin)
                    beginMonth=currItem;
                else
                    endMonth=currItem;
            }
        });

        dstDoneCell=v.findViewById(R.id.cellDSTDone);
        dstDoneCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closing the editor refreshes only the label of the edge being edited.
                dstEditArea.setVisibility(View.GONE);
                if(editingBegin)
                    beginValue.setText(weekNames[beginWeek -1]+" "+dayNames[beginDay]+" "+monthNames[beginMonth -1]);
                else
                    endValue.setText(weekNames[endWeek -1]+" "+dayNames[endDay]+" "+monthNames[endMonth -1]);
            }
        });

        dstBeginCell=v.findViewById(R.id.cellDSTBegin);
        dstBeginCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Loads the begin edge into the pickers before showing them, so that from here on
                // the picker listeners overwrite the begin values.
                editingBegin=true;
                dayPicker.setValue(beginDay);
                weekPicker.setValue(beginWeek);
                monthPicker.setValue(beginMonth);
                dstEditArea.setVisibility(View.VISIBLE);
            }
        });

        dstEndCell=v.findViewById(R.id.cellDSTEnd);
        dstEndCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same as the begin row, but for the end values.
                editingBegin=false;
                dayPicker.setValue(endDay);
                weekPicker.setValue(endWeek);
                monthPicker.setValue(endMonth);
                dstEditArea.setVisibility(View.VISIBLE);
            }
        });

        // Looked up after the begin and end handlers that show it. Those handlers run only on a
        // later click, so the field is set by then.
        dstEditArea=v.findViewById(R.id.editDSTDateTimeArea);
        dstEditArea.setVisibility(View.GONE);

        timeZoneCell=v.findViewById(R.id.cellTimeZone);
        timeZoneCell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current area index, which may be null, and the "video" type to the
                // time zone list page.
                Bundle bundle=new Bundle();
                bundle.putString("areaIndex",areaIndex);
                bundle.putString("type","video");
                listener.navigateTo(PageType.TIME_ZONE_LIST,bundle);
            }
        });

        dstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                //Il checkbox e' stato toccato: abbiamo invertito l'impostazione dell'ora legale
                dstEnabled=isChecked;
                // Also runs when code calls setChecked with a changed state, as hideDstFields,
                // onResume and onTimeZoneQuery do, so the rows follow the box.
                dstBeginCell.setVisibility(isChecked?View.VISIBLE:View.GONE);
                dstEndCell.setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });

        TextView tv = v.findViewById(R.id.tv_upgrade);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(areaIndex ==null){
                    Toast.makeText(getContext(),R.string.titTimezoneNotSet,Toast.LENGTH_SHORT).show();
                }else {
                    // Progress is shown; the answer comes back in onTimeZoneConfig or onError.
                    listener.showProgress();
                    TimeZoneConfigByWeekData cfgRequest = new TimeZoneConfigByWeekData();
                    cfgRequest.data.deviceId = deviceSn;
                    //Si convertono i campi nel formato del dispositivo
                    if (dstEnabled) {
                        // Week 5 goes to the device as -1, and other weeks are sent as they are.
                        // Example: month 3, week 5, day 0 gives "03--1-00 02:00:00". %02d prints
                        // -1 as "-1", which fills characters 3-4, and onTimeZoneQuery reads that
                        // back as -1 and maps it to 5.
                        int actualBeginWeek=beginWeek;
                        if(actualBeginWeek==5)
                            actualBeginWeek=-1;
                        int actualEndWeek=endWeek;
                        if(actualEndWeek==5)
                            actualEndWeek=-1;
                        cfgRequest.data.beginSunTime = String.format(Locale.ENGLISH,"%02d",beginMonth) + "-" +
                                String.format(Locale.ENGLISH,"%02d", actualBeginWeek) + "-" +
                                String.format(Locale.ENGLISH,"%02d",beginDay) + " 02:00:00";
                        cfgRequest.data.endSunTime = String.format(Locale.ENGLISH,
                                "%02d",endMonth) + "-" +
                                String.format(Locale.ENGLISH,"%02d", actualEndWeek) + "-" +
                                String.format(Locale.ENGLISH,"%02d",endDay) + " 02:00:00";
                    }else {
                        // Empty strings mean no DST, the same value onTimeZoneQuery treats as DST
                        // off.
                        cfgRequest.data.beginSunTime = "";
                        cfgRequest.data.endSunTime = "";
                    }
                    cfgRequest.data.areaIndex = areaIndex;
                    // areaIndex must parse as an int that falls inside timeZoneTable; otherwise
                    // parseInt or the array access throws before anything is sent. Example:
                    // areaIndex "12" sends timeZone "26".
                    int actualIndex=Integer.parseInt(areaIndex);
                    cfgRequest.data.timeZone =String.valueOf(timeZoneTable[actualIndex]);
                    deviceApi=videoapi.ApiClient.getInstance().getDeviceApi();
                    deviceApi.configTimeZone(cfgRequest, TimeSettingsFragment.this);
                }
            }
        });
        v.setBackgroundResource(R.drawable.back_shape);
        return v;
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
    public void onError(Throwable e) {
        // Reports with an empty message, as onTimeZoneQuery does.
        listener.showMessage("");
        // A failed query or send leaves daylight saving as the user set it; with it off, the DST
        // fields are hidden.
        if (!dstEnabled)
            hideDstFields();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Marks this page as current in the shared app state each time it returns to the front.
        ConnectTaskFragment.appState= PageType.VIDEO_TIME_SETTINGS;
        if(areaIndex!=null){
            // Shows the string whose resource id NetworkUtils.getResourceId returns for "tz" plus
            // the index in R.string. For example, index 12 looks up "tz12".
            int id= com.syvoria.common.NetworkUtils.getResourceId("tz"+areaIndex, R.string.class);
            timeZoneText.setText(id);
        }
        // Applies the DST-off state to the rows and the box again on every resume.
        if(!dstEnabled){
            dstBeginCell.setVisibility(View.GONE);
            dstEndCell.setVisibility(View.GONE);
            dstCheckBox.setChecked(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onTimeZoneQuery(TimeZoneQueryByWeekData.Response response) {
        listener.showMessage("");
        beginSunTime=response.data.beginSunTime;
        endSunTime=response.data.endSunTime;
        // An empty beginSunTime means the device reports no DST rule.
        if(beginSunTime.length()==0){
            hideDstFields();
        }else{
            dstEnabled=true;
            dstBeginCell.setVisibility(View.VISIBLE);
            dstEndCell.setVisibility(View.VISIBLE);
            // Ticking the box also fires its listener, which sets the same field and visibilities
            // again.
            dstCheckBox.setChecked(true);
            // Fixed-position parse. A device week of -1 is stored as 5 so it fits the 1-5 picker.
            // Example: "10--1-00 02:00:00" gives month 10, week 5, day 0.
            beginMonth=Integer.valueOf(beginSunTime.substring(0,2));
            beginWeek=Integer.valueOf(beginSunTime.substring(3,5));
            if(beginWeek==-1)
                beginWeek=5;
            beginDay=Integer.valueOf(beginSunTime.substring(6,8));
            endMonth=Integer.valueOf(endSunTime.substring(0,2));
            endWeek=Integer.valueOf(endSunTime.substring(3,5));
            if(endWeek==-1)
                endWeek=5;
            endDay=Integer.valueOf(endSunTime.substring(6,8));
            updateDstLabels();
        }
        String newTimezone= response.data.areaIndex;
        // A null or empty area index from the device keeps the current one and its label.
        if(newTimezone!=null && newTimezone.length()>0){
            areaIndex=response.data.areaIndex;
            int id=NetworkUtils.getResourceId("tz"+areaIndex,R.string.class);
            timeZoneText.setText(id);
        }

    }

    @Override
    public void onTimeZoneConfig(TimeZoneConfigByWeekData.Response response) {
        listener.showMessage(getString(R.string.timezone_successfully));
    }
}
