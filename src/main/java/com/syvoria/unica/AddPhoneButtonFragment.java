/*
 * Edits a phone button whose values live in the static ConnectTaskFragment.photoSmsButton, through
 * three preferences: the name maps to its text, the mail number to its hint and the zone number to
 * its label. onCreate loads the preference layout, offers mail numbers 1 to 4 or 1 to 8 depending
 * on the model stored for the current device, and either fills the fields from photoSmsButton or
 * blanks them. onStart draws the summaries once. Between onResume and onPause, each preference
 * change is copied into photoSmsButton and the summaries are drawn again. isValid reports whether
 * label and hint are filled and shows a toast for each one that is missing.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.polservicesecurity.R;

/**
 * Editor for a phone button. It keeps the preferences and ConnectTaskFragment.photoSmsButton in step.
 */
public class AddPhoneButtonFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set from the host activity in onAttach and cleared in onDetach; the interface declares no
     * methods.
     */
    private PhoneButtonListener listener;

    /**
     * Each summary shows the button's current value, or the default hint string when that value is
     * empty; for example, an empty label shows sumButtonZoneNumber. Runs from onStart and after
     * every change, so it always reads photoSmsButton rather than the preference widgets.
     */
    private void updateSummaries() {
        if (ConnectTaskFragment.photoSmsButton.text.length() > 0)
            findPreference(getString(R.string.keyButtonName)).setSummary(ConnectTaskFragment.photoSmsButton.text);
        else
            findPreference(getString(R.string.keyButtonName)).setSummary(getString(R.string.sumButtonName));
        if (ConnectTaskFragment.photoSmsButton.hint.length() > 0)
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(ConnectTaskFragment.photoSmsButton.hint);
        else
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(getString(R.string.sumButtonMailNumber));
        if (ConnectTaskFragment.photoSmsButton.label.length() > 0)
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(ConnectTaskFragment.photoSmsButton.label);
        else
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(getString(R.string.sumButtonZoneNumber));
    }

    /**
     * Only label and hint are required, and the name may stay empty. Both checks always run, so
     * with both fields empty the user sees two toasts and the result is false.
     */
    public boolean isValid() {
        boolean valid = true;
        if (ConnectTaskFragment.photoSmsButton.label.length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonZoneNumber), Toast.LENGTH_LONG).show();
            valid = false;
        }
        if (ConnectTaskFragment.photoSmsButton.hint.length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonMailNumber), Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    // Listener ------------------------------------------------------------------------------------

    // non fa nulla per ora
    public interface PhoneButtonListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null. An activity that does not
        // implement PhoneButtonListener fails the cast, and the exception is rethrown with the
        // activity's description.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (PhoneButtonListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be loaded before the findPreference casts below, which expect those keys
        // to name these exact preference types.
        addPreferencesFromResource(R.layout.fragment_add_phone_button);
        EditTextPreference namePreference = (EditTextPreference) findPreference(getString(R.string.keyButtonName));
        ListPreference mailNumberPreference = (ListPreference) findPreference(getString(R.string.keyButtonMailNumber));
        EditTextPreference zoneNumberPreference = (EditTextPreference) findPreference(getString(R.string.keyButtonZoneNumber));

        CharSequence[] mfTitles, mfValues;
        // il numero massimo dipende dal modello
        SharedPreferences prefs = getActivity().getSharedPreferences("device_data_" + ConnectTaskFragment.idCurrDevice, Context.MODE_PRIVATE);
        // The model comes from the per-device preferences file named after idCurrDevice. Only an
        // exact "One" limits the choice to four; a missing key reads as "" and gets eight.
        if (prefs.getString(getString(R.string.keyModel), "").equals("One")) {
            mfTitles = new CharSequence[]{"1", "2", "3", "4"};
            mfValues = new CharSequence[]{"1", "2", "3", "4"};
        } else { // anche se il modello non è noto
            mfTitles = new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"};
            mfValues = new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"};
        }
        // Entries and values are the same digits, so the stored value is the number the user
        // picked.
        mailNumberPreference.setEntries(mfTitles);
        mailNumberPreference.setEntryValues(mfValues);

        // A editIndex other than -1 loads the values stored in photoSmsButton. A value of -1 clears
        // every field.
        if (ConnectTaskFragment.editIndex != -1) {
            namePreference.setText(ConnectTaskFragment.photoSmsButton.text);
            mailNumberPreference.setValue(ConnectTaskFragment.photoSmsButton.hint);
            zoneNumberPreference.setText(ConnectTaskFragment.photoSmsButton.label);
        } else {
            // These writes reach the shared preferences only: the change listener is registered
            // later, in onResume, so photoSmsButton keeps whatever it already held.
            namePreference.setText("");
            mailNumberPreference.setValue("");
            zoneNumberPreference.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may return no view, in which case the background is skipped.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) // imposta lo sfondo
            view.setBackgroundResource(R.drawable.back_shape);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change is copied while the fragment is
        // paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADD_PHOTO_BUTTON is this editor's screen: MainActivity opens it for the photo SMS buttons.
        ConnectTaskFragment.appState = PageType.ADD_PHOTO_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The listener is active only between onResume and onPause. Each change updates photoSmsButton
     * before the summaries are recomputed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The three key checks are independent, and a change to any other key in the same
        // preferences still redraws the summaries. Reading with an "" default keeps the button
        // fields non-null.
        if (s.equals(getString(R.string.keyButtonName))) {
            ConnectTaskFragment.photoSmsButton.text = sharedPreferences.getString(s, "");
        }
        if (s.equals(getString(R.string.keyButtonMailNumber))) {
            ConnectTaskFragment.photoSmsButton.hint = sharedPreferences.getString(s, "");
        }
        if (s.equals(getString(R.string.keyButtonZoneNumber))) {
            ConnectTaskFragment.photoSmsButton.label = sharedPreferences.getString(s, "");
        }
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume registers the listener, so the summaries first reflect
        // photoSmsButton as loaded.
        updateSummaries();
    }
}
