/*
 * Drives the home pager and its Commands page through a Host connected to a StandInPanel loaded
 * from a JSON stub, and checks both what the screens show and the panel's own JSON state. Before
 * each test connect() builds a fresh panel and host; after it both are closed. Helpers tap views
 * or list rows, wait until a screen of the expected class is shown, press the positive button of
 * the latest dialog, and read panel items under a lock on panel.state. Some tests edit
 * ConnectTaskFragment's static imageMessage before opening a page, so that page is built from the
 * altered data.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInPanel;

/** The home page's and Commands page's jobs, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Rebuilt for each test by connect(), so no screen state carries from one test to the next.
     */
    private Host host;
    /**
     * Holds the JSON state that the assertions read through item(), panelHas() and memAlarms().
     */
    private StandInPanel panel;

    @Before
    public void connect() throws Exception {
        // Each test gets its own panel, so commands sent by one test never show up in another
        // test's panel state.
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        host = Host.connectedTo(panel);
    }

    @After
    public void tearDown() throws Exception {
        // The host is closed before the panel it is connected to.
        host.close();
        panel.close();
    }

    /** Taps a view of the visible page and waits for the screen it opens. */
    private <T> T open(int id, Class<T> screen) throws InterruptedException {
        // The tap goes to whatever view has this id in the activity, so the page that holds it
        // must already be the one shown.
        host.activity.findViewById(id).performClick();
        // Waiting on any shown object, not on screen itself, keeps host.shown from being asked for
        // a class that is not there yet; the assertion fails if the wait ends first.
        assertTrue(host.waitFor(() -> screen.isInstance(host.shown(Object.class)), 5000));
        return host.shown(screen);
    }

    /** Opens an entry of the home pager's Commands page. */
    private <T> T command(int id, Class<T> screen) throws InterruptedException {
        // Item 1 of the home pager is the Commands page, and it must be idled into place before
        // open() looks up an entry's id.
        host.shown(MainPagerFragment.class).getViewPager().setCurrentItem(1);
        host.idle();
        return open(id, screen);
    }

    private ListView list() {
        // Whatever ListFragment is shown at the moment, so it follows the test from one list
        // screen to the next.
        return host.shown(ListFragment.class).getListView();
    }

    /** The row on screen at position, after the list has laid itself out. */
    private View row(int position) throws InterruptedException {
        // A row counts only once it is laid out as a child, so row 1 waits for at least two
        // children; positions are on-screen children, not adapter entries.
        assertTrue(host.waitFor(() -> list().getChildCount() > position, 5000));
        return list().getChildAt(position);
    }

    private String rowText(int position, int id) throws InterruptedException {
        // Goes through row(), so it waits for the row before reading its text.
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The text of a view in the row on screen at position, or null while the list has no such row. */
    private String text(int position, int id) {
        // Does not wait and returns null for a missing row, so it can be used inside waitFor
        // conditions where a row that is not yet laid out must not end the test.
        View row = list().getChildAt(position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) throws InterruptedException {
        // The position is passed both as the item position and as its id; the idle afterwards lets
        // the click's work run.
        list().performItemClick(row(position), position, position);
        host.idle();
    }

    private void confirm() {
        // The latest dialog can be a framework AlertDialog or an AndroidX one, and each type
        // exposes its buttons through its own class, hence the two casts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets the work started by the positive button run before the test goes on.
        host.idle();
    }

    /**
     * Matches on each entry's own "index" field, not its array position, so item("partitions", 2)
     * is the partition whose index is 2; returns null when none matches.
     */
    private JsonObject item(String list, int index) {
        // Lock on the panel's state object while walking one of its arrays.
        synchronized (panel.state) {
            for (com.google.gson.JsonElement e : panel.state.getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("index").getAsInt() == index) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Compares as strings, so a stored number 1 and a stored string "1" both match "1"; the lock
     * taken again inside item() is reentrant.
     */
    private boolean panelHas(String list, int index, String field, String value) {
        synchronized (panel.state) {
            JsonObject item = item(list, index);
            return item.has(field) && item.get(field).getAsString().equals(value);
        }
    }

    /**
     * Counts the entries in the partition's mem_alarm_list, so 0 means its alarm memory is empty.
     */
    private int memAlarms(int area) {
        synchronized (panel.state) {
            return item("partitions", area).getAsJsonArray("mem_alarm_list").size();
        }
    }

    /** Selects the Garage area (open zone) and arms it: the panel holds it back for forcing. */
    private ForceInsFragment armGarage() throws InterruptedException {
        // Selects area 2, whose zone is open in the stub, so arming it brings up the forcing
        // screen.
        host.activity.findViewById(R.id.idArea2).performClick();
        // Runs the main looper for 150 ms of its clock so the selection has been handled before
        // pendingIndex is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(2, ConnectTaskFragment.pendingIndex);
        // Arms the selected area; the screen that comes next must be ForceInsFragment for area 2,
        // with the open zone as its first row.
        host.activity.findViewById(R.id.homeArmAll).performClick();
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof ForceInsFragment, 5000));
        ForceInsFragment force = host.shown(ForceInsFragment.class);
        assertEquals(2, force.area);
        assertEquals("Garage door open", rowText(0, R.id.anom_tv));
        return force;
    }

    @Test
    public void forcingTheArmingArmsTheAreaWithOpenZones() throws Exception {
        armGarage();
        // Before forcing, the panel still holds partition 2 disarmed.
        assertTrue(panelHas("partitions", 2, "armed", "dis"));
        // Forcing must move partition 2 from "dis" to "tot", go back to the home pager and show
        // the homeArmedTot label there.
        host.activity.findViewById(R.id.forceInsButt).performClick();
        assertTrue(host.waitFor(() -> panelHas("partitions", 2, "armed", "tot"), 5000));
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 5000));
        assertEquals(host.activity.getString(R.string.homeArmedTot), ((TextView) host.activity.findViewById(R.id.homeArmed)).getText().toString());
    }

    @Test
    public void anArmingNotForcedInTimeGoesBackAndStaysHeldBack() throws Exception {
        armGarage();
        // Moves the looper clock one second past StandInPanel.FORCE_WAIT, so the forcing window
        // has run out without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(StandInPanel.FORCE_WAIT + 1));
        assertEquals(host.activity.getString(R.string.forceTimeOut), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 5000));
        // The timeout toast and the return home must leave the partition disarmed on the panel.
        assertTrue(panelHas("partitions", 2, "armed", "dis"));
    }

    @Test
    public void alarmedZonesListsThePanelsInfos() throws Exception {
        // The alarmed-zone list is filled from the panel's infos, and the Garage open zone is its
        // first row.
        open(R.id.homeAlarmList, InfoAlarmedZoneFragment.class);
        assertEquals("Garage door open", rowText(0, R.id.info_tv));
    }

    @Test
    public void anomaliesListsThePanelsAnomalies() throws Exception {
        open(R.id.homeException, AnomaliesFragment.class);
        // The first anomaly row comes from the panel's anomaly list.
        assertEquals("Keypad 1 tamper", rowText(0, R.id.anom_tv));
    }

    @Test
    public void anAreaListedAfterOneWithoutAccessOpensItsOwnMemory() throws Exception {
        // With no access on the first partition, that partition is left out, so House moves up to
        // row 0 and tapping row 0 must still open House's own alarm memory.
        ConnectTaskFragment.imageMessage.partitions.get(0).access = 0;
        open(R.id.homeAreeMemAl, MemAlarmListFragment.class);
        assertEquals("House", rowText(0, R.id.mem_alarm_area));
        tapRow(0);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MemAlarmAreaFragment, 5000));
        assertEquals("12/12 21:40 Front door alarm", rowText(0, R.id.mem_al_area_item));
    }

    @Test
    public void deletingTheAlarmMemoryClearsItOnThePanelAndThePage() throws Exception {
        // Without any change House is row 1, the partition whose index is 1, and its icon is
        // visible because it holds alarm memory.
        open(R.id.homeAreeMemAl, MemAlarmListFragment.class);
        assertEquals("House", rowText(1, R.id.mem_alarm_area));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_mem_alarm_area).getVisibility());
        tapRow(1);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MemAlarmAreaFragment, 5000));
        assertEquals("12/12 21:40 Front door alarm", rowText(0, R.id.mem_al_area_item));
        // Deleting must empty House's mem_alarm_list on the panel and leave the page's adapter
        // with no rows.
        host.activity.findViewById(R.id.cancMemAl).performClick();
        assertTrue(host.waitFor(() -> memAlarms(1) == 0, 5000));
        assertTrue(host.waitFor(() -> list().getAdapter().getCount() == 0, 5000));
    }

    @Test
    public void scenariosStartCountDownAbortAndStartFromTheBookmarkBar() throws Exception {
        // The Night scenario, the panel's scenario with index 1, is row 0.
        command(R.id.cmd_scenarios, ScenariosListFragment.class);
        assertEquals("Night", rowText(0, R.id.sce_text_view));
        // Bookmarks the scenario so the home page's bookmark bar shows it later in this test.
        row(0).findViewById(R.id.btn_sce_prefer).performClick();
        tapRow(0);
        // A tap starts the scenario: the panel sets its status to "1" and the row swaps its name
        // for the running message.
        assertTrue(host.waitFor(() -> panelHas("scenarios", 1, "status", "1"), 5000));
        String running = host.activity.getString(R.string.msgRunningScenario);
        assertTrue(host.waitFor(() -> running.equals(text(0, R.id.sce_text_view)), 5000));
        // The count may or may not have ticked once since the start, hence the two accepted
        // values; the text is passed as the message so a failure shows it.
        assertTrue(text(0, R.id.sce_count_text_view), text(0, R.id.sce_count_text_view).matches("1:00|0:59"));
        // Ten seconds of looper clock must leave the countdown reading in the fifties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(0, R.id.sce_count_text_view).startsWith("0:5"));

        // a tap on the running scenario asks, then aborts it
        tapRow(0);
        // The tap on a running scenario opens a confirmation, and only its positive button aborts,
        // setting the panel status back to "0".
        confirm();
        assertTrue(host.waitFor(() -> panelHas("scenarios", 1, "status", "0"), 5000));
        assertTrue(host.waitFor(() -> "Night".equals(text(0, R.id.sce_text_view)), 5000));

        // the home page's bookmark bar starts it again
        host.activity.onBackPressed();
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 5000));
        // The bookmark view is found by its tag, which is the scenario object itself from
        // imageMessage.
        TextView bookmark = host.activity.findViewById(R.id.scenarios_bar).findViewWithTag(ConnectTaskFragment.imageMessage.scenarios.get(0));
        assertEquals("Night", bookmark.getText().toString());
        bookmark.performClick();
        assertTrue(host.waitFor(() -> panelHas("scenarios", 1, "status", "1"), 5000));
    }

    @Test
    public void aProgrammedEventStartsWithItsWaitDialog() throws Exception {
        // The programmed event "Open gate" is row 0 and has index 1 on the panel.
        command(R.id.cmd_eve_prog, EvProgListFragment.class);
        assertEquals("Open gate", rowText(0, R.id.out_text_view));
        // No idle follows this click, unlike tapRow, so the latest dialog is read straight after
        // it.
        list().performItemClick(row(0), 0, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotNull(wait);
        assertTrue(host.waitFor(() -> panelHas("prog_events", 1, "status", "1"), 5000));
        // The wait dialog must close once the panel has set the event's status to "1".
        assertTrue(host.waitFor(() -> !wait.isShowing(), 5000));
    }

    @Test
    public void anOutputSwitchesOnAndARefusedOneStaysAsItWas() throws Exception {
        command(R.id.cmd_outputs, OutputListFragment.class);
        assertEquals("Garden lights", rowText(0, R.id.out_text_view));
        // Switching Garden lights on must reach both the panel's output 1 and the app's copy in
        // imageMessage.
        tapRow(0);
        assertTrue(host.waitFor(() -> panelHas("outputs", 1, "status", "1"), 5000));
        assertTrue(host.waitFor(() -> ConnectTaskFragment.imageMessage.outputs.get(0).status == 1, 5000));

        // the panel refuses the output that is not enabled for commands
        tapRow(1);
        // The refusal toast is formatted with "1" as its argument, and the panel's output 2 keeps
        // status "0".
        String refused = host.activity.getString(R.string.commandRefused, "1");
        assertTrue(host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(panelHas("outputs", 2, "status", "0"));
    }

    @Test
    public void aMotorRowOpensItsButtonsThatMoveTheShutter() throws Exception {
        command(R.id.cmd_motors, MotorListFragment.class);
        assertEquals("Living room shutter", rowText(0, R.id.out_text_view));
        // Tapping a motor row opens its buttons inside the row, and each button sets a different
        // status on the panel.
        tapRow(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.motor_buttons_ll).getVisibility());
        // Open sets the shutter's status to "1"; partial open then sets it to "2".
        row(0).findViewById(R.id.mot_butt_open).performClick();
        assertTrue(host.waitFor(() -> panelHas("motors", 1, "status", "1"), 5000));
        row(0).findViewById(R.id.mot_butt_open_partial).performClick();
        assertTrue(host.waitFor(() -> panelHas("motors", 1, "status", "2"), 5000));
    }

    @Test
    public void aSmokeGeneratorStartsAfterTheConfirmation() throws Exception {
        command(R.id.cmd_smoke, SmokeGenListFragment.class);
        assertEquals("Hall smoke generator", rowText(0, R.id.out_text_view));
        // The smoke generator starts only after the confirmation; the tap alone sends nothing.
        tapRow(0);
        confirm();
        assertTrue(host.waitFor(() -> panelHas("smoke_dev", 1, "status", "1"), 5000));
    }

    @Test
    public void quickActionsOfferTheSmokeGeneratorsAndTheAlertScenarios() throws Exception {
        command(R.id.cmd_scenarios, ScenariosListFragment.class);
        // Marking Night as an alert raises the activity's alert count to 1, which adds it to the
        // quick actions.
        row(0).findViewById(R.id.btn_sce_alert_prefer).performClick();
        assertEquals(1, host.activity.getAlertCount());
        host.activity.onBackPressed();
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 5000));

        // Quick actions list the smoke generators first and the alert scenarios after them, so
        // Night is row 1.
        open(R.id.homeManageId, QuickActionFragment.class);
        assertEquals("Hall smoke generator", rowText(0, R.id.anom_tv));
        assertEquals("Night", rowText(1, R.id.anom_tv));
        tapRow(1);
        // Starting a scenario from the quick actions also needs the confirmation.
        confirm();
        assertTrue(host.waitFor(() -> panelHas("scenarios", 1, "status", "1"), 5000));
    }

    @Test
    public void quickActionsAreOfferedOnlyWithSmokeGeneratorsOrAlerts() throws Exception {
        MainPagerFragment home = host.shown(MainPagerFragment.class);
        View quick = host.activity.findViewById(R.id.homeManageId);
        // With the smoke generators cleared, the alerts alone decide whether the quick-action view
        // is shown.
        ConnectTaskFragment.imageMessage.smokeDev.clear();
        home.setAlertEnabled(com.syvoria.proto.PanelConfig.ObjectType.EVPROG, 1, true);
        // updateArmButtons with a null first argument recomputes the alert count and the view's
        // visibility from the current data.
        home.updateArmButtons(null, ConnectTaskFragment.pendingIndex);
        assertEquals(1, host.activity.getAlertCount());
        assertEquals(View.VISIBLE, quick.getVisibility());

        home.setAlertEnabled(com.syvoria.proto.PanelConfig.ObjectType.EVPROG, 1, false);
        home.updateArmButtons(null, ConnectTaskFragment.pendingIndex);
        // Once the one alert is disabled, the count is 0 and the quick-action view is GONE.
        assertEquals(0, host.activity.getAlertCount());
        assertEquals(View.GONE, quick.getVisibility());
    }

    @Test
    public void anOutputListedAfterOneWithoutStatusSwitchesItself() throws Exception {
        // An output with a null status is left out of the list, so Siren moves up to row 0.
        ConnectTaskFragment.imageMessage.outputs.get(0).status = null;
        command(R.id.cmd_outputs, OutputListFragment.class);
        assertEquals("Siren", rowText(0, R.id.out_text_view));
        // Tapping row 0 must command Siren, which the panel refuses; the panel's output 1, Garden
        // lights, must stay at "0".
        tapRow(0);
        String refused = host.activity.getString(R.string.commandRefused, "1");
        assertTrue(host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(panelHas("outputs", 1, "status", "0"));
    }

    @Test
    public void executedAndCancelledScenariosShowTheirResult() throws Exception {
        // Status 2 shows the executed message in the row's result view.
        ConnectTaskFragment.imageMessage.scenarios.get(0).status = 2;
        command(R.id.cmd_scenarios, ScenariosListFragment.class);
        assertEquals("Night", rowText(0, R.id.sce_text_view));
        assertEquals(host.activity.getString(R.string.msgExecutedScenario), rowText(0, R.id.sce_result_view));
        // Status 3 shows the cancelled message; building a fresh row through getView with no view
        // to reuse reads the changed status without waiting for the list to redraw.
        ConnectTaskFragment.imageMessage.scenarios.get(0).status = 3;
        ListView list = list();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Night", ((TextView) row.findViewById(R.id.sce_text_view)).getText().toString());
        assertEquals(host.activity.getString(R.string.msgCancelledScenario), ((TextView) row.findViewById(R.id.sce_result_view)).getText().toString());
    }
}
