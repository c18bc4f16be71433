/*
 * Drives the panel configuration screens end to end. Each test builds a StandInPanel from a JSON
 * data file, sometimes edits its state first, then connects MainActivity to it through Host and
 * opens the configuration menu. Taps, dialog entries and checkbox presses go through the real
 * views. Writes reach the panel off the main thread, so checks on panel.state or on redrawn text
 * poll with await until they hold or five seconds pass. tearDown closes whatever host and panel
 * the test got as far as making, whichever assertion failed.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;


import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInPanel;

/** The panel's configuration screens, through MainActivity against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelConfigTest {
    /**
     * Set only in connectAndOpenSystem; it stays null when a test fails before connecting, which
     * tearDown checks.
     */
    private Host host;
    /**
     * The panel whose JSON state the tests read and change directly; every test builds its own.
     */
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        // Host first, then panel, each only if it was made.
        if (host != null) host.close();
        if (panel != null) panel.close();
    }

    /** Connects to the stand-in panel of the data file and opens the configuration menu. */
    private void openSystem(String dataFile) throws Exception {
        // A fresh panel with its state left exactly as loaded from the file.
        panel = new StandInPanel(dataFile, 0);
        connectAndOpenSystem();
    }

    /** The same, logged in as an administrator whose no_cfg is the one given. */
    private void openSystemAs(int noCfg) throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // The first user gets the given no_cfg before the app connects, so the app reads it in
        // with the rest of the state.
        panel.state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("no_cfg", noCfg);
        connectAndOpenSystem();
    }

    private void connectAndOpenSystem() throws Exception {
        // Returns only once the home page shows, so the menu below is prepared for that page.
        host = Host.connectedTo(panel);
        // menuItem asserts the entry is visible in the prepared menu, so a hidden configuration
        // entry fails here rather than at the next check.
        host.menuItem(R.id.action_config);
        assertTrue(host.shown(Object.class) instanceof SystemFragment);
    }

    /** Taps the row at position of the list shown. */
    private void tapListRow(int position) {
        // ListFragment covers every list screen here, so one helper serves partitions, users,
        // zones, RF devices and expansions.
        ListView list = host.shown(ListFragment.class).getListView();
        // The row is bound through the adapter as the list would bind it, and its position is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.idle();
    }

    /** Ticks or clears a checkbox with a finger. */
    private void press(int id) {
        CheckBox box = host.activity.findViewById(id);
        // The pressed state brackets the click, so the box reports pressed while its change is
        // delivered, as under a real touch.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        host.idle();
    }

    private AlertDialog dialog() {
        // Robolectric keeps the most recently shown AlertDialog; after a tap that opened none,
        // this is still the earlier one, which the no-configure test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the value into the edit dialog of the latest tap and confirms it. */
    private EditText enter(String value) {
        AlertDialog dialog = dialog();
        // The edit dialog's view is the EditText itself; the cast fails if the tap opened another
        // kind of dialog.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The input is returned so a test can read an error set on it when the dialog refuses the
        // value and stays open.
        return input;
    }

    private int stateInt(String list, int position, String field) {
        // Reads the panel's own state, not the app's view, to prove a write arrived; a missing
        // list, entry or field throws.
        return panel.state.getAsJsonArray(list).get(position).getAsJsonObject().get(field).getAsInt();
    }

    private String stateText(String list, int position, String field) {
        return panel.state.getAsJsonArray(list).get(position).getAsJsonObject().get(field).getAsString();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Half the connect wait; the condition is checked on the test thread between turns of the
        // looper.
        assertTrue(host.waitFor(condition, 5000));
    }

    @Test
    public void theConfigurationOpensFromTheHomePageToTheControlPanelMenu() throws Exception {
        openSystem("stubs/panel/panel.json");
        // On panel.json the RS485 entry of the configuration menu shows; the protocol-10 test
        // checks it hidden.
        assertTrue(host.visible(R.id.ll_sys_RS485_devices));
        host.tap(R.id.sys_panel);
        assertTrue(host.shown(Object.class) instanceof ControlPanelFragment);
        assertEquals("Model: unica", host.text(R.id.tvModel));
        assertEquals("Firmware: 2.10", host.text(R.id.tvFirmWare));
        assertTrue(host.visible(R.id.ll_panelPartitions));
        assertTrue(host.visible(R.id.ll_panelUsers));
    }

    @Test
    public void aPartitionsNameAndTimesAreWrittenToThePanel() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelPartitions);
        // Row 1 is Garage, yet its state entry is partitions index 2: list rows and state indices
        // differ by one here, as row 0 House is index 1 in the next test.
        assertEquals(2, host.shown(PartitionsFragment.class).getListView().getCount());
        tapListRow(1);
        assertEquals("Garage", host.text(R.id.subTvPartName));
        host.tap(R.id.rlPartNme);
        enter("Cellar");
        host.tap(R.id.rlTimeIn);
        enter("45");
        // Waits for both the panel state and the redrawn text, since the write and its answer
        // arrive asynchronously; the name, sent first, is then checked both ways.
        await(() -> stateInt("partitions", 2, "time_in") == 45 && "45".equals(host.text(R.id.subTvTimeIn)));
        assertEquals("Cellar", stateText("partitions", 2, "desc"));
        assertEquals("Cellar", host.text(R.id.subTvPartName));
    }

    @Test
    public void aValueOutOfRangeOrAnEmptyNameIsRefusedInTheDialog() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelPartitions);
        tapListRow(0);
        host.tap(R.id.rlTimeOut);
        AlertDialog edit = dialog();
        // 4001 is refused: the same dialog stays open with an error on the field, while 4000 then
        // closes it.
        EditText input = enter("4001");
        assertTrue(edit.isShowing());
        assertNotNull(input.getError());
        enter("4000");
        assertFalse(edit.isShowing());
        host.tap(R.id.rlPartNme);
        // An empty name is refused likewise, so desc stays House while time_out reaches 4000.
        input = enter("");
        assertNotNull(input.getError());
        await(() -> stateInt("partitions", 1, "time_out") == 4000);
        assertEquals("House", stateText("partitions", 1, "desc"));
    }

    /** Opens the second user's page (Anna) through the control panel menu. */
    private void openSecondUser() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelUsers);
        // Row 1 is bound without a parent just to read its name, so the test fails here if the
        // users come in another order.
        assertEquals("Anna", ((TextView) host.shown(ListFragment.class).getListView().getAdapter()
                .getView(1, null, null).findViewById(R.id.user_name_subtv)).getText().toString());
        tapListRow(1);
        assertTrue(host.shown(Object.class) instanceof SessionFragment);
    }

    @Test
    public void aUserIsDisabledRenamedGivenACodeStatusATagAndPartitions() throws Exception {
        openSecondUser();
        press(R.id.cbUserEnabled);
        // Unticking must reach the panel as enabled 0 and leave the box unticked once the answer
        // is drawn.
        await(() -> stateInt("users", 1, "enabled") == 0 && !((CheckBox) host.activity.findViewById(R.id.cbUserEnabled)).isChecked());
        host.tap(R.id.llUtilSetUser);
        enter("Annie");
        await(() -> "Annie".equals(host.text(R.id.subTvUser)));
        host.tap(R.id.llKeyCodeDelete);
        // Confirms the delete; padcode in the panel's state becomes none and the status line ends
        // in not set.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> host.text(R.id.tvPadCodeStatus).endsWith("not set"));
        assertEquals("none", stateText("users", 1, "padcode"));

        // the tag is learnt while the panel's dialog waits for it
        host.tap(R.id.llTagRegister);
        assertTrue(dialog().isShowing());
        // present is called only once the panel reports learning; the status must then read
        // registered with the waiting dialog gone.
        await(panel::learning);
        panel.present();
        await(() -> "Status: registered".equals(host.text(R.id.tvTagStatus)));
        assertFalse(dialog().isShowing());

        host.tap(R.id.rlUserPartitions);
        ListView choices = dialog().getListView();
        // Ticks row 1's checkbox in the partitions dialog; after OK the user holds two partitions,
        // drawn as House, Garage.
        choices.getAdapter().getView(1, null, choices).findViewById(R.id.chkbox).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "House, Garage".equals(host.text(R.id.subTvUserPartitions)));
        assertEquals(2, panel.state.getAsJsonArray("users").get(1).getAsJsonObject().getAsJsonArray("partitions_list").size());
    }

    @Test
    public void aRemoteControlLearnTheUserCancelsLeavesItUnregistered() throws Exception {
        openSecondUser();
        // a plain wait first (a configuration write, until its answer), then the learn's own dialog
        press(R.id.cbUserArmer);
        // A closed dialog means the armer write has had its answer, so the next latest dialog is
        // the learn's own.
        await(() -> stateInt("users", 1, "armer") == 1 && !dialog().isShowing());
        host.tap(R.id.llRadioComAdd);
        // the learn dialog that shows: its text and its Cancel
        View learn = dialog().getWindow().getDecorView();
        ArrayList<View> text = new ArrayList<>();
        // Finds the learn text among the dialog's views by its string and checks it is on screen,
        // not merely present.
        learn.findViewsWithText(text, host.activity.getString(R.string.util_rc_add_box), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text.get(0).isShown());
        await(panel::learning);
        // button2 is an AlertDialog's negative button, here the learn's Cancel.
        View cancel = learn.findViewById(android.R.id.button2);
        assertTrue(cancel.isShown());
        cancel.performClick();
        // Once Cancel stops the learn, present registers nothing: rc_status stays 0 and the status
        // ends in not registered.
        await(() -> !panel.learning());
        panel.present();
        assertEquals(0, stateInt("users", 1, "rc_status"));
        assertTrue(host.text(R.id.tvRcStatus).endsWith("not registered"));
    }

    @Test
    public void aUserThatMayNotConfigureChangesNoCode() throws Exception {
        panel = null;
        // With no_cfg 1 on the logged-in administrator, the edit taps below must open no dialog.
        openSystemAs(1);
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelPartitions);
        tapListRow(0);
        // The latest dialog before the taps; if the name and code-delete taps open none, the
        // latest stays this same object.
        AlertDialog shown = dialog();
        host.tap(R.id.rlPartNme);
        assertSame(shown, dialog());
        // Two back presses go from the partition page to the control panel menu.
        host.activity.onBackPressed();
        host.activity.onBackPressed();
        host.tap(R.id.panelUsers);
        tapListRow(1);
        host.tap(R.id.llKeyCodeDelete);
        assertSame(shown, dialog());
    }

    /** Picks the row at position in the single-choice dialog of the latest tap. */
    private void pick(int position) {
        ListView choices = dialog().getListView();
        // Single-choice rows are clicked through the list itself, while the multi-choice dialogs
        // here click a row's chkbox view.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        host.idle();
    }

    @Test
    public void aZoneIsRenamedGivenAFunctionAndADelayAndBypassed() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_zones);
        tapListRow(0);
        assertEquals("Front door", host.text(R.id.subTvZoneName));
        host.tap(R.id.rlZoneName);
        enter("Porch");
        await(() -> "Porch".equals(host.text(R.id.subTvZoneName)));
        host.tap(R.id.rlZoneFunc);
        pick(1);
        // Choice 1 of the function list is stored as fire and drawn as Fire.
        await(() -> "fire".equals(stateText("zones", 0, "func")) && "Fire".equals(host.text(R.id.subTvZoneFunc)));
        host.tap(R.id.rlZoneDelay);
        pick(3);
        // Choice 3 of the delay list writes delay 1000 to the panel.
        await(() -> stateInt("zones", 0, "delay") == 1000);
        press(R.id.cbZoneEnabled);
        await(() -> stateInt("zones", 0, "enabled") == 0 && !((CheckBox) host.activity.findViewById(R.id.cbZoneEnabled)).isChecked());
        assertEquals("Porch", stateText("zones", 0, "desc"));

        // a zone keeps at least one partition
        host.tap(R.id.rlAssignedPartitions);
        ListView choices = dialog().getListView();
        // Unticking row 0 would leave the zone no partition; OK then shows the at_least_partition
        // toast and the state keeps its single partition.
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.chkbox).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.at_least_partition), ShadowToast.getTextOfLatestToast());
        assertEquals(1, panel.state.getAsJsonArray("zones").get(0).getAsJsonObject().getAsJsonArray("partitions_list").size());
    }

    @Test
    public void anRfDeviceIsTestedGuardedBypassedAndARepeaterLearnsAndForgets() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_rf_devices);
        // panel.json holds three RF devices.
        assertEquals(3, host.shown(RfListFragment.class).getListView().getCount());
        tapListRow(0);
        host.tap(R.id.rlSignalTest);
        // The test ends on the fourth signal text, and by then testRunning on the detail page must
        // be false.
        await(() -> host.activity.getString(R.string.signal_test4).equals(host.text(R.id.subtvSignalTest)));
        assertFalse(host.shown(ZoneDetailFragment.class).testRunning);
        press(R.id.cbAntiRem);
        await(() -> stateInt("rf_dev", 0, "antirem") == 1);
        press(R.id.cbZoneEnabled);
        await(() -> stateInt("rf_dev", 0, "enabled") == 0);

        host.activity.onBackPressed();
        // Back to the RF list; idling lets the pop finish before row 1 is tapped.
        host.idle();
        tapListRow(1);
        // Row 1 is a repeater with no devices, drawn as a dash; adding gains Hall camera and
        // removing empties rep_dev_list in the panel.
        assertEquals("-", host.text(R.id.subtvRepDevices));
        host.tap(R.id.repAdd);
        await(() -> "Hall camera".equals(host.text(R.id.subtvRepDevices)));
        host.tap(R.id.repRemove);
        await(() -> "-".equals(host.text(R.id.subtvRepDevices)));
        assertEquals(0, panel.state.getAsJsonArray("rf_dev").get(1).getAsJsonObject().getAsJsonArray("rep_dev_list").size());
    }

    @Test
    public void busExpansionsAreRenamedDisabledAndShownInPartitions() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_RS485_devices);
        tapListRow(0);
        // The position line starts with the first input and the zone on it, Front door.
        assertTrue(host.text(R.id.subTvExpPosition).startsWith("Input 1 - Front door"));
        host.tap(R.id.rlZoneName);
        enter("Cellar board");
        await(() -> "Cellar board".equals(stateText("rs485", 0, "desc")));
        press(R.id.cbZoneEnabled);
        await(() -> stateInt("rs485", 0, "enabled") == 0);

        host.activity.onBackPressed();
        // Two back presses reach the configuration menu, whose HS485 entry opens the other bus
        // list.
        host.activity.onBackPressed();
        host.tap(R.id.sys_HS485_devices);
        tapListRow(0);
        host.tap(R.id.rlVisPart);
        ListView choices = dialog().getListView();
        choices.getAdapter().getView(1, null, choices).findViewById(R.id.chkbox).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "House".equals(host.text(R.id.subTvVisPart)));
        // Ticking row 1 leaves one visible partition, drawn as House.
        assertEquals(1, panel.state.getAsJsonArray("hs485").get(0).getAsJsonObject().getAsJsonArray("visible_partitions").size());
    }

    @Test
    public void onProtocol10TheMenusHideWhatThePanelLacksAndTheOwnCodeIsReset() throws Exception {
        // panel10.json hides both bus entries, then the firmware line and the partitions entry of
        // the control panel menu.
        openSystem("stubs/panel/panel10.json");
        assertFalse(host.visible(R.id.ll_sys_RS485_devices));
        assertFalse(host.visible(R.id.ll_sys_HS485_devices));
        host.tap(R.id.sys_panel);
        assertFalse(host.visible(R.id.llFirmWare));
        assertFalse(host.visible(R.id.ll_panelPartitions));
        host.tap(R.id.panelUsers);
        // On this panel row 0 of the users list is labelled with the currentUser string.
        assertEquals(host.activity.getString(R.string.currentUser), ((TextView) host.shown(ListFragment.class).getListView()
                .getAdapter().getView(0, null, null).findViewById(R.id.user_name_tv)).getText().toString());
        tapListRow(0);
        // The name row is hidden on this user's page; the default-code action then sets padcode to
        // default in the panel.
        assertFalse(host.visible(R.id.llUtilSetUser));
        host.tap(R.id.llKeyCodeDeafult);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "default".equals(stateText("users", 0, "padcode")));
    }

    @Test
    public void aZoneWithoutAnOpenStateShowsNoStatusInARecycledRow() throws Exception {
        openSystem("stubs/panel/panel.json");
        // Clears open for zone 1 in the static ConnectTaskFragment.imageMessage, not in the
        // panel's state, before the zones list opens.
        ConnectTaskFragment.imageMessage.zones.get(1).open = null;
        host.tap(R.id.sys_zones);
        ListView list = host.shown(ZonesFragment.class).getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(host.activity.getString(R.string.status_ok), ((TextView) row.findViewById(R.id.zoneStatus)).getText().toString());
        // Binding row 1 into row 0's view recycles it: a zone with a null open must clear the
        // status_ok text left by row 0, so it reads empty.
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Garage door", ((TextView) row.findViewById(R.id.zoneName)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.zoneStatus)).getText().toString());
    }

    @Test
    public void theUserShownIsKeptWhenTheScreenIsRecreated() throws Exception {
        openSecondUser();
        // turn recreates the activity from its saved state; the user page must come back showing
        // Anna.
        assertEquals("Anna", ((TextView) host.turn().findViewById(R.id.subTvUser)).getText().toString());
    }
    @Test
    public void onProtocol10AnAdministratorOfNoTypeOpensAUserAndTheGeneralSettings() throws Exception {
        panel = new StandInPanel("stubs/panel/panel10.json", 0);
        // The first user loses its type, and a test object with maint_visible 1 is added before
        // connecting.
        panel.state.getAsJsonArray("users").get(0).getAsJsonObject().remove("type");
        com.google.gson.JsonObject test = new com.google.gson.JsonObject();
        test.addProperty("maint_visible", 1);
        panel.state.add("test", test);
        connectAndOpenSystem();
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelUsers);
        tapListRow(1);
        assertTrue(host.shown(Object.class) instanceof SessionFragment);
        assertEquals("Anna", host.text(R.id.subTvUser));
        assertTrue(host.visible(R.id.llUserOtpReq));
        // Two back presses return to the control panel menu; idling settles them before
        // panelGeneral is tapped.
        host.activity.onBackPressed();
        host.activity.onBackPressed();
        host.idle();
        host.tap(R.id.panelGeneral);
        assertTrue(host.shown(Object.class) instanceof PanelGeneralFragment);
        // The OTP row showed on the user page, yet the maintenance switch stays hidden here though
        // maint_visible is 1.
        assertFalse(host.visible(R.id.rlEnabledMaintenance));
    }

    @Test
    public void aZoneStaysShownWhenThePhoneIsTurned() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_zones);
        tapListRow(1);
        String name = host.text(R.id.subTvZoneName);
        assertEquals("Garage door", name);
        // The zone name read before turning must survive recreation.
        assertEquals(name, ((TextView) host.turn().findViewById(R.id.subTvZoneName)).getText().toString());
    }

    @Test
    public void aPartitionStaysShownWhenThePhoneIsTurned() throws Exception {
        openSystem("stubs/panel/panel.json");
        host.tap(R.id.sys_panel);
        host.tap(R.id.panelPartitions);
        tapListRow(1);
        assertEquals("Garage", host.text(R.id.subTvPartName));
        assertEquals("Garage", ((TextView) host.turn().findViewById(R.id.subTvPartName)).getText().toString());
    }

    @Test
    public void anExpansionWhoseSlotsHoldNoZoneOrOutputOpens() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        com.google.gson.JsonArray slots = new com.google.gson.JsonArray();
        slots.add(9);
        // position becomes a one-element array holding 9; the expansion page must still open,
        // named Expansion with an empty position line.
        panel.state.getAsJsonArray("rs485").get(0).getAsJsonObject().add("position", slots);
        connectAndOpenSystem();
        host.tap(R.id.sys_RS485_devices);
        tapListRow(0);
        assertEquals("Expansion", host.text(R.id.subTvZoneName));
        assertEquals("", host.text(R.id.subTvExpPosition));
    }
}
