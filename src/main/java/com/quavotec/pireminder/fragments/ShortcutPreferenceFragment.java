/*
 * Shows the shortcut settings screen, built from the pref_shortcuts XML resource when the fragment
 * is created.
 */
package com.quavotec.pireminder.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quavotec.pireminder.R;

public class ShortcutPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_shortcuts);
    }
}
