/*
 * Shows the notification settings screen by loading the pref_notification XML resource into a
 * preference fragment when it is created.
 */
package com.quavotec.pireminder.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quavotec.pireminder.R;

/**
 * This fragment shows notification preferences only.
 */
public class NotificationPreferenceFragment extends PreferenceFragment {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The preference entries, and the keys they save under, come entirely from that
                // XML.
                addPreferencesFromResource(R.xml.pref_notification);
            }
        }
