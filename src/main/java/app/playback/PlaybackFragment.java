/*
 * Plays back recorded video of one camera channel around a date and time the user picks. onCreate
 * resolves the channel list and the start time from the arguments, and onCreateView binds the
 * views and runs the first record query. Query results come back through the records callback,
 * which chooses a record and a seek offset and opens the stream in the SDK play window. The event
 * listener attached in onActivityCreated reports play start, time ticks, errors and the end of
 * each record, which moves on to the neighbouring record. playState, the two record indexes and
 * seekPosition are shared by the click handlers and the listener.
 */
package app.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.media.LCOpenSDK_ParamDeviceRecord;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.mobilecommon.utils.LogUtil;
import com.syvoria.polservicesecurity.R;
import com.syvoria.unica.PageType;
import com.syvoria.unica.ConnectTaskFragment;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.LocalRecordsData;
import com.syvoria.video.openapi.entity.RecordsData;
import utils.TimeUtil;
import videoapi.ApiClient;
import videoapi.PlaybackManager;
import videoapi.RecordsCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Fragment that acts as its own click listener for every control and as the callback for record
 * queries, so query results return into onRecordsLoaded or onError.
 */
public class PlaybackFragment extends BaseFragment implements View.OnClickListener, RecordsCallback
{
    /**
     * Playback life cycle: play_close after any stop, play_opening while a stream is being opened,
     * play_open once the SDK reports play began, and play_pause after a user pause. The play/pause
     * button and the one-minute jumps branch on it.
     */
    private enum PlayState
    {
        play_close,
        play_open,
        play_opening,
        play_pause
    }

    private final String logTag = "Examplecorp MediaPlayBackFrag";

    /**
     * Record files of the current query, in the reverse of the order the playback manager returned
     * them. Cleared before every new query and on error, so an empty list means nothing is
     * playable.
     */
    private List<RecordsData>  recordList = new ArrayList<>();

    /** Records index selected by user that indicates where replay begins */
    private int selectedRecordIndex;

    /**
     * Shared playback manager taken from the API client singleton when the fragment is built; it
     * runs the record queries that answer through this fragment's callback.
     */
    private PlaybackManager playbackManager = ApiClient.getInstance().getPlaybackManager();

    private Queue<Long>        pendingTimes       = new LinkedList<>();

    /** Record index that is being reproduced */
    private int playingRecordIndex;

    /**
     * Whether sound should play; set to true in onCreate, toggled by the sound buttons, and
     * reapplied by onPlayBegan each time a stream starts.
     */
    private boolean audioOn;

    /**
     * Starts closed, so the first press of play/pause picks a record and opens a stream.
     */
    private PlayState playState = PlayState.play_close;
    /** Seek position in seconds inside the selected record */
    private int seekPosition;
    /**
     * Step of the speed cycle, from 1 to 5; the stream speed is 2 raised to this step before it is
     * incremented, and step 5 wraps back to normal speed.
     */
    int playSpeed = 1;

    /**
     * Set only by onPlayerTime from the stream's reported seconds; the one-minute jump buttons add
     * or subtract 60000 ms from it, so jumps are relative to what is actually playing.
     */
    private long playbackTimeMillis;            // Datetime used in replay window


    /**
     * Starts at midnight today, or one minute before the notification time when opened from a
     * notification, and is replaced by the date dialog and the jump buttons.
     */
    private Date currentDate;                   // Current date and time choosed to replay
    /**
     * Both bounds are text in the yyyy-MM-dd HH:mm:ss request format and are always rebuilt
     * together by updateQueryRange.
     */
    private String queryBeginTime;              // Date and time to query record files for replay
    private String queryEndTime;                // Date and time to query record files for replay

    private View rootView;
    /**
     * SDK window that renders the stream; initialised in onCreateView and released in
     * onDestroyView.
     */
    protected LCOpenSDK_PlayWindow    playWindow = new LCOpenSDK_PlayWindow();              // library object to control play
    private ProgressBar progressBar;     // Wait bar

    private ImageView soundBtnPort;                // Sound button
    private ImageView soundBtnLand;                // Sound button
    private ImageView playPausePortBtn;                // Play/pause button
    private ImageView playPauseLandBtn;
    private ImageView scaleBtnPort;        // Landscape button
    private ImageView scaleBtnLand;        // Portrait button

    private ImageView btnPlus1Land;
    private ImageView btnPlus1Port;
    private ImageView btnMinus1Land;
    private ImageView btnMinus1Port;

    private ImageView btnSpeedPort;
    private ImageView btnSpeedLand;
    private TextView startTimeTextPort;                    // Date and time of playback
    private TextView startTimeTextLand;                    // Date and time of playback

    private TextView selectDateText;
    private LinearLayout selectDateLayout;

    private TextView channelText;
    private LinearLayout selectChannelLayout;

    private LinearLayout menuPortLayout;       // Layout with buttons and date
    private LinearLayout menuLandLayout;
    private LinearLayout bottomPortLayout;


