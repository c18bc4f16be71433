/*
 * Checks registering cloud panels with a one-time code and connecting through the cloud tunnel,
 * under Robolectric, with a local MQTT broker (Broker) and a panel server (panel) that joins it.
 * Every test sets MainActivity.brokerUri, through startCloud or directly, before creating the
 * Host. Devices are either added through the editor or written straight into the device_data_<n>
 * preferences, then driven by taps on list rows, one-time code dialogs and menu actions. Results
 * are read from the panel's cloud registry and tunnel sets, from the saved cloud id and from the
 * activity's connection state.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.StandInPanel;

/** Cloud panels: registration with a one-time code and the connection through the cloud tunnel. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Host host;
    private Broker broker;
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        if (panel != null) panel.close();
        if (broker != null) broker.close();
    }

    private void startCloud() throws Exception {
        broker = new Broker();
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // The panel joins the same broker the app is pointed at by the Broker constructor.
        panel.joinCloud(broker.uri());
    }

    /** Saves a cloud device in slot n (communication Cloud or Tunnel) with the stand-in's login. */
    private void saveCloudDevice(int n, String communication, String cloudId) {
        Context context = RuntimeEnvironment.getApplication();
        // Slot n is the preference file device_data_<n>, which becomes row n of the device list;
        // commit writes synchronously, so the values are in place before the Host reads them.
        context.getSharedPreferences("device_data_" + n, 0).edit()
                .putString(context.getString(R.string.keyDeviceName), "Cloud home")
                .putString(context.getString(R.string.keyModel), "Unica")
                .putString(context.getString(R.string.keyCommunication), communication)
                .putString(context.getString(R.string.keyCode), "1234")
                .putString(context.getString(R.string.keyCloudIdDevice), cloudId)
                .putString(context.getString(R.string.keyUser), "admin")
                .putString(context.getString(R.string.keyPassword), "1111").commit();
    }

    /** Types the code into the latest one-time code dialog (the editor's or the OTP button's) and confirms. */
    private void enterOtp(String otp) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The code field is found by searching the dialog's whole view tree rather than by id.
        EditText field = editText(dialog.getWindow().getDecorView());
        field.setText(otp);
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.idle();
    }

    private static EditText editText(View view) {
        // Depth-first: returns the first EditText met, or null when the tree holds none.
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private String cloudId(int slot) {
        // Reads the saved cloud id of a slot; an empty string means none was saved.
        return host.activity.getSharedPreferences("device_data_" + slot, 0).getString(host.activity.getString(R.string.keyCloudIdDevice), "");
    }

    @Test
    public void addsACloudPanelWithItsOneTimeCode() throws Exception {
        startCloud();
        host = new Host();
        DeviceEditFragment editor = host.startAdding();
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyDeviceName))).setText("Cloud home");
        ((ListPreference) editor.findPreference(host.activity.getString(R.string.keyModel))).setValue("Unica");
        ((ListPreference) editor.findPreference(host.activity.getString(R.string.keyCommunication))).setValue("Cloud");
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyCode))).setText("1234");
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyUser))).setText("admin");
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyPassword))).setText("1111");
        // Saving a Cloud device asks for its one-time code before it is stored.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        host.idle();
        enterOtp(panel.otp());

        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof DeviceListFragment, 5000));
        // After the code is accepted, the panel's cloud id is stored in slot 0, the phone's id is
        // registered with the cloud and the row offers its OTP button.
        assertEquals(panel.cloudId(), cloudId(0));
        assertTrue(panel.cloud.registered.contains(Broker.PHONE_ID));
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.bOTP).getVisibility());
    }

    @Test
    public void connectsThroughTheCloudTunnelAndClosesIt() throws Exception {
        startCloud();
        // The phone is registered in advance, so tapping the row connects without asking for a
        // code.
        panel.cloud.registered.add(Broker.PHONE_ID);
        saveCloudDevice(0, "Cloud", panel.cloudId());
        host = new Host();
        host.tapRow(0);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 8000));
        assertEquals(ConnectionState.isConnected, host.activity.getConnectionState());
        // A connection opens a tunnel keyed by the phone's id; disconnecting must close it.
        assertTrue(panel.cloud.tunnels.contains(Broker.PHONE_ID));

        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect));
        assertTrue(host.waitFor(() -> panel.cloud.tunnels.isEmpty(), 5000));
        assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
    }

    @Test
    public void aTunnelDeviceIsKnownByItsLoginAndAnUnknownOneGetsTheCloudsRefusal() throws Exception {
        startCloud();
        // A Tunnel device has no cloud id and is matched by its login; the Cloud device in slot 1
        // carries an id the cloud refuses.
        saveCloudDevice(0, "Tunnel", "");
        saveCloudDevice(1, "Cloud", "CL-9999");
        host = new Host();
        host.tapRow(0);
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 8000));
        // Leaving the pager before the second row is tapped, so that tap starts a fresh
        // connection.
        host.activity.onBackPressed();
        host.idle();

        host.tapRow(1);
        String refused = host.activity.getString(R.string.err_cloud_unauthorized_device);
        assertTrue(host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
    }

    @Test
    public void aWrongOneTimeCodeShowsItsCloudErrorAndKeepsTheOldId() throws Exception {
        startCloud();
        saveCloudDevice(0, "Cloud", "CL-OLD");
        host = new Host();
        host.row(0).findViewById(R.id.bOTP).performClick();
        host.idle();
        // A code the cloud rejects gives its invalid-code toast and leaves the old id saved.
        enterOtp("111111");
        String invalid = host.activity.getString(R.string.err_cloud_invalid_otp);
        assertTrue(host.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("CL-OLD", cloudId(0));

        // the right code registers the device again
        host.row(0).findViewById(R.id.bOTP).performClick();
        host.idle();
        enterOtp(panel.otp());
        assertTrue(host.waitFor(() -> panel.cloudId().equals(cloudId(0)), 5000));
    }

    @Test
    public void aBrokerThatDoesNotAnswerEndsTheConnection() throws Exception {
        // Only the MqttService and phone id are set up; no broker is started.
        Broker.serveMqttService();
        // The socket only finds a free port and is closed at once, so nothing listens on it when
        // the app connects.
        try (ServerSocket free = new ServerSocket(0)) {
            MainActivity.brokerUri = "tcp://127.0.0.1:" + free.getLocalPort();
        }
        saveCloudDevice(0, "Cloud", "CL-0042");
        try {
            host = new Host();
            host.tapRow(0);
            String failed = host.activity.getString(R.string.comWebFailed);
            assertTrue(host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 8000));
            assertEquals(ConnectionState.isNotConnected, host.activity.getConnectionState());
        } finally {
            // brokerUri is static, so it is cleared even when the test fails.
            MainActivity.brokerUri = "";
        }
    }
}
