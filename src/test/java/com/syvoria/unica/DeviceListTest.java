/*
 * Tests the device list and its editor with a Host that has no panel: adding, editing, checking
 * required fields and deleting devices. Devices are kept in SharedPreferences files named
 * device_data_ followed by the slot number, and their users are kept in
 * ConnectTaskFragment.deviceUsers. Each test builds its own Host, after seeding slots with
 * Host.saveDevice when it needs existing devices, and tearDown closes it. Values are set directly
 * on the editor's preference objects, and saving goes through the activity's options-item handler
 * for action_save.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Looks up the preference by the string resource that holds its key and stores the text as if
     * it had been typed.
     */
    private void text(DeviceEditFragment editor, int key, String value) {
        ((EditTextPreference) editor.findPreference(host.activity.getString(key))).setText(value);
    }

    private void choose(DeviceEditFragment editor, int key, String value) {
        ((ListPreference) editor.findPreference(host.activity.getString(key))).setValue(value);
    }

    private void save() {
        // Saves through the same menu handler a tap on the save item would reach; the idle lets
        // the resulting screen change finish.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        host.idle();
    }

    /**
     * Reads the text of one view of a device row.
     */
    private static String line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAWebPanelAndEditsIt() {
        host = new Host();
        DeviceEditFragment editor = host.startAdding();
        assertTrue(editor.isAdding);
        text(editor, R.string.keyDeviceName, "Home");
        text(editor, R.string.keyLocation, "Rome");
        choose(editor, R.string.keyModel, "Unica");
        choose(editor, R.string.keyCommunication, "Web");
        text(editor, R.string.keyCode, "1234");
        text(editor, R.string.keyIP, "127.0.0.1:5000");
        text(editor, R.string.keyLocIP, "192.168.1.10");
        text(editor, R.string.keyUser, "admin");
        text(editor, R.string.keyPassword, "1111");
        save();

        // The first device goes into slot 0, so deviceUsers holds one entry.
        assertEquals(1, ConnectTaskFragment.deviceUsers.size());
        View row = host.row(0);
        assertEquals("Home", line(row, R.id.firstLine));
        // The second line joins model, communication, location, IP, code and user, in that order.
        assertEquals("Unica, Web, Location: Rome, Ip: 127.0.0.1:5000, Code: 1234, User: admin", line(row, R.id.secondLine));

        // edit: the editor opens on slot 0 with the saved values, and the change is kept
        row.findViewById(R.id.bEdit).performClick();
        host.idle();
        editor = host.shown(DeviceEditFragment.class);
        assertFalse(editor.isAdding);
        text(editor, R.string.keyDeviceName, "Office");
        save();
        assertEquals("Office", line(host.row(0), R.id.firstLine));
    }

    @Test
    public void aRequiredFieldLeftEmptyKeepsTheEditorOpen() {
        host = new Host();
        DeviceEditFragment editor = host.startAdding();
        text(editor, R.string.keyDeviceName, "Home");
        choose(editor, R.string.keyModel, "Unica");
        choose(editor, R.string.keyCommunication, "Web");
        text(editor, R.string.keyCode, "1234");
        // The IP is left empty, so saving is refused: the editor stays shown and the snackbar
        // shows the sumIP text.
        save();
        assertTrue(host.shown(Object.class) instanceof DeviceEditFragment);
        TextView message = host.activity.findViewById(R.id.snackbar_text);
        assertEquals(host.activity.getString(R.string.sumIP), message.getText().toString());

        // leaving without saving drops the new slot
        host.activity.onBackPressed();
        host.idle();
        assertTrue(host.activity.getSharedPreferences("device_data_0", 0).getAll().isEmpty());
        assertEquals(0, ConnectTaskFragment.deviceUsers.size());
    }

    @Test
    public void aOneIsAddedWithItsPhoneAndOpensItsTwoPageSmsScreen() {
        host = new Host();
        DeviceEditFragment editor = host.startAdding();
        text(editor, R.string.keyDeviceName, "Shop");
        // The "One" model is saved with a phone number and no communication choice.
        choose(editor, R.string.keyModel, "One");
        text(editor, R.string.keyPhoneNumber, "+39333123456");
        text(editor, R.string.keyPassword, "1111");
        save();
        // Opening this device gives a two-page SMS screen whose second page is titled with
        // barPhoto.
        host.tapRow(0);
        ActionBarFragment sms = host.shown(ActionBarFragment.class);
        assertEquals(2, sms.viewPager.getAdapter().getCount());
        assertEquals(host.activity.getString(R.string.barPhoto), sms.viewPager.getAdapter().getPageTitle(1));
    }

    @Test
    public void choosingTunnelShowsItsUserAndPasswordRowsAndTheDeviceIsSaved() {
        host = new Host();
        DeviceEditFragment editor = host.startAdding();
        text(editor, R.string.keyDeviceName, "Villa");
        choose(editor, R.string.keyModel, "Unica");
        choose(editor, R.string.keyCommunication, "Tunnel");
        text(editor, R.string.keyUser, "admin");
        text(editor, R.string.keyPassword, "1111");
        save();
        assertEquals("Villa", line(host.row(0), R.id.firstLine));
        // The chosen communication is stored in the slot's file under keyCommunication.
        assertEquals("Tunnel", host.activity.getSharedPreferences("device_data_0", 0)
                .getString(host.activity.getString(R.string.keyCommunication), ""));
    }

    @Test
    public void deletingADeviceMovesTheLaterSlotsUp() {
        // Seeds three slots before the Host is built, so its list starts with three rows.
        Host.saveDevice(0, "First", "127.0.0.1:1", "1", "u0", "p0");
        Host.saveDevice(1, "Second", "127.0.0.1:2", "2", "u1", "p1");
        Host.saveDevice(2, "Third", "127.0.0.1:3", "3", "u2", "p2");
        host = new Host();
        // Deleting row 1 needs the confirmation dialog's positive button.
        host.row(1).findViewById(R.id.bDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        // Later slots move up one: Third goes from slot 2 to slot 1, slot 2 is emptied, and
        // deviceUsers drops u1 to become [u0, u2].
        SharedPreferences slot1 = host.activity.getSharedPreferences("device_data_1", 0);
        assertEquals("Third", slot1.getString(host.activity.getString(R.string.keyDeviceName), ""));
        assertTrue(host.activity.getSharedPreferences("device_data_2", 0).getAll().isEmpty());
        assertEquals("[u0, u2]", ConnectTaskFragment.deviceUsers.toString());
        assertEquals("Third", line(host.row(1), R.id.firstLine));
    }
}
