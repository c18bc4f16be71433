/*
 * Hosts framework preference screens in a support-library fragment. onCreate makes the
 * PreferenceManager, addPreferencesFromResource inflates XML into one growing PreferenceScreen,
 * and onCreateView makes the ListView. Whichever of the last two runs later binds the screen to
 * the list, so either order works.
 */
package com.syvoria.common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * A support Fragment that shows framework preference screens (android.preference) in a ListView,
 * as PreferenceFragment does for framework fragments.
 */
public class BasePreferenceFragment extends Fragment {

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so addPreferencesFromResource may only be called after super.onCreate
        // has run.
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later addPreferencesFromResource does not bind to the old list; the
        // next onCreateView binds a new one.
        listView = null;
        super.onDestroyView();
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /** Inflates the preference XML and adds its items to the current screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as root, so a second resource adds to the first instead of
        // replacing it; on the first call the root is null and a new screen is made.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (listView != null && preferenceScreen != null) preferenceScreen.bind(listView);
    }
}
