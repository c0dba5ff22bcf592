/*
 * Loads the about preference screen and opens AboutActivity when its pref_about entry is tapped.
 * The intent for that activity is built by PiReminderApp.newPackageIntent.
 */
package com.quavotec.pireminder.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AboutActivity;

public class AboutPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);

        // Relies on pref_about being defined in the pref_about XML, since the listener is attached
        // to the returned preference.
        Preference aboutPref = (Preference) findPreference("pref_about");

        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = PiReminderApp.newPackageIntent(getActivity(), AboutActivity.class);
                startActivity(i);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

}
