/*
 * Robolectric tests of SettingsActivity that act on its preference list as a user would: tap finds
 * a row by preference key in the root adapter and clicks it, and summary reads a row's summary
 * text. setUp starts the providers. Most tests then switch the app to a guest with useOffline. The
 * online test starts a BackendServer through StandinAccount, and tearDown stops it only when one
 * was started. storePlan sets the plan that gates the theme picker, and the dialog helpers at the
 * end tell a progress dialog from a form dialog.
 */
package com.quavotec.pireminder.activities;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;

import com.android.colorpicker.ColorPickerDialog;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import app.support.AppPrefs;
import host.PhoneHost;
import standin.BackendServer;

/** Job 18: the settings screen, its preferences, the theme (plan-gated), online settings and the about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private PiReminderApp app;
    /**
     * Set only by the online test; it stays null elsewhere, so tearDown skips it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void useOffline() {
        // Relaunches the app as a guest, so no account or backend is involved.
        GuestFixture.relaunchAsGuest(app);
    }

    private SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains the main looper, so work posted while the screen is set up has run before a test
        // reads it.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private static void tap(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Only rows of the root adapter are searched; if no row has the key, the loop ends in the
        // AssertionError below.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // The list position passed on is i plus the list's header count, because the list
                // counts its header views before the adapter rows.
                screen.onItemClick(settings.getListView(), null, i + settings.getListView().getHeaderViewsCount(), i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static String summary(SettingsActivity settings, String key) {
        CharSequence s = settings.findPreference(key).getSummary();
        // A preference with no summary gives null rather than the text "null".
        return s == null ? null : s.toString();
    }

    private void storePlan(String plan, int status, long expiry) {
        // Builds the JSON {"plan":…,"status":…,"expiry":…} and hands it to storePlan
        // Base64-encoded from its UTF-8 bytes. For example, ("plus", 1, t) becomes
        // {"plan":"plus","status":1,"expiry":t}.
        String json = "{\"plan\":\"" + plan + "\",\"status\":" + status + ",\"expiry\":" + expiry + "}";
        PiReminderApp.storePlan(app, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void settingsOpenFromTheDrawerAndLeadToTheAboutAndPrivacyPages() {
        useOffline();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The settings icon on the main screen's drawer opens SettingsActivity.
        main.findViewById(R.id.iv_settings).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // A fresh guest sees these default summaries.
        assertEquals("1 hour", summary(settings, "sync_frequency"));
        assertEquals(app.getString(R.string.pref_summary_default_snooze, "10m"), summary(settings, "ruleDefaultSnooze"));
        assertEquals("Tap to select a theme", summary(settings, "pref_theme"));

        tap(settings, "pref_sync_now");
        assertEquals(app.getString(R.string.text_sync_started), ShadowToast.getTextOfLatestToast());

        tap(settings, "pref_about");
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About and privacy rows both open AboutActivity; the intent decides which page it
        // shows.
        tap(settings, "pref_privacy_policy");
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), privacy.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(AboutActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.title_privacy_policy), page.getTitle().toString());
        // The privacy page loads its address into the WebView, which is read back through the
        // WebView's shadow.
        assertEquals("https://app.example/policy/privacy.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theThemeIsForActivePlansAndAPickedThemeIsKept() {
        useOffline();
        SettingsActivity settings = openSettings();
        tap(settings, "pref_theme");
        // free plan: the upgrade prompt, no colour picker
        assertNull(settings.getFragmentManager().findFragmentByTag("colorpicker"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(StandinAccount.shows(prompt.getWindow().getDecorView(), "Upgrade to Plus"));
        prompt.dismiss();

        // an expired plus plan is no plan either
        storePlan("plus", 1, System.currentTimeMillis() - 1000);
        // The plan's expiry is 1,000 ms in the past, so even with status 1 the picker stays
        // closed.
        tap(settings, "pref_theme");
        assertNull(settings.getFragmentManager().findFragmentByTag("colorpicker"));

        // This plan is active for another hour, so the picker opens.
        storePlan("buzz_monthly", 1, System.currentTimeMillis() + 3600_000L);
        tap(settings, "pref_theme");
        ColorPickerDialog picker = (ColorPickerDialog) settings.getFragmentManager().findFragmentByTag("colorpicker");
        assertNotNull(picker);
        // Choosing red stores theme 1, as checked next.
        picker.onColorSelected(ContextCompat.getColor(app, R.color.red));
        ShadowLooper.idleMainLooper();
        assertEquals(1, AppPrefs.getTheme(app));
        // the upload went through: the screen closes with 123 so the main screen takes the theme
        assertTrue(settings.isFinishing());
        assertEquals(123, shadowOf(settings).getResultCode());

        // a reopened screen names the stored theme
        assertEquals("Red", summary(openSettings(), "pref_theme"));
    }

    @Test
    public void dndTimesKeepTheirTimeAcrossOpeningsAndDriveTheDndCheck() {
        useOffline();
        openSettings();
        // the defaults are stored as times of day (epoch ms) and read back on the next opening
        long start = PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_dnd_start", -1);
        // The stored start is a full epoch time; only its hour of day (22) is checked.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        assertEquals(22, c.get(Calendar.HOUR_OF_DAY));
        SettingsActivity settings = openSettings();
        // The summary uses the device's time format for the same stored time.
        assertEquals(DateFormat.getTimeFormat(app).format(c.getTime()), summary(settings, "pref_dnd_start"));

        // a window around now mutes, once switched on
        Calendar from = Calendar.getInstance();
        // The window runs from an hour ago to an hour ahead, so the current time always lies
        // inside it.
        from.add(Calendar.HOUR_OF_DAY, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.HOUR_OF_DAY, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_dnd_start", from.getTimeInMillis())
                .putLong("pref_dnd_end", to.getTimeInMillis()).commit();
        // The window alone does not mute; tapping the switch turns DND on, and only then is it
        // active.
        assertFalse(AppPrefs.isDndActive(app));
        tap(openSettings(), "pref_dnd");
        assertTrue(AppPrefs.isDndActive(app));
    }

    @Test
    public void aNewSyncFrequencyReschedulesTheAccountSync() {
        useOffline();
        Account account = new Account("me@me.com", "syncaccount.example");
        // An account is registered with the shadow AccountManager, so there is an account whose
        // periodic sync can be rescheduled.
        shadowOf(AccountManager.get(app)).addAccount(account);
        SettingsActivity settings = openSettings();
        tap(settings, "sync_frequency");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("15 minutes", choices.getListView().getAdapter().getItem(0).toString());
        shadowOf(choices).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        assertEquals("15 minutes", summary(settings, "sync_frequency"));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.example.syncapp.datasync.provider");
        assertEquals(1, syncs.size());
        // The period is in seconds: 15 × 60 = 900.
        assertEquals(15 * 60L, syncs.get(0).period);
    }

    @Test
    public void aCustomRingtoneIsPickedAndBecomesTheAlarmSound() {
        useOffline();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = openSettings();
        tap(settings, "reminder_ringtone");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = choices.getListView().getAdapter();
        // The custom ringtone entry is the last item of the list.
        assertEquals(app.getString(R.string.pref_custom_ringtone), items.getItem(items.getCount() - 1).toString());
        shadowOf(choices).clickOnItem(items.getCount() - 1);
        ShadowLooper.idleMainLooper();

        // the custom entry is not stored; the picker opens instead
        assertEquals("content://settings/system/alarm_alert", AppPrefs.getReminderRingtone(app));
        // The started activity is a chooser, and the ringtone picker intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // Delivers a picked URI as the chooser's result, as the picker would return it.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), AppPrefs.getReminderRingtone(app));
    }

    @Test
    public void shortcutSwitchesPostAndRemoveTheirShortcuts() {
        useOffline();
        SettingsActivity settings = openSettings();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        tap(settings, "pref_notif_shortcut");
        assertTrue(AppPrefs.isNotifShortcutEnabled(app));
        // The shortcut notification is looked up by the id under which it is posted; tapping the
        // switch again removes it.
        assertNotNull(shadowOf(nm).getNotification(-987654));
        tap(settings, "pref_notif_shortcut");
        assertNull(shadowOf(nm).getNotification(-987654));

        tap(settings, "pref_add_shortcut");
        Intent last = null;
        // Keeps the last INSTALL_SHORTCUT broadcast, so a later tap's broadcast is the one
        // checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) last = i;
        }
        assertNotNull(last);
        // The installed shortcut opens AddRuleActivity.
        Intent target = last.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(AddRuleActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void onlineSettingsNeedAnAccountAndRoundTripThroughTheBackend() throws Exception {
        useOffline();
        SettingsActivity settings = openSettings();
        tap(settings, "pref_online_settings");
        // Offline, tapping the row shows an error dialog rather than the form.
        Dialog loginFirst = ShadowDialog.getLatestDialog();
        assertTrue(loginFirst.isShowing());
        assertTrue(StandinAccount.shows(loginFirst.getWindow().getDecorView(), "Error"));
        loginFirst.dismiss();

        server = StandinAccount.startServer();
        // Logs ANN in against the started backend, so the reopened screen is online.
        StandinAccount.logIn(app, server, "ann@mail.example");
        // opening the screen uploads the overdue switch; the backend then offers it as an online setting
        final SettingsActivity online = openSettings();
        // Waits until the progress dialog for the upload on opening is gone.
        StandinAccount.idleUntil(() -> !progressShowing());
        tap(online, "pref_online_settings");
        StandinAccount.idleUntil(() -> formField() != null);
        EditText field = formField();
        assertEquals("1", field.getText().toString());
        // Changes the value to "0"; the dialog's positive button sends it to the backend.
        field.setText("0");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandinAccount.idleUntil(() -> !progressShowing());

        // Closes the latest dialog and reopens the form, which must now show the value the backend
        // saved.
        ShadowDialog.getLatestDialog().dismiss();
        tap(online, "pref_online_settings");
        StandinAccount.idleUntil(() -> formField() != null && !progressShowing());
        assertEquals("0", formField().getText().toString());
    }

    private static boolean progressShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is a ProgressDialog that is showing.
        return d != null && d.isShowing() && d instanceof android.app.ProgressDialog;
    }

    private static EditText formField() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it must be excluded explicitly. Any case other
        // than a showing form dialog gives null.
        if (!(d instanceof AlertDialog) || d instanceof android.app.ProgressDialog || !d.isShowing()) return null;
        return findEdit(d.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
