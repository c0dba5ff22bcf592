/*
 * Builds the app's settings screen as one PreferenceActivity list stacked from several preference
 * XML resources, with AppCompat features supplied by a hand-driven AppCompatDelegate that every
 * lifecycle method forwards to. setupPreferences, run from onPostCreate, binds chosen keys to one
 * shared change listener that writes summaries and fires side effects such as shortcut changes,
 * permission requests and uploads through syncPreference. Click listeners open a color theme
 * picker, a server-defined settings form fetched and saved through PiReminderApp.session, a
 * background sync and the about pages. A custom-ringtone flow chains the change listener, an
 * optional storage permission request and the system ringtone picker, whose result is written back
 * to the reminder_ringtone preference.
 */
package com.quavotec.pireminder.activities;

import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.SyncManager;
import app.support.ThemeUtils;
import app.ui.OnlineSettingsFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.fragments.AboutPreferenceFragment;
import com.quavotec.pireminder.fragments.AccessibilityPreferenceFragment;
import com.quavotec.pireminder.fragments.AlarmPreferenceFragment;
import com.quavotec.pireminder.fragments.DataSyncPreferenceFragment;
import com.quavotec.pireminder.fragments.GeneralPreferenceFragment;
import com.quavotec.pireminder.fragments.NotificationPreferenceFragment;
import com.quavotec.pireminder.fragments.ShortcutPreferenceFragment;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.preferences.ExtraRingtonePreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialog.ProgressDialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;

