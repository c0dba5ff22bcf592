/*
 * A preference fragment with no state or logic of its own; its whole screen comes from one XML
 * resource, so changes belong there.
 */
package com.quavotec.pireminder.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quavotec.pireminder.R;

/**
 * Shows the general preferences from R.xml.pref_general.
 */
public class GeneralPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
