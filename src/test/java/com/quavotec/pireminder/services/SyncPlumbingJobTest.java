/*
 * Robolectric tests connect the app's account, its authenticator, its two sync services and a
 * contacts provider the way the platform would. The sync services are bound with the sync adapter
 * intent and driven through their ISyncAdapter binder. The XML resources are parsed to check that
 * the authenticator and both adapters name the same account type. A Contacts provider registered
 * under the contacts authority records every insert, so the contacts that a sync response writes
 * can be inspected. Before each test the providers are started, the recording provider is
 * registered and emptied, and offline mode is chosen, so rules are saved through the app's own
 * save path.
 */
package com.quavotec.pireminder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.support.SyncManager;
import host.PhoneHost;
import host.WorkQueue;

/** Job 27: the app's account, its contacts and the two sync adapters, joined as the account and sync framework joins them. */
@RunWith(RobolectricTestRunner.class)
public class SyncPlumbingJobTest {
    /**
     * The authority the data sync adapter must declare in its XML, and the one the data sync is
     * run for.
     */
    static final String DATA_AUTHORITY = "com.example.syncapp.datasync.provider";
    private PiReminderApp app;

    /** The phone's contacts provider: keeps what is inserted. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so it outlives each provider instance and must be cleared before every test.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The clear comes after registration so that no values from an earlier test remain.
        Contacts.inserted.clear();
        GuestFixture.pickUseOffline(app);
    }

    private void saveRule(String name, long when, int type) throws Exception {
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        rule.setEvent(new DateTimeEvent(when));
        rule.setTask(new AlarmTask());
        rule.getTask().setValue(name);
        rule.setType(type);
        // SAVE_BOTH followed by runAll makes the rule fully saved before any sync looks for it.
        PiReminderApp.saveRuleWithAction(app, rule, "SAVE_BOTH");
        WorkQueue.runAll();
    }

    /** Binds the sync service and runs one sync of the authority, as the sync framework does. */
    private SyncResult sync(Class<? extends Service> service, String authority, Account account) throws Exception {
        // The sync adapter action is set on the intent so that onBind returns the adapter's
        // binder.
        Intent bind = new Intent("android.content.SyncAdapter").setClass(app, service);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(service, bind).create().get().onBind(bind));
        // A queue of capacity one carries the result from onFinished, which may run on another
        // thread, back to this one.
        final BlockingQueue<SyncResult> done = new ArrayBlockingQueue<>(1);
        // startSync is made to look like a call from the system uid. The reset afterwards restores
        // the default for later binder calls.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { done.add(result); }
        }, authority, account, new Bundle());
        ShadowBinder.reset();
        // poll returns null after 20 seconds, which the next line reports as an unfinished sync.
        SyncResult result = done.poll(20, TimeUnit.SECONDS);
        assertNotNull("the sync did not finish", result);
        return result;
    }

    private static String attr(XmlResourceParser xml, String tag, String name) throws Exception {
        // Reads forward to the first start tag with the given name. It returns that tag's android
        // attribute, or null at the end of the document, and leaves the parser on the tag.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals(tag)) {
                return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name);
            }
        }
        return null;
    }

    @Test
    public void theDailyContactsSyncPostsTheOverdueAndMissedNotifications() throws Exception {
        long elevenHoursAgo = System.currentTimeMillis() - 11 * 3600_000L;
        // Type 1 counts as an overdue task and type 0 as a missed reminder, both eleven hours
        // past.
        saveRule("Call the bank", elevenHoursAgo, 1);
        saveRule("Take the pills", elevenHoursAgo, 0);
        Account account = SyncManager.getOrCreateAccount(app);

        SyncResult result = sync(ContactsSyncService.class, ContactsContract.AUTHORITY, account);

        // delayUntil is in seconds. For a current time of 1000 s the expected value is 87400, and
        // up to 60 s of drift is allowed.
        long inADay = System.currentTimeMillis() / 1000 + 86400L;
        assertTrue(Math.abs(result.delayUntil - inADay) < 60);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("overdue tasks", shadowOf(nm).getNotification(-999997));
        assertNotNull("missed reminders", shadowOf(nm).getNotification(-999996));
    }

    @Test
    public void theAccountTheAppAddsIsTheOneItsAuthenticatorAndSyncAdaptersServe() throws Exception {
        // Enabling sync adds the app's account, which is then looked up by the type its
        // authenticator XML declares.
        SyncManager.enableSync(app);

        Account[] accounts = AccountManager.get(app).getAccountsByType(attr(app.getResources().getXml(R.xml.authenticator), "account-authenticator", "accountType"));
        assertEquals(1, accounts.length);
        assertEquals("me@me.com", accounts[0].name);
        XmlResourceParser data = app.getResources().getXml(R.xml.syncadapter);
        assertEquals(DATA_AUTHORITY, attr(data, "sync-adapter", "contentAuthority"));
        // The parser is still on the sync-adapter tag, so its account type can be read straight
        // from it.
        assertEquals(accounts[0].type, data.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        assertEquals(accounts[0].type, attr(app.getResources().getXml(R.xml.syncadapter_contacts), "sync-adapter", "accountType"));
        assertEquals(1, android.content.ContentResolver.getIsSyncable(accounts[0], DATA_AUTHORITY));
        assertEquals(1, android.content.ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY));
        // The contacts sync repeats every 86400 seconds, which is one day.
        assertEquals(86400L, android.content.ContentResolver.getPeriodicSyncs(accounts[0], ContactsContract.AUTHORITY).get(0).period);
        // the system binds the authenticator service for the account
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setClass(app, AuthenticatorService.class);
        assertNotNull(Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void theDataSyncRunsTheAppSyncThroughSyncService() throws Exception {
        saveRule("Feed the cat", System.currentTimeMillis() + 3600_000L, 0);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing the alarms first means any alarm found after the sync was scheduled by it.
        shadowOf(am).getScheduledAlarms().clear();
        // With the shortcut preference on, the sync is expected to post the shortcut notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notif_shortcut", true).commit();

        SyncResult result = sync(SyncService.class, DATA_AUTHORITY, SyncManager.getOrCreateAccount(app));

        // databaseError would be set if no provider answered for the data authority.
        assertFalse("no provider answered for the sync authority", result.databaseError);
        // offline, the app sync reschedules the alarms; by the time the sync ends it has shown the shortcut
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the shortcut notification", shadowOf(nm).getNotification(-987654));
    }

    @Test
    public void usersFromTheServerBecomeContactsUnderTheAppAccount() throws Exception {
        String users = "{\"users\":[{\"email\":\"ann@mail.example\",\"firstName\":\"Ann\",\"serverId\":7},"
                + "{\"email\":\"g1@groups.app.example\",\"firstName\":\"Group\",\"serverId\":8}]}";
        // without the contacts permission nothing is written
        PiReminderApp.applySyncResponse(app, new JSONObject(users));
        // Without the contacts permission the response writes no contacts at all.
        assertTrue(Contacts.inserted.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        PiReminderApp.applySyncResponse(app, new JSONObject(users));

        // one contact (raw contact, name, email, add-reminder action) for Ann; the group address is internal
        assertEquals(4, Contacts.inserted.size());
        Account account = SyncManager.getOrCreateAccount(app);
        ContentValues raw = Contacts.inserted.get(0);
        // The raw contact belongs to the app's own account, so the platform links it to the app's
        // sync adapter.
        assertEquals(account.type, raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals(account.name, raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
        assertEquals("Ann", Contacts.inserted.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("ann@mail.example", Contacts.inserted.get(2).getAsString(ContactsContract.CommonDataKinds.Email.DATA));
    }
}