import app.callback.ActionCallback;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Tag for the Log calls in bindPreference and onActivityResult.
     */
    private static final String logTag = SettingsActivity.class.getCanonicalName();
    /**
     * onCreate replaces this empty map with the "EXTRA_QUERY_PARAMS" extra whenever the intent has
     * extras, so it can become null when that extra is absent. An "email" key makes the screen
     * fetch the online settings form at launch.
     */
    private HashMap<String, String> queryParams = new HashMap<>();

    /**
     * Always returns true, so setupPreferences always builds the single stacked list,
     * onIsMultiPane always returns false and onBuildHeaders never loads headers.
     */
    private static boolean shouldUseLegacyPrefs(Context context) {
        return true;
    }

    /**
     * True when the screen layout size bits are XLARGE or above; only onIsMultiPane reads it.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Attaches the shared listener and then calls it once by hand with the stored value, so
     * summaries are filled in when the screen opens. Because the listener also runs side effects,
     * binding runs them too: for example, a stored true for pref_overdue_notif starts an upload
     * with a progress dialog every time the preferences are built. The preference must not be
     * null, so each bound key has to exist in the loaded XML.
     */
    private void bindPreference(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        Object valueObject = null;
        // Checkbox values are read as booleans defaulting to false, and all others as strings
        // defaulting to "". If the read throws, for instance because the stored value has another
        // type, the message is logged and null is passed to the listener.
        try {
            if (preference instanceof CheckBoxPreference) {
                valueObject = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false);
            } else {
                valueObject = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "");
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        preferenceChangeListener.onPreferenceChange(preference, valueObject);
    }

    /**
     * One listener is shared by all bound preferences. It picks a branch by preference type first
     * and then by key, sets the summary and runs any side effect. Its return value decides whether
     * the framework stores the new value.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                String stringValue = value.toString();
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value missing from the list, which leads to a
                // null summary instead of an out-of-range index.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                // The new value is compared with the one still held by the preference, so
                // refreshAccountSync runs only on a real change. During binding the two are equal,
                // so opening the screen does not refresh sync.
                if (preference.getKey().equals("sync_frequency")) {
                    // refresh sync settings
                    if (!((ListPreference) preference).getValue().equals(stringValue)) {
                        // stored first: the refresh reads the frequency from the preferences
                        ((ListPreference) preference).setValue(stringValue);
                        SyncManager.refreshAccountSync(SettingsActivity.this);
                    }
                }
            } else if (preference instanceof ExtraRingtonePreference) {
                if (value != null && value.equals("content://custom")) {
                    launchRingtonePicker();
                    return false;
                }
            } else if (preference instanceof RingtonePreference) {
                String stringValue = value.toString();
                // An empty URI string stands for silence. A URI that RingtoneManager cannot
                // resolve leaves the summary null.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        preference.setSummary(ringtone.getTitle(preference.getContext()));
                    }
                }
            } else if (preference instanceof CheckBoxPreference) {
                // Each checkbox key forwards the new state to its own action.
                // alarmSpeechRecognizer asks for the microphone permission (request code 100) only
                // when switched on, while the three shortcut keys pass both on and off.
                boolean booleanValue = (boolean) value;
                if (preference.getKey().equals("alarmSpeechRecognizer")) {
                    if (booleanValue) {
                        LinkUtils.requestPermissions(SettingsActivity.this, 100, new String[]{Manifest.permission.RECORD_AUDIO});
                    }
                } else if (preference.getKey().equals("pref_add_shortcut")) {
                    LinkUtils.addAddRuleShortcut(getApplicationContext(), booleanValue);
                } else if (preference.getKey().equals("pref_voice_shortcut")) {
                    LinkUtils.addVoiceShortcut(getApplicationContext(), booleanValue);
                } else if (preference.getKey().equals("pref_notif_shortcut")) {
                    LinkUtils.setShortcutNotificationShown(getApplicationContext(), booleanValue);
                } else if (preference.getKey().equals("pref_overdue_notif")) {
                    // The state is uploaded as "1" or "0". isTheme is false, so the screen stays
                    // open after a successful upload.
                    syncPreference("pref_overdue_notif", booleanValue ? "1" : "0", false);
                }
            } else if (preference.getKey().equals("ruleDefaultSnooze")) {
                // Blank or null values are shown as "N/A" inside the pref_summary_default_snooze
                // text.
                String stringValue = StringUtils.isNonBlankObject(value) ? value.toString() : "N/A";
                preference.setSummary(getString(R.string.pref_summary_default_snooze, stringValue));
            } else if (preference.getKey().equals("snooze_options")) {
                // When nothing is stored, the summary shows this built-in list of snooze choices.
                String stringValue = StringUtils.isNonBlankObject(value) ? value.toString() : "10m,30m,1h,2h,4h,1w,9:00,14:00,18:00,22:00";
                preference.setSummary(getString(R.string.pref_summary_snooze_options, stringValue));
            } else if (preference.getKey().equals("alarm_timeout")) {
                // A blank timeout is shown as 60.
                String stringValue = StringUtils.isNonBlankObject(value) ? value.toString() : "60";
                preference.setSummary(getString(R.string.pref_summary_alarm_timeout, stringValue));
            } else if (preference.getKey().equals("pref_theme")) {
                // The stored theme is an index string: "2" parses to 2 and shows "Black". A blank
                // or null value shows the tap prompt instead.
                preference.setSummary(value != null && StringUtils.hasText(value.toString())? getThemeName(Integer.parseInt(value.toString())): "Tap to select a theme");
            } else {
                // Any other bound preference shows its raw value as the summary.
                preference.setSummary(value.toString());
            }
            return true;
        }
    };

    /**
     * Maps a theme index to a name in the same order as the swatches in showColorPicker, so index
     * 3 gives "Brown". An index of -1, or 8 and above, gives "Default".
     */
    private String getThemeName(int index) {
        String[] names = new String[]{"Teal", "Red", "Black", "Brown", "Grey", "Green", "Indigo", "Orange"};
        return index != -1 && index < 8 ? names[index] : "Default";
    }

    /**
     * Opens the server-defined settings form. In offline mode it only shows the login-required
     * dialog. Otherwise a non-cancelable progress dialog covers the request until one of the
     * callbacks dismisses it.
     */
    private void fetchOnlineSettings() {
        if (PiReminderApp.isOfflineMode()) {
            LinkUtils.showLoginRequiredDialog(SettingsActivity.this, null, false, false);
            return;
        }
        final ProgressDialogHelper progressHelper = new ProgressDialogHelper(SettingsActivity.this);
        progressHelper.setCancelable(false);
        progressHelper.setCanceledOnTouchOutside(false);
        progressHelper.setMessage(getResources().getString(R.string.text_please_wait));
        progressHelper.show();
        PiReminderApp.session.getOnlineSettings(new ApiResponseHandler() {
            // Both failure overloads act the same way: they dismiss the dialog and show the retry
            // toast.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressHelper.dismiss();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject data) {
                super.onFailure(statusCode, headers, e, data);
                progressHelper.dismiss();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject data) {
                try {
                    progressHelper.dismiss();
                    // The form opens only when "error" is false and "data" holds at least one
                    // entry. An empty array closes the dialog with no message. getJSONArray throws
                    // when "data" is missing, which lands in the catch below and shows the retry
                    // toast.
                    if (!data.getBoolean("error")) {
                        if (data.getJSONArray("data") != null && data.getJSONArray("data").length() > 0) {
                            // Handle success
                            ArrayList<CustomFormAttribute> formAttributes = new Gson().fromJson(data.getJSONArray("data").toString(), new TypeToken<List<CustomFormAttribute>>() {
                            }.getType());
                            // Gson turns each entry of "data" into a CustomFormAttribute for the
                            // form dialog. Its submit callback hands any entered values to
                            // pushOnlineSettings.
                            ThemeUtils.showFormDialog(SettingsActivity.this, "Other Settings", getString(R.string.text_done), formAttributes, new ThemeUtils.FormListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public boolean onSubmit(Map<String, String> inputs) {
                                    // save the submitted settings
                                    if (inputs != null) {
                                        pushOnlineSettings(inputs);
                                    }
                                    return true;
                                }

                            });
                        }
                    } else {
                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }, SettingsActivity.this);
    }

    /**
     * Choosing a theme requires an active plan, checked through UpgradeActivity.hasActivePlan.
     * Without one, the picker is not shown.
     */
    private void showColorPicker() {
        if (!UpgradeActivity.hasActivePlan(SettingsActivity.this, true)) {
            return;
        }
        // The swatch order must match the names in getThemeName, because the position of the
        // chosen swatch is what gets stored as the theme.
        final int[] mColorChoices = new int[]{
                ContextCompat.getColor(this, R.color.teal),
                ContextCompat.getColor(this, R.color.red),
                ContextCompat.getColor(this, R.color.black),
                ContextCompat.getColor(this, R.color.brown),
                ContextCompat.getColor(this, R.color.grey),
                ContextCompat.getColor(this, R.color.green),
                ContextCompat.getColor(this, R.color.indigo),
                ContextCompat.getColor(this, R.color.orange)
        };
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.initialize(R.string.choose_a_theme,
                mColorChoices, AppPrefs.getTheme(SettingsActivity.this), 4, 8);
        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // Finds the position of the chosen color: picking the red swatch gives 1, which is
                // stored as "1". A color not in the list leaves -1.
                int theme = -1;
                for (int i = 0; i < mColorChoices.length; i++){
                    if (mColorChoices[i] == color){
                        theme = i;
                        break;
                    }
                }
                // The theme is saved locally before the upload starts, so it is kept even if the
                // upload fails. setDefaultValue changes only the default, not the shown summary.
                AppPrefs.setTheme(SettingsActivity.this, "" + theme);
                findPreference("pref_theme").setDefaultValue(getThemeName(theme));
                // isTheme true makes a successful upload close the screen with result code 123.
                syncPreference("pref_theme", "" + theme, true);
            }
        });
        colorPickerDialog.show(SettingsActivity.this.getFragmentManager(), "colorpicker");
    }

    /**
     * Uploads one key/value pair through AppPrefs.uploadPref behind a blocking progress dialog. On
     * success it dismisses the dialog; for a theme change it also returns result code 123 with an
     * empty intent and finishes the activity. On failure it only shows the retry toast, and any
     * value already stored locally stays as it is.
     */
    private void syncPreference(final String preference, final String value, final boolean isTheme) {
        final ProgressDialogHelper progressHelper = new ProgressDialogHelper(SettingsActivity.this);
        progressHelper.setCancelable(false);
        progressHelper.setCanceledOnTouchOutside(false);
        progressHelper.setMessage(getResources().getString(R.string.text_please_wait));
        progressHelper.show();
        AppPrefs.uploadPref(SettingsActivity.this, preference, value, new ActionCallback() {
            @Override
            public void onSuccess() {
                progressHelper.dismiss();
                if (isTheme) {
                    setResult(123, new Intent());
                    finish();
                }
            }

            @Override
            public void onFailure() {
                progressHelper.dismiss();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the values submitted in the online settings form through
     * PiReminderApp.session.saveOnlineSettings, using the same progress dialog and failure
     * handling as fetchOnlineSettings.
     */
    private void pushOnlineSettings(Map<String, String> settings) {
        final ProgressDialogHelper progressHelper = new ProgressDialogHelper(SettingsActivity.this);
        progressHelper.setCancelable(false);
        progressHelper.setCanceledOnTouchOutside(false);
        progressHelper.setMessage(getResources().getString(R.string.text_please_wait));
        progressHelper.show();
        PiReminderApp.session.saveOnlineSettings(settings, new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressHelper.dismiss();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject data) {
                super.onFailure(statusCode, headers, e, data);
                progressHelper.dismiss();
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject data) {
                try {
                    progressHelper.dismiss();
                    // A reply with "error" true, or one with no "error" field (a JSONException),
                    // shows the retry toast. A successful save gives no message.
                    if (data.getBoolean("error")) {
                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }, SettingsActivity.this);
    }

    /**
     * Stacks every preference XML into one screen and inserts a PreferenceCategory before each
     * section to serve as its heading, since no header list is used. All XML must be loaded before
     * the findPreference calls below, which expect each key to be present.
     */
    private void setupPreferences() {
        if (!shouldUseLegacyPrefs(this)) {
            return;
        }
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_alarm);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_alarm);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_notification);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_accessibility);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_accessibility);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_shortcuts);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_shortcuts);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_data_sync);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_data_sync);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.title_other_settings);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_online);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.title_about);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_about);

        // Each bind below runs the listener once with the stored value, along with its side
        // effects, in this order.
        bindPreference(findPreference("reminder_ringtone"));
        bindPreference(findPreference("notifications_new_message_ringtone"));
        bindPreference(findPreference("sync_frequency"));
        bindPreference(findPreference("reminder_type"));
        bindPreference(findPreference("alarmSpeechRecognizer"));
        bindPreference(findPreference("ruleDefaultSnooze"));
        bindPreference(findPreference("snooze_options"));
        bindPreference(findPreference("alarm_timeout"));
        bindPreference(findPreference("pref_add_shortcut"));
        bindPreference(findPreference("pref_voice_shortcut"));
        bindPreference(findPreference("pref_notif_shortcut"));
        bindPreference(findPreference("pref_theme"));
        bindPreference(findPreference("pref_overdue_notif"));

        // syncAll runs on a new thread so the work stays off the main thread. The toast reports
        // only that the sync started, not that it finished.
        findPreference("pref_sync_now").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread() {
                    @Override
                    public void run() {
                        SyncManager.syncAll(getApplicationContext(), true, true);
                    }
                }.start();
                Toast.makeText(SettingsActivity.this, getString(R.string.text_sync_started), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        findPreference("pref_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no extras, AboutActivity shows its own about content.
                Intent about = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(about);
                return true;
            }
        });

        findPreference("pref_privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same AboutActivity is reused with URL and TITLE extras, so it shows the
                // privacy policy page instead.
                Intent about = new Intent(SettingsActivity.this, AboutActivity.class);
                about.putExtra("URL", "https://app.example/policy/privacy.html");
                about.putExtra("TITLE", SettingsActivity.this.getString(R.string.title_privacy_policy));
                startActivity(about);
                return true;
            }
        });


        findPreference("pref_online_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same flow as an "email" launch parameter triggers in onCreate.
                fetchOnlineSettings();
                return true;
            }
        });

        findPreference("pref_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The theme value changes only through the color picker's callback, not through
                // the framework's change handling.
                showColorPicker();
                return true;
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate must install its view factory and receive onCreate before super.onCreate,
        // so that the AppCompat view factory is in place for inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Without an active plan, theme index -1 is applied; with one, the stored theme is
        // applied.
        ThemeUtils.applyTheme(this, UpgradeActivity.hasActivePlan(this, false) ? AppPrefs.getTheme(SettingsActivity.this) : -1);
        setContentView(R.layout.activity_settings);
        setActionBarToolbar((Toolbar) findViewById(R.id.toolbar));

        if (getIntent().getExtras() != null) {
            queryParams = (HashMap<String, String>) getIntent().getExtras().getSerializable("EXTRA_QUERY_PARAMS");
        }

        // The null check covers intents whose extras lack EXTRA_QUERY_PARAMS.
        if (queryParams != null && queryParams.containsKey("email")) {
            fetchOnlineSettings();
        }
    }

    /**
     * Set the action bar to the given Toolbar
     */
    private void setActionBarToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Preferences are built here, after onCreate has set the content view through the
        // delegate.
        setupPreferences();
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * PreferenceActivity loads only fragments whose class names pass this check. These eight
     * fragment classes are accepted, and any other name returns false.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (GeneralPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AlarmPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (NotificationPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        if (AccessibilityPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        if (ShortcutPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (DataSyncPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AboutPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        if (OnlineSettingsFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routed through the delegate so that the layout is inflated with AppCompat support;
        // onCreate's call ends up here.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public boolean onIsMultiPane() {
        // Always false, because shouldUseLegacyPrefs returns true.
        return isXLargeScreen(this) && !shouldUseLegacyPrefs(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are never loaded, because shouldUseLegacyPrefs always returns true. The screen
        // is the single list from setupPreferences.
        if (!shouldUseLegacyPrefs(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Created lazily by getDelegate and used by all lifecycle forwards, so they share one
     * instance.
     */
    private AppCompatDelegate delegate;

    /**
     * The first call, from onCreate, creates the delegate with no callback; later calls return the
     * same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system ringtone picker for a custom reminder tone. On Android M and above it first
     * calls LinkUtils.requestPermissionsWithRationale with request code 123; when that returns
     * true it stops here, and onRequestPermissionsResult opens the picker for that code. It always
     * returns false.
     */
    public boolean launchRingtonePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (LinkUtils.requestPermissionsWithRationale(SettingsActivity.this, 123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Storage permission is needed for custom ringtones.")) {
                return false;
            }
        }
        // Default and silent entries are hidden from the picker. Request code 999 is matched in
        // onActivityResult.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.pref_custom_ringtone));
        startActivityForResult(chooserIntent, 999);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only an OK result for request 999 is handled, and a null picked URI is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            Uri ringtone = resultData.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                Log.d(logTag, ringtone.toString());
                // The URI is stored through AppPrefs and then set on the reminder_ringtone row,
                // which must be an ExtraRingtonePreference for the cast to work. notifyChanged
                // then redraws that row.
                AppPrefs.setReminderRingtone(SettingsActivity.this, ringtone.toString());
                ExtraRingtonePreference preference = (ExtraRingtonePreference) findPreference("reminder_ringtone");
                preference.setCustomRingtone(ringtone.toString());
                preference.notifyChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // For request 123 this builds the same picker intent as launchRingtonePicker and starts it
        // with code 999; grantResults are not read.
        if (requestCode == 123) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.pref_custom_ringtone));
            startActivityForResult(chooserIntent, 999);
        }
    }

}