    // Time selection dialog
    private TimePicker timePicker;
    private DatePicker datePicker;
    /**
     * Display format for the selected date, dd/MM/yyyy HH:mm with US locale.
     */
    private SimpleDateFormat  timeFormat;
    /**
     * Format for query bounds sent to the playback manager; built in onCreate with the default
     * locale.
     */
    private DateFormat  requestTimeFormat;

    /**
     * Channels the user can choose from; stays null when the arguments match none of the handled
     * sources, which leaves the channel dialog with nothing to show.
     */
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channelList;
    private DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean selectedChannel;
    /**
     * Position in channelList of selectedChannel; also the preselected row of the channel dialog.
     */
    private int selectedChannelIndex;

    /**
     * Returns true only when the SDK call reports 0.
     */
    public boolean stopAudio() { return playWindow.stopAudio() == 0; }

    /**
     * Returns true only when the SDK call reports 0; callers ignore the result and rely on
     * audioOn.
     */
    public boolean playAudio() { return playWindow.playAudio() == 0; }


    /** Combine records to show list */
    private synchronized List<RecordsData> convertRecords(LocalRecordsData.Response response)
    {
        // Clears and refills the shared field and returns that same list, so the caller's
        // assignment in onRecordsLoaded keeps one list object.
        recordList.clear();
        List<LocalRecordsData.ResponseData.RecordsBean> records = response.data.records;
        if (records != null)
        {
            for (LocalRecordsData.ResponseData.RecordsBean bean : records)
            {
                RecordsData record = new RecordsData();
                // Every converted entry is marked with record type 1; the other fields are copied
                // one to one from the query response.
                record.recordType = 1;
                record.recordId = bean.recordId;
                record.channelID = bean.channelID;
                record.beginTime = bean.beginTime;
                record.endTime = bean.endTime;
                record.fileLength = bean.fileLength;
                record.type = bean.type;
                recordList.add(record);
            }
            // Reverses the response order; onPlayFinished depends on this order, since it steps to
            // the next lower index when a record ends.
            Collections.reverse(recordList);
        }

        LogUtil.debugLog(logTag, recordList.size()+"");
        return recordList;
    }

