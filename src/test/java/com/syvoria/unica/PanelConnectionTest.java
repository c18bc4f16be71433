/*
 * Drives MainActivity through Host under Robolectric and checks each outcome on screen, in the
 * app's image (ConnectTaskFragment.imageMessage) and in the StandInPanel's JSON state. The
 * StandInPanel listens on a local port, and the other endpoints are plain sockets.
 * Connect.connectTimeoutMs is static and shared by every test, so tearDown restores it along with
 * closing host and panel.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInPanel;

@RunWith(RobolectricTestRunner.class)
public class PanelConnectionTest {
    private Host host;
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        host.close();
        if (panel != null) panel.close();
        // Put back to 10000 ms because one test lowers it to 300, and the static value would
        // otherwise carry into the tests that run after it.
        Connect.connectTimeoutMs = 10000;
    }

    private boolean connected() {
        return host.activity.getConnectionState() == ConnectionState.isConnected;
    }

    /** The name on the second area's button, looked up again as the page redraws it. */
    private String secondAreaName() {
        Button area = host.activity.findViewById(R.id.idArea2);
        // The page pads each area name with a space on each side, which is why the assertions
        // expect " Garage " and " Cellar ".
        return area.getText().toString();
    }

    @Test
    public void connectsShowsTheHomePageAndArmsAnArea() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        host = Host.connectedTo(panel);
        assertTrue(connected());
        // The stub data holds three partitions, and after connecting the app's image must carry
        // all of them.
        assertEquals(3, ConnectTaskFragment.imageMessage.partitions.size());
        assertEquals(" Garage ", secondAreaName());

        // arming the selected area: the panel's answer is merged and the page shows it
        int area1 = ConnectTaskFragment.pendingIndex;
        // pendingIndex is the area the home page has selected. Arming must set that partition's
        // armed value to "tot" in the app's image, and the state button then shows the matching
        // string.
        host.activity.findViewById(R.id.homeArmAll).performClick();
        assertTrue(host.waitFor(() -> "tot".equals(ConnectTaskFragment.imageMessage.partitions.get(area1).armed), 5000));
        Button state = host.activity.findViewById(R.id.homeArmed);
        assertEquals(host.activity.getString(R.string.homeArmedTot), state.getText().toString());

        // a configuration write: the panel keeps it and its answer renames the area on the page
        ConfigRequest rename = new ConfigRequest();
        ConfigRequest.PartitionUpdate update = new ConfigRequest.PartitionUpdate();
        update.index = 2;
        update.desc = "Cellar";
        rename.partitions = new ArrayList<>();
        rename.partitions.add(update);
        // The request carries only partition 2's new description. The wait on the button proves
        // the panel's answer was merged into the page.
        Connect.sendCommand(rename, host.activity, true);
        assertTrue(host.waitFor(() -> " Cellar ".equals(secondAreaName()), 5000));
        // Reading panel.state checks that the write reached the panel itself, not only the page.
        assertEquals("Cellar", panel.state.getAsJsonArray("partitions").get(2).getAsJsonObject().get("desc").getAsString());

        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect));
        // Disconnecting from the options menu returns to the device list and leaves the state not
        // connected.
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof DeviceListFragment, 5000));
        assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
    }

    @Test
    public void aWrongCodeOrANoPanelAddressEndsWithItsMessage() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // Row 0 points at the live panel but with a fourth argument the panel refuses, so its
        // toast must be the access-denied one.
        Host.saveDevice(0, "Wrong code", "127.0.0.1:" + panel.port(), "999", "admin", "1111");
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there. Row 1's connection is therefore refused rather than left to time out.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        Host.saveDevice(1, "Nobody there", "127.0.0.1:" + closedPort, "1234", "admin", "1111");
        host = new Host();

        host.tapRow(0);
        String denied = host.activity.getString(R.string.errAccessDenied);
        assertTrue(host.waitFor(() -> denied.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());

        host.tapRow(1);
        String cantConnect = host.activity.getString(R.string.errCantConnect);
        assertTrue(host.waitFor(() -> cantConnect.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
        // After both failures the device list is still the screen shown.
        assertTrue(host.shown(Object.class) instanceof DeviceListFragment);
    }

    @Test
    public void aPanelThatDoesNotAnswerIsTriedFiveTimesMore() throws Exception {
        // A 300 ms timeout keeps the whole run of tries inside the 10 s wait below.
        Connect.connectTimeoutMs = 300;
        List<Socket> attempts = Collections.synchronizedList(new ArrayList<>());
        // This server accepts every connection but never writes. Each connection attempt shows up
        // as one accepted socket, and the app gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Accepting runs on its own thread so that connections are taken while the UI thread
            // waits. Closing the server socket at the end of the try block makes accept throw,
            // which ends the loop.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) attempts.add(silent.accept());
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptor.start();
            Host.saveDevice(0, "Silent", "127.0.0.1:" + silent.getLocalPort(), "1234", "admin", "1111");
            host = new Host();
            host.tapRow(0);
            String timeout = host.activity.getString(R.string.errConnTimeout);
            assertTrue(host.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()), 10000));
            // The count is one first try plus Connect.MAX_ATTEMPTS retries, each seen as one
            // accepted socket.
            assertEquals(1 + Connect.MAX_ATTEMPTS, attempts.size());
            assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
        }
    }
}
