/*
 * Edits the shared ConnectTaskFragment.homeSmsButton through three preferences. onCreate loads the
 * button into the preferences, or empties them when editIndex is -1. While the page is resumed, a
 * shared-preference listener copies each edited value back into the button. Every change, and
 * onStart as well, redraws the summaries from the button's fields rather than from the
 * preferences.
 */
package com.syvoria.unica;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.polservicesecurity.R;

import java.util.HashSet;

/**
 * Editor for an SMS arming button (name, command, areas). It keeps the preference values and
 * ConnectTaskFragment.homeSmsButton in step, as OutSmsButtonFragment does for output buttons.
 */
public class HomeSmsButtonFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference namePreference;
    private ListPreference typePreference;
    private MultiSelectListPreference areasPreference;

    /**
     * Each summary falls back to its hint string when its field is empty. The type summary shows
     * the label of the selected entry rather than its stored value. The areas are joined with ",
     * ", so a set holding 1 and 3 shows as "1, 3" or "3, 1", in whatever order the set iterates.
     */
    private void updateSummaries() {
        QrInfoModel button = ConnectTaskFragment.homeSmsButton;
        namePreference.setSummary(button.name.length() > 0 ? button.name : getString(R.string.sumButtonName));
        typePreference.setSummary(button.value.length() > 0 ? typePreference.getEntry() : getString(R.string.sumHomeSmsButtonType));
        areasPreference.setSummary(button.tags.size() > 0 ? TextUtils.join(", ", button.tags) : getString(R.string.sumButtonNumbers));
    }

    /**
     * Always returns true, so nothing on this page blocks saving.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.fragment_add_home_sms_button);
        namePreference = (EditTextPreference) findPreference(getString(R.string.keyHomeSmsButtonName));
        typePreference = (ListPreference) findPreference(getString(R.string.keyHomeSmsButtonType));
        areasPreference = (MultiSelectListPreference) findPreference(getString(R.string.keyHomeSmsButtonAreas));
        // editIndex -1 is a new button: every field starts empty
        QrInfoModel button = ConnectTaskFragment.homeSmsButton;
        namePreference.setText(ConnectTaskFragment.editIndex != -1 ? button.name : "");
        typePreference.setValue(ConnectTaskFragment.editIndex != -1 ? button.value : "");
        // These values are written to the shared preferences before onResume registers the
        // listener, so loading them does not call back into onSharedPreferenceChanged.
        areasPreference.setValues(ConnectTaskFragment.editIndex != -1 ? button.tags : new HashSet<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(R.drawable.back_shape);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause, so no change callback reaches this fragment once it
        // has left the screen.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.ADD_HOME_SMS_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each of the three keys is checked in turn; a change to any other key only redraws the
        // summaries. Missing values are read as an empty string or an empty set, never null.
        if (key.equals(getString(R.string.keyHomeSmsButtonName)))
            ConnectTaskFragment.homeSmsButton.name = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonType)))
            ConnectTaskFragment.homeSmsButton.value = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyHomeSmsButtonAreas)))
            ConnectTaskFragment.homeSmsButton.tags = sharedPreferences.getStringSet(key, new HashSet<>());
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume registers the listener, so this is the first drawing of the
        // summaries from the button's current fields.
        updateSummaries();
    }
}
