/*
 * Builds a settings screen over the private "device_data_" preferences and ties its entries to
 * shared state in ConnectTaskFragment. onCreate loads the preference XML and attaches the click
 * and change handlers, and onResume re-syncs the account entries through refreshAccountPrefs.
 * Adding an account goes through two static dialogs, role choice then e-mail entry, which send a
 * request through an AlarmHandler whose replies come back in onResult and are passed to
 * AlarmHandler.handleResponse. A PIN change takes two matching entries, with pendingPin holding
 * the first. The hosting activity must implement SetupListener, which is cast in onAttach and used
 * for navigation and reloading.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;

/**
 Settings screen: video account list, account list reload, PIN change and
 the fingerprint option (removed when no fingerprint hardware is found).
 */
public class AccountPickerHelper extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AlarmHandler.KeymasterCallback {
    private SharedPreferences preferences;
    private PreferenceManager preferenceManager;
    private SetupListener setupListener;
    private Preference reloadListPref;
    private Preference accountListPref;

    /**
     * Created in onCreate with this fragment as its callback, so server replies to requests sent
     * through it arrive in onResult.
     */
    private AlarmHandler serverRequest;
    /**
     * Empty means the next PIN dialog is a first entry; non-empty holds that first entry while the
     * confirmation dialog is open.
     */
    private String pendingPin = "";