    @Override
    public void onRecordsLoaded(LocalRecordsData.Response response)
    {
        // The query answers later; when the fragment is no longer attached, its views and context
        // must not be touched, so the result is dropped.
        if (!isAdded()) return;

        recordList = convertRecords(response);
        // A non-empty list first gets a selected record and seek offset, then playback starts from
        // them; an empty one stops playback and shows the no-records toast.
        if (recordList != null && recordList.size() > 0)
        {
            updateSeekBarAndTime();
            startPlayback();
        }
        else
        {
            stopPlayback(-1);
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.toast_playback_no_records, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(Throwable error)
    {
        // Same attachment guard as onRecordsLoaded, since errors also arrive after the
        // asynchronous query.
        if (!isAdded()) return;

        LogUtil.errorLog(logTag, "error", error);
        stopPlayback(-1);
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        // Clearing the list makes a later play press or jump fall into the no-records branch
        // instead of using records from an older query.
        recordList.clear();
    }

    /**
     * Builds the query window from 30 minutes before to 120 minutes after the chosen time; for
     * 10:00:00 the bounds are 09:30:00 and 12:00:00 on the same day.
     */
    private void updateQueryRange(Calendar cal)
    {
        long millis = cal.getTimeInMillis();             // Obtenemos el timepo en milisegundos
        // The 1000L suffix makes the multiplication long, so the offsets are computed in
        // milliseconds without int arithmetic.
        queryBeginTime = requestTimeFormat.format(new Date(millis - 30 * 60 * 1000L));
        queryEndTime = requestTimeFormat.format(new Date(millis + 120 * 60 * 1000L));
    }

    private void showChannelDialog()
    {
        // Without a channel list there is nothing to choose from.
        if (channelList == null) return;
        // Single-choice list of channel names in channelList order, so the clicked row index is
        // also the index into channelList.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 添加单选框
        builder.setTitle(R.string.video_select_channel);
        List<CharSequence> dataList = new ArrayList<>();

        for (DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel : channelList)
        {
            dataList.add(channel.channelName);
        }

        // The current selectedChannelIndex is preselected; picking a row stores the new channel,
        // updates the label, closes the dialog and starts a fresh query for that channel with the
        // same time window.
        builder.setSingleChoiceItems(dataList.toArray(new CharSequence[dataList.size()]), selectedChannelIndex,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedChannelIndex = which;
                        selectedChannel = channelList.get(selectedChannelIndex);
                        channelText.setText(selectedChannel.channelName);    // update selection text

                        dialog.dismiss();

                        queryRecords(false);
                    }
                });

        Dialog dialog = builder.create();
        // Only a row choice closes the dialog this way; a touch outside it does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showDateTimeDialog()
    {
        // Builds a full-screen date and time picker prefilled from currentDate; only the set
        // button applies the choice.
        View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        timePicker = dialogView.findViewById(R.id.time_picker);
        // 24-hour view, matching the HH:mm display format.
        timePicker.setIs24HourView(true);
        datePicker = dialogView.findViewById(R.id.date_picker);
        timePicker.setCurrentHour(currentDate.getHours());
        timePicker.setCurrentMinute(currentDate.getMinutes());

        // The picker takes year, month and day separately, so currentDate is split with a
        // Calendar; Calendar months start at 0, as DatePicker months do, so no offset is needed.
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTime(currentDate);
        int year = myCalendar.get(Calendar.YEAR);
        int month = myCalendar.get(Calendar.MONTH);
        int day = myCalendar.get(Calendar.DAY_OF_MONTH);
        datePicker.updateDate(year, month, day);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen).create();

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener()
        {/*   Finalmente aqui se termina de establecer el tiempo por defecto  */
            @Override
            public void onClick(View view)
            {
                int year = 0;
                int month = 0;
                int day = 0;
                Integer hour = 0, minute = 0;

                // From API level M the non-deprecated getters are used; older versions only have
                // getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                }
                else
                {
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }
                year = datePicker.getYear();
                month = datePicker.getMonth();      // begin from 0 represent jan
                day = datePicker.getDayOfMonth();   // begin from 1
                // Seconds and milliseconds are zero here; for example 5 March 2024 at 14:07
                // becomes 14:07:00, and the query window then runs from 13:37:00 to 16:07:00.
                Calendar cal = new GregorianCalendar(year, month, day, hour, minute);// Recuperamos la fecha tipo calendar
                currentDate = cal.getTime();
                updateQueryRange(cal);

                // The label shows the new date in dd/MM/yyyy HH:mm form even when no channel is
                // selected and no query runs.
                String currentTimeString = timeFormat.format(currentDate);
                selectDateText.setText(currentTimeString);
                dialog.dismiss();

                // As in onCreateView, records are queried only for a resolved channel.
                if(selectedChannel != null) queryRecords(false);
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }

    /** Query record files of the selected channel */
    private void queryRecords(boolean drawCalendar)
    {
        // Any running stream is stopped before a new query so the old record cannot keep playing
        // under the new selection.
        stopPlayback(-1);
        // Setting -1 makes the next startPlayback open a new stream even if the chosen index
        // equals the previous one, since the list is about to be replaced.
        playingRecordIndex = -1;
        progressBar.setVisibility(View.VISIBLE);
        // The list is emptied at once so that, until the answer arrives, play presses and jumps
        // see no records.
        recordList.clear();

        LocalRecordsData recordParams = new LocalRecordsData();
        recordParams.data.deviceId = selectedChannel.deviceId;
        recordParams.data.channelId = selectedChannel.channelId;
        recordParams.data.beginTime = queryBeginTime;
        recordParams.data.endTime   = queryEndTime;
        // All record types are requested, and the range "1-100" sets the span of results asked
        // for.
        recordParams.data.type      = "All";
        recordParams.data.queryRange = "1-100";

        // Returns at once; the result comes back through onRecordsLoaded or onError on this
        // fragment.
        playbackManager.queryRecords(recordParams,this);
    }

    /** Calculate seek bar position from current time and record files times */
    private synchronized void updateSeekBarAndTime()
    {
        // With no records, playback is stopped and a toast is shown instead of leaving an old
        // selection in place.
        if(recordList == null || recordList.size() == 0)
        {
            toast(getString(R.string.toast_playback_no_records));
            stopPlayback(-1);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Chooses the record to play for currentDate. A record whose begin to end range contains
        // the time wins at once with a seek offset; otherwise the record starting soonest after
        // the time is chosen.
        long currentMillis = currentDate.getTime();       // Fecha actual
        boolean foundInside = false;                // Current date inside record file range ?
        long foundRecordDiff = -1;                  // Smallest positive gap from current date to a record file start
        seekPosition = 0;
        // Index 0 is the latest record (the list is reversed), kept when every record starts
        // earlier; an index from an earlier list is never reused.
        selectedRecordIndex = 0;

        // Begin is inclusive and end exclusive, so a time exactly at one record's end falls into
        // the next record if one begins there.
        for (int i = 0; i < recordList.size(); i++)         // For every record file
        {
            RecordsData currentItem = recordList.get(i);

            long itemBegin = TimeUtil.parse(currentItem.beginTime);
            long itemEnd   = TimeUtil.parse(currentItem.endTime);

            if (currentMillis >= itemBegin && currentMillis < itemEnd)                  // If current date between record file ranges
            {
                selectedRecordIndex = i;
                foundInside = true;
                // The cast applies to the millisecond difference before the division; a time
                // 90,500 ms into a record gives 90 + 1 = 91 seconds. A time exactly at the start
                // gives 1, which still counts as a pending seek.
                seekPosition = (int)(currentMillis - itemBegin)/1000 + 1;    // seekPosition = diff time in seconds
                break;
            }

            // When no record contains the time, the record starting soonest after it is kept. If
            // every record starts earlier, selectedRecordIndex stays 0.
            long tempRecordDiff = itemBegin - currentMillis;
            if (tempRecordDiff > 0 && (foundRecordDiff < 0 || tempRecordDiff < foundRecordDiff))
            {
                selectedRecordIndex = i;
                foundRecordDiff = tempRecordDiff;
            }
        }

        // The label shows the chosen time when it lies inside a record, or the chosen record's
        // begin time when playback will start at a record boundary.
        long startPlaybackMillis = foundInside ? currentDate.getTime():TimeUtil.parse(recordList.get(selectedRecordIndex).beginTime);
        String currentTimeString = TimeUtil.format(startPlaybackMillis);
        startTimeTextPort.setText(currentTimeString);
    }


    /**   Binding views    **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, sizes the play window for the current orientation, binds all
        // controls to this fragment's onClick, and starts the first query when onCreate resolved a
        // channel.
        rootView = inflater.inflate(R.layout.fragment_media_record, container, false);
        playWindowLayout = rootView.findViewById(R.id.record_window);


        Configuration configuration = getResources().getConfiguration();
        updateLayoutSize(configuration.orientation);


        // The SDK window is drawn inside the record_window_content view; onDestroyView releases
        // it.
        playWindow.initPlayWindow(getActivity(), rootView.findViewById(R.id.record_window_content), 0, false);
        playMessageText      = rootView.findViewById(R.id.record_play_msg);
        bottomPortLayout  = rootView.findViewById(R.id.record_bottom_port);
        menuPortLayout   = rootView.findViewById(R.id.record_menu_port);
        menuLandLayout  = rootView.findViewById(R.id.record_menu_land);
        playPausePortBtn   = rootView.findViewById(R.id.record_play_pause_port);
        playPauseLandBtn   = rootView.findViewById(R.id.record_play_pause_land);
        startTimeTextPort  = rootView.findViewById(R.id.record_startTime_port);
        startTimeTextLand  = rootView.findViewById(R.id.record_startTime_land);

        scaleBtnPort   = rootView.findViewById(R.id.record_scale_port);
        scaleBtnLand   = rootView.findViewById(R.id.record_scale_land);
        selectDateText = rootView.findViewById(R.id.record_selectdate_port);
        selectDateLayout = rootView.findViewById(R.id.llSelectDateTime);
        channelText   = rootView.findViewById(R.id.tvSelectChannel);
        selectChannelLayout = rootView.findViewById(R.id.llSelectChannel);
        soundBtnLand    = rootView.findViewById(R.id.record_play_sound_land);
        soundBtnPort   = rootView.findViewById(R.id.record_play_sound_port);
        progressBar    = rootView.findViewById(R.id.record_play_progress);
        btnSpeedLand   = rootView.findViewById(R.id.change_speed_land);
        btnSpeedPort   = rootView.findViewById(R.id.change_speed_port);
        // Both speed buttons are hidden as soon as they are bound, although they keep their click
        // listeners.
        btnSpeedLand.setVisibility(View.GONE);
        btnSpeedPort.setVisibility(View.GONE);
        btnPlus1Land = rootView.findViewById(R.id.record_play_1plus_land);
        btnPlus1Port = rootView.findViewById(R.id.record_play_1plus_port);
        btnMinus1Land = rootView.findViewById(R.id.record_play_1minus_land);
        btnMinus1Port = rootView.findViewById(R.id.record_play_1minus_port);

        playMessageText.setOnClickListener(this);
        playPausePortBtn.setOnClickListener(this);
        playPauseLandBtn.setOnClickListener(this);
        scaleBtnPort.setOnClickListener(this);
        scaleBtnLand.setOnClickListener(this);
        selectDateLayout.setOnClickListener(this);
        selectChannelLayout.setOnClickListener(this);
        btnSpeedLand.setOnClickListener(this);
        btnSpeedPort.setOnClickListener(this);
        soundBtnPort.setOnClickListener(this);
        soundBtnLand.setOnClickListener(this);
        btnPlus1Land.setOnClickListener(this);
        btnPlus1Port.setOnClickListener(this);
        btnMinus1Land.setOnClickListener(this);
        btnMinus1Port.setOnClickListener(this);


        // Without a channel, nothing is queried and the user must pick one from the channel
        // dialog.
        if(selectedChannel != null)
        {
            channelText.setText(selectedChannel.channelName);    // update selection text
            queryRecords(false);
        }

        // Shows the start time from onCreate: midnight today, or one minute before the
        // notification time.
        String currentTimeString = timeFormat.format(currentDate);
        selectDateText.setText(currentTimeString);

    return rootView;
}

    @Override
    public void onClick(View v) {
        // Dispatches every bound control by view id; portrait and landscape twins share one case
        // each so both variants act the same.
        switch (v.getId()) {
            case R.id.record_scale_port:                // Button to set landscape
                // Requesting an orientation ends in onOrientationChanged, which swaps the portrait
                // and landscape menus and resizes the play window.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.record_scale_land:                // Button to set portrait
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.llSelectDateTime:
                showDateTimeDialog();
                break;

            case R.id.llSelectChannel:
                showChannelDialog();
                break;

            case R.id.change_speed_land:
            case R.id.change_speed_port:
            {
                int speed = 1;
                // Steps through 2x, 4x, 8x and 16x, then back to 1x. Starting from playSpeed 1 the
                // speed is 2^1 = 2 and the step becomes 2; at step 5 the step resets to 1 and the
                // speed is 2^(1-1) = 1.
                switch (playSpeed)
                {
                    case 1:
                        speed = (int) Math.pow(2, playSpeed);
                        btnSpeedPort.setImageResource(R.drawable.ic_playback_2x);
                        btnSpeedLand.setImageResource(R.drawable.ic_playback_2x);
                        playSpeed++;
                        break;
                    case 2:
                        speed = (int) Math.pow(2, playSpeed);
                        btnSpeedPort.setImageResource(R.drawable.ic_playback_4x);
                        btnSpeedLand.setImageResource(R.drawable.ic_playback_4x);
                        playSpeed++;
                        break;
                    case 3:
                        speed = (int) Math.pow(2, playSpeed);
                        btnSpeedPort.setImageResource(R.drawable.ic_playback_8x);
                        btnSpeedLand.setImageResource(R.drawable.ic_playback_8x);
                        playSpeed++;
                        break;
                    case 4:
                        speed = (int) Math.pow(2, playSpeed);
                        btnSpeedPort.setImageResource(R.drawable.ic_playback_16x);
                        btnSpeedLand.setImageResource(R.drawable.ic_playback_16x);
                        playSpeed++;
                        break;
                    case 5:
                        playSpeed = 1;
                        speed = (int) Math.pow(2, playSpeed - 1);
                        btnSpeedPort.setImageResource(R.drawable.ic_playback_1x);
                        btnSpeedLand.setImageResource(R.drawable.ic_playback_1x);
                        break;
                }
                // The new speed is applied to the play window whatever the current play state is.
                playWindow.setPlaySpeed(speed);
            }
                break;
            case R.id.record_play_sound_land:
            case R.id.record_play_sound_port:                               // If button sound turn on or off
            {
                int icon = 0;
                // audioOn changes first so a stream that starts later, in onPlayBegan, follows the
                // new choice; both sound icons are kept in step.
                if (audioOn)
                {
                    audioOn = false;
                    stopAudio();          // Stop audio
                    icon = R.drawable.ic_live_audiooff_n;
                }
                else
                {
                    audioOn = true;
                    playAudio();                   // Play audio
                    icon = R.drawable.ic_live_audioon_n;
                }
                soundBtnPort.setImageResource(icon);
                soundBtnLand.setImageResource(icon);
            }
                break;

            case R.id.record_play_1plus_land:
            case R.id.record_play_1plus_port:
            {
                // Jumps are only allowed while playing, because playbackTimeMillis is meaningful
                // only after the stream reports time ticks.
                if (playState != PlayState.play_open) return;
                // The new time picks a record again; when it lands in the record already playing,
                // startPlayback seeks within it instead of reopening the stream.
                currentDate = new Date(playbackTimeMillis + 60000L);    // 1 min plus
                updateSeekBarAndTime();
                startPlayback();
            }
                break;

            case R.id.record_play_1minus_land:
            case R.id.record_play_1minus_port:
            {
                if (playState != PlayState.play_open) return;
                currentDate = new Date(playbackTimeMillis - 60000L);    // 1 min minus
                updateSeekBarAndTime();
                startPlayback();
            }
                break;

            case R.id.record_play_pause_port:                      // Botón de pause
            case R.id.record_play_pause_land:
                {
                    // A press while opening cancels the open; a press while closed chooses a
                    // record again from currentDate and starts it.
                    switch (playState)       // Toggle playback according to the current state
                    {
                        case play_pause:
                            resumePlayback();
                            break;
                        case play_open:
                            pausePlayback();
                            break;
                        case play_opening:
                            stopPlayback(-1);
                            break;
                        case play_close:
                            updateSeekBarAndTime();
                            startPlayback();
                            break;
                        }
                    break;
                }
        }
    }

    /**
     * Plays the record at selectedRecordIndex starting at seekPosition. If that record is already
     * open the stream only seeks; otherwise the old stream is stopped and a new one is opened, and
     * onPlayBegan applies the seek once it starts.
     */
    public void startPlayback()
    {
        // An index of -1 or an empty list cannot be played, so the else branch stops and hides the
        // progress bar.
        if(recordList != null && selectedRecordIndex != -1 && recordList.size() != 0)
        {
            if(selectedRecordIndex == playingRecordIndex)
            {
                playWindow.seek(seekPosition);
            }
            else
            {
                // The playing index is stored before stopPlayback and the open call, so a later
                // selection of the same record takes the seek path.
                playingRecordIndex = selectedRecordIndex;
                stopPlayback(-1);
                progressBar.setVisibility(View.VISIBLE);

                showLoading();

                // State stays opening until onPlayBegan sets it to open; the pause icon is shown
                // at once so the button reads as stoppable.
                playState = PlayState.play_opening;
                playPausePortBtn.setImageResource(R.drawable.ic_live_pause_n);
                playPauseLandBtn.setImageResource(R.drawable.ic_live_pause_n);
                int streamType = 1;
                playWindow.setStreamCallback(streamType);

                boolean isUseCache = true;

                // Stream parameters come from the access token of the device engine, the selected
                // channel's device id and numeric channel id, and the chosen record's id with its
                // begin and end times parsed into milliseconds. Integer.parseInt throws if
                // channelId is not numeric text.
                LCOpenSDK_ParamDeviceRecord paramDeviceRecord = new LCOpenSDK_ParamDeviceRecord( LCDeviceEngine.newInstance().accessToken,
                        selectedChannel.deviceId, Integer.parseInt(selectedChannel.channelId), selectedChannel.deviceId, "", recordList.get(selectedRecordIndex).recordId,
                        TimeUtil.parse(recordList.get(selectedRecordIndex).beginTime),
                        TimeUtil.parse(recordList.get(selectedRecordIndex).endTime),
                        0, 0, isUseCache);
                playWindow.playRtspPlayback(paramDeviceRecord);
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.toast_playback_no_records, Toast.LENGTH_SHORT);// "No records"
            progressBar.setVisibility(View.INVISIBLE);
            stopPlayback(-1);                           // Stop playback
        }
    }

    /**
     * Pauses the stream in the play window and shows the play icon so the next press resumes it.
     */
    public void pausePlayback()
    {
        playWindow.pause();
        playState    = PlayState.play_pause;
        playPausePortBtn.setImageResource(R.drawable.ic_live_play_n);
        playPauseLandBtn.setImageResource(R.drawable.ic_live_play_n);
    }

    /**
     * Resumes the stream and sets the state back to open so jumps and pause work again.
     */
    public void resumePlayback()
    {
        playWindow.resume();
        playState = PlayState.play_open;
        playPausePortBtn.setImageResource(R.drawable.ic_live_pause_n);
        playPauseLandBtn.setImageResource(R.drawable.ic_live_pause_n);
    }

    /**
     * Stops the stream and audio, resets the state and icons, and then, only when resStop is
     * positive, posts a message with that string resource to uiHandler; callers pass -1 to stop
     * silently.
     */
    public void stopPlayback(int resStop)
    {
        progressBar.setVisibility(View.INVISIBLE);
        stopRtspPlayback();
        playState    = PlayState.play_close;
        playPausePortBtn.setImageResource(R.drawable.ic_live_play_n);
        playPauseLandBtn.setImageResource(R.drawable.ic_live_play_n);
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isAdded()) return;
                    // The posted task checks attachment again, since it runs after this method
                    // returns and the fragment may be gone by then.
                    if (resStop > 0) showPlayMessage(resStop);
                }
            });
        }
    }

    /**
     * Audio stops before the stream so no sound is left running after the stream is closed.
     */
    public void stopRtspPlayback()
    {
        stopAudio();
        playWindow.stopRtspPlayback(true);
    }

    /**
     * Main-thread handler used only for the delayed hiding of the landscape menu.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides the landscape menu; built in onCreate and reposted with a 5000 ms delay each time the
     * menu is shown or tapped.
     */
    Runnable hideMenuRunnable;

    /**
     * Receives play window events from the SDK; installed in onActivityCreated, so no events reach
     * the fragment before then.
     */
    class PlaybackEventListener extends LCOpenSDK_EventListener
    {

        @Override
        public void onStreamCallback(int winIndex, byte[] data, int length)
        {
        }

        /**
         * Time ticks are posted to uiHandler because they update text views and the shared
         * seekPosition.
         */
        @Override
        public void onPlayerTime(int index, final long time)
        {
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isAdded()) return;
                        // While a seek is pending, the tick is dropped and seekPosition is
                        // cleared; later ticks then update playbackTimeMillis and both start-time
                        // labels.
                        if (seekPosition == 0)
                        {
                            playbackTimeMillis = time * 1000;       // Seconds to milliseconds by 1000
                            startTimeTextPort.setText(TimeUtil.format(playbackTimeMillis));
                            startTimeTextLand.setText(TimeUtil.format(playbackTimeMillis));
                        }
                        else
                        {
                            seekPosition = 0;
                        }
                    }
                });
            }
        }

        @Override
        public void onPlayBegan(int winIndex)
        {
            // Marks the stream as open, which enables the jump buttons and lets play/pause pause
            // it.
            playState = PlayState.play_open;
            // Audio is turned on again for each new stream because stopRtspPlayback always stops
            // it.
            if (audioOn) playAudio();
            // Applies the offset chosen by updateSeekBarAndTime, since a newly opened stream
            // starts at the record's beginning.
            if (seekPosition > 0)
            {
                playWindow.seek(seekPosition);
            }
            progressBar.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onWindowDBClick(int winIndex, float xPosition, float yPosition)
        {
            // Double-tapping the video toggles the portrait menu between VISIBLE and GONE; any
            // other visibility is left as it is.
            switch (menuPortLayout.getVisibility())
            {
                case View.VISIBLE:
                {
                    menuPortLayout.setVisibility(View.GONE);
                    break;
                }
                case View.GONE:
                {
                    menuPortLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * When a record ends, playback moves on by one index; at index 0 there is no further
         * record and playback stays ended.
         */
        @Override
        public void onPlayFinished(int winIndex)
        {
            if(selectedRecordIndex > 0)
            {
                selectedRecordIndex--;
                // The bounds check keeps the lowered index inside the current list, which a new
                // query may have replaced while the stream was playing.
                if(recordList.size() > selectedRecordIndex)
                {
                    // The stream now plays this record, so a later jump seeks within it.
                    playingRecordIndex = selectedRecordIndex;
                    //AutoPlay again
                    LCOpenSDK_ParamDeviceRecord paramDeviceRecord = new LCOpenSDK_ParamDeviceRecord( LCDeviceEngine.newInstance().accessToken,
                            selectedChannel.deviceId, Integer.parseInt(selectedChannel.channelId), selectedChannel.deviceId, "",
                            recordList.get(selectedRecordIndex).recordId,
                            TimeUtil.parse(recordList.get(selectedRecordIndex).beginTime),
                            TimeUtil.parse(recordList.get(selectedRecordIndex).endTime),
                            0, 0, true);
                    playWindow.playRtspPlayback(paramDeviceRecord);
                }
            }
        }

        @Override
        public void onPlayerResult(int winIndex, String code, int type)
        {
            boolean isStopPlay = false;

            // Sorts result codes by report type: for types 0 and 1 only the listed codes stop
            // playback, for type 5 every code except the four listed ones stops it, type 99 always
            // stops, and other types never do.
            switch (type)
            {
                case 0:
                {
                    if (code.equals("0") || code.equals("1") || code.equals("3") || code.equals("7"))
                    {
                        isStopPlay = true;
                    }
                    if (code.equals("7"))
                    {

                    }
                }
                break;

                case 1:
                {
                    if (code.equals("0") || code.equals("4") || code.equals("7") || code.equals("11"))
                    {
                        isStopPlay = true;
                    }
                    if (code.equals("11"))
                    {

                    }
                }
                break;

                case 5:
                {
                    if (!code.equals("1000") && !code.equals("0") && !code.equals("2000") && !code.equals("4000"))
                    {
                        isStopPlay = true;
                    }
                    if (code.equals("1000005"))
                    {
                    }
                }
                break;

                case 99:
                {
                    isStopPlay = true;
                }
                break;

                default:
                {
                    isStopPlay = false;
                }
                break;
            }
            // A stop here shows the play error message through stopPlayback's posted task.
            if (isStopPlay)
            {
                stopPlayback(R.string.video_monitor_play_error);
            }

        }

        /**
         * Taps on the video only matter in landscape, where they toggle the overlay menu.
         */
        @Override
        public void onControlClick(int index, float xPosition, float yPosition)
        {
            Configuration configuration = getResources().getConfiguration();
            if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                return;

            // Flips the landscape menu between shown and hidden, then restarts the hide timer;
            // removing the pending callback first leaves at most one hide queued, so it fires 5000
            // ms after the latest tap.
            menuLandLayout.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                            menuLandLayout.getVisibility() == View.VISIBLE ? View.GONE:View.VISIBLE);
            handler.removeCallbacks(hideMenuRunnable);
            handler.postDelayed(hideMenuRunnable, 5000);
        }
    }

    /**
     * Resolves the channel list, the selected channel and the start time before any view exists;
     * onCreateView reads the results to query and show the date.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sound is on by default for every new fragment.
        audioOn = true;
        // Defined here so onOrientationChanged and onControlClick can both schedule it.
        hideMenuRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                menuLandLayout.setVisibility(View.GONE);
            }
        };

        timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        // Query bounds use the default locale, unlike the display format.
        requestTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // No stream is open yet, so the first startPlayback takes the open path.
        playingRecordIndex = -1;
        selectedChannelIndex = 0;
        // Default start is midnight today; the notification path replaces it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);    // 0 hour
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int channelId = 0;
        String deviceSn = "";
        long timeFromNotification = 0;
        String fromView = "";
        String account = "";

        // The argument bundle chooses the source: without an account name a notification or a
        // device view selects channels through the device serial, and with an account name that
        // account's engine is initialised and its channels are listed.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // Defaults to -1 when absent, which fails the channelId >= 0 check below, so the
            // notification time is then not used.
            channelId = bundle.getInt("channell_id", -1);
            deviceSn = bundle.getString("video_device_sn", "");
            timeFromNotification = bundle.getLong("playback_time", 0);
            fromView = bundle.getString("coming_from", "");
            account = bundle.getString("video_account", "");

            if(account.isEmpty())
            {
                if(fromView.equals("notification"))
                {
                    channelList = ConnectTaskFragment.accountStore.findAccountByDevice(deviceSn).getChannelList();

                    // The matching channel is selected only when device id and numeric channel id
                    // both match; without a match the index stays 0.
                    if(channelId >= 0 && deviceSn.length() > 0 && timeFromNotification > 0 && channelList != null)
                    {
                        for (int s = 0; s < channelList.size(); s += 1)
                        {
                            DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = channelList.get(s);
                            if (channel.deviceId.equals(deviceSn) && Integer.parseInt(channel.channelId) == channelId)
                            {
                                selectedChannelIndex = s;
                                break;
                            }
                        }
                        cal = Calendar.getInstance();
                        // Starts one minute before the notification time; for a notification at
                        // 12:00:00 the start is 11:59:00 and the query spans 11:29:00 to 13:59:00.
                        cal.setTimeInMillis(timeFromNotification - 60 * 1000);
                    }
                }
                else if(fromView.equals("video_device"))
                {
                    channelList = ConnectTaskFragment.accountStore.findAccountByDevice(deviceSn).getChannelList();
                    if(channelList != null)
                    {
                        for (int s = 0; s < channelList.size(); s += 1)
                        {
                            // Coming from a device view selects that device's channel whose id
                            // parses to 0.
                            if (channelList.get(s).deviceId.equals(deviceSn) && Integer.parseInt(channelList.get(s).channelId) == 0)
                            {
                                selectedChannelIndex = s;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // The engine for the named account is initialised before its channel list is read.
                int accountIdx = ConnectTaskFragment.accountStore.indexOfAccount(account);
                ConnectTaskFragment.accountStore.initEngine(accountIdx);
                channelList = ConnectTaskFragment.accountStore.getChannels(accountIdx);
            }
        }


        currentDate = cal.getTime();

        // The selection is used only when the index lies inside the list, so an empty or missing
        // list leaves selectedChannel null and no query runs.
        if(channelList != null && channelList.size() > selectedChannelIndex)
        {
            selectedChannel = channelList.get(selectedChannelIndex);
        }
        // Query bounds are built from the same calendar as currentDate, so the window surrounds
        // the shown start time.
        updateQueryRange(cal);
    }


    /**
     * Landscape hides the portrait bottom bar, shows the landscape menu and schedules its hiding
     * after 5000 ms; portrait does the reverse. Both then resize the play window.
     */
    @Override
    protected void onOrientationChanged(Configuration configuration)
    {
        super.onOrientationChanged(configuration);
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            bottomPortLayout.setVisibility(View.GONE);
            menuLandLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideMenuRunnable);
            handler.postDelayed(hideMenuRunnable, 5000);
        }
        else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            bottomPortLayout.setVisibility(View.VISIBLE);
            menuLandLayout.setVisibility(View.GONE);
        }

        updateLayoutSize(configuration.orientation);
    }

    /**
     * Sizes the play window for the screen. Portrait uses the width less 2 pixels and a height of
     * three quarters of the width, so a 1080-pixel-wide screen gives 1078 by 810; landscape fills
     * the whole display.
     */
    private void updateLayoutSize(int orientation)
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playWindowLayout.getLayoutParams();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            layoutParams.width = outMetrics.widthPixels - 2;
            layoutParams.height = (outMetrics.widthPixels) * 3/4;
        }
        else
        {
            layoutParams.width = outMetrics.widthPixels;
            layoutParams.height = outMetrics.heightPixels;
        }
        // The 1-pixel margins on each side take up the 2 pixels removed from the portrait width.
        layoutParams.setMargins(1, 1, 1, 1);
        playWindowLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The listener is installed after the views exist, so its callbacks can rely on the bound
        // menus and progress bar.
        playerListener = new PlaybackEventListener();
        playWindow.setWindowListener(playerListener);
        playWindow.openTouchListener();

        // Called after the listener is set so any playback it starts reports its events.
        onPlayWindowReady();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records the current page in shared state while this screen is in the foreground.
        ConnectTaskFragment.appState = PageType.VIDEO_PLAYBACK;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen always stops the stream and audio; resuming does not restart them, so
        // the user presses play again.
        stopPlayback(-1);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases the SDK window initialised in onCreateView; the view hierarchy it was drawn
        // into is gone after this.
        playWindow.uninitPlayWindow();
    }
}
