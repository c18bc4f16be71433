/*
 * Edits or adds one device's connection settings in a preference screen whose values live in a
 * private SharedPreferences file named "device_data_" plus the device position. onCreate binds
 * every row, then clears the screen and adds back only the rows that fit the stored model and
 * communication. onSharedPreferenceChanged adds and removes rows again whenever a list value
 * changes. validate checks the required fields for the chosen setup before the host saves, and in
 * the Cloud-adding case it opens a one-time-code dialog and passes registration to the host
 * through DeviceEventListener. State is shared with the host through ConnectTaskFragment's static
 * fields (idCurrDevice, editIndex, appState, editedDevice and the per-position user and password
 * lists).
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syvoria.common.AppToast;
import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;

/**
 * Summaries are refreshed in onStart. The change listener is registered in onResume and removed in
 * onPause, so edits are reflected on screen only while the fragment is resumed.
 */
public class DeviceEditFragment
extends BasePreferenceFragment
implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set from getPreferenceManager() in onCreate and again in each updateSummaries call, both
     * times pointed at the same per-device file.
     */
    private PreferenceManager preferenceManager;
    /**
     * The device's own preferences file. It is assigned in onCreate, so validate, onResume and
     * onPause must run after onCreate.
     */
    private SharedPreferences preferences;
    private EditTextPreference deviceNamePreference;
    private ListPreference communicationPreference;
    private ListPreference modelPreference;
    /**
     * Lets the user choose manual entry or a scan while adding. It is added to the screen only in
     * the adding branch of onCreate.
     */
    private AddingSelectPreference methodChoicePreference;
    private EditTextPreference phoneNumberPreference;
    private EditTextPreference ipPreference;
    private EditTextPreference localIpPreference;
    private EditTextPreference codePreference;
    private EditTextPreference userPreference;
    private EditTextPreference passwordPreference;
    /**
     * 0 means nothing chosen, 1 means manual entry, 2 means scan chosen with a device name
     * present. onResume reads it and then resets it to 0.
     */
    public int selectionState;
    /**
     * Index of the device, from the "position" argument. It stays 0 when there are no arguments,
     * and it names the preferences file and indexes ConnectTaskFragment's lists.
     */
    private int position;
    /**
     * Read from the "isadding" argument. It is false when there are no arguments, which makes the
     * screen an edit of an existing device.
     */
    public boolean isAdding;
    /**
     * The host activity, cast in onAttach. It stays null if the fragment is attached to a context
     * that is not an Activity.
     */
    private DeviceEventListener listener;
    /**
     * The "screen_key" container. Every row that is shown or hidden is added to it or removed from
     * it.
     */
    PreferenceScreen preferenceScreen;

    /**
     * Sets each visible row's summary to its stored value, or to a hint string when there is none.
     * Any row missing from the current layout is skipped, except the device name row, which is
     * always present.
     */
    private void updateSummaries(int devicePosition) {
        this.preferenceManager = this.getPreferenceManager();
        // The file name is reset on every call so that the summaries read the same file that
        // onCreate bound.
        this.preferenceManager.setSharedPreferencesName("device_data_" + devicePosition);
        this.preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = this.preferenceManager.getSharedPreferences();
        Preference preference = this.findPreference(this.getString(R.string.keyDeviceName));
        // The hint default applies only when the key is absent. A stored empty string shows as an
        // empty summary.
        preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyDeviceName), this.getString(R.string.sumDeviceName)));
        preference = this.findPreference(this.getString(R.string.keyLocation));
        if (preference != null) {
            preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyLocation), this.getString(R.string.sumLocation)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyCommunication))) != null) {
            preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyCommunication), this.getString(R.string.sumCommunication)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyModel))) != null) {
            // An empty model gets a hint that depends on the mode. When adding, it shows sumModel,
            // a prompt to choose. When editing, it shows unknownModel.
            String model = sharedPreferences.getString(this.getString(R.string.keyModel), "");
            if (model.length() == 0) {
                model = this.isAdding ? this.getString(R.string.sumModel) : this.getString(R.string.unknownModel);
            }
            preference.setSummary(model);
        }
        if (this.findPreference(this.getString(R.string.keyCode)) != null) {
            this.findPreference(this.getString(R.string.keyCode)).setSummary(sharedPreferences.getString(this.getString(R.string.keyCode), this.getString(R.string.sumCode)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyIP))) != null) {
            preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyIP), this.getString(R.string.sumIP)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyLocIP))) != null) {
            preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyLocIP), this.getString(R.string.sumIP)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyPhoneNumber))) != null) {
            preference.setSummary(sharedPreferences.getString(this.getString(R.string.keyPhoneNumber), this.getString(R.string.sumPhoneNumber)));
        }
        if ((preference = this.findPreference(this.getString(R.string.keyUser))) != null) {
            String user = sharedPreferences.getString(this.getString(R.string.keyUser), "");
            // Unlike the rows above, an empty stored user also falls back to the sumUser hint.
            preference.setSummary(NetworkUtils.textEquals(user, "") ? this.getString(R.string.sumUser) : user);
        }
        if ((preference = this.findPreference(this.getString(R.string.keyPassword))) != null) {
            String password = sharedPreferences.getString(this.getString(R.string.keyPassword), "");
            String summary;
            if (NetworkUtils.textEquals(password, "")) {
                summary = this.getString(R.string.sumPassword);
            } else {
                // show the password masked
                StringBuilder stringBuilder = new StringBuilder(password.length());
                // One star per character, so "abc1" is shown as "****". Only the length of the
                // password is visible.
                for (int index = 0; index < password.length(); ++index) {
                    stringBuilder.append("*");
                }
                summary = stringBuilder.toString();
            }
            preference.setSummary(summary);
        }
    }

    /**
     * Returns true only when every field required by the current communication and model is
     * filled. Checks run top to bottom, and the first failure shows a toast naming the field and
     * returns false. Values are read from the device file, not from the rows, so hidden rows with
     * stored values still count.
     */
    public boolean validate() {
        String communication = this.preferences.getString(this.getString(R.string.keyCommunication), "");
        String model = this.preferences.getString(this.getString(R.string.keyModel), "");
        // The device name is required in every mode.
        if (this.preferences.getString(this.getString(R.string.keyDeviceName), "").length() == 0) {
            AppToast.makeText(this.getActivity(), this.getString(R.string.sumDeviceName), Toast.LENGTH_LONG).show();
            return false;
        }
        // Tunnel needs only a user and a password. The model is not checked.
        if (communication.equals("Tunnel")) {
            if (this.preferences.getString(this.getString(R.string.keyUser), "").length() == 0) {
                AppToast.makeText(this.getActivity(), this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                return false;
            }
            if (this.preferences.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                AppToast.makeText(this.getActivity(), this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            // A missing model blocks only while adding. When editing, an empty model falls through
            // to the communication switch below.
            if (NetworkUtils.textEquals(model, "") && this.isAdding) {
                AppToast.makeText(this.getActivity(), this.getString(R.string.sumModel), Toast.LENGTH_LONG).show();
                return false;
            }
            // Any model outside the five that have a communication choice lands here. "One" needs
            // a phone number and a password, and other unlisted models pass with no further
            // checks. When the model is empty, this condition is false, so editing with no model
            // goes to the else branch.
            if (!NetworkUtils.textEquals(model, "") && !NetworkUtils.textEquals(model, "Unica") && !NetworkUtils.textEquals(model, "Dogma") && !NetworkUtils.textEquals(model, "Icon") && !NetworkUtils.textEquals(model, "SELENE") && !NetworkUtils.textEquals(model, "VEGA/HUB")) {
                if (NetworkUtils.textEquals(model, "One")) {
                    if (this.preferences.getString(this.getString(R.string.keyPhoneNumber), "").length() == 0) {
                        AppToast.makeText(this.getActivity(), this.getString(R.string.sumPhoneNumber), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (this.preferences.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                        AppToast.makeText(this.getActivity(), this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } else {
                // These models are checked by communication. An empty or unknown value reaches
                // default and fails.
                switch (communication) {
                    case "SMS": {
                        if (this.preferences.getString(this.getString(R.string.keyPhoneNumber), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumPhoneNumber), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (this.preferences.getString(this.getString(R.string.keyUser), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (this.preferences.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        break;
                    }
                    case "Web": {
                        if (this.preferences.getString(this.getString(R.string.keyCode), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumCode), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (this.preferences.getString(this.getString(R.string.keyIP), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumIP), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (this.preferences.getString(this.getString(R.string.keyUser), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (this.preferences.getString(this.getString(R.string.keyPassword), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // A Web setup clears any stored cloud id. It uses commit, so the write
                        // happens before true is returned.
                        this.preferences.edit().putString(this.getString(R.string.keyCloudIdDevice), "").commit();
                        break;
                    }
                    case "Cloud": {
                        if (this.preferences.getString(this.getString(R.string.keyCode), "").length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumCode), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // user and password are captured here as final locals. The dialog's OK
                        // button sends these values even if the rows are edited while the dialog
                        // is open.
                        final String user = this.preferences.getString(this.getString(R.string.keyUser), "");
                        if (user.length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumUser), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        final String password = this.preferences.getString(this.getString(R.string.keyPassword), "");
                        if (password.length() == 0) {
                            AppToast.makeText(this.getActivity(), this.getString(R.string.sumPassword), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // When a device is being added over Cloud and has no cloud id yet (a QR
                        // registration gives it one), validate() returns false. Registration goes
                        // through the listener after the OTP dialog, so the caller must not save
                        // or close the screen on this result.
                        if (this.isAdding && this.preferences.getString(this.getString(R.string.keyCloudIdDevice), "").length() == 0) {
                            // ask for the one-time code before registering in the cloud
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                            // The dialog is not modal for validate: validate has already returned
                            // false by the time the user answers.
                            builder.setTitle(R.string.sumOTP);
                            final EditText editText = new EditText(this.getActivity());
                            // A number input type gives a numeric keyboard for the one-time code.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            builder.setView(editText);
                            builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The dialog is closed first, so it does not stay on screen
                                    // while offline or while registration runs.
                                    dialogInterface.cancel();
                                    // With no network, the typed code is dropped and the user has
                                    // to run validate again to get a new dialog.
                                    if (!NetworkUtils.isNetworkAvailable(DeviceEditFragment.this.getActivity())) {
                                        Toast.makeText(DeviceEditFragment.this.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // editIndex must be set before registerCloud, because the host
                                    // reads it to know which device is registering.
                                    ConnectTaskFragment.editIndex = DeviceEditFragment.this.position;
                                    DeviceEditFragment.this.listener.showProgress(DeviceEditFragment.this.getString(R.string.registratingCloud), 0, false);
                                    // The typed code is sent as entered. An empty field sends an
                                    // empty string.
                                    DeviceEditFragment.this.listener.registerCloud(editText.getText().toString(), user, password);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.cancel();
                                }
                            });
                            builder.show();
                            return false;
                        }
                        break;
                    }
                    // This covers the empty communication left after a model change removes the
                    // stored value, and any value not listed above.
                    default: {
                        AppToast.makeText(this.getActivity(), this.getString(R.string.sumCommunication), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        // This point is reached only when no branch above returned false. For example, Web with
        // code, IP, user and password all set returns true here.
        return true;
    }

    /**
     * Binds listener to the host activity. It fails at attach time instead of at the first
     * callback if the activity does not implement DeviceEventListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null. Later callbacks that use it would then
        // fail.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity)context;
        try {
            // The original ClassCastException is replaced with a message naming the activity.
            this.listener = (DeviceEventListener)activity;
        }
        catch (ClassCastException classCastException) {
            throw new ClassCastException(activity.toString() + " must implement OnDeviceEventListener");
        }
    }

    /**
     * Loads the device file, binds each row to a field, and installs the method-choice callbacks.
     * It then rebuilds the screen from the stored communication and model values. For an existing
     * device on first creation, it also seeds the credentials and records a snapshot in
     * ConnectTaskFragment.editedDevice.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.selectionState = 0;
        Bundle arguments = this.getArguments();
        // Without arguments, position stays 0 and isAdding stays false.
        if (arguments != null) {
            this.position = arguments.getInt("position");
            this.isAdding = arguments.getBoolean("isadding");
        }
        // The host's notion of the current device follows this screen's position.
        ConnectTaskFragment.idCurrDevice = this.position;
        this.preferenceManager = this.getPreferenceManager();
        // The name and mode must be set before addPreferencesFromResource. Rows read and write the
        // manager's current file when they are inflated, so setting them later would bind the rows
        // to the default preferences.
        this.preferenceManager.setSharedPreferencesName("device_data_" + this.position);
        this.preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        this.addPreferencesFromResource(R.layout.device_fragment);
        this.preferences = this.preferenceManager.getSharedPreferences();
        this.deviceNamePreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyDeviceName));
        EditTextPreference locationPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyLocation));
        this.modelPreference = (ListPreference)this.findPreference(this.getString(R.string.keyModel));
        this.methodChoicePreference = (AddingSelectPreference)this.findPreference(this.getString(R.string.keyMethodChoice));
        // Both callbacks change the rows directly, so they depend on preferenceScreen and the row
        // fields set later in this method. That works only because they run on user action, after
        // onCreate finishes.
        this.methodChoicePreference.setOnMethodSelectedListener(new AddingSelectPreference.OnMethodSelectedListener(){

            @Override
            public void onManualEntry() {
                // Invalidating the options menu lets the host rebuild its menu for manual entry.
                DeviceEditFragment.this.selectionState = 1;
                DeviceEditFragment.this.getActivity().supportInvalidateOptionsMenu();
                DeviceEditFragment.this.preferenceScreen.addPreference(DeviceEditFragment.this.modelPreference);
            }

            @Override
            public void onScanSelected() {
                // The rows are removed before the name check. A scan picked with an empty name
                // still leaves these rows hidden.
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.modelPreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.codePreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.localIpPreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.ipPreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.userPreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.passwordPreference);
                DeviceEditFragment.this.preferenceScreen.removePreference(DeviceEditFragment.this.communicationPreference);
                // The scan needs a device name. Without one, the choice is reset and
                // selectionState stays unchanged.
                if (DeviceEditFragment.this.deviceNamePreference.getText() == null || DeviceEditFragment.this.deviceNamePreference.getText().length() == 0) {
                    AppToast.makeText(DeviceEditFragment.this.getActivity(), DeviceEditFragment.this.getString(R.string.sumDeviceName), Toast.LENGTH_LONG).show();
                    DeviceEditFragment.this.methodChoicePreference.resetSelection();
                    return;
                }
                // Set before the permission check so that onResume sees 2 after the scan screen,
                // or after the permission dialog, returns control.
                DeviceEditFragment.this.selectionState = 2;
                // Without the permission the scan screen opens from
                // onRequestPermissionsResult once request 2 is granted.
                if (ContextCompat.checkSelfPermission(DeviceEditFragment.this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    DeviceEditFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("isDahua", false);
                DeviceEditFragment.this.listener.showFragment(PageType.SCAN_FRAGMENT, bundle);
                // This is set after showFragment, here and on the permission-result path in
                // onRequestPermissionsResult.
                ConnectTaskFragment.editIndex = DeviceEditFragment.this.position;
            }
        });
        this.communicationPreference = (ListPreference)this.findPreference(this.getString(R.string.keyCommunication));
        this.phoneNumberPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyPhoneNumber));
        this.ipPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyIP));
        this.localIpPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyLocIP));
        this.codePreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyCode));
        this.userPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyUser));
        this.passwordPreference = (EditTextPreference)this.findPreference(this.getString(R.string.keyPassword));
        // When editing, the user row gets an extra dialog message.
        if (!this.isAdding) {
            this.userPreference.setDialogMessage(this.getString(R.string.titAlertUser));
        }
        // A build with this package name offers its own model list.
        if (this.getActivity().getPackageName().equals("com.syvoria.bitronic")) {
            this.modelPreference.setEntries(R.array.listModelOptionsBITRONIC);
            this.modelPreference.setEntryValues(R.array.listModelValuesBITRONIC);
        }
        // The row values were loaded from the device file during inflation, so these are the
        // stored settings that drive the layout below.
        String communication = this.communicationPreference.getValue();
        String model = this.modelPreference.getValue();
        this.preferenceScreen = (PreferenceScreen)this.findPreference("screen_key");
        // Every row is cleared, then only the rows for this setup are added back. Rows that are
        // not added can't be found by findPreference until they are added again.
        this.preferenceScreen.removeAll();
        this.preferenceScreen.addPreference(this.deviceNamePreference);
        // An existing device can't change its communication or model. Those rows are shown
        // disabled.
        if (!this.isAdding) {
            this.communicationPreference.setEnabled(false);
            this.modelPreference.setEnabled(false);
            // bundle is null only on first creation, so a recreated fragment keeps any edits
            // instead of reloading the credentials and overwriting the snapshot.
            if (bundle == null) {
                // ConnectTaskFragment's lists are indexed by the device position, so the position must be a
                // valid index into deviceUsers and devicePasswords.
                this.preferences.edit().putString(this.getString(R.string.keyUser), ConnectTaskFragment.deviceUsers.get(this.position)).commit();
                this.preferences.edit().putString(this.getString(R.string.keyPassword), ConnectTaskFragment.devicePasswords.get(this.position)).commit();
                ConnectTaskFragment.editedDevice.name = this.deviceNamePreference.getText();
                ConnectTaskFragment.editedDevice.location = locationPreference.getText();
                ConnectTaskFragment.editedDevice.model = this.modelPreference.getValue();
                ConnectTaskFragment.editedDevice.communication = this.communicationPreference.getValue();
                ConnectTaskFragment.editedDevice.phoneNumber = this.phoneNumberPreference.getText();
                ConnectTaskFragment.editedDevice.ipAddress = this.ipPreference.getText();
                ConnectTaskFragment.editedDevice.localIp = this.localIpPreference.getText();
                ConnectTaskFragment.editedDevice.code = this.codePreference.getText();
                ConnectTaskFragment.editedDevice.userName = this.userPreference.getText();
                ConnectTaskFragment.editedDevice.password = this.passwordPreference.getText();
            }
            // Edit layouts. Tunnel shows location, user and password. "One" shows location, model,
            // phone and password. The other models show location, model and communication, plus
            // the rows for Web, Cloud or SMS.
            if (NetworkUtils.textEquals(communication, "Tunnel")) {
                this.preferenceScreen.addPreference(locationPreference);
                this.preferenceScreen.addPreference(this.userPreference);
                this.preferenceScreen.addPreference(this.passwordPreference);
            } else {
                this.preferenceScreen.addPreference(locationPreference);
                this.preferenceScreen.addPreference(this.modelPreference);
                if (NetworkUtils.textEquals(model, "One")) {
                    this.preferenceScreen.addPreference(this.phoneNumberPreference);
                    this.preferenceScreen.addPreference(this.passwordPreference);
                } else {
                    this.preferenceScreen.addPreference(this.communicationPreference);
                    if (NetworkUtils.textEquals(communication, "Web")) {
                        this.preferenceScreen.addPreference(this.codePreference);
                        this.preferenceScreen.addPreference(this.ipPreference);
                        this.preferenceScreen.addPreference(this.localIpPreference);
                        this.preferenceScreen.addPreference(this.userPreference);
                        this.preferenceScreen.addPreference(this.passwordPreference);
                    }
                    if (NetworkUtils.textEquals(communication, "Cloud")) {
                        this.preferenceScreen.addPreference(this.codePreference);
                        this.preferenceScreen.addPreference(this.localIpPreference);
                        this.preferenceScreen.addPreference(this.userPreference);
                        this.preferenceScreen.addPreference(this.passwordPreference);
                    }
                    if (NetworkUtils.textEquals(communication, "SMS")) {
                        this.preferenceScreen.addPreference(this.phoneNumberPreference);
                        this.preferenceScreen.addPreference(this.userPreference);
                        this.preferenceScreen.addPreference(this.passwordPreference);
                    }
                }
            }
        } else {
            // Adding layout. For example, with model "One", the screen ends with name, location,
            // method choice, phone and password, and the method returns at the next check.
            this.preferenceScreen.addPreference(locationPreference);
            this.preferenceScreen.addPreference(this.methodChoicePreference);
            if (NetworkUtils.textEquals(model, "One")) {
                this.preferenceScreen.addPreference(this.phoneNumberPreference);
                this.preferenceScreen.addPreference(this.passwordPreference);
            }
            // Only the five models with a communication choice continue, to get the communication
            // row and its fields.
            if (!NetworkUtils.textEquals(model, "Unica") && !NetworkUtils.textEquals(model, "Dogma") && !NetworkUtils.textEquals(model, "Icon") && !NetworkUtils.textEquals(model, "SELENE") && !NetworkUtils.textEquals(model, "VEGA/HUB")) return;
            this.preferenceScreen.addPreference(this.communicationPreference);
            if (NetworkUtils.textEquals(communication, "Web")) {
                this.preferenceScreen.addPreference(this.codePreference);
                this.preferenceScreen.addPreference(this.ipPreference);
                this.preferenceScreen.addPreference(this.localIpPreference);
                this.preferenceScreen.addPreference(this.userPreference);
                this.preferenceScreen.addPreference(this.passwordPreference);
            }
            // Only Web and SMS get rows here. Any other communication leaves just the
            // communication row until onSharedPreferenceChanged adds more.
            if (!NetworkUtils.textEquals(communication, "SMS")) return;
            this.preferenceScreen.addPreference(this.phoneNumberPreference);
            this.preferenceScreen.addPreference(this.userPreference);
            this.preferenceScreen.addPreference(this.passwordPreference);
        }
    }

    /**
     * Adds a background to the default list view. If super returns null, the view is returned
     * unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (view != null) {
            view.setBackgroundResource(R.drawable.back_shape);
        }
        return view;
    }

    /**
     * Paired with the registration in onResume, so edits made while paused do not change rows or
     * summaries.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Request code 2 is the camera request from onScanSelected. On a grant, this opens the same
     * scan screen that the already-granted path opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If permission is denied, nothing happens and scan mode stays
        // selected.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDahua", false);
            this.listener.showFragment(PageType.SCAN_FRAGMENT, bundle);
            ConnectTaskFragment.editIndex = this.position;
        }
    }

    /**
     * Marks this page as current for the host and starts listening for changes. If a scan was
     * chosen, it restores the model and communication rows that onScanSelected removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.NEW_EDIT_DEVICE;
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // Back from the scan screen: the rows of the device that the QR registration filled, so
        // that its user and password can be entered.
        if (this.selectionState == 2) {
            this.preferenceScreen.addPreference(this.modelPreference);
            this.preferenceScreen.addPreference(this.communicationPreference);
            // Calling the change handler directly adds the rows for the stored communication, as
            // if the value had just been picked.
            this.onSharedPreferenceChanged(this.preferences, this.getString(R.string.keyCommunication));
        }
        // The method choice and selectionState are cleared on every resume, so each return shows
        // the picker unselected.
        this.methodChoicePreference.resetSelection();
        this.selectionState = 0;
    }

    /**
     * Adds no state of its own. After recreation, onCreate tells the two cases apart only by
     * whether the bundle is null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Handles a change to any key in the device file. A row that is not on the screen, or whose
     * class is not exactly EditTextPreference or ListPreference, is ignored. For example,
     * AddingSelectPreference does not match.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceScreen preferenceScreen = (PreferenceScreen)this.findPreference("screen_key");
        Preference preference = this.findPreference(key);
        if (preference != null) {
            // The exact class is compared, so subclasses of these row types don't match.
            if (preference.getClass() == EditTextPreference.class) {
                String summary;
                if (key.equals(this.getString(R.string.keyPassword))) {
                    // Password changes are masked here the same way as in updateSummaries, one
                    // star per character.
                    StringBuilder stringBuilder = new StringBuilder(sharedPreferences.getString(key, "").length());
                    for (int index = 0; index < sharedPreferences.getString(key, "").length(); ++index) {
                        stringBuilder.append("*");
                    }
                    summary = stringBuilder.toString();
                } else {
                    // Unlike updateSummaries, an empty value here leaves an empty summary and no
                    // hint.
                    summary = sharedPreferences.getString(key, "");
                }
                preference.setSummary(summary);
            }
            // A list change reshapes the rows and then refreshes every summary.
            if (preference.getClass() == ListPreference.class) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The summary is set to the raw stored value. updateSummaries at the end may
                // replace it, for example with a hint when the value is empty.
                preference.setSummary(sharedPreferences.getString(key, ""));
                String value = sharedPreferences.getString(key, "");
                int choice;
                // Model and communication values share one switch because both come from a
                // ListPreference. The numbers only pick a branch below and are not saved anywhere.
                // Any other value, such as an unlisted model, gives -1 and changes no rows.
                switch (value) {
                    case "SELENE": {
                        choice = 0;
                        break;
                    }
                    case "VEGA/HUB": {
                        choice = 1;
                        break;
                    }
                    case "One": {
                        choice = 2;
                        break;
                    }
                    case "SMS": {
                        choice = 3;
                        break;
                    }
                    case "Web": {
                        choice = 4;
                        break;
                    }
                    case "Icon": {
                        choice = 5;
                        break;
                    }
                    case "Cloud": {
                        choice = 6;
                        break;
                    }
                    case "Dogma": {
                        choice = 7;
                        break;
                    }
                    case "Unica": {
                        choice = 8;
                        break;
                    }
                    case "Tunnel": {
                        choice = 9;
                        break;
                    }
                    default: {
                        choice = -1;
                        break;
                    }
                }
                // Each case mirrors the screen layout built in onCreate for the same value. Cases
                // 2 and 0/1/5/7/8 are for model values, and they drop the stored communication so
                // the user has to pick it again. Cases 3, 4, 6 and 9 are for communication values.
                switch (choice) {
                    // Values not listed above, such as an empty communication, change no rows, but
                    // the commit and the summary refresh below still run.
                    default: {
                        break;
                    }
                    // Tunnel: user and password rows only.
                    case 9: {
                        preferenceScreen.addPreference(this.userPreference);
                        preferenceScreen.addPreference(this.passwordPreference);
                        preferenceScreen.removePreference(this.codePreference);
                        preferenceScreen.removePreference(this.ipPreference);
                        preferenceScreen.removePreference(this.localIpPreference);
                        preferenceScreen.removePreference(this.phoneNumberPreference);
                        break;
                    }
                    // Cloud: code, local IP, user and password rows, with no public IP.
                    case 6: {
                        preferenceScreen.addPreference(this.codePreference);
                        preferenceScreen.addPreference(this.localIpPreference);
                        preferenceScreen.addPreference(this.userPreference);
                        preferenceScreen.addPreference(this.passwordPreference);
                        preferenceScreen.removePreference(this.ipPreference);
                        preferenceScreen.removePreference(this.phoneNumberPreference);
                        break;
                    }
                    // Web: code, public IP, local IP, user and password rows.
                    case 4: {
                        preferenceScreen.addPreference(this.codePreference);
                        preferenceScreen.addPreference(this.ipPreference);
                        preferenceScreen.addPreference(this.localIpPreference);
                        preferenceScreen.addPreference(this.userPreference);
                        preferenceScreen.addPreference(this.passwordPreference);
                        preferenceScreen.removePreference(this.phoneNumberPreference);
                        break;
                    }
                    // SMS: phone, user and password rows.
                    case 3: {
                        preferenceScreen.addPreference(this.phoneNumberPreference);
                        preferenceScreen.addPreference(this.userPreference);
                        preferenceScreen.addPreference(this.passwordPreference);
                        preferenceScreen.removePreference(this.ipPreference);
                        preferenceScreen.removePreference(this.localIpPreference);
                        preferenceScreen.removePreference(this.codePreference);
                        break;
                    }
                    // "One": phone and password only, and the communication row goes away.
                    case 2: {
                        preferenceScreen.removePreference(this.communicationPreference);
                        preferenceScreen.removePreference(this.codePreference);
                        preferenceScreen.removePreference(this.ipPreference);
                        preferenceScreen.removePreference(this.localIpPreference);
                        preferenceScreen.removePreference(this.userPreference);
                        preferenceScreen.addPreference(this.phoneNumberPreference);
                        preferenceScreen.addPreference(this.passwordPreference);
                        // The removal is written only by the commit below. That commit notifies
                        // this listener again for the communication key, but its row is gone, so
                        // the second call does nothing.
                        editor.remove(this.getString(R.string.keyCommunication));
                        break;
                    }
                    case 1: 
                    case 5: 
                    case 7: 
                    case 8: 
                    // For models with a communication choice, only the communication row is shown
                    // until a value is picked again. If the next call finds the row with an empty
                    // value, it changes nothing.
                    case 0: {
                        preferenceScreen.addPreference(this.communicationPreference);
                        preferenceScreen.removePreference(this.codePreference);
                        preferenceScreen.removePreference(this.phoneNumberPreference);
                        preferenceScreen.removePreference(this.ipPreference);
                        preferenceScreen.removePreference(this.localIpPreference);
                        preferenceScreen.removePreference(this.userPreference);
                        preferenceScreen.removePreference(this.passwordPreference);
                        editor.remove(this.getString(R.string.keyCommunication));
                    }
                }
                // A commit runs even when nothing was removed, so the write is synchronous before
                // the summaries are re-read.
                editor.commit();
                // All summaries are refreshed, because a layout change can show rows whose
                // summaries were never set.
                this.updateSummaries(this.position);
            }
        }
    }

    /**
     * Summaries are refreshed each time the screen becomes visible, before onResume starts
     * listening for changes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.updateSummaries(this.position);
    }

    /**
     * Implemented by the host activity and bound in onAttach. validate uses showProgress and
     * registerCloud for Cloud registration with the typed one-time code, and the scan path uses
     * showFragment with a Bundle whose "isDahua" is false.
     */
    public static interface DeviceEventListener {
        public void registerCloud(String otp, String user, String password);

        public void showFragment(PageType page, Bundle arguments);

        public void showProgress(String message, int progress, boolean cancelable);
    }

}
