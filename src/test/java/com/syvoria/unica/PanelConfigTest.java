package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import androidx.appcompat.view.menu.MenuBuilder;

import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInPanel;

/** The panel's configuration screens, through MainActivity against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelConfigTest {
    private Host host;
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        if (panel != null) panel.close();
    }

    /** Connects to the stand-in panel of the data file and opens the configuration menu. */
    private void openSystem(String dataFile) throws Exception {
        panel = new StandInPanel(dataFile, 0);
        connectAndOpenSystem();
    }

    /** The same, logged in as an administrator whose no_cfg is the one given. */
    private void openSystemAs(int noCfg) throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        panel.state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("no_cfg", noCfg);
        connectAndOpenSystem();
    }

    private void connectAndOpenSystem() throws Exception {
        Host.saveDevice(0, "Home", "127.0.0.1:" + panel.port(), "1234", "admin", "1111");
        host = new Host();
        host.tapRow(0);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 5000));
        Menu menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        host.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_config).isVisible());
        host.activity.onOptionsItemSelected(menu.findItem(R.id.action_config));
        host.idle();
        assertTrue(host.shown(Object.class) instanceof SystemFragment);
    }

    private void tap(int id) {
        host.activity.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /** Taps the row at position of the list shown. */
    private void tapListRow(int position) {
        ListView list = host.shown(ListFragment.class).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.idle();
    }

    /** Ticks or clears a checkbox with a finger. */
    private void press(int id) {
        CheckBox box = host.activity.findViewById(id);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        host.idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the value into the edit dialog of the latest tap and confirms it. */
    private EditText enter(String value) {
        AlertDialog dialog = dialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        return input;
    }

    private int stateInt(String list, int position, String field) {
        return panel.state.getAsJsonArray(list).get(position).getAsJsonObject().get(field).getAsInt();
    }

    private String stateText(String list, int position, String field) {
        return panel.state.getAsJsonArray(list).get(position).getAsJsonObject().get(field).getAsString();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(host.waitFor(condition, 5000));
    }

    private boolean visible(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theConfigurationOpensFromTheHomePageToTheControlPanelMenu() throws Exception {
        openSystem("stubs/panel/panel.json");
        assertTrue(visible(R.id.ll_sys_RS485_devices));
        tap(R.id.sys_panel);
        assertTrue(host.shown(Object.class) instanceof ControlPanelFragment);
        assertEquals("Model: unica", text(R.id.tvModel));
        assertEquals("Firmware: 2.10", text(R.id.tvFirmWare));
        assertTrue(visible(R.id.ll_panelPartitions));
        assertTrue(visible(R.id.ll_panelUsers));
    }

    @Test
    public void aPartitionsNameAndTimesAreWrittenToThePanel() throws Exception {
        openSystem("stubs/panel/panel.json");
        tap(R.id.sys_panel);
        tap(R.id.panelPartitions);
        assertEquals(2, host.shown(PartitionsFragment.class).getListView().getCount());
        tapListRow(1);
        assertEquals("Garage", text(R.id.subTvPartName));
        tap(R.id.rlPartNme);
        enter("Cellar");
        tap(R.id.rlTimeIn);
        enter("45");
        await(() -> stateInt("partitions", 2, "time_in") == 45 && "45".equals(text(R.id.subTvTimeIn)));
        assertEquals("Cellar", stateText("partitions", 2, "desc"));
        assertEquals("Cellar", text(R.id.subTvPartName));
    }

    @Test
    public void aValueOutOfRangeOrAnEmptyNameIsRefusedInTheDialog() throws Exception {
        openSystem("stubs/panel/panel.json");
        tap(R.id.sys_panel);
        tap(R.id.panelPartitions);
        tapListRow(0);
        tap(R.id.rlTimeOut);
        AlertDialog edit = dialog();
        EditText input = enter("4001");
        assertTrue(edit.isShowing());
        assertNotNull(input.getError());
        enter("4000");
        assertFalse(edit.isShowing());
        tap(R.id.rlPartNme);
        input = enter("");
        assertNotNull(input.getError());
        await(() -> stateInt("partitions", 1, "time_out") == 4000);
        assertEquals("House", stateText("partitions", 1, "desc"));
    }

    /** Opens the second user's page (Anna) through the control panel menu. */
    private void openSecondUser() throws Exception {
        openSystem("stubs/panel/panel.json");
        tap(R.id.sys_panel);
        tap(R.id.panelUsers);
        assertEquals("Anna", ((TextView) host.shown(ListFragment.class).getListView().getAdapter()
                .getView(1, null, null).findViewById(R.id.user_name_subtv)).getText().toString());
        tapListRow(1);
        assertTrue(host.shown(Object.class) instanceof SessionFragment);
    }

    @Test
    public void aUserIsDisabledRenamedGivenACodeStatusATagAndPartitions() throws Exception {
        openSecondUser();
        press(R.id.cbUserEnabled);
        await(() -> stateInt("users", 1, "enabled") == 0 && !((CheckBox) host.activity.findViewById(R.id.cbUserEnabled)).isChecked());
        tap(R.id.llUtilSetUser);
        enter("Annie");
        await(() -> "Annie".equals(text(R.id.subTvUser)));
        tap(R.id.llKeyCodeDelete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.tvPadCodeStatus).endsWith("not set"));
        assertEquals("none", stateText("users", 1, "padcode"));

        // the tag is learnt while the panel's dialog waits for it
        tap(R.id.llTagRegister);
        assertTrue(dialog().isShowing());
        panel.present();
        await(() -> "Status: registered".equals(text(R.id.tvTagStatus)));
        assertFalse(dialog().isShowing());

        tap(R.id.rlUserPartitions);
        ListView choices = dialog().getListView();
        choices.getAdapter().getView(1, null, choices).findViewById(R.id.chkbox).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "House, Garage".equals(text(R.id.subTvUserPartitions)));
        assertEquals(2, panel.state.getAsJsonArray("users").get(1).getAsJsonObject().getAsJsonArray("partitions_list").size());
    }

    @Test
    public void aRemoteControlLearnTheUserCancelsLeavesItUnregistered() throws Exception {
        openSecondUser();
        tap(R.id.llRadioComAdd);
        AlertDialog learn = dialog();
        assertTrue(learn.isShowing());
        learn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor(() -> false, 1000);
        panel.present();
        host.waitFor(() -> false, 500);
        assertEquals(0, stateInt("users", 1, "rc_status"));
        assertTrue(text(R.id.tvRcStatus).endsWith("not registered"));
    }

    @Test
    public void aUserThatMayNotConfigureChangesNoCode() throws Exception {
        panel = null;
        openSystemAs(1);
        tap(R.id.sys_panel);
        tap(R.id.panelPartitions);
        tapListRow(0);
        AlertDialog shown = dialog();
        tap(R.id.rlPartNme);
        assertSame(shown, dialog());
        host.activity.onBackPressed();
        host.activity.onBackPressed();
        tap(R.id.panelUsers);
        tapListRow(1);
        tap(R.id.llKeyCodeDelete);
        assertSame(shown, dialog());
    }
}
