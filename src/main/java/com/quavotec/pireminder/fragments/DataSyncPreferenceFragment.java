/*
 * Shows the data and sync settings and starts a full sync when the sync-now entry is tapped.
 */
package com.quavotec.pireminder.fragments;

import app.support.SyncManager;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.quavotec.pireminder.R;

/**
 * This fragment shows data and sync preferences.
 */
public class DataSyncPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_data_sync);
        // Relies on the pref_data_sync XML defining pref_sync_now, because the click listener is
        // set on it directly.
        Preference startSync = (Preference) findPreference("pref_sync_now");
        startSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // SyncManager.syncAll runs on a new background thread so the click returns at
                // once, and it is given the application context.
                new Thread() {
                    @Override
                    public void run() {
                        SyncManager.syncAll(DataSyncPreferenceFragment.this.getActivity().getApplicationContext(), true, false);
                    }
                }.start();
                // The toast appears immediately after the thread starts, before the sync finishes,
                // so it reports only that syncing began.
                Toast.makeText(DataSyncPreferenceFragment.this.getActivity(), getString(R.string.text_sync_started), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
}
