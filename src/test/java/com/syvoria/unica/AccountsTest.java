/*
 * Robolectric tests that drive the app's Settings and video account screens through a Host around
 * MainActivity, against a local key server and open API server built from JSON data files. setUp
 * starts both servers and points the app's static URL fields at them, so each test must create its
 * Host only after any seeding of preferences or change of URL. Tests open Settings from the
 * options menu, click preference rows, press dialog buttons and type into dialog fields, then wait
 * up to 20 seconds for background replies. Results are read from the shared static account store
 * in ConnectTaskFragment, from the latest toast and dialog, and from freshly built list rows. A
 * port taken from a socket that is already closed makes a server unreachable.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.StandInKeymaster;
import standin.StandInOpenApi;
import videoapi.ApiClient;

/** Settings and video accounts, against the stand-in key server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Key server on a port it picks itself; its mailbox map holds the code mailed to each email,
     * which tests read to type the right code or to build a wrong one.
     */
    private StandInKeymaster keymaster;
    private StandInOpenApi openApi;
    /**
     * Created inside each test rather than in setUp, so a test can seed accounts or redirect a
     * server first; tearDown handles it only when it was set.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, read back through url() and port(); both
        // static settings must be assigned before a Host is built.
        keymaster = new StandInKeymaster("stubs/keymaster/keymaster.json", 0);
        AlarmHandler.keymasterUrl = keymaster.url();
        AccountStore.keymasterHost = "http://127.0.0.1:" + keymaster.port();
        // The open API server follows the same pattern, its host written to the static field that
        // the app's API client reads.
        openApi = new StandInOpenApi("stubs/openapi/openapi.json", 0);
        ApiClient.openApiHost = openApi.host();
    }

    @After
    public void tearDown() throws InterruptedException {
        // a camera list still on its way answers within this test, not in the next one
        if (host != null) {
            // Waits up to 20 s until no thread named "openapi-…" is alive, then idles, so a reply
            // still on its way is handled inside this test and not in the next one. The result of
            // waitFor is not checked here, so teardown goes on even after a timeout.
            host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("openapi-")), 20000);
            host.idle();
            host.close();
        }
        keymaster.close();
        openApi.close();
    }

    /**
     * Binds port 0 to obtain a free number and closes the socket on return, so a URL built on that
     * number normally has no listener; tests use it to make a server unreachable.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Accounts kept on the phone from an earlier run, as AccountStore saves them. */
    private static void keepAccounts(String... emailAndAccid) {
        // Arguments come in email, accid pairs: ("a@x", "acc-1") yields
        // {"emails":[{"email":"a@x","accid":"acc-1"}]}. An odd count throws at emailAndAccid[i +
        // 1].
        StringBuilder json = new StringBuilder("{\"emails\":[");
        for (int i = 0; i < emailAndAccid.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"email\":\"").append(emailAndAccid[i])
                    .append("\",\"accid\":\"").append(emailAndAccid[i + 1]).append("\"}");
        }
        // commit() writes synchronously, so the accounts are stored before the Host starts and the
        // app loads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("device_video_accounts_new", json + "]}").commit();
    }

    private AccountPickerHelper openSettings() {
        // Simulates the Settings menu item; the idle lets the fragment transaction run before
        // shown() looks up the settings fragment.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        host.idle();
        return host.shown(AccountPickerHelper.class);
    }

    private void tap(BasePreferenceFragment screen, String key) {
        ListView list = (ListView) screen.getView();
        // Preferences appear as rows of the fragment's ListView; the matching row is the adapter
        // item that is the very same object as the preference, compared with ==. A key with no
        // such row fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                host.idle();
                return;
            }
        }
        fail("no " + key);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // Each press idles the main looper so that the click's handlers, including any new dialog,
        // run before the next step.
        dialog.getButton(button).performClick();
        host.idle();
    }

    /** Types into the one text field of a dialog and confirms it. */
    private void enter(AlertDialog dialog, String text) {
        // Assumes the dialog's own view is a ViewGroup whose first child is the EditText.
        EditText field = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        field.setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Fails the test unless the condition becomes true within 20000 ms.
        assertTrue(host.waitFor(condition, 20000));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private View row(ListView list, int position) {
        // Builds a new row with no view to reuse, so it shows the adapter's data at the moment of
        // the call; waitFor lambdas call it again and again.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Starts the owner registration of email from Settings, up to the code mailed by the key server. */
    private void registerOwner(String email) throws InterruptedException {
        // The positive button on the first dialog takes the owner path (the negative one leads to
        // joining an existing account); the wait ends when the code has been mailed and the code
        // dialog is showing.
        tap(openSettings(), "key_add_account");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        enter(dialog(), email);
        waitFor(() -> keymaster.mailbox.containsKey(email) && dialog().isShowing());
    }

    private EditTextPreferenceDialog pin(AccountPickerHelper settings) {
        // The preference key is the resource string keyPin, so it is looked up with getString
        // rather than as a literal.
        return new EditTextPreferenceDialog((PinEditTextPreference) settings.findPreference(host.activity.getString(R.string.keyPin)));
    }

    /** The PIN preference's own dialog: type and confirm. */
    private class EditTextPreferenceDialog {
        final PinEditTextPreference preference;

        EditTextPreferenceDialog(PinEditTextPreference preference) {
            this.preference = preference;
        }

        /**
         * Sets the preference's own EditText and confirms its dialog; one call is one entry, so a
         * PIN needs two calls.
         */
        void type(String value) {
            preference.getEditText().setText(value);
            press((AlertDialog) preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void settingsOpenFromTheDeviceListAndThePinChangesAfterItsConfirmation() {
        host = new Host();
        AccountPickerHelper settings = openSettings();
        assertNotNull(settings);
        tap(settings, host.activity.getString(R.string.keyPin));
        EditTextPreferenceDialog pin = pin(settings);
        // The first entry keeps the dialog open for the confirmation; the second, matching it,
        // stores "4321" in the connection, masks the summary with one asterisk per digit and saves
        // userlen 4.
        pin.type("4321");
        assertTrue(pin.preference.getDialog().isShowing());
        pin.type("4321");
        assertEquals("4321", ConnectTaskFragment.connection.Pin);
        assertEquals("****", pin.preference.getSummary().toString());
        assertEquals(4, host.activity.getSharedPreferences("device_data_", 0).getInt("userlen", 0));
    }

    @Test
    public void aPinConfirmationThatDoesNotMatchIsRefused() {
        host = new Host();
        AccountPickerHelper settings = openSettings();
        tap(settings, host.activity.getString(R.string.keyPin));
        EditTextPreferenceDialog pin = pin(settings);
        // Two different entries give the not-match toast and leave the stored PIN as the empty
        // string.
        pin.type("1111");
        pin.type("2222");
        assertEquals(host.activity.getString(R.string.util_not_match_pin), toast());
        assertEquals("", ConnectTaskFragment.connection.Pin);
    }

    @Test
    public void theFingerprintOptionIsOfferedWhereThePhoneHasASensor() {
        host = new Host();
        // With no fingerprint hardware the preference is absent; once the shadow reports hardware,
        // reopening Settings shows it, so the preference is decided each time Settings opens.
        assertNull(openSettings().findPreference("key_fingerprint"));
        host.activity.onBackPressed();
        ((ShadowFingerprintManager) Shadow.extract(host.activity.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        assertNotNull(openSettings().findPreference("key_fingerprint"));
    }

    @Test
    public void anOwnerRegistersWithTheMailedCodeAndShowsInTheAccountList() throws Exception {
        host = new Host();
        registerOwner("nina@example.com");
        enter(dialog(), keymaster.mailbox.get("nina@example.com"));
        AccountStore store = ConnectTaskFragment.accountStore;
        // Waits for both the new account and its token, since the store gains the account before
        // the token arrives.
        waitFor(() -> store.accounts.size() == 1 && store.accounts.get(0).token != null);
        EmailVideo account = store.accounts.get(0);
        assertEquals("OK", account.status);
        assertTrue(account.accid.startsWith("acc-"));
        assertEquals(1, account.isAdduser);
        assertEquals(1, account.isAddcam);
        // the token goes to the camera engine for the device list of the account
        assertEquals(account.token, LCDeviceEngine.newInstance().accessToken);

        // The account list row shows the email and, for this owner account, the level label
        // "Level: administrator".
        tap(host.shown(AccountPickerHelper.class), "key_account_list");
        ListView list = host.shown(AccountListFragment.class).getListView();
        assertEquals("nina@example.com", text(row(list, 0), R.id.accountName));
        assertEquals("Level: administrator", text(row(list, 0), R.id.accountStatus));
    }

    @Test
    public void aWrongCodeAsksAgainOnceThenDropsTheAccount() throws Exception {
        host = new Host();
        registerOwner("nina@example.com");
        // Picks "111111" when the mailed code happens to be "000000" and "000000" otherwise, so
        // the typed code never matches. The first refusal shows fail2 and keeps the code dialog
        // open; the second shows fail and drops the account.
        enter(dialog(), "000000".equals(keymaster.mailbox.get("nina@example.com")) ? "111111" : "000000");
        waitFor(() -> host.activity.getString(R.string.otp_verification_fail2).equals(toast()));
        assertTrue(dialog().isShowing());
        enter(dialog(), "000000".equals(keymaster.mailbox.get("nina@example.com")) ? "111111" : "000000");
        waitFor(() -> host.activity.getString(R.string.otp_verification_fail).equals(toast()));
        assertTrue(ConnectTaskFragment.accountStore.accounts.isEmpty());
    }

    @Test
    public void aUserOfAnExistingAccountWaitsForTheOwnersApproval() throws Exception {
        host = new Host();
        tap(openSettings(), "key_add_account");
        // The negative button takes the path for a user of an existing account; the account ends
        // as "pending" and the latest dialog's title is sn_verification_pending1.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        enter(dialog(), "anna@example.com");
        AccountStore store = ConnectTaskFragment.accountStore;
        waitFor(() -> store.accounts.size() == 1 && "pending".equals(store.accounts.get(0).status));
        assertEquals(host.activity.getString(R.string.sn_verification_pending1), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void anAccountIsDeletedFromTheAccountList() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet");
        host = new Host();
        tap(openSettings(), "key_account_list");
        ListView list = host.shown(AccountListFragment.class).getListView();
        // The delete button opens an androidx AlertDialog, not a platform one, so it is found with
        // ShadowDialog.getLatestDialog and cast; removal waits for the key server, hence waitFor.
        row(list, 0).findViewById(R.id.deleteAccount).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConnectTaskFragment.accountStore.accounts.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void anAccountTheServerDoesNotKnowIsDeletedToo() throws Exception {
        // The first kept accid is the one the key server does not know; it is still removed,
        // leaving the second account in row 0.
        keepAccounts("old@example.com", "acc-gone", "anna@example.com", "acc-anna-tablet");
        host = new Host();
        tap(openSettings(), "key_account_list");
        ListView list = host.shown(AccountListFragment.class).getListView();
        row(list, 0).findViewById(R.id.deleteAccount).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ConnectTaskFragment.accountStore.accounts.size() == 1);
        assertEquals("anna@example.com", text(row(list, 0), R.id.accountName));
    }

    @Test
    public void theOwnerApprovesAPendingPhoneAndRemovesIt() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet");
        host = new Host();
        AccountPickerHelper settings = openSettings();
        // Reload checks each kept account with the key server; its status becomes "OK" once the
        // reply is handled.
        tap(settings, "key_reload_list");
        waitFor(() -> "OK".equals(ConnectTaskFragment.accountStore.accounts.get(0).status));
        tap(settings, "key_account_list");
        ListView accounts = host.shown(AccountListFragment.class).getListView();
        row(accounts, 0).findViewById(R.id.accountGoToPhoneList).performClick();
        host.idle();
        ListView phones = host.shown(PhoneListFragment.class).getListView();
        // The phone list arrives later and has two rows; the first shows its switch, which the
        // owner clicks to approve. The switch then hides, and deleting that row leaves the other
        // phone in row 0.
        waitFor(() -> phones.getAdapter().getCount() == 2);
        assertEquals("Marco's phone", text(row(phones, 0), R.id.phoneName));
        assertEquals(View.VISIBLE, row(phones, 0).findViewById(R.id.switchPhone).getVisibility());

        row(phones, 0).findViewById(R.id.switchPhone).performClick();
        waitFor(() -> row(phones, 0).findViewById(R.id.switchPhone).getVisibility() == View.GONE);
        row(phones, 0).findViewById(R.id.deletePhone).performClick();
        waitFor(() -> phones.getAdapter().getCount() == 1);
        assertEquals("Lia's phone", text(row(phones, 0), R.id.phoneName));
    }

    @Test
    public void aKeyServerThatDoesNotAnswerLeavesTheAccountUnknown() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet");
        // With the key server unreachable, reload marks the account "?" and leaves isAddcam 0.
        AlarmHandler.keymasterUrl = "http://127.0.0.1:" + freePort() + "/dahua/";
        host = new Host();
        tap(openSettings(), "key_reload_list");
        waitFor(() -> "?".equals(ConnectTaskFragment.accountStore.accounts.get(0).status));
        assertEquals(0, ConnectTaskFragment.accountStore.accounts.get(0).isAddcam);
    }

    private boolean titled(int title) {
        // True only when the latest AlertDialog exists, is showing and has the given title;
        // String.valueOf turns a null title into "null", which fails the match and avoids a
        // NullPointerException.
        AlertDialog dialog = dialog();
        return dialog != null && dialog.isShowing() && host.activity.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void reloadVerifiesEveryAccountInTurnAndOffersTheInstallerAccount() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet", "luca.installer@example.com", "acc-luca-phone");
        host = new Host();
        // Reload verifies both accounts in turn and ends by offering the installer account. The
        // counts come from the data files: three cameras for the first account; the installer can
        // add cameras but not users, with two works and one camera.
        tap(openSettings(), "key_reload_list");
        waitFor(() -> titled(R.string.titInstallerAccount));
        AccountStore store = ConnectTaskFragment.accountStore;
        EmailVideo anna = store.accounts.get(0);
        EmailVideo luca = store.accounts.get(1);
        assertEquals("OK", anna.status);
        assertEquals(3, anna.mDeviceList.size());
        assertEquals("OK", luca.status);
        assertEquals(1, luca.isAddcam);
        assertEquals(0, luca.isAdduser);
        assertEquals(2, luca.workList.size());
        assertEquals(1, luca.mDeviceList.size());

        // Accepting the offer selects the installer account, index 1.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store.selectedIndex);
    }

    @Test
    public void theInstallerStartsAndEndsAMaintenanceAndHandsANewInstallationOver() throws Exception {
        keepAccounts("luca.installer@example.com", "acc-luca-phone");
        host = new Host();
        tap(openSettings(), "key_reload_list");
        AccountStore store = ConnectTaskFragment.accountStore;
        // With only the installer account kept, reload selects index 0; back then returns to the
        // device list.
        waitFor(() -> store.selectedIndex == 0);
        host.activity.onBackPressed();
        host.idle();
        // From the device list this button opens the installations list, whose rows show the
        // client email in parentheses.
        host.activity.findViewById(R.id.tv_close_installation).performClick();
        host.idle();
        ListView works = host.shown(InstallationsListFragment.class).getListView();
        assertEquals(2, works.getAdapter().getCount());
        assertEquals(" (anna@example.com)", text(row(works, 0), R.id.clientEmail));

        // maintenance at Anna's: begin, then end it from the installer's camera list
        works.performItemClick(row(works, 0), 0, 0);
        // Opening the first work starts a maintenance: the device list shows the client email and
        // the account's onSite is set.
        waitFor(() -> host.shown(Object.class) instanceof DeviceListFragment);
        assertEquals(" (anna@example.com)", ((TextView) host.activity.findViewById(R.id.clientEmail)).getText().toString());
        assertNotNull(store.accounts.get(0).onSite);
        // The same button ends the maintenance: onSite is cleared, the work leaves the list and
        // one work remains.
        host.activity.findViewById(R.id.tv_close_installation).performClick();
        waitFor(() -> host.shown(Object.class) instanceof InstallationsListFragment);
        assertNull(store.accounts.get(0).onSite);
        assertEquals(1, store.accounts.get(0).workList.size());

        // the new installation: its cameras go to the client, who confirms with the mailed code
        works = host.shown(InstallationsListFragment.class).getListView();
        works.performItemClick(row(works, 0), 0, 0);
        host.idle();
        // For the new installation the button first asks the client's email, then the code the key
        // server mailed to it.
        host.activity.findViewById(R.id.tv_close_installation).performClick();
        host.idle();
        enter(dialog(), "nina@example.com");
        waitFor(() -> keymaster.mailbox.containsKey("nina@example.com") && dialog().isShowing());
        enter(dialog(), keymaster.mailbox.get("nina@example.com"));
        // A nevVideoInstMail of "" marks the handover as done, followed by the transfer toast and
        // a return to the installations list.
        waitFor(() -> "".equals(store.accounts.get(0).nevVideoInstMail));
        assertEquals(host.activity.getString(R.string.titTransferCameraOK), toast());
        assertTrue(host.shown(Object.class) instanceof InstallationsListFragment);
    }

    @Test
    public void theEmailFieldTakesTextAndACodeRefusedTwiceEndsTheWait() throws Exception {
        host = new Host();
        tap(openSettings(), "key_add_account");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        EditText email = (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        // The email field must combine plain text with the email address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        enter(dialog(), "nina@example.com");
        waitFor(() -> keymaster.mailbox.containsKey("nina@example.com") && dialog().isShowing());
        // The wrong code is built once, as above, and typed twice; after the second refusal the
        // latest dialog is no longer showing.
        String wrong = "000000".equals(keymaster.mailbox.get("nina@example.com")) ? "111111" : "000000";
        enter(dialog(), wrong);
        waitFor(() -> host.activity.getString(R.string.otp_verification_fail2).equals(toast()));
        enter(dialog(), wrong);
        waitFor(() -> host.activity.getString(R.string.otp_verification_fail).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountsDeletedOneAfterTheOtherOrLeftBeforeTheReplyAreTheOnesRemoved() throws Exception {
        keepAccounts("old@example.com", "acc-gone", "older@example.com", "acc-gone-too", "anna@example.com", "acc-anna-tablet");
        host = new Host();
        tap(openSettings(), "key_account_list");
        ListView list = host.shown(AccountListFragment.class).getListView();
        // Rows 0 and 1 are deleted one after the other with no wait between them; both unknown
        // accounts go, and the known third account remains.
        for (int i = 0; i < 2; i++) {
            row(list, i).findViewById(R.id.deleteAccount).performClick();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> ConnectTaskFragment.accountStore.accounts.size() == 1);
        assertEquals("anna@example.com", ConnectTaskFragment.accountStore.accounts.get(0).email);

        // the last one: the user goes back to Settings before the key server answers
        list = host.shown(AccountListFragment.class).getListView();
        row(list, 0).findViewById(R.id.deleteAccount).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed before the key server answers; the last account must still be removed
        // once the reply comes.
        host.activity.onBackPressed();
        waitFor(() -> ConnectTaskFragment.accountStore.accounts.isEmpty());
    }

    @Test
    public void aCameraListThatFailsGoesOnWithTheNextAccount() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet", "luca.installer@example.com", "acc-luca-phone");
        // With the open API unreachable the first account's camera list fails, yet reload goes on:
        // the installer account still becomes "OK" and is offered.
        ApiClient.openApiHost = "http://127.0.0.1:" + freePort();
        host = new Host();
        tap(openSettings(), "key_reload_list");
        waitFor(() -> titled(R.string.titInstallerAccount));
        assertEquals("OK", ConnectTaskFragment.accountStore.accounts.get(1).status);
    }

    @Test
    public void aPhoneListTheKeyServerDoesNotSendEndsTheWait() throws Exception {
        keepAccounts("anna@example.com", "acc-anna-tablet");
        host = new Host();
        tap(openSettings(), "key_reload_list");
        // Waits for the first account's three cameras, so the reload is done, before making the
        // key server unreachable for the phone list.
        waitFor(() -> ConnectTaskFragment.accountStore.accounts.get(0).mDeviceList.size() == 3);
        host.idle();
        tap(host.shown(AccountPickerHelper.class), "key_account_list");
        AlarmHandler.keymasterUrl = "http://127.0.0.1:" + freePort() + "/dahua/";
        row(host.shown(AccountListFragment.class).getListView(), 0).findViewById(R.id.accountGoToPhoneList).performClick();
        host.idle();
        // The phone list opens even with no reply, and the latest dialog must stop showing once
        // the request fails.
        assertTrue(host.shown(Object.class) instanceof PhoneListFragment);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCodeCheckTheKeyServerDoesNotAnswerEndsTheWait() throws Exception {
        host = new Host();
        registerOwner("nina@example.com");
        // The code is typed after the key server became unreachable, so the check fails; the
        // account is marked "?" and the latest dialog closes.
        AlarmHandler.keymasterUrl = "http://127.0.0.1:" + freePort() + "/dahua/";
        enter(dialog(), keymaster.mailbox.get("nina@example.com"));
        waitFor(() -> "?".equals(ConnectTaskFragment.accountStore.accounts.get(0).status));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
