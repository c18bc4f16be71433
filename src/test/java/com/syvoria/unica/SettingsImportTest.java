/*
 * Tests SetupMailActivity's settings import under Robolectric, with MainActivity running in Host
 * alongside it. file writes text to a temp file, either zlib-compressed or plain, and returns its
 * file Uri. The activity either receives that Uri in an ACTION_VIEW intent or, given the
 * showOptions extra, starts an ACTION_GET_CONTENT picker whose result the test supplies. A
 * compressed file is expected to end in a success dialog and a "reload_list" intent, which the
 * test forwards to MainActivity itself. A plain file ends in an error dialog and changes nothing.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import com.syvoria.polservicesecurity.R;

/** Settings import: a zlib-compressed key=value file opened with the app or picked in it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    private Uri file(String text, boolean compressed) throws Exception {
        File file = File.createTempFile("settings", ".cfg");
        // DeflaterOutputStream with its default Deflater writes the zlib format (header, deflate
        // data, Adler-32 checksum). Closing it in try-with-resources finishes the stream; without
        // the close, the compressed data would be cut short.
        try (OutputStream out = compressed ? new DeflaterOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importsTheConnectionSettingsAndReloadsTheList() throws Exception {
        host = new Host();
        // Saved after the host has started; the row count of 1 checked at the end expects the
        // device to show once the list has been reloaded.
        Host.saveDevice(0, "Saved meanwhile", "127.0.0.1:5000", "1234", "admin", "1111");
        // Granted so the activity can read the file Uri.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Of ipco, uid and other, only ipco and uid are expected in the "device_data_" preferences
        // after the import; other is dropped.
        Intent view = new Intent(Intent.ACTION_VIEW, file("ipco=10.1.2.3:7000\nuid=42\nother=1\n", true));
        Activity setup = Robolectric.buildActivity(SetupMailActivity.class, view).setup().get();
        assertEquals(host.activity.getString(R.string.new_config_ok), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // The reload comes as an intent the activity starts; the test hands it to the running host
        // with newIntent.
        Intent reload = shadowOf(setup).getNextStartedActivity();
        assertEquals("reload_list", reload.getAction());
        host.controller.newIntent(reload);
        host.idle();
        SharedPreferences settings = host.activity.getSharedPreferences("device_data_", 0);
        assertEquals("10.1.2.3:7000", settings.getString("ipco", ""));
        assertEquals("42", settings.getString("uid", ""));
        assertFalse(settings.contains("other"));
        assertEquals(1, host.shown(DeviceListFragment.class).getListView().getAdapter().getCount());
    }

    @Test
    public void aPickedFileThatIsNotASettingsFileIsRefused() throws Exception {
        host = new Host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With showOptions, the activity starts the file picker straight away, and the test
        // answers it with RESULT_OK and the picked Uri.
        Activity setup = Robolectric.buildActivity(SetupMailActivity.class, new Intent().putExtra("showOptions", true)).setup().get();
        Intent pick = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file is written uncompressed, so it is refused: after the error dialog is dismissed,
        // no activity is started and ipco is not saved.
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("ipco=1.2.3.4\n", false)));
        assertEquals(host.activity.getString(R.string.file_settings_error), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(host.activity.getSharedPreferences("device_data_", 0).contains("ipco"));
    }
}
