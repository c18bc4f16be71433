/*
 * Connects MainActivity to a StandInPanel and walks the control-panel screens the way a user does:
 * tapping rows, filling edit dialogs, picking items and confirming. Each test then waits for the
 * change to appear in the panel's JSON state, the app's image or the page. The helpers share one
 * pattern: act through a view or dialog, call host.idle() so queued main-thread work runs, then
 * read the state. Several tests edit panel.state before connecting, so the app sees that data from
 * the first exchange.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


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
        // Either field may be null when a test fails before creating it, so both are checked.
        if (host != null) host.close();
        if (panel != null) panel.close();
    }

    /** Connects to the stand-in panel and opens the control-panel menu as the user does. */
    private void openControlPanel() throws Exception {
        openControlPanel("ADM");
    }

    /**
     * The first user's "type" is set before connecting, because the app reads it from the panel at
     * connect time. "ADM" is the default, and the logo tests use "INST".
     */
    private void openControlPanel(String userType) throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        panel.state.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("type", userType);
        connectAndOpenControlPanel();
    }

    /** Connects to the stand-in panel as it stands and opens the control-panel menu. */
    private void connectAndOpenControlPanel() throws Exception {
        host = Host.connectedTo(panel);
        host.menuItem(R.id.action_config);
        host.tap(R.id.sys_panel);
        // The shown fragment is checked here, so every test starts from the control-panel menu.
        assertTrue(host.shown(Object.class) instanceof ControlPanelFragment);
    }

    /** Types the value into the edit dialog the row opened and presses OK; true when the dialog took it. */
    private boolean enter(int row, String value) {
        host.tap(row);
        // Edit dialogs are framework AlertDialogs, found through ShadowAlertDialog, and their
        // content view is the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the OK handler's queued work before isShowing is read. A refused value leaves the
        // dialog open, so the method returns false, as with 601 for the alarm time. Callers then
        // dismiss that dialog so the next tap's dialog is the latest one.
        host.idle();
        return !dialog.isShowing();
    }

    /** Picks the item at position in the picker the row opened. */
    private void pick(int row, int position) {
        host.tap(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        host.idle();
    }

    /** Presses "yes" in the latest confirmation. */
    private void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private JsonObject system() {
        // Read on each call from the live state, so a wait on it sees the panel's later writes.
        return panel.state.getAsJsonObject("system");
    }

    private JsonObject item(String list, int index) {
        // Entries are matched by their "index" field, not by array position, and the method
        // returns null when no entry has that index. The recipient test waits on that null turning
        // into the new entry with index 3.
        for (com.google.gson.JsonElement e : panel.state.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("index").getAsInt() == index) return e.getAsJsonObject();
        }
        return null;
    }

    /** Taps the row at position of the list the screen shows. */
    private void tapListRow(ListView list, int position) {
        // The row view is built fresh from the adapter, and the position doubles as the id passed
        // to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.idle();
    }

    private ListView list() {
        // Valid only while the shown fragment is a ListFragment; any other screen fails the cast.
        return ((androidx.fragment.app.ListFragment) host.shown(Object.class)).getListView();
    }

    /** The text of a view of the list row at position, bound as the list shows it. */
    private String rowText(int position, int id) {
        ListView list = list();
        // Binding a new view with no recycled one gives the row text for the adapter's current
        // data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private boolean until(BooleanSupplier condition) throws InterruptedException {
        // A shared 10 s limit for every wait in these tests.
        return host.waitFor(condition, 10000);
    }

    @Test
    public void generalSettingsAreWrittenToThePanel() throws Exception {
        openControlPanel();
        host.tap(R.id.panelGeneral);
        assertTrue(host.shown(Object.class) instanceof PanelGeneralFragment);
        // 180 comes from the stub; 601 is refused and 240 accepted. The value must then show on
        // the page and in the panel.
        assertEquals("180", host.text(R.id.subTvAlarmTime));
        assertFalse(enter(R.id.rlAlarmTime, "601"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(enter(R.id.rlAlarmTime, "240"));
        assertTrue(until(() -> "240".equals(host.text(R.id.subTvAlarmTime))));
        assertEquals(240, system().get("alarm_time").getAsInt());

        CheckBox maintenance = host.activity.findViewById(R.id.cbEnabledMaintenance);
        // Pressed before the click, so the checkbox is clicked as a touch clicks it.
        maintenance.setPressed(true);
        maintenance.performClick();
        assertTrue(until(() -> system().get("maintenance").getAsInt() == 1));
        // The panel's answer is also merged into the app's image, not only written to the panel.
        assertTrue(until(() -> ConnectTaskFragment.imageMessage.system.maintenance == 1));

        host.tap(R.id.rlPanelreboot);
        confirm();
        // After the confirmation the panel's system object gains a need_reboot key.
        assertTrue(until(() -> system().has("need_reboot")));
    }

    @Test
    public void dateTimeDstAndTimeZoneAreSent() throws Exception {
        openControlPanel();
        host.tap(R.id.panelGeneral);
        host.tap(R.id.rlTimeSettings);
        assertEquals("31/12/2026 14:05", host.text(R.id.subDateTime));
        assertEquals(host.activity.getString(R.string.tza27), host.text(R.id.tv_sub_timezone));

        host.tap(R.id.rlSendDateTime);
        // Sending the date sends the phone's current date, formatted dd/MM/yyyy as the panel
        // stores it.
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertTrue(until(() -> today.equals(system().getAsJsonObject("date_time").get("date").getAsString())));

        // DST picker position 1 is written as "forced".
        pick(R.id.rlDst, 1);
        assertTrue(until(() -> "forced".equals(system().getAsJsonObject("date_time").get("dst").getAsString())));

        host.tap(R.id.cellTimeZone);
        assertTrue(host.shown(Object.class) instanceof TimezoneFragment);
        // The time-zone list has 74 rows. Row 30 is written as the value 3100 and shown with the
        // tza30 label.
        assertEquals(74, list().getCount());
        tapListRow(list(), 30);
        assertTrue(until(() -> system().getAsJsonObject("date_time").get("time_zone").getAsInt() == 3100));
        assertTrue(until(() -> host.activity.getString(R.string.tza30).equals(host.text(R.id.tv_sub_timezone))));
    }

    @Test
    public void lanSettingsAreStagedAndSavedAndABadAddressIsRefused() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commLAN);
        assertEquals("192.168.1.50", host.text(R.id.subtvLanIP));
        assertEquals(host.activity.getString(R.string.ok), host.text(R.id.subtvLanStatus));
        // 300 is out of range for an address part, so the dialog stays open.
        assertFalse(enter(R.id.rlLanIP, "192.168.1.300"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(enter(R.id.rlLanIP, "192.168.1.60"));
        assertTrue(enter(R.id.rlLanHost, "gate"));
        // LAN edits are only staged: the panel keeps the old address until save is pressed.
        assertEquals("192.168.1.50", system().getAsJsonObject("lan").get("ip").getAsString());
        host.menuItem(R.id.action_save);
        assertTrue(until(() -> "192.168.1.60".equals(system().getAsJsonObject("lan").get("ip").getAsString())));
        assertEquals("gate", system().getAsJsonObject("lan").get("host").getAsString());
        // After save, the app's image takes the new address as well.
        assertTrue(until(() -> "192.168.1.60".equals(ConnectTaskFragment.imageMessage.system.lan.ip)));
    }

    @Test
    public void cloudSendsATestNotification() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commCloud);
        assertEquals("connected", host.text(R.id.subtvCloudStatus));
        host.tap(R.id.rlNotifTest);
        // the wait dialog stays up until the panel has answered
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof com.syvoria.common.Callbacks);
        assertTrue(until(() -> !wait.isShowing()));
    }

    @Test
    public void surveillanceLinkTestsAndSettings() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commSurv);
        assertEquals("Primary address: cms.example.net", host.text(R.id.tvPrimaryIP));
        host.tap(R.id.tvTestPrimaryLan);
        // The primary link test ends in "rx" in the app's image.
        assertTrue(until(() -> "rx".equals(ConnectTaskFragment.imageMessage.system.surv.priLanTest)));
        // the secondary address is not set: its test ends in error, shown red
        host.tap(R.id.tvTestSecondaryLan);
        assertTrue(until(() -> "error".equals(ConnectTaskFragment.imageMessage.system.surv.secLanTest)));
        // The square for the secondary link turns red for an error result.
        assertEquals(host.activity.getColor(R.color.rgb_red),
                ((android.graphics.drawable.ColorDrawable) host.activity.findViewById(R.id.vSquareLanSecondary).getBackground()).getColor());

        host.tap(R.id.tvSet);
        assertTrue(host.shown(Object.class) instanceof CommSurveillanceFragment);
        // 70000 is above the highest TCP port, 65535, so the dialog refuses it.
        assertFalse(enter(R.id.rlTcpPort, "70000"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(enter(R.id.rlSurvCode, "4321"));
        assertTrue(enter(R.id.rlSecondaryIP, "backup.example.net"));
        host.menuItem(R.id.action_save);
        // Save writes code and secondary address together, then returns to the status screen,
        // which shows the new address.
        assertTrue(until(() -> system().getAsJsonObject("surv").get("code").getAsInt() == 4321));
        assertEquals("backup.example.net", system().getAsJsonObject("surv").get("secondary_addr").getAsString());
        assertTrue(host.shown(Object.class) instanceof CommSurvStatusFragment);
        assertTrue(until(() -> "Secondary address: backup.example.net".equals(host.text(R.id.tvSecondaryIP))));
    }

    @Test
    public void recipientsAreAddedEditedAndDeleted() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commDest);
        // The stub holds two recipients, and row 0 combines the use type with the number.
        assertEquals(2, list().getCount());
        assertEquals("SMS and voice call +393331234567", rowText(0, R.id.recipientStatus));

        host.menuItem(R.id.action_add);
        assertTrue(enter(R.id.llRecName, "Luca"));
        // Adding creates the recipient on the panel with index 3 once a name is entered. Each
        // later field is written at once, without a save.
        assertTrue(until(() -> item("phone", 3) != null));
        assertEquals("Luca", item("phone", 3).get("name").getAsString());
        assertTrue(until(() -> "Luca".equals(host.text(R.id.subTvRecipientName))));
        assertTrue(enter(R.id.llRecNumber, "+39021234"));
        assertTrue(until(() -> "+39021234".equals(item("phone", 3).get("num").getAsString())));
        // Type picker position 1 is written as "ring".
        pick(R.id.llRecType, 1);
        assertTrue(until(() -> "ring".equals(item("phone", 3).get("use").getAsString())));

        host.activity.onBackPressed();
        host.idle();
        assertEquals(3, list().getCount());
        tapListRow(list(), 1);
        assertEquals("Marco", host.text(R.id.subTvRecipientName));
        host.menuItem(R.id.action_delete);
        confirm();
        // Deleting leaves the panel's entry with index 2 named "Recipient 2", and the detail
        // screen stays open showing that name.
        assertTrue(until(() -> "Recipient 2".equals(item("phone", 2).get("name").getAsString())));
        assertTrue(until(() -> "Recipient 2".equals(host.text(R.id.subTvRecipientName))));
    }

    @Test
    public void eventsAreListedByCategoryAndEdited() throws Exception {
        openControlPanel();
        host.tap(R.id.panelEvents);
        assertTrue(host.shown(Object.class) instanceof EventCategoryListFragment);
        tapListRow(list(), 0);
        assertTrue(host.shown(Object.class) instanceof EventsListFragment);
        // Category 0 has one event. Its row subtitle shows a name until the CMS menu item switches
        // it to the CMS view.
        assertEquals(1, list().getCount());
        assertEquals("Anna", rowText(0, R.id.event_name_subtv));
        host.menuItem(R.id.action_cms);
        assertEquals("Enabled - CID 137", rowText(0, R.id.event_name_subtv));

        tapListRow(list(), 0);
        assertTrue(host.shown(Object.class) instanceof EventDetailFragment);
        // The key-event name section is hidden for this event.
        assertFalse(host.visible(R.id.llKeyEventNameSection));
        CheckBox cms = host.activity.findViewById(R.id.cbCMSCommEnabled);
        cms.setPressed(true);
        cms.performClick();
        // Unchecking CMS is written as surv_en 0, and the CID is written as a string.
        assertTrue(until(() -> item("events", 1).get("surv_en").getAsInt() == 0));
        assertTrue(enter(R.id.llCMSCommCID, "140"));
        assertTrue(until(() -> "140".equals(item("events", 1).get("surv_code").getAsString())));
        // the event's own default category ("system") goes back as "default"
        pick(R.id.rlAppNotificationsCat, 2);
        assertTrue(until(() -> "config1".equals(item("events", 1).get("notif_cat").getAsString())));
        pick(R.id.rlAppNotificationsCat, 1);
        assertTrue(until(() -> "default".equals(item("events", 1).get("notif_cat").getAsString())));
        // After the category writes and redraws, the CMS checkbox still shows the unchecked state.
        assertTrue(until(() -> !cms.isChecked()));
    }

    @Test
    public void anInstallerKeepsALogoForTheDeviceOnThePhone() throws Exception {
        openControlPanel("INST");
        host.tap(R.id.panelGeneral);
        assertTrue(host.visible(R.id.rlPanelLogo));
        assertTrue(host.visible(R.id.bAddLogo));
        java.io.File picked = java.io.File.createTempFile("logo", ".png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        // the image chooser's answer
        host.shown(PanelGeneralFragment.class).onActivityResult(2, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        // The picked image is copied to the FilePaths location for device "0", and that path is
        // stored in the "device_data_0" preferences. Equal file lengths show the whole image was
        // copied.
        String kept = host.activity.getSharedPreferences("device_data_0", 0).getString("app_logo", "");
        assertEquals(FilePaths.getFilePath(FilePaths.FileKind.DHAppLogo, "0"), kept);
        assertEquals(picked.length(), new java.io.File(kept).length());
        assertTrue(host.visible(R.id.imgLogo));
        assertTrue(host.visible(R.id.bRemLogo));
        host.tap(R.id.bRemLogo);
        // Removing drops the preference key and swaps the add and remove buttons back.
        assertFalse(host.activity.getSharedPreferences("device_data_0", 0).contains("app_logo"));
        assertTrue(host.visible(R.id.bAddLogo));
        assertFalse(host.visible(R.id.bRemLogo));
    }

    @Test
    public void communicatorMenuShowsItsRowsAndTheirStates() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        assertTrue(host.shown(Object.class) instanceof PanelCommunicatorFragment);
        // For an administrator all six communicator rows are visible.
        for (int row : new int[]{R.id.llcommDest, R.id.llcommSurv, R.id.llcommLAN, R.id.llcommWIFI, R.id.llcommGSM, R.id.llcommCloud}) {
            assertTrue(host.visible(row));
        }
        assertEquals(host.activity.getString(R.string.ok), host.text(R.id.subTvLAN));
        assertEquals("Enabled - Status: OK", host.text(R.id.subTvGSM));
        assertEquals("Enabled - Status: connected", host.text(R.id.subTvCloud));
        host.tap(R.id.commLAN);
        // The LAN row opens a ZoneFragment.
        assertTrue(host.shown(Object.class) instanceof ZoneFragment);
    }

    @Test
    public void gsmApnIsStagedSavedAndALongOneRefused() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commGSM);
        assertTrue(host.shown(Object.class) instanceof GsmFragment);
        assertEquals(host.activity.getString(R.string.ok), host.text(R.id.subtvGSMStatus));
        assertEquals("12.50", host.text(R.id.idRemainingCredit));
        assertEquals("internet", host.text(R.id.subtvSimApn));
        // Builds a 64-character string, which the APN dialog refuses.
        assertFalse(enter(R.id.rlSimApn, new String(new char[64]).replace('\0', 'a')));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(enter(R.id.rlSimApn, "web.example"));
        assertEquals("web.example", host.text(R.id.subtvSimApn));
        // The row shows the new APN at once, but the panel keeps "internet" until save. Save then
        // returns to the communicator menu.
        assertEquals("internet", system().getAsJsonObject("gsm").get("apn").getAsString());
        host.menuItem(R.id.action_save);
        assertTrue(until(() -> "web.example".equals(system().getAsJsonObject("gsm").get("apn").getAsString())));
        assertTrue(host.shown(Object.class) instanceof PanelCommunicatorFragment);
    }

    @Test
    public void wifiJoinsANetworkPickedFromTheScan() throws Exception {
        openControlPanel();
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.capabilities = "[WPA2-PSK-CCMP]";
        home.level = -50;
        WifiManager wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scan results are set on the shadow WifiManager before the list opens, and the broadcast
        // below makes the list load them.
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(home));
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commWIFI);
        assertTrue(host.shown(Object.class) instanceof CommWifiFragment);
        assertEquals("-", host.text(R.id.subtvWifiSsid));
        host.tap(R.id.rlWifiSsid);
        assertTrue(host.shown(Object.class) instanceof WifiListFragment);
        host.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.idle();
        ListView networks = host.activity.findViewById(R.id.wifi_list);
        assertEquals(1, networks.getCount());
        tapListRow(networks, 0);
        assertTrue(host.shown(Object.class) instanceof CommWifiFragment);
        assertTrue(until(() -> "HomeNet".equals(host.text(R.id.subtvWifiSsid))));
        // Picking a network writes its SSID to the panel and returns to the WiFi screen.
        assertEquals("HomeNet", system().getAsJsonObject("wifi").get("ssid").getAsString());

        host.tap(R.id.rlWifiPhrase);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The phrase dialog holds two fields, entry and repeat, and both get the same text.
        android.view.ViewGroup fields = (android.view.ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("secret-words");
        ((EditText) fields.getChildAt(1)).setText("secret-words");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> system().getAsJsonObject("wifi").get("phrase_set").getAsInt() == 1));
        CheckBox enabled = host.activity.findViewById(R.id.cbWifiEnabled);
        enabled.setPressed(true);
        enabled.performClick();
        assertTrue(until(() -> "connected".equals(system().getAsJsonObject("wifi").get("status").getAsString())));
        // The panel records only that a phrase is set and never keeps the phrase itself.
        assertFalse(system().getAsJsonObject("wifi").has("phrase"));
    }

    @Test
    public void anEventsSirenThatIsNoLongerADeviceShowsAsNone() throws Exception {
        openControlPanel();
        // The first event's siren list is replaced in the app's image with an id that matches no
        // device.
        ConnectTaskFragment.imageMessage.events.get(0).sirens = new java.util.ArrayList<>(java.util.Arrays.asList("rs9"));
        host.tap(R.id.panelEvents);
        tapListRow(list(), 0);
        host.menuItem(R.id.action_local_sign);
        // Both the list row and the detail screen show such a siren as "-".
        assertEquals("-", rowText(0, R.id.event_name_subtv));
        tapListRow(list(), 0);
        assertEquals("-", host.text(R.id.subTvLocalReportsSirens));
    }

    @Test
    public void anAdministratorWithNoNoCfgValueOpensTheCommunicator() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // The first user has no no_cfg value at all.
        panel.state.getAsJsonArray("users").get(0).getAsJsonObject().remove("no_cfg");
        connectAndOpenControlPanel();
        host.tap(R.id.panelCommunicator);
        assertTrue(host.shown(Object.class) instanceof PanelCommunicatorFragment);
        // The communicator still opens, with the surveillance row hidden.
        assertFalse(host.visible(R.id.llcommSurv));
    }

    @Test
    public void aGsmWithNoStatusReportedOpens() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // Both GSM status keys are removed before connecting.
        system().getAsJsonObject("gsm").remove("gsm");
        system().getAsJsonObject("gsm").remove("gprs_lte");
        connectAndOpenControlPanel();
        host.tap(R.id.panelCommunicator);
        assertEquals("Enabled - Status: -", host.text(R.id.subTvGSM));
        host.tap(R.id.commGSM);
        assertTrue(host.shown(Object.class) instanceof GsmFragment);
        // The summary shows "-" for the status, and both status rows are hidden.
        assertFalse(host.visible(R.id.rlGSMStatus));
        assertFalse(host.visible(R.id.rlLteStatus));
    }

    @Test
    public void theLogoChooserOpensOnceTheStoragePermissionIsGranted() throws Exception {
        openControlPanel("INST");
        host.tap(R.id.panelGeneral);
        host.tap(R.id.bAddLogo);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Adding a logo first asks for READ_EXTERNAL_STORAGE.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant is made on the application and delivered by hand. Only then does the activity
        // start a chooser intent.
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.idle();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void anUnsavedDhcpChangeAndHostNameStayShownUntilSaved() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commLAN);
        assertTrue(enter(R.id.rlLanHost, "gate"));
        CheckBox dhcp = host.activity.findViewById(R.id.cbDhcpEnabled);
        dhcp.setPressed(true);
        // Toggles DHCP as a touch does; the press is cleared afterwards.
        dhcp.performClick();
        dhcp.setPressed(false);
        host.idle();
        assertEquals("gate", host.text(R.id.subtvLanHost));
        // the user leaves the screen and comes back
        host.controller.pause().resume();
        host.idle();
        assertTrue(dhcp.isChecked());
        assertEquals("gate", host.text(R.id.subtvLanHost));
        host.menuItem(R.id.action_save);
        assertTrue(until(() -> system().getAsJsonObject("lan").get("dhcp").getAsInt() == 1));
        assertEquals("gate", system().getAsJsonObject("lan").get("host").getAsString());
    }

    @Test
    public void theWifiListStopsListeningToScansWhenLeft() throws Exception {
        openControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commWIFI);
        host.tap(R.id.rlWifiSsid);
        assertTrue(host.shown(Object.class) instanceof WifiListFragment);
        host.activity.onBackPressed();
        host.idle();
        assertTrue(host.shown(Object.class) instanceof CommWifiFragment);
        // Leaving the WiFi list must unregister its scan-results receiver.
        assertFalse(shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void aRecipientStaysShownWhenThePhoneIsTurnedAndAnUnknownUseShowsAsOther() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        // "voip" is not a use the app knows, so the row and the detail screen both show it as
        // "Other".
        item("phone", 2).addProperty("use", "voip");
        item("phone", 2).addProperty("num", "+39021234");
        connectAndOpenControlPanel();
        host.tap(R.id.panelCommunicator);
        host.tap(R.id.commDest);
        assertEquals("Other +39021234", rowText(1, R.id.recipientStatus));
        tapListRow(list(), 1);
        assertEquals("Other", host.text(R.id.subTvType));
        // turn() rotates the screen and returns the new activity. The name edited there must still
        // reach the panel's entry with index 2.
        host.turn().findViewById(R.id.llRecName).performClick();
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mark");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "Mark".equals(item("phone", 2).get("name").getAsString())));
    }
}
