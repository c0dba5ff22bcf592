/*
 * Checks that system broadcasts reach the app's manifest receivers and do their work. A boot
 * restores alarms for stored reminders and pulls a logged-in user's rules from a server. A
 * calendar provider change reimports a subscribed calendar into rules. A wearable's dismiss action
 * cancels one notification and broadcasts the dismiss. Rules are written straight into the event,
 * task and rule DAOs by storedRule, and alarms are read back from the shadow AlarmManager as a set
 * of trigger times. Each test starts from the offline guest with the device fakes reset, and it
 * polls with DeviceFake.waitFor instead of asserting right after a broadcast.
 */
package com.quavotec.pireminder.receivers;

import com.quavotec.pireminder.services.GuestFixture;
import app.support.SyncManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.calendar.DeviceFake;
import app.support.RuleUpdater;
import app.ui.SubscriptionListFragment;
import host.PhoneHost;

/** Job 22: the phone's boot, a calendar change and a wearable's dismiss reach the app through its manifest. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        // DeviceFake is reset before the guest is picked, so rows and providers set up by an
        // earlier test do not leak into this one.
        DeviceFake.reset();
        GuestFixture.pickUseOffline(app);
    }

    /**
     * Saves the event, then the task, then the rule that refers to both. The rule is addressed
     * from and to the guest address and carries the given server id. Nothing here schedules an
     * alarm, so a rule stored this way has none until a receiver sets one.
     */
    private static Rule storedRule(String name, long when, long serverId) {
        DateTimeEvent e = new DateTimeEvent();
        e.setName("d");
        e.setValue(when);
        AlarmTask t = new AlarmTask();
        t.setName("d");
        t.setValue(name);
        Rule r = new Rule();
        r.setName(name);
        r.setEvent(e);
        r.setTask(t);
        r.setUserBy("me@me.com");
        r.setUserFor("me@me.com");
        r.setServerId(serverId);
        PiReminderApp.eventDao.saveEvent(e);
        PiReminderApp.taskDao.insertTask(t);
        PiReminderApp.ruleDao.insertRule(r);
        return r;
    }

    /**
     * Trigger times are collected into a set, so two alarms at the same millisecond would count as
     * one; the tests compare sizes against this set.
     */
    private Set<Long> alarmTimes() {
        Set<Long> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            times.add(a.triggerAtTime);
        }
        return times;
    }

    @Test
    public void afterABootTheStoredRemindersGetTheirAlarmsBack() throws Exception {
        long soon = System.currentTimeMillis() + 3600_000L;
        long later = System.currentTimeMillis() + 86_400_000L;
        storedRule("Call mum", soon, 41);
        storedRule("Pay rent", later, 42);
        // This one-time rule lies three days in the past and does not repeat, so the boot must
        // schedule nothing for it.
        storedRule("Long gone", System.currentTimeMillis() - 86_400_000L * 3, 43);
        // a daily reminder whose last time passed while the phone was off is due again at once
        Rule daily = storedRule("Take pills", System.currentTimeMillis() - 86_400_000L * 2, 44);
        // A daily rrule turns the rule's last time, two days ago, into a missed occurrence. The
        // boot must schedule it as one catch-up alarm rather than skipping it.
        daily.getEvent().setCustomAttributes(new java.util.HashMap<>(java.util.Collections.singletonMap("rrule", "FREQ=DAILY")));
        PiReminderApp.eventDao.updateEvent(daily.getEvent());
        // Storing the rules set no alarm, so every alarm counted later comes from the boot
        // broadcast.
        assertTrue(alarmTimes().isEmpty());

        long boot = System.currentTimeMillis();
        // setPackage limits the broadcast to this app, where the manifest's boot receiver picks it
        // up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Three alarms are expected: soon, later and the daily catch-up. The expired one-time rule
        // adds none.
        assertTrue(DeviceFake.waitFor(() -> alarmTimes().size() >= 3));
        // Waiting a little longer before counting lets an extra alarm set late still show up in
        // the exact count of three.
        DeviceFake.settle(300);
        Set<Long> times = alarmTimes();
        assertEquals(3, times.size());
        assertTrue(times.remove(soon));
        assertTrue(times.remove(later));
        // Once the two fixed times are removed, the one left must be the catch-up. It must fall
        // between the boot and five seconds after now, not at its old time two days back.
        long catchUp = times.iterator().next();
        assertTrue(catchUp >= boot && catchUp <= System.currentTimeMillis() + 5000);
    }

    @Test
    public void afterABootAnOnlineUserGetsTheServersNewReminders() throws Exception {
        DeviceFake.startServer();
        try {
            SyncManager.rulesSyncing = false; // a sync of an earlier test may not have ended
            DeviceFake.appLogin(app, "ann@mail.example", "Ann");
            // The rule is created on the server directly with the user's API key, so the app can
            // only learn of it by syncing. The returned id is the server id the test looks up
            // locally.
            long id = DeviceFake.call("POST", "/rules", PiReminderApp.currentUser.getApiKey(), new org.json.JSONObject()
                    .put("name", "Dentist").put("user_by", "ann@mail.example").put("user_for", "ann@mail.example")
                    .put("event_name", "d").put("event_type", "datetime")
                    .put("event_value", String.valueOf(System.currentTimeMillis() + 7200_000L))
                    .put("task_name", "d").put("task_type", "alarm").put("task_value", "Dentist")).getLong("id");

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            // For an online user the boot pulls the server's rules into the local store. The test
            // waits until a row with that server id appears.
            assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByServerId(id) != null));
            assertEquals("Dentist", PiReminderApp.ruleDao.findByServerId(id).getName());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            DeviceFake.stopServer();
        }
    }

    @Test
    public void aCalendarChangeReimportsTheSubscribedCalendar() throws Exception {
        // The import reads the calendar and contacts providers faked just below, so both read
        // permissions are granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS);
        DeviceFake.provider("com.android.calendar");
        DeviceFake.provider("com.android.contacts");
        long start = System.currentTimeMillis() + 7200_000L;
        // The returned list backs the instances table with these columns. A row added to it later
        // is seen by the import, which the assertion below relies on.
        List<Object[]> inst = DeviceFake.rows("com.android.calendar/instances", "_id", "dtstart", "dtend", "begin", "end",
                "rrule", "title", "description", "hasAlarm", "event_id");
        // The subscription is saved before the row is added, so the row can only be imported
        // through the change broadcast.
        SubscriptionListFragment.saveOfflineSubscriptions(app, new ArrayList<>(java.util.Collections.singletonList(subscribedCalendar())));

        // Values follow the column order above: id 21, the same start for dtstart, dtend, begin
        // and end, no rrule, title, description, hasAlarm 0 and event id 9.
        inst.add(new Object[]{21, start, start, start, start, null, "Board meeting", "Room 4", 0, 9});
        // the calendar provider's change broadcast reaches the receiver the manifest names for it
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"))
                .setPackage(app.getPackageName());
        // Asking for the receivers of this intent checks that the manifest names exactly one for a
        // calendar provider change. Calling that receiver directly then delivers the intent.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(changed);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, changed);
        // Imported rules belong to the calendar sync address, and exactly one is expected for the
        // one instance row.
        assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByUser("calendar_sync@pireminder.com").size() == 1));
        assertEquals("Board meeting", PiReminderApp.ruleDao.findByUser("calendar_sync@pireminder.com").get(0).getName());
    }

    private com.quavotec.pireminder.model.Subscription subscribedCalendar() {
        com.quavotec.pireminder.model.Subscription s =
                SubscriptionListFragment.getHandlerForEmail("calendar_sync@pireminder.com").getSubscription(app);
        s.setStatus(1);
        // The handler's subscription gets status 1 and cal_ids set to a JSON array holding "1",
        // and it is saved in that form by the caller.
        s.getCustomAttributes().put("cal_ids", "[\"1\"]");
        return s;
    }

    @Test
    public void theWearableDismissCancelsTheNotificationAndDismissesItsReminder() throws Exception {
        // Its server id 77 is also the notification id used below, so notification 77 belongs to
        // this rule.
        Rule rule = storedRule("Water plants", System.currentTimeMillis() + 60_000L, 77);
        List<Long> dismissed = new ArrayList<>();
        // The receiver records the id extra of each dismiss broadcast, and reads 0 when the extra
        // is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissed.add(intent.getLongExtra("id", 0));
            }
        }, new IntentFilter("com.quavotec.pireminder.action.DISMISS"));

        storedRule("Feed cat", System.currentTimeMillis() + 60_000L, 78);
        for (int id : new int[] {77, 78}) { // the newer notification must not take over the first one's action
            // Both notifications use the same channel and differ only in id and text, so their
            // actions must still resolve to separate PendingIntents.
            RuleUpdater.showNotification(app, id, "CHANNEL_REMINDER_INFO", "Reminder " + id, "now", "" + System.currentTimeMillis(),
                    null, null, false, -1, true);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(77);
        // The action comes from the wearable extender's list, as a watch sees it, not from the
        // notification's own actions.
        PendingIntent wear = new NotificationCompat.WearableExtender(n).getActions().get(0).getActionIntent();

        // Sending the intent runs the app's handler, and idling the main looper then delivers the
        // dismiss broadcast to the receiver above.
        wear.send();
        ShadowLooper.idleMainLooper();
        // Only notification 77 is cancelled: one stays, and it is 78. The broadcast carries the
        // rule's local id, not its server id 77.
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(78));
        assertEquals(1, dismissed.size());
        assertEquals(rule.getId(), dismissed.get(0));
    }
}
