/*
 * Drives the app's camera screens under Robolectric against a local video API server (api) that
 * keeps each device's state as JSON, and checks both what the screens show and what state the
 * server ends up holding. setUp points ApiClient at that server and builds the Host; loadCameras
 * then adds one account whose token the server accepts and waits for the five-row device list: the
 * main header, the account header and three cameras. Most tests open a row's playback or settings,
 * act on views or dialogs, and poll with host.waitFor until a view or api.device(...) shows the
 * change. Every direct edit of the server's device JSON is made inside synchronized (api).
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.slider.Slider;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.playback.PlaybackFragment;
import standin.StandInOpenApi;
import videoapi.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    /**
     * Serial of the camera named Garden, which sits at row 3 of the loaded list and is the one
     * renamed, formatted and restarted below.
     */
    private static final String GARDEN = "6F0A1B2C3D";
    private StandInOpenApi api;
    private Host host;

    @Before
    public void setUp() throws Exception {
        api = new StandInOpenApi("stubs/openapi/openapi.json", 0);
        // Set before the Host is built, so the app the host starts already addresses this server
        // on its first request.
        ApiClient.openApiHost = api.host();
        host = new Host();
    }

    @After
    public void tearDown() {
        // The app is closed first and the server last, the reverse of setUp.
        host.close();
        api.close();
    }

    /** The account has its token (as the key server's gettoken reply leaves it) and its cameras load. */
    private void loadCameras() throws InterruptedException {
        EmailVideo account = new EmailVideo();
        account.email = "anna@example.com";
        account.accid = "acc-anna";
        // The server's own token, so every call made for this account is accepted.
        account.token = api.token();
        account.status = "OK";
        account.isAddcam = 1;
        account.isAdduser = 1;
        account.listrev = 1;
        account.listrevCache = -1;
        account.workList = new ArrayList<>();
        ConnectTaskFragment.accountStore.accounts.add(account);
        // Selecting index 0 starts the load of the device list; the wait below lasts up to 20 s
        // because the rows only appear once the server has answered.
        ConnectTaskFragment.accountStore.selectVideoDeviceList(0);
        // Five rows: row 0 is the main header, row 1 the account header, rows 2 to 4 the cameras.
        assertTrue(host.waitFor(() -> rows() == 5, 20000));
    }

    private int rows() {
        DeviceListFragment list = host.shown(DeviceListFragment.class);
        // Gives 0 while no device list is shown or its adapter isn't set yet, so polling from
        // waitFor reads "not loaded" instead of failing on null.
        return list == null || list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View screen() {
        // The view of whichever fragment the host reports as shown, so helpers work on playback,
        // settings and list screens alike.
        return host.shown(androidx.fragment.app.Fragment.class).getView();
    }

    private boolean shows(int id, String value) {
        View root = screen();
        // Null-checked at each step so it can be polled across screen changes, answering false
        // while the target view isn't there yet.
        return root != null && root.findViewById(id) != null && text(root, id).equals(value);
    }

    /** Picks 2026-12-01 10:00 in the playback's date and time dialog and confirms it. */
    private void pickTenOClockOnDecemberFirst() {
        pickOnDecemberFirst(10, 0);
    }

    /** Picks 2026-12-01 at the given time in the playback's date and time dialog and confirms it. */
    private void pickOnDecemberFirst(int hour, int minute) {
        // The date and time dialog opens on this click and is then read as the latest alert
        // dialog.
        screen().findViewById(R.id.llSelectDateTime).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, 1);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(minute);
        // This button confirms the dialog and starts the record query for the picked time.
        picker.findViewById(R.id.date_time_set).performClick();
    }

    /** The player has begun a stream (its wait bar is gone). */
    private boolean playing() {
        // The wait bar turning INVISIBLE is the only sign of a started stream that these tests
        // read.
        return screen().findViewById(R.id.record_play_progress).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void anAccountsCamerasShowUnderItsHeaderSortedByName() throws Exception {
        loadCameras();
        assertEquals(host.activity.getString(R.string.titVideoList), text(host.row(0), R.id.firstLine));
        assertEquals(host.activity.getString(R.string.titVideoAccount) + " anna@example.com", text(host.row(1), R.id.firstLine));
        // "door" comes before "Garden" although 'G' sorts before 'd' by character code, so the
        // list sorts names without regard to case; the second line of each camera row holds its
        // model.
        assertEquals("door", text(host.row(2), R.id.firstLine));
        assertEquals("EV-R12W", text(host.row(2), R.id.secondLine));
        assertEquals("Garden", text(host.row(3), R.id.firstLine));
        assertEquals("EV-C12W", text(host.row(3), R.id.secondLine));
        assertEquals("EV-N104", text(host.row(4), R.id.secondLine));

        // the main header folds the camera rows
        host.tapRow(0);
        // Tapping the main header sets the camera rows to GONE; a second tap shows them again.
        assertEquals(View.GONE, host.row(3).getVisibility());
        host.tapRow(0);
        assertEquals(View.VISIBLE, host.row(3).getVisibility());
    }

    @Test
    public void playbackPlaysTheRecordAtTheChosenTimeAndGoesOnToTheNext() throws Exception {
        loadCameras();
        // Tapping a camera row opens its playback directly.
        host.tapRow(3);
        assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
        // today from midnight: the camera has no records then
        assertTrue(host.waitFor(() -> host.activity.getString(R.string.toast_playback_no_records).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Garden", text(screen(), R.id.tvSelectChannel));

        pickTenOClockOnDecemberFirst();
        assertTrue(host.waitFor(this::playing, 10000));
        assertEquals("2026-12-01 10:00:00", text(screen(), R.id.record_startTime_port));
        // the first record ends at 10:00:03 and the next one plays on
        assertTrue(host.waitFor(() -> shows(R.id.record_startTime_port, "2026-12-01 10:00:04"), 10000));

        // pause holds the time; resume goes on
        screen().findViewById(R.id.record_play_pause_port).performClick();
        // The shown time is captured once playback is paused; waitFor with a condition that never
        // holds is used as a fixed 1.5 s wait.
        String paused = text(screen(), R.id.record_startTime_port);
        host.waitFor(() -> false, 1500);
        assertEquals(paused, text(screen(), R.id.record_startTime_port));
        screen().findViewById(R.id.record_play_pause_port).performClick();
        // After resume the time must move on within 3 s.
        assertTrue(host.waitFor(() -> !paused.equals(text(screen(), R.id.record_startTime_port)), 3000));
    }

    @Test
    public void aRecordThePlayerCannotOpenStopsWithThePlayError() throws Exception {
        loadCameras();
        host.tapRow(3);
        pickTenOClockOnDecemberFirst();
        assertTrue(host.waitFor(this::playing, 10000));
        // the card loses its records while the first one plays: the next one can't be opened
        synchronized (api) {
            // Replacing the records with an empty array makes the next record the player asks for
            // unavailable while the first is still playing.
            api.device(GARDEN).add("records", new JsonArray());
        }
        assertTrue(host.waitFor(() -> shows(R.id.record_play_msg, host.activity.getString(R.string.video_monitor_play_error)), 10000));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.record_play_msg).getVisibility());
    }

    /** Opens the settings of the camera in the given row, as its edit button does, and waits for them. */
    private NewEditDeviceFragment openSettings(int row, int loadedId, String loaded) throws InterruptedException {
        // The fragment transaction for the edit button only runs on idle; the following wait for
        // loadedId to show loaded marks the camera's answer as arrived.
        host.row(row).findViewById(R.id.bEdit).performClick();
        host.idle();
        assertTrue(host.waitFor(() -> shows(loadedId, loaded), 10000));
        return host.shown(NewEditDeviceFragment.class);
    }

    private void confirm(int button) {
        // Clicks the given button of the most recent alert dialog, then idles so whatever the
        // click posts has run before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.idle();
    }

    private static void tapAsUser(View view) {
        // The view is pressed only for the duration of the click, so the click reads as a finger
        // tap to any listener that checks isPressed().
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    @Test
    public void eachCameraSettingChangesOnTheCameraAndShowsOnReopening() throws Exception {
        loadCameras();
        // Garden opens with its SD card in a normal state and a continuous record plan, so the
        // motion sensitivity row stays hidden.
        openSettings(3, R.id.subSD, "Status: normal - tap to format");
        View root = screen();
        assertTrue(host.waitFor(() -> shows(R.id.tv_sub_record, "Continuous"), 10000));
        assertEquals(View.GONE, root.findViewById(R.id.cellMotionSens).getVisibility());
        assertEquals("Used: 1.5 GB / 29.7 GB", text(root, R.id.usedBytes));

        // rename
        root.findViewById(R.id.rlModifyName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText("Garden gate");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> "Garden gate".equals(api.device(GARDEN).get("name").getAsString()), 10000));
        // frame reverse and status LED
        tapAsUser(root.findViewById(R.id.checkbox_reverse));
        assertTrue(host.waitFor(() -> "reverse".equals(api.device(GARDEN).get("direction").getAsString()), 10000));
        tapAsUser(root.findViewById(R.id.checkboxLedStatus));
        assertTrue(host.waitFor(() -> "off".equals(api.device(GARDEN).get("light").getAsString()), 10000));
        // record plan: motion shows the sensitivity row; a slider step is 20
        root.findViewById(R.id.cellRecordFrame).performClick();
        // Item 1 of the plan list is the motion plan (reopening later shows "On motion"); choosing
        // it shows the sensitivity row and leaves seven rules on the server, the last ending at
        // 00:00:00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.cellMotionSens).getVisibility());
        assertTrue(host.waitFor(() -> "00:00:00".equals(api.device(GARDEN).getAsJsonArray("rules").get(6).getAsJsonObject().get("endTime").getAsString()), 10000));
        assertEquals(7, api.device(GARDEN).getAsJsonArray("rules").size());
        // Measured and laid out at 1080x1920 so the slider has a real width; unlaid out, its width
        // is 0 and the touch below would land nowhere.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Slider slider = root.findViewById(R.id.sliderMotion);
        // x one pixel short of the right edge drives the slider to its top value; the server then
        // holds 100, which reads back as slider value 5 on reopening, 5 × 20.
        float x = slider.getWidth() - 1, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(host.waitFor(() -> api.device(GARDEN).get("sensitive").getAsInt() == 100, 10000));
        // SD format, after its confirmation
        root.findViewById(R.id.cellSD).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The format result arrives as a snackbar on the activity's window, not in the settings
        // view, and leaves usedBytes at 0 on the server.
        assertTrue(host.waitFor(() -> host.activity.findViewById(R.id.snackbar_text) != null
                && "start-recover".equals(text(host.activity.getWindow().getDecorView(), R.id.snackbar_text)), 10000));
        assertEquals(0, api.device(GARDEN).get("usedBytes").getAsInt());
        // restart, after its confirmation
        root.findViewById(R.id.cellMaintenance).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Restart is confirmed by a toast and counted by the server's restarts field, here 1.
        assertTrue(host.waitFor(() -> host.activity.getString(R.string.titRestartDeviceOK).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, api.device(GARDEN).get("restarts").getAsInt());

        host.activity.onBackPressed();
        // The renamed camera keeps row 3, since "Garden gate" still sorts between "door" and the
        // third camera.
        assertTrue(host.waitFor(() -> rows() == 5 && text(host.row(3), R.id.firstLine).equals("Garden gate"), 10000));
        openSettings(3, R.id.tv_sub_record, "On motion");
        root = screen();
        // Every setting changed above is read back from the server on this second load.
        assertTrue(host.waitFor(() -> ((Slider) screen().findViewById(R.id.sliderMotion)).getValue() == 5f, 10000));
        assertTrue(((CheckBox) root.findViewById(R.id.checkbox_reverse)).isChecked());
        assertFalse(((CheckBox) root.findViewById(R.id.checkboxLedStatus)).isChecked());
        assertEquals("Used: 0 B / 29.7 GB", text(root, R.id.usedBytes));
        assertEquals("Garden gate", text(root, R.id.subDeviceName));
    }

    @Test
    public void aCameraWithoutStorageShowsNoErrorAndAMotionPlan() throws Exception {
        loadCameras();
        // Row 2 is the camera with serial 7E1D2C3B4A; it has no SD card, and its settings must
        // load without an error toast.
        openSettings(2, R.id.tv_sub_record, "On motion");
        assertEquals(View.VISIBLE, screen().findViewById(R.id.cellMotionSens).getVisibility());
        // Its slider starts at 4, read from the server's sensitivity.
        assertEquals(4f, ((Slider) screen().findViewById(R.id.sliderMotion)).getValue(), 0);
        assertEquals("Status: -", text(screen(), R.id.subSD));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aRenamedChannelIsSent() throws Exception {
        loadCameras();
        // Row 4 is the camera with channels; its settings hide the SD cell.
        openSettings(4, R.id.tv_sub_serial, "8A7B6C5D4E");
        assertEquals(View.GONE, screen().findViewById(R.id.cellSD).getVisibility());
        screen().findViewById(R.id.channelListRL).performClick();
        host.idle();
        DeviceChannelNamesFragment channels = host.shown(DeviceChannelNamesFragment.class);
        // The adapter's view for position 1 is the row of the second channel.
        View row = channels.getListAdapter().getView(1, null, channels.getListView());
        // the field takes its position as its id
        TextView name = (TextView) ((android.view.ViewGroup) row).getChildAt(1);
        assertEquals("Camera 2", name.getText().toString());
        name.setText("Gate");
        // Losing focus is what sends a channel's new name; no other action is needed.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        // The name lands on channel index 1 of that device on the server.
        assertTrue(host.waitFor(() -> "Gate".equals(api.device("8A7B6C5D4E").getAsJsonArray("channels").get(1).getAsJsonObject().get("channelName").getAsString()), 10000));
    }

    @Test
    public void theFirmwareOnOfferIsInstalledAfterConfirmation() throws Exception {
        loadCameras();
        // tv_device_version2 showing the new-version tip means the server offers a firmware
        // upgrade.
        openSettings(3, R.id.tv_device_version2, host.activity.getString(R.string.lc_demo_device_version_new_tip2));
        screen().findViewById(R.id.cellUpgrade).performClick();
        host.idle();
        // The upgrade screen shows the offered version before anything is sent.
        assertEquals("2.840.0000000.3.R", text(screen(), R.id.tv_device_version));
        screen().findViewById(R.id.tv_upgrade).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> host.activity.getString(R.string.lc_demo_device_update_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Once installed, the server holds the offered version and no longer offers an upgrade.
        assertEquals("2.840.0000000.3.R", api.device(GARDEN).get("version").getAsString());
        assertFalse(api.device(GARDEN).has("upgrade"));
    }

    @Test
    public void anUnboundCameraLeavesTheList() throws Exception {
        loadCameras();
        // Row 2 is the camera 7E1D2C3B4A; after the confirmed unbind it is gone from the server
        // and Garden moves up to row 2.
        host.row(2).findViewById(R.id.bDelete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> rows() == 4, 8000));
        assertEquals(null, api.device("7E1D2C3B4A"));
        assertEquals("Garden", text(host.row(2), R.id.firstLine));
    }

    @Test
    public void theCamerasOfAnAccountOpenTheirRecordings() throws Exception {
        loadCameras();
        Bundle args = new Bundle();
        args.putInt("selectedAccount", 0);
        // Opens the account's camera list directly by page type, with the account index as its
        // argument.
        host.activity.navigate(PageType.ZONE_DEVICE_VIDEO_LIST, args);
        host.idle();
        ZoneDeviceVideoListFragment cameras = host.shown(ZoneDeviceVideoListFragment.class);
        assertEquals("Garden", cameras.getListAdapter().getItem(1));
        // Position 1 of this list is Garden; clicking it opens its playback.
        cameras.getListView().performItemClick(null, 1, 1);
        host.idle();
        assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
        assertEquals("Garden", text(screen(), R.id.tvSelectChannel));
    }

    /** Opens the Garden camera's time settings and waits for its time zone. */
    private void openTimeSettings() throws Exception {
        // Time settings are reached from Garden's settings, which must have loaded first.
        loadCameras();
        openSettings(3, R.id.subSD, "Status: normal - tap to format");
        screen().findViewById(R.id.cellTimeSettings).performClick();
        host.idle();
        // tz38 is the zone the server holds for Garden before any change.
        assertTrue(host.waitFor(() -> shows(R.id.tv_sub_timezone, host.activity.getString(R.string.tz38)), 10000));
    }

    @Test
    public void theTimeZoneAndDstAreSetOnTheCamera() throws Exception {
        openTimeSettings();
        assertTrue(((CheckBox) screen().findViewById(R.id.checkbox_dst)).isChecked());
        assertEquals("Last Sunday March", text(screen(), R.id.tv_timezone_begin_value));

        screen().findViewById(R.id.cellTimeZone).performClick();
        host.idle();
        TimezoneFragment zones = host.shown(TimezoneFragment.class);
        // Position 40 of the zone list is shown as tz40, and the server then stores areaIndex
        // "40".
        zones.getListView().performItemClick(null, 40, 40);
        host.idle();
        assertEquals(host.activity.getString(R.string.tz40), text(screen(), R.id.tv_sub_timezone));
        // Clearing DST here makes the server store an empty beginSunTime; tv_upgrade acts as the
        // send button on this screen.
        screen().findViewById(R.id.checkbox_dst).performClick();
        screen().findViewById(R.id.tv_upgrade).performClick();
        assertTrue(host.waitFor(() -> host.activity.getString(R.string.timezone_successfully).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("40", api.device(GARDEN).get("areaIndex").getAsString());
        assertEquals("1", api.device(GARDEN).get("timeZone").getAsString());
        assertEquals("", api.device(GARDEN).get("beginSunTime").getAsString());
    }

    @Test
    public void aCameraWithNoTimeZoneIsNotSaved() throws Exception {
        loadCameras();
        openSettings(2, R.id.tv_sub_record, "On motion");
        screen().findViewById(R.id.cellTimeSettings).performClick();
        // Waits until the loading dialog has been shown and closed again, i.e. the camera's time
        // settings have answered.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        screen().findViewById(R.id.tv_upgrade).performClick();
        // With no zone set, saving stops at a toast and areaIndex on the server stays empty.
        assertEquals(host.activity.getString(R.string.titTimezoneNotSet), ShadowToast.getTextOfLatestToast());
        assertEquals("", api.device("7E1D2C3B4A").get("areaIndex").getAsString());
    }

    @Test
    public void anAccountHeaderPlaysItsCamerasWithoutDroppingTheAccount() throws Exception {
        loadCameras();
        // Blanking the engine's token first means the check after the tap can only pass if the
        // header tap set the account's token.
        LCDeviceEngine.newInstance().accessToken = "";
        host.tapRow(1);
        assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
        // the account's engine is switched to, not queued for removal
        assertEquals(api.token(), LCDeviceEngine.newInstance().accessToken);
        assertTrue(ConnectTaskFragment.accountStore.selectedAccounts.isEmpty());
        assertEquals("door", text(screen(), R.id.tvSelectChannel));
        screen().findViewById(R.id.llSelectChannel).performClick();
        // Item 3 of the channel dialog is the channel "Camera 2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        host.idle();
        assertEquals("Camera 2", text(screen(), R.id.tvSelectChannel));
    }

    @Test
    public void aNotificationOpensTheRecordingAtItsTime() throws Exception {
        loadCameras();
        Bundle args = new Bundle();
        args.putString("coming_from", "notification");
        // A notification names the device serial, channel index 1 and a time within a record.
        args.putString("video_device_sn", "8A7B6C5D4E");
        args.putInt("channell_id", 1);
        args.putLong("playback_time", utils.TimeUtil.parse("2026-12-01 10:01:00"));
        host.activity.navigate(PageType.VIDEO_LIVE, args);
        host.idle();
        assertEquals("Camera 2", text(screen(), R.id.tvSelectChannel));
        assertTrue(host.waitFor(this::playing, 10000));
        // Playback begins at the start of the record that holds the requested time (10:00:00), not
        // at the requested 10:01:00.
        assertEquals("2026-12-01 10:00:00", text(screen(), R.id.record_startTime_port));
    }

    @Test
    public void aFailedSendKeepsTheDaylightSavingTheUserSet() throws Exception {
        openTimeSettings();
        CheckBox dst = screen().findViewById(R.id.checkbox_dst);
        assertTrue(dst.isChecked());
        // the service can't be reached when the user sends
        ApiClient.openApiHost = "http://127.0.0.1:1";
        screen().findViewById(R.id.tv_upgrade).performClick();
        // The latest dialog closing marks the failed send as finished.
        assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(dst.isChecked());
        // The DST box and its begin row stay as the user set them, not reset by the failure.
        assertTrue(screen().findViewById(R.id.cellDSTBegin).isShown());
    }

    @Test
    public void aTimeAfterEveryRecordPlaysTheLatestOne() throws Exception {
        loadCameras();
        host.tapRow(3);
        // The first pick makes the player hold the three records found from 10:00 before the
        // second pick is made.
        pickTenOClockOnDecemberFirst();
        assertTrue(host.waitFor(this::playing, 10000));
        // from 11:30 the query finds only the record of 11:00 (the earlier query found three)
        pickOnDecemberFirst(11, 30);
        assertTrue(host.waitFor(() -> shows(R.id.record_startTime_port, "2026-12-01 11:00:01"), 10000));
    }

    @Test
    public void aMinuteBackFromTheNextRecordPlaysThePreviousOne() throws Exception {
        synchronized (api) {
            // Two back-to-back records: rec-a runs 09:59:00 to 10:00:03, rec-b from 10:00:03 to
            // 10:02:00.
            api.device(GARDEN).add("records", JsonParser.parseString("["
                    + "{recordId: 'rec-a', channelID: '0', beginTime: '2026-12-01 09:59:00', endTime: '2026-12-01 10:00:03', fileLength: 1, type: 'Motion'},"
                    + "{recordId: 'rec-b', channelID: '0', beginTime: '2026-12-01 10:00:03', endTime: '2026-12-01 10:02:00', fileLength: 1, type: 'Motion'}]"));
        }
        loadCameras();
        host.tapRow(3);
        pickTenOClockOnDecemberFirst();
        // the first record ends at 10:00:03 and the next one plays on
        assertTrue(host.waitFor(() -> shows(R.id.record_startTime_port, "2026-12-01 10:00:04"), 10000));
        // One minute back from 10:00:04 is 09:59:04, inside rec-a; the expected 09:59:07 is three
        // seconds past that point.
        screen().findViewById(R.id.record_play_1minus_port).performClick();
        assertTrue(host.waitFor(() -> shows(R.id.record_startTime_port, "2026-12-01 09:59:07"), 10000));
    }

    @Test
    public void aDateForACameraWithoutChannelsQueriesNothing() throws Exception {
        synchronized (api) {
            // Every camera loses its channels, so a picked time has no channel to query records
            // for.
            for (String camera : new String[]{GARDEN, "7E1D2C3B4A", "8A7B6C5D4E"}) api.device(camera).add("channels", new JsonArray());
        }
        loadCameras();
        host.tapRow(3);
        assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
        pickTenOClockOnDecemberFirst();
        host.idle();
        // Even with no query, the picked date and time show in day/month/year hour:minute form.
        assertEquals("01/12/2026 10:00", text(screen(), R.id.record_selectdate_port));
    }

    @Test
    public void theMotionSliderOfACameraWithoutAlarmParametersSendsNothing() throws Exception {
        synchronized (api) {
            // Without its sensitivity field, this camera has no alarm parameters for the slider to
            // change.
            api.device("7E1D2C3B4A").remove("sensitive");
        }
        loadCameras();
        openSettings(2, R.id.tv_sub_record, "On motion");
        View root = screen();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Slider slider = root.findViewById(R.id.sliderMotion);
        float x = slider.getWidth() - 1, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // A fixed 1 s wait, since the check is that nothing arrives.
        host.waitFor(() -> false, 1000);
        assertFalse(api.device("7E1D2C3B4A").has("sensitive"));
    }

    @Test
    public void answersArrivingAfterTheSettingsWereLeftAreDropped() throws Exception {
        loadCameras();
        // the status, storage and record plan come after the user left
        synchronized (api) {
            host.row(3).findViewById(R.id.bEdit).performClick();
            host.idle();
            host.activity.onBackPressed();
            host.idle();
        }
        host.waitFor(() -> false, 2000);
        // so do the restart and the SD format confirmed just before leaving
        openSettings(3, R.id.subSD, "Status: normal - tap to format");
        synchronized (api) {
            screen().findViewById(R.id.cellMaintenance).performClick();
            confirm(DialogInterface.BUTTON_POSITIVE);
            screen().findViewById(R.id.cellSD).performClick();
            confirm(DialogInterface.BUTTON_POSITIVE);
            host.activity.onBackPressed();
            host.idle();
        }
        // The restart and format requests still reach the server, but their late answers must
        // leave the list with its five rows.
        assertTrue(host.waitFor(() -> api.device(GARDEN).has("restarts") && api.device(GARDEN).get("usedBytes").getAsInt() == 0, 10000));
        host.waitFor(() -> false, 1000);
        assertEquals(5, rows());
    }
}
