/*
 * Loads the preference screen from the preferences XML resource when the fragment is created,
 * after the base setup runs.
 */
package com.alsavik.application;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The app's preferences (res/xml/preferences.xml), shown by Settings.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
