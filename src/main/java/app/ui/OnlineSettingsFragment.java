/*
 * A preferences screen inflated from pref_online whose pref_online_settings entry opens
 * AboutActivity when tapped. Returning true from the listener marks the click as handled.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AboutActivity;

public class OnlineSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_online);
        // addPreferencesFromResource has to run first, because the key lookup only finds
        // preferences already inflated into the screen.
        Preference onlineSettings = findPreference("pref_online_settings");
        onlineSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }
}
