package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.gson.JsonObject;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.StandInPanel;

/** General settings, date and time, communicator, recipients and events, through MainActivity against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelSettingsTest {
    private Host host;
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        if (panel != null) panel.close();
    }

    /** Connects to the stand-in panel and opens the control-panel menu as the user does. */
    private void openControlPanel() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        Host.saveDevice(0, "Home", "127.0.0.1:" + panel.port(), "1234", "admin", "1111");
        host = new Host();
        host.tapRow(0);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 10000));
        menuItem(R.id.action_config);
        tap(R.id.sys_panel);
        assertTrue(host.shown(Object.class) instanceof ControlPanelFragment);
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        host.activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menuItem(int id) {
        assertTrue(menu().findItem(id).isVisible());
        host.activity.onOptionsItemSelected(menu().findItem(id));
        host.idle();
    }

    private void tap(int id) {
        host.activity.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types the value into the edit dialog the row opened and presses OK; true when the dialog took it. */
    private boolean enter(int row, String value) {
        tap(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        return !dialog.isShowing();
    }

    /** Picks the item at position in the picker the row opened. */
    private void pick(int row, int position) {
        tap(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        host.idle();
    }

    /** Presses "yes" in the latest confirmation. */
    private void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private JsonObject system() {
        return panel.state.getAsJsonObject("system");
    }

    private JsonObject item(String list, int index) {
        for (com.google.gson.JsonElement e : panel.state.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("index").getAsInt() == index) return e.getAsJsonObject();
        }
        return null;
    }

    private boolean until(BooleanSupplier condition) throws InterruptedException {
        return host.waitFor(condition, 10000);
    }

    @Test
    public void generalSettingsAreWrittenToThePanel() throws Exception {
        openControlPanel();
        tap(R.id.panelGeneral);
        assertTrue(host.shown(Object.class) instanceof PanelGeneralFragment);
        assertEquals("180", text(R.id.subTvAlarmTime));
        assertTrue(enter(R.id.rlAlarmTime, "240"));
        assertTrue(until(() -> "240".equals(text(R.id.subTvAlarmTime))));
        assertEquals(240, system().get("alarm_time").getAsInt());

        CheckBox maintenance = host.activity.findViewById(R.id.cbEnabledMaintenance);
        maintenance.setPressed(true);
        maintenance.performClick();
        assertTrue(until(() -> system().get("maintenance").getAsInt() == 1));
        assertTrue(until(() -> ConnectTaskFragment.imageMessage.system.maintenance == 1));

        tap(R.id.rlPanelreboot);
        confirm();
        assertTrue(until(() -> system().has("need_reboot")));
    }
}
