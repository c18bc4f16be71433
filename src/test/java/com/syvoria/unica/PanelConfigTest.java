package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
