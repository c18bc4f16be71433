/*
 * Covers the history list and its paging, photos from cameras and from history events, a photo
 * that cannot be decoded, dialling the security company's number, and SMS devices with their
 * button tabs. Tests that need a panel call connect(); the SMS tests seed slot 0 with smsDevice()
 * and build a Host without a panel. Native graphics mode makes drawing produce real pixels, so
 * shownPhoto writes the whole screen to a PNG and returns the displayed bitmap for size and pixel
 * checks. Rows are built through the adapter's getView, so a row can be read before the list has
 * laid it out.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import standin.StandInPanel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryPhotoSmsTest {
    private Host host;
    private StandInPanel panel;

    @After
    public void tearDown() throws Exception {
        host.close();
        // Only some tests connect, so the panel can be null here.
        if (panel != null) panel.close();
    }

    private void connect() throws Exception {
        panel = new StandInPanel("stubs/panel/panel.json", 0);
        host = Host.connectedTo(panel);
    }

    /** Shows page n of the home pager. */
    private void homePage(int n) {
        // Switches the home pager to page n and idles so that page's views can be found by id.
        host.shown(MainPagerFragment.class).getViewPager().setCurrentItem(n);
        host.idle();
    }

    private ListView list() {
        return host.shown(ListFragment.class).getListView();
    }

    private static View row(ListView list, int position) {
        // With no view to reuse, the adapter builds a fresh row for any position, on screen or
        // not.
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(ListView list, int position) {
        // Passes a freshly built row and uses the position as the id, then idles so the click's
        // effect has run.
        list.performItemClick(row(list, position), position, position);
        host.idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The picture on the photo viewer's current slide; the screen is written to the file. */
    private Bitmap shownPhoto(String screenshot) throws Exception {
        // The slide to read is the one tagged with ConnectTaskFragment.currentPhotoId, the photo
        // being shown now.
        LiveFragment live = host.shown(LiveFragment.class);
        View slide = live.getViewPager().findViewWithTag(ConnectTaskFragment.currentPhotoId);
        ImageView photo = slide.findViewById(R.id.idPhotoToDisplay);
        assertEquals(View.VISIBLE, photo.getVisibility());
        View root = host.activity.getWindow().getDecorView();
        // Draws the full decor view into a bitmap the size of the window, so the saved PNG shows
        // the whole screen and not just the photo.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File(screenshot))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fails with a ClassCastException unless the ImageView holds a BitmapDrawable.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    @Test
    public void historyPagesThroughThePanelsEvents() throws Exception {
        connect();
        // Page 3 of the home pager holds the history_complete entry that opens the full history.
        homePage(3);
        host.activity.findViewById(R.id.history_complete).performClick();
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof HisEventFragment, 5000));
        ListView events = list();
        // a page of 9 events and the row that waits for more
        assertEquals(10, events.getAdapter().getCount());
        View first = row(events, 0);
        assertEquals("2026-12-01 08:15", text(first, R.id.his_time_event_item));
        assertEquals("Disarmed", text(first, R.id.his_name_event_item));
        assertEquals("House", text(first, R.id.his_area_event_item));
        assertEquals("Admin", text(first, R.id.his_zone_event_item));
        // Row 2 is an event with images, so its photo marker is visible.
        assertEquals(View.VISIBLE, row(events, 2).findViewById(R.id.his_foto).getVisibility());
        assertEquals(View.VISIBLE, row(events, 9).findViewById(R.id.llHeaderProgress).getVisibility());

        // scrolling to the end asks for the next page: the last three events, and no more
        events.setSelection(9);
        assertTrue(host.waitFor(() -> events.getAdapter().getCount() == 12, 5000));
        assertEquals("Battery low", text(row(events, 11), R.id.his_name_event_item));
    }

    @Test
    public void aCapturedPhotoShowsAsAnImage() throws Exception {
        connect();
        // Page 2 of the home pager holds the photo entry, which opens the list of the two cameras.
        homePage(2);
        host.activity.findViewById(R.id.ll_photo).performClick();
        host.idle();
        ListView cameras = list();
        assertEquals(2, cameras.getAdapter().getCount());
        assertEquals("Hall camera", text(row(cameras, 0), R.id.zonePhotoName));
        // The disabled camera ignores the tap, so PhotoListFragment stays shown.
        tap(cameras, 1); // disabled: nothing happens
        assertTrue(host.shown(Object.class) instanceof PhotoListFragment);

        tap(cameras, 0);
        assertTrue(host.shown(Object.class) instanceof LiveFragment);
        // One finished download puts one image in ConnectTaskFragment.imageList, and the displayed
        // bitmap must have the captured picture's 96 by 72 size.
        assertTrue(host.waitFor(() -> ConnectTaskFragment.imageList.size() == 1, 5000));
        Bitmap photo = shownPhoto("target/photo-capture.png");
        assertEquals(96, photo.getWidth());
        assertEquals(72, photo.getHeight());
    }

    @Test
    public void aHistoryEventsPhotosShowOneByOne() throws Exception {
        connect();
        homePage(3);
        host.activity.findViewById(R.id.history_complete).performClick();
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof HisEventFragment, 5000));
        tap(list(), 2); // the alarm, with two images
        assertTrue(host.waitFor(() -> ConnectTaskFragment.imageList.size() == 1, 5000));
        LiveFragment live = host.shown(LiveFragment.class);
        // The pager gets one page for each of the event's two images, but only the first is
        // fetched at first.
        assertEquals(2, live.getViewPager().getAdapter().getCount());
        // A pixel near the corner stands for the first picture, so a different value after paging
        // shows that the second image really replaced it.
        int first = shownPhoto("target/photo-history-1.png").getPixel(2, 2);

        // the second page asks the panel for the second image (115)
        live.getViewPager().setCurrentItem(1);
        assertTrue(host.waitFor(() -> ConnectTaskFragment.imageList.size() == 2, 5000));
        // Moving to page 1 downloads the second image, making it current photo 2 and the second
        // entry of imageList.
        assertEquals(2, ConnectTaskFragment.currentPhotoId);
        assertFalse(first == shownPhoto("target/photo-history-2.png").getPixel(2, 2));
    }

    @Test
    public void aPhotoThatFailsToDecodeShowsItsMessage() throws Exception {
        host = new Host();
        // Prepares a transfer with no panel connected, so panelSends below plays the panel's part.
        ConnectTaskFragment.prepareImageTransfer(-1, 1, 1, "Hall camera");
        host.activity.openScreen(PageType.PHOTO, null);
        // One outstanding photo request, so the image messages fed in below are taken as the
        // answer to it.
        ConnectTaskFragment.connection.photoRequests = 1;
        host.idle();
        // The slide is tagged with the photo id 1 used above.
        View slide = host.shown(LiveFragment.class).getViewPager().findViewWithTag(1);

        panelSends("{\"image\":{\"prog\":50}}");
        // A partial message only updates the progress text, here the downloadImage text followed
        // by 50%.
        assertEquals(host.activity.getString(R.string.downloadImage) + " 50%", text(slide, R.id.pbPhotoProgressPercentage));
        panelSends("{\"image\":{\"prog\":100,\"id_img\":1,\"data\":\"bm90IGEgcGljdHVyZQ==\"}}");
        // The final chunk's data does not decode to a picture, so the progress text turns into the
        // decodingImageError message and the image view is hidden.
        assertEquals(host.activity.getString(R.string.decodingImageError), text(slide, R.id.pbPhotoProgressPercentage));
        assertEquals(View.GONE, slide.findViewById(R.id.idPhotoToDisplay).getVisibility());
    }

    /** A message of the panel, taken in as Connect takes it. */
    private void panelSends(String json) {
        // Parses the JSON as a panel message, merges it into imageMessage the same way Connect
        // does, then hands it to the activity as a received message.
        PanelConfig message = PanelConfig.from(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        Connect.merge(message, ConnectTaskFragment.imageMessage);
        host.activity.onPanelMessage(message);
        host.idle();
    }

    @Test
    public void theSecurityCompanysNumberIsDialled() throws Exception {
        connect();
        // Page 4 of the home pager holds the security company's call and edit buttons.
        homePage(4);
        host.activity.findViewById(R.id.rem_center_call).performClick();
        // With no number saved, a call only shows the sumPhoneNumber toast.
        assertEquals(host.activity.getString(R.string.sumPhoneNumber), ShadowToast.getTextOfLatestToast());

        host.activity.findViewById(R.id.bEditNumber).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The number dialog's EditText is found by searching the dialog's view tree.
        editTextIn(dialog.getWindow().getDecorView()).setText("0212345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The saved number appears under the call entry.
        assertEquals("0212345678", text(host.activity.findViewById(android.R.id.content), R.id.rem_center_phone_sub));

        host.activity.findViewById(R.id.rem_center_call).performClick();
        ShadowActivity activity = shadowOf(host.activity);
        // With a number saved, calling first requests CALL_PHONE; once granted, the result is
        // passed back by hand through onRequestPermissionsResult, and the started intent must be
        // an ACTION_CALL to a tel: URI with that number.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        activity.grantPermissions(Manifest.permission.CALL_PHONE);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0212345678", call.getDataString());
    }

    private static EditText editTextIn(View view) {
        // Searches depth first and returns the first EditText found, or null when the tree has
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // --- SMS mode ---

    /** An SMS device in slot 0; its preferences. */
    private static SharedPreferences smsDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // Slot 0 is set to SMS communication with a phone number, user and password; commit writes
        // it before any Host is built on it.
        SharedPreferences prefs = context.getSharedPreferences("device_data_0", 0);
        prefs.edit().putString(context.getString(R.string.keyDeviceName), "Cottage")
                .putString(context.getString(R.string.keyModel), "Unica")
                .putString(context.getString(R.string.keyCommunication), "SMS")
                .putString(context.getString(R.string.keyPhoneNumber), "+39333123456")
                .putString(context.getString(R.string.keyUser), "admin")
                .putString(context.getString(R.string.keyPassword), "1111").commit();
        return prefs;
    }

    private ListView smsList(int page, int listId) {
        ActionBarFragment sms = host.shown(ActionBarFragment.class);
        // The page must be idled into place before its list can be found inside the pager.
        sms.viewPager.setCurrentItem(page);
        host.idle();
        return sms.viewPager.findViewById(listId);
    }

    private static View emptyView(ListView list) {
        // The empty view is a sibling of the list under the same parent, so it is found there and
        // not inside the list.
        return ((View) list.getParent()).findViewById(android.R.id.empty);
    }

    private String tapForSms(ListView list, int position) {
        // Tapping a button starts an ACTION_VIEW intent to an sms: URI for the device's number;
        // getNextStartedActivity takes that intent off the queue, and its body is returned.
        tap(list, position);
        Intent sms = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+39333123456", sms.getDataString());
        return sms.getStringExtra("sms_body");
    }

    private void longPress(ListView list, int position) {
        // Calls the long-click listener directly with a freshly built row, so it does not depend
        // on the list's layout.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        host.idle();
    }

    private void answer(int button) {
        // Presses a button of the latest framework AlertDialog and idles so its result has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.idle();
    }

    private void save() {
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        host.idle();
    }

    @Test
    public void anSmsDeviceShowsItsButtonsAndSendsTheirText() throws Exception {
        SharedPreferences device = smsDevice();
        // The stored button's value arm_all with tag 2 is expected to produce the body "admin:1111
        // tot 2", which is user and password, the command, then the area.
        device.edit().putString("HomeSmsButtonArray",
                "[{\"name\":\"Arm all\",\"value\":\"arm_all\",\"tags\":[\"2\"]}]").commit();
        host = new Host();
        host.tapRow(0);
        ActionBarFragment sms = host.shown(ActionBarFragment.class);
        // An SMS device's screen has four pages, the last one titled with barGsm.
        assertEquals(4, sms.viewPager.getAdapter().getCount());
        assertEquals(host.activity.getString(R.string.barGsm), sms.viewPager.getAdapter().getPageTitle(3));

        ListView home = smsList(0, R.id.listViewHomeSms);
        assertEquals("Arm all", text(row(home, 0), R.id.out_text_view));
        assertEquals("admin:1111 tot 2", tapForSms(home, 0));
        sms.viewPager.setCurrentItem(3);
        host.idle();
        // The GSM page's query button sends the fixed text INFO SIM.
        sms.viewPager.findViewById(R.id.smsGsmQuery).performClick();
        assertEquals("INFO SIM", shadowOf(host.activity).getNextStartedActivity().getStringExtra("sms_body"));

        // long press: delete, confirmed
        home = smsList(0, R.id.listViewHomeSms);
        // In the long-press dialog the negative button picks delete, and a second dialog's
        // positive button confirms it, which empties the list and stores [] as the saved array.
        longPress(home, 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, home.getAdapter().getCount());
        assertEquals("[]", device.getString("HomeSmsButtonArray", ""));

        // the empty view starts a new button in its editor
        emptyView(smsList(0, R.id.listViewHomeSms)).performClick();
        host.idle();
        assertTrue(host.shown(Object.class) instanceof HomeSmsButtonFragment);
    }

    /** Fills the home button editor shown (area 1) and saves the button. */
    private void saveHomeButton(String name, String type) {
        // Sets the name, the type and area 1, then idles so the editor holds the changes before
        // save reads them.
        BasePreferenceFragment editor = host.shown(HomeSmsButtonFragment.class);
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyHomeSmsButtonName))).setText(name);
        ((ListPreference) editor.findPreference(host.activity.getString(R.string.keyHomeSmsButtonType))).setValue(type);
        ((MultiSelectListPreference) editor.findPreference(host.activity.getString(R.string.keyHomeSmsButtonAreas)))
                .setValues(new HashSet<>(Arrays.asList("1")));
        host.idle();
        save();
    }

    @Test
    public void addInTheActionBarAddsASecondButtonToTheTabShown() throws Exception {
        smsDevice().edit().putString("HomeSmsButtonArray",
                "[{\"name\":\"Arm all\",\"value\":\"arm_all\",\"tags\":[\"2\"]}]").commit();
        host = new Host();
        host.tapRow(0);
        smsList(0, R.id.listViewHomeSms);
        // Add in the action bar starts a home button because the home tab is the one shown, and
        // the new button is added after the existing one as row 1.
        host.menuItem(R.id.action_add);
        saveHomeButton("Off", "disarm");
        ListView home = smsList(0, R.id.listViewHomeSms);
        assertEquals(2, home.getAdapter().getCount());
        assertEquals("Off", text(row(home, 1), R.id.out_text_view));
    }

    @Test
    public void buttonsMadeInTheEditorsStayAfterARestart() throws Exception {
        smsDevice();
        host = new Host();
        host.tapRow(0);

        emptyView(smsList(0, R.id.listViewHomeSms)).performClick();
        host.idle();
        // Night with type arm_perim on area 1 gives the body "admin:1111 per 1".
        saveHomeButton("Night", "arm_perim");
        ListView home = smsList(0, R.id.listViewHomeSms);
        assertEquals("admin:1111 per 1", tapForSms(home, 0));

        // long press: edit
        longPress(home, 0);
        // In the long-press dialog the positive button opens the editor, which is filled with the
        // button's saved name.
        answer(AlertDialog.BUTTON_POSITIVE);
        BasePreferenceFragment editor = host.shown(HomeSmsButtonFragment.class);
        EditTextPreference name = (EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyHomeSmsButtonName));
        assertEquals("Night", name.getText());
        name.setText("Perimeter");
        host.idle();
        save();

        // Page 1's empty view opens the output-button editor; output 3 with type out_on gives the
        // body "admin:1111 on 3".
        emptyView(smsList(1, R.id.listViewOutputSms)).performClick();
        host.idle();
        editor = host.shown(OutSmsButtonFragment.class);
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyOutSmsButtonName))).setText("Lights");
        ((ListPreference) editor.findPreference(host.activity.getString(R.string.keyOutSmsButtonType))).setValue("out_on");
        ((MultiSelectListPreference) editor.findPreference(host.activity.getString(R.string.keyOutSmsButtonId)))
                .setValues(new HashSet<>(Arrays.asList("3")));
        host.idle();
        save();

        // A new Host reads the same slot files, so only buttons that were written there are still
        // listed: the renamed Perimeter and the Lights output.
        host.close();
        host = new Host();
        host.tapRow(0);
        home = smsList(0, R.id.listViewHomeSms);
        assertEquals(1, home.getAdapter().getCount());
        assertEquals("Perimeter", text(row(home, 0), R.id.out_text_view));
        assertEquals("admin:1111 on 3", tapForSms(smsList(1, R.id.listViewOutputSms), 0));
    }

    @Test
    public void aPhotoButtonWithAMissingNumberIsNotSaved() throws Exception {
        SharedPreferences device = smsDevice();
        host = new Host();
        host.tapRow(0);
        emptyView(smsList(2, R.id.listViewPhotoSms)).performClick();
        host.idle();
        // The photo-button editor is filled with a name and zone 2 but no mail number.
        BasePreferenceFragment editor = host.shown(AddPhoneButtonFragment.class);
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyButtonName))).setText("Hall");
        ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyButtonZoneNumber))).setText("2");
        host.idle();
        save();
        // Without a mail number, saving shows the sumButtonMailNumber toast, keeps the editor open
        // and writes no PhotoButtonArray.
        assertEquals(host.activity.getString(R.string.sumButtonMailNumber), ShadowToast.getTextOfLatestToast());
        assertTrue(host.shown(Object.class) instanceof AddPhoneButtonFragment);
        assertNull(device.getString("PhotoButtonArray", null));

        ((ListPreference) editor.findPreference(host.activity.getString(R.string.keyButtonMailNumber))).setValue("1");
        host.idle();
        save();
        assertEquals("admin:1111 cam2 mail1", tapForSms(smsList(2, R.id.listViewPhotoSms), 0));
    }

    @Test
    public void anOutputButtonOpensInItsEditorWithItsOutputs() throws Exception {
        // Output buttons are stored with title, subtitle and items keys, unlike the name, value
        // and tags keys of the home buttons.
        smsDevice().edit().putString("OutSmsButtonArray",
                "[{\"title\":\"Lights\",\"subtitle\":\"out_on\",\"items\":[\"3\",\"5\"]}]").commit();
        host = new Host();
        host.tapRow(0);
        longPress(smsList(1, R.id.listViewOutputSms), 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        BasePreferenceFragment editor = host.shown(OutSmsButtonFragment.class);
        assertEquals("Lights", ((EditTextPreference) editor.findPreference(host.activity.getString(R.string.keyOutSmsButtonName))).getText());
        // The editor's output choice must hold both saved ids, 3 and 5, as its selected values.
        assertEquals(new HashSet<>(Arrays.asList("3", "5")),
                ((MultiSelectListPreference) editor.findPreference(host.activity.getString(R.string.keyOutSmsButtonId))).getValues());
    }
}
