package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.playback.PlaybackFragment;
import standin.StandInOpenApi;
import videoapi.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    private static final String GARDEN = "6F0A1B2C3D";
    private StandInOpenApi api;
    private Host host;

    @Before
    public void setUp() throws Exception {
        api = new StandInOpenApi("stubs/openapi/openapi.json", 0);
        ApiClient.openApiHost = api.host();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        api.close();
    }

    /** The account has its token (as the key server's gettoken reply leaves it) and its cameras load. */
    private void loadCameras() throws InterruptedException {
        EmailVideo account = new EmailVideo();
        account.email = "anna@example.com";
        account.accid = "acc-anna";
        account.token = api.token();
        account.status = "OK";
        account.isAddcam = 1;
        account.isAdduser = 1;
        account.listrev = 1;
        account.listrevCache = -1;
        account.workList = new ArrayList<>();
        ConnectTaskFragment.zoneMapper.accounts.add(account);
        ConnectTaskFragment.zoneMapper.selectVideoDeviceList(0);
        assertTrue(host.waitFor(() -> rows() == 5, 5000));
    }

    private int rows() {
        DeviceListFragment list = host.shown(DeviceListFragment.class);
        return list == null || list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View screen() {
        return host.shown(androidx.fragment.app.Fragment.class).getView();
    }

    private boolean shows(int id, String value) {
        View root = screen();
        return root != null && root.findViewById(id) != null && text(root, id).equals(value);
    }

    /** The player has begun a stream (its wait bar is gone). */
    private boolean playing() {
        return screen().findViewById(R.id.record_play_progress).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void anAccountsCamerasShowUnderItsHeaderSortedByName() throws Exception {
        loadCameras();
        assertEquals(host.activity.getString(R.string.titVideoList), text(host.row(0), R.id.firstLine));
        assertEquals(host.activity.getString(R.string.titVideoAccount) + " anna@example.com", text(host.row(1), R.id.firstLine));
        assertEquals("door", text(host.row(2), R.id.firstLine));
        assertEquals("EV-R12W", text(host.row(2), R.id.secondLine));
        assertEquals("Garden", text(host.row(3), R.id.firstLine));
        assertEquals("EV-C12W", text(host.row(3), R.id.secondLine));
        assertEquals("EV-N104", text(host.row(4), R.id.secondLine));

        // the main header folds the camera rows
        host.tapRow(0);
        assertEquals(View.GONE, host.row(3).getVisibility());
        host.tapRow(0);
        assertEquals(View.VISIBLE, host.row(3).getVisibility());
    }

    @Test
    public void playbackPlaysTheRecordAtTheChosenTimeAndGoesOnToTheNext() throws Exception {
        loadCameras();
        host.tapRow(3);
        assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
        // today from midnight: the camera has no records then
        assertTrue(host.waitFor(() -> host.activity.getString(R.string.toast_playback_no_records).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Garden", text(screen(), R.id.tvSelectChannel));

        screen().findViewById(R.id.llSelectDateTime).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, 1);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(0);
        picker.findViewById(R.id.date_time_set).performClick();
        assertTrue(host.waitFor(this::playing, 5000));
        assertEquals("2026-12-01 10:00:00", text(screen(), R.id.record_startTime_port));
        // the first record ends at 10:00:03 and the next one plays on
        assertTrue(host.waitFor(() -> shows(R.id.record_startTime_port, "2026-12-01 10:00:04"), 5000));

        // pause holds the time; resume goes on
        screen().findViewById(R.id.record_play_pause_port).performClick();
        String paused = text(screen(), R.id.record_startTime_port);
        host.waitFor(() -> false, 1500);
        assertEquals(paused, text(screen(), R.id.record_startTime_port));
        screen().findViewById(R.id.record_play_pause_port).performClick();
        assertTrue(host.waitFor(() -> !paused.equals(text(screen(), R.id.record_startTime_port)), 3000));
    }

    @Test
    public void aRecordThePlayerCannotOpenStopsWithThePlayError() throws Exception {
        loadCameras();
        host.tapRow(3);
        screen().findViewById(R.id.llSelectDateTime).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, 1);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(0);
        picker.findViewById(R.id.date_time_set).performClick();
        assertTrue(host.waitFor(this::playing, 5000));
        // the card loses its records while the first one plays: the next one can't be opened
        synchronized (api) {
            api.device(GARDEN).add("records", new JsonArray());
        }
        assertTrue(host.waitFor(() -> shows(R.id.record_play_msg, host.activity.getString(R.string.video_monitor_play_error)), 5000));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.record_play_msg).getVisibility());
    }
}