    /**
     * Static so the dialogs can be opened from any context that has an AlarmHandler. On OK the
     * address is checked, then network availability, and only then is a request sent; the "tenant"
     * role registers through the installer path with accountNameEmail and the store's selected
     * index, and every other role sets loadIndex to -4 before sending the e-mail registration. A
     * bad address or missing network only shows a toast, and the dialog closes either way.
     */
    public static void showEmailDialog(Context context, AlarmHandler handler, int message, String ownerRole, String accountNameEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        final EditText edittext = new EditText(context);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        FrameLayout container = new FrameLayout(context);
        // Padding values here are in pixels.
        container.setPaddingRelative(60, 15, 60, 0);
        container.addView(edittext);
        builder.setView(container);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                String mail = edittext.getText().toString().replace(" ", "");
                if (!isValidEmail(mail)) {
                    Toast.makeText(context, R.string.wrongEmailFormat, Toast.LENGTH_LONG).show();
                } else if (NetworkUtils.isNetworkAvailable(context)) {
                    if (ownerRole.equals("tenant")) {
                        handler.sendRegisterByInstaller(accountNameEmail, mail, ownerRole, ConnectTaskFragment.accountStore.selectedIndex);
                    } else {
                        ConnectTaskFragment.accountStore.loadIndex = -4;
                        handler.sendRegisterEmail(mail, ownerRole);
                    }
                } else
                    Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // Only the buttons or the back key close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * "New" opens the e-mail dialog with role "owner" and "existing" with role "user"; both pass
     * an empty accountNameEmail, so the tenant branch of showEmailDialog is not reached from here.
     */
    public static void showAccountRoleDialog(Context context, AlarmHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.titAccountSelectRole);

        builder.setPositiveButton(R.string.titAccountSelectNew, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                AccountPickerHelper.showEmailDialog(context, handler, R.string.titAccountVideoNew, "owner", "");
            }
        });
        builder.setNegativeButton(R.string.titAccountSelectExisting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                AccountPickerHelper.showEmailDialog(context, handler, R.string.titAccountVideoNew, "user", "");
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on every resume so the account entries follow the current store: the list entry is kept
     * only on API 26+ with a loaded store, and reload is shown only when accounts exist.
     */
    public void refreshAccountPrefs() {
        // Looked up once: after the entry is removed from its category, findPreference no longer finds it.
        if (accountListPref == null) accountListPref = findPreference("key_account_list");
        // Category that holds both the account list entry and the reload entry.
        PreferenceCategory cameraLoginPref = (PreferenceCategory) findPreference("video_category");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AccountStore.loaded) {
            // Set again on each resume; tapping opens the video account list screen through the
            // hosting activity.
            accountListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setupListener.openScreen(PageType.VIDEO_ACCOUNT_LIST, null);
                    return true;
                }
            });
            // Returning here skips the removal at the end, so the reload entry is attached only on
            // this path.
            if (ConnectTaskFragment.accountStore.accounts.size() != 0) {
                // accounts present: offer the reload
                cameraLoginPref.addPreference(reloadListPref);
                return;
            }
        } else {// account list not available
            // Without API 26 or a loaded store the list entry is removed and the reload entry is
            // removed too.
            cameraLoginPref.removePreference(accountListPref);
        }

        // no accounts: hide the reload
        cameraLoginPref.removePreference(reloadListPref);
    }

    /**
     * The activity running the fragment must implement the listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context is not an Activity, setupListener stays null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                setupListener = (SetupListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnSetupListener");
            }
        }
    }

    /**
     * Inflate the fragment's xml
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Name and mode are set before addPreferencesFromResource so the inflated preferences read
        // and write the "device_data_" file.
        preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("device_data_");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        serverRequest = new AlarmHandler(this);


        addPreferencesFromResource(R.xml.setup_fragment);

        // Fetched after the name is set, so it is the same file the preferences use.
        preferences = preferenceManager.getSharedPreferences();

        // Kept as a field because refreshAccountPrefs removes and re-adds this entry and needs the
        // reference while it is detached.
        reloadListPref = findPreference("key_reload_list");

        // With network, a reload clears the setup data and selected accounts, marks the store
        // pending, rewinds loadIndex to 0 and starts loading at state 0; without network it only
        // shows a toast.
        reloadListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    setupListener.resetSetupData();
                    ConnectTaskFragment.accountStore.pending = true;
                    ConnectTaskFragment.accountStore.selectedAccounts.clear();
                    ConnectTaskFragment.accountStore.loadIndex = 0;
                    setupListener.startLoading(0);
                } else
                    Toast.makeText(getContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        // Uses this fragment's serverRequest, so the replies to the dialogs' requests land in
        // onResult.
        findPreference("key_add_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAccountRoleDialog(getActivity(), serverRequest);
                return true;
            }
        });

        // The summary shows one asterisk per PIN character, so a 4-character PIN shows "****".
        final PinEditTextPreference pinPref = (PinEditTextPreference) (findPreference(getString(R.string.keyPin)));
        StringBuilder sb = new StringBuilder(ConnectTaskFragment.connection.Pin.length());
        for (int i = 0; i < ConnectTaskFragment.connection.Pin.length(); i++) sb.append("*");
        pinPref.setSummary(sb.toString());
        // Every path returns false, so the preference never persists the typed value; the PIN is
        // kept in the connection fields instead.
        pinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An empty first entry is refused with a toast and pendingPin stays empty.
                if (pendingPin.isEmpty()) {// first entry of the new PIN
                    if (newValue.toString().isEmpty()) {
                        Toast.makeText(getContext(), R.string.empty_field, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // ask to confirm the new PIN
                    pinPref.setPinDialogTitle(getResources().getString(R.string.util_reset_pw) + " " + getResources().getString(R.string.titPin));
                    // Saves the first entry and reopens the dialog under a prefixed title to ask
                    // for it again.
                    pendingPin = newValue.toString();
                    pinPref.showPinDialog();
                    return false;
                } else {
                    // Title is reset here so the next change starts with the plain PIN title.
                    pinPref.setPinDialogTitle(getResources().getString(R.string.titPin));
                    // On a match the new PIN is stored, its length is saved under "userlen",
                    // TokMode is set to -1, PinBB is rebuilt with jstrToC and Gm8Crypt is run.
                    if (newValue.toString().equals(pendingPin)) {
                        ConnectTaskFragment.connection.Pin = newValue.toString();
                        SharedPreferences cameraPrefs = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);
                        // commit writes synchronously before the connection fields are changed.
                        cameraPrefs.edit().putInt("userlen", ConnectTaskFragment.connection.Pin.length()).commit();
                        ConnectTaskFragment.connection.TokMode = -1;
                        ConnectTaskFragment.connection.PinBB = ConnectTaskFragment.connection.jstrToC(ConnectTaskFragment.connection.Pin);
                        ConnectTaskFragment.connection.Gm8Crypt();
                        StringBuilder sb = new StringBuilder(newValue.toString().length());
                        for (int i = 0; i < newValue.toString().length(); i++) {
                            sb.append("*");
                        }
                        preference.setSummary(sb.toString());
                    } else {
                        Toast.makeText(getContext(), R.string.util_not_match_pin, Toast.LENGTH_LONG).show();
                    }
                    // Cleared on both match and mismatch, so after a mismatch the next entry
                    // counts as a first entry again.
                    pendingPin = "";
                    return false;
                }
            }
        });


        // Below API 23, or with no fingerprint hardware, the fingerprint entry is removed from the
        // general category.
        boolean isFingerPrintManagerFound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            isFingerPrintManagerFound = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        if (!isFingerPrintManagerFound) {
            Preference fingerPref = findPreference("key_fingerprint");
            PreferenceCategory generalPref = (PreferenceCategory) findPreference("general_category");
            generalPref.removePreference(fingerPref);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null)
            v.setBackgroundResource(R.drawable.back_shape);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause so changes are only handled while the fragment is resumed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the settings page as the current app state before the account entries are
        // refreshed.
        ConnectTaskFragment.appState = PageType.SETTINGS;
        preferences.registerOnSharedPreferenceChangeListener(this);

        refreshAccountPrefs();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference tempPref = findPreference(key);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched again on start from the same preference manager.
        preferences = preferenceManager.getSharedPreferences();
    }

    @Override
    public void onResult(String result, String role, String path, int index, String error) {
        // Forwards every server reply to the shared handler, with the hosting activity cast to
        // MainActivity and an empty string argument.
        AlarmHandler.handleResponse(serverRequest, result, role, path, index, (MainActivity) getActivity(), "", error);
    }

    /**
     * Implemented by the hosting activity; startLoading is called here with state 0, openScreen
     * with no arguments, and resetSetupData before a reload.
     */
    public interface SetupListener {
        public boolean startLoading(int state);

        public void openScreen(PageType type, Bundle args);

        public void resetSetupData();
    }
}
