/*
 * Edits an SMS output button stored in the static ConnectTaskFragment.outSmsButton, through three
 * preferences: the name maps to its title, the type to its subtitle and a multi-select set of ids
 * to its items. onCreate loads the layout, fills the fields from outSmsButton or clears them, and
 * shows the id choice only for a type other than "out_query" or empty. onStart draws the summaries
 * once. While the fragment is resumed, each change is copied into outSmsButton, a type change adds
 * or removes the id choice, and the summaries are drawn again. isValid accepts any state.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.syvoria.common.BasePreferenceFragment;
import com.syvoria.polservicesecurity.R;

import java.util.HashSet;

/**
 * Editor for an SMS output button. It keeps the preference values and ConnectTaskFragment.outSmsButton
 * in step, in both directions.
 */
public class OutSmsButtonFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The preferences are looked up once in onCreate and kept, so idPreference stays reachable
     * even after it is removed from the screen.
     */
    private EditTextPreference namePreference;
    private ListPreference typePreference;
    private MultiSelectListPreference idPreference;

    /**
     * Set from the host activity in onAttach and cleared in onDetach; the interface declares no
     * methods.
     */
    private OutSmsButtonListener listener;

    public interface OutSmsButtonListener {
    }

    private void updateSummaries() {
        // The name summary shows the title, or a default string when the title is empty.
        if (ConnectTaskFragment.outSmsButton.title.length() > 0)
            namePreference.setSummary(ConnectTaskFragment.outSmsButton.title);
        else
            namePreference.setSummary(getString(R.string.sumButtonName));
        // For a set type, the summary is the label of the selected entry rather than the raw
        // stored value.
        if (ConnectTaskFragment.outSmsButton.subtitle.length() > 0)
            typePreference.setSummary(typePreference.getEntry());
        else
            typePreference.setSummary(getString(R.string.sumHomeSmsButtonType));
        // Items must be decimal strings: each is parsed to an int, so "03" shows as 3 and a
        // non-number throws NumberFormatException. The order follows the set's iteration order.
        if (ConnectTaskFragment.outSmsButton.items.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Object o : ConnectTaskFragment.outSmsButton.items) {
                int n = Integer.parseInt(o.toString());
                sb.append(n);
                sb.append(", ");
            }
            // Drops the trailing ", " left by the loop, turning "1, 3, " into "1, 3". This is only
            // reached with at least one item.
            sb.setLength(sb.length() - 2);
            idPreference.setSummary(sb.toString());
        } else
            idPreference.setSummary(getString(R.string.sumButtonNumbers));
    }

    /**
     * No field is required, so every state is accepted.
     */
    public boolean isValid() {
        return true;
    }

    // Listener ------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null; an activity that does not implement
        // OutSmsButtonListener fails the cast, which is rethrown with the activity's description.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (OutSmsButtonListener) a;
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.fragment_add_out_sms_button);
        namePreference = (EditTextPreference) findPreference(getString(R.string.keyOutSmsButtonName));
        typePreference = (ListPreference) findPreference(getString(R.string.keyOutSmsButtonType));
        // These keys must name preferences of exactly these types in fragment_add_out_sms_button,
        // or the casts fail.
        idPreference = (MultiSelectListPreference) findPreference(getString(R.string.keyOutSmsButtonId));
        // A editIndex other than -1 loads the values stored in outSmsButton. A value of -1 clears
        // every field.
        if (ConnectTaskFragment.editIndex != -1) {
            namePreference.setText(ConnectTaskFragment.outSmsButton.title);
            typePreference.setValue(ConnectTaskFragment.outSmsButton.subtitle);
            idPreference.setValues(ConnectTaskFragment.outSmsButton.items);
        } else {
            namePreference.setText("");
            typePreference.setValue("");
            // The listener is not registered until onResume, so clearing the fields here leaves
            // outSmsButton as it was.
            idPreference.setValues(new HashSet<>());
        }
        // The key must match the root screen in the layout, since the id preference is added to or
        // removed from it.
        PreferenceScreen prefScreen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
        // Visibility follows outSmsButton.subtitle, not the preference just set. Here both
        // "out_query" and an empty type hide the id choice.
        if (!ConnectTaskFragment.outSmsButton.subtitle.equals("out_query") && !ConnectTaskFragment.outSmsButton.subtitle.equals(""))
            prefScreen.addPreference(idPreference);
        else
            prefScreen.removePreference(idPreference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) // imposta lo sfondo
            view.setBackgroundResource(R.drawable.back_shape);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the rest of the app that this editor is the current page.
        ConnectTaskFragment.appState = PageType.ADD_OUT_SMS_BUTTON;
        // The listener is registered in onResume and removed in onPause, so edits only reach
        // outSmsButton while the fragment is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Values are read with an "" default, so title and subtitle stay non-null.
        if (s.equals(getString(R.string.keyOutSmsButtonName)))
            ConnectTaskFragment.outSmsButton.title = sharedPreferences.getString(s, "");
        if (s.equals(getString(R.string.keyOutSmsButtonType))) {
            ConnectTaskFragment.outSmsButton.subtitle = sharedPreferences.getString(s, "");
            // aggiunge o toglie la scelta degli id a seconda che sia out_query o qualcos'altro
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
            // Only "out_query" removes the id choice here; any other value, including an empty
            // one, adds it back.
            if (ConnectTaskFragment.outSmsButton.subtitle.equals("out_query"))
                prefScreen.removePreference(idPreference);
            else
                prefScreen.addPreference(idPreference);
        }
        // Replaces items with the stored set, or with an empty set when none is stored.
        if (s.equals(getString(R.string.keyOutSmsButtonId)))
            ConnectTaskFragment.outSmsButton.items = sharedPreferences.getStringSet(s, new HashSet<>());
        // aggiorna il sommario
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume registers the listener, so the first summaries reflect
        // outSmsButton as loaded.
        updateSummaries();
    }
}
