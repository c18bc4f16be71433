/*
 * Exercises adding a device by QR code against StandInCloud under Robolectric. setUp starts the
 * cloud from stubs/panel/panel.json, points the static CloudClient.cloudHost at it and grants the
 * camera, all before Host starts; tearDown closes both and resets the static address. startScan
 * walks the add menu and the device editor to the scan screen. scan then feeds a decoded code into
 * that screen through the scanner's own result handler, so the app takes its usual path from
 * decode to the cloud calls. The tests check the cloud's records, the slot's saved preferences,
 * the toast on refusal and the SMS the QR info page prepares.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInCloud;

/** The QR scan of a device being added, its registration on the cloud and the QR info page. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
    private Host host;
    private StandInCloud cloud;

    @Before
    public void setUp() throws Exception {
        // The cloud reads its panel from this data file. Its qrcode() is the one code that
        // registers; any other text gets the result qrcode_not_found.
        cloud = new StandInCloud("stubs/panel/panel.json", 0);
        // Set before Host starts, so that the app, once running, sends its cloud requests to this
        // server.
        CloudClient.cloudHost = cloud.host();
        // Granted beforehand, so opening the scan screen meets no runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        cloud.close();
        // cloudHost is static and outlives the test, so it is reset to a fixed address for the
        // tests that follow in the same process.
        CloudClient.cloudHost = "https://cloud.example:44300/";
    }

    /** Adds a device named Garage and picks the scan: the scan screen opens. */
    private ScanFragment startScan() {
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        host.idle();
        // List position 2 of the editor and item 1 of the dialog are the scan choice only while
        // the editor's rows and the dialog's items keep their order. The name Garage set here is
        // what the saved device's row must show in the first test.
        DeviceEditFragment editor = host.shown(DeviceEditFragment.class);
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyDeviceName))).setText("Garage");
        ((ListView) editor.getView()).performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        return host.shown(ScanFragment.class);
    }

    /** A code shown to the camera: the scanner's decoder hands it to the scan screen while that scans. */
    private void scan(ScanFragment screen, String text) throws Exception {
        // BarcodeView keeps its decode handler in the private field resultHandler, reached here by
        // reflection. If the library renames that field, getDeclaredField throws
        // NoSuchFieldException.
        BarcodeView scanner = ((DecoratedBarcodeView) screen.getView().findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field decoded = BarcodeView.class.getDeclaredField("resultHandler");
        // The message carries what zxing_decode_succeeded and a BarcodeResult wrapping a QR_CODE
        // Result with no raw bytes or points. sendToTarget only queues it on the handler's looper,
        // and host.idle follows so it is handled before scan returns.
        decoded.setAccessible(true);
        ((Handler) decoded.get(scanner)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        host.idle();
    }

    /**
     * Slot 0, the slot the added device is expected to fill.
     */
    private SharedPreferences slot() {
        return host.activity.getSharedPreferences("device_data_0", 0);
    }

    @Test
    public void aScannedPanelIsRegisteredOnTheCloudAndFillsTheDevice() throws Exception {
        // Trace: StandInCloud answers the registration with its panel's code as systemId, its
        // cloud_id as deviceId, and its model. The app is then expected to call for the
        // association with those ids in the same session, and to store code 1234, cloud id
        // CL-0042, model Unica and communication Cloud in the slot.
        scan(startScan(), cloud.qrcode());
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof DeviceEditFragment, 10000));
        // One entry means one session registered; register calls in the same session would
        // overwrite that entry rather than add one.
        assertEquals(1, cloud.registrations.size());
        assertTrue(cloud.associated.contains("CL-0042"));
        assertEquals("Cloud", slot().getString(host.activity.getString(R.string.keyCommunication), ""));
        assertEquals("Unica", slot().getString(host.activity.getString(R.string.keyModel), ""));
        assertEquals("1234", slot().getString(host.activity.getString(R.string.keyCode), ""));
        assertEquals("CL-0042", slot().getString(host.activity.getString(R.string.keyCloudIdDevice), ""));

        // the editor shows the filled device's rows; registered already, it is saved without a one-time code
        DeviceEditFragment editor = host.shown(DeviceEditFragment.class);
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyUser))).setText("admin");
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyPassword))).setText("1111");
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        host.idle();
        // The saved device appears as row 0 under the name typed in startScan.
        assertEquals("Garage", ((TextView) host.row(0).findViewById(R.id.firstLine)).getText().toString());
    }

    @Test
    public void anUnknownCodeIsRefusedAndLeavesTheDeviceEmpty() throws Exception {
        scan(startScan(), "NOT-A-PANEL");
        // Expected toast: the qrRegisterFailed string, a space, and qrcode_not_found, the result
        // the cloud returns for a code it does not know.
        String refused = host.activity.getString(R.string.qrRegisterFailed) + " qrcode_not_found";
        assertTrue(host.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The app stays on the scan screen and stores no cloud id in the slot.
        assertTrue(host.shown(Object.class) instanceof ScanFragment);
        assertEquals("", slot().getString(host.activity.getString(R.string.keyCloudIdDevice), ""));

        // the scan goes on: the panel's own code is then registered
        scan(host.shown(ScanFragment.class), cloud.qrcode());
        // Only the association is awaited here. StandInCloud accepts it only after a registration
        // in the same session, so seeing CL-0042 means both calls succeeded.
        assertTrue(host.waitFor(() -> cloud.associated.contains("CL-0042"), 10000));
    }

    @Test
    public void theQrInfoPagePreparesTheApnSms() {
        // The info button on the scan screen opens the QR info page; its APN line then opens the
        // dialog.
        startScan().getView().findViewById(R.id.bQrInfo).performClick();
        host.idle();
        host.activity.findViewById(R.id.tvQRInfoAPN).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        // The dialog's fields are gathered in layout order; the first is taken as the phone number
        // and the second as the APN name.
        editTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("3331234567");
        fields.get(1).setText("internet.it");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Trace: number 3331234567 and APN internet.it give an ACTION_VIEW intent on
        // sms:3331234567 with sms_body "SETUP_APN internet.it".
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:3331234567", sms.getData().toString());
        assertEquals("SETUP_APN internet.it", sms.getStringExtra("sms_body"));
    }

    /**
     * Walks depth-first, each parent before its children, so found lists the EditTexts in the
     * order they appear in the layout tree.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
