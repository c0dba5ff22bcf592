/*
 * Robolectric tests check the notifications the app posts. They cover the channels that exist at
 * start, how subscriber, reminder and comment notifications stack under one id each, what a tap on
 * them opens, and the overdue and missed notices that the daily contacts sync posts. Each test
 * starts the providers and relaunches as a guest. It then feeds a push intent to GcmIntentService,
 * calls the RuleUpdater show methods directly, or runs ContactSyncAdapter, and reads the outcome
 * from the shadow NotificationManager. Rules are saved together with a DateTimeEvent and an
 * AlarmTask, so their time and type decide what gets counted.
 */
package com.quavotec.pireminder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.SplashActivity;
import com.quavotec.pireminder.activities.UserListActivity;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.rules.adapter.ContactSyncAdapter;
import app.support.RuleUpdater;
import host.PhoneHost;

/** Job 23: notification channels and the reminder, comment, subscriber, missed and overdue notifications and their taps. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private PiReminderApp app;
    /**
     * The shadow of this manager records every posted and cancelled notification by id.
     */
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        // Relaunching as a guest gives each test the same signed-in state before anything is
        // posted.
        GuestFixture.relaunchAsGuest(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the message service hands it on: the intent the job queue delivers to GcmIntentService. */
    private void push(String type, long id, JSONObject value) throws Exception {
        // The item holds the id in rmdr_data and the matching value at the same index in
        // rmdr_values. The intent then carries a JSON array with that one item.
        JSONObject item = new JSONObject().put("rmdr_type", type).put("rmdr_data", new JSONArray().put(id))
                .put("rmdr_values", new JSONArray().put(value));
        Intent intent = new Intent().putExtra("rmdr_type", type).putExtra("rmdr_data", new JSONArray().put(item).toString());
        // onHandleWork is called directly with the intent, as the job queue would deliver it,
        // without any scheduling.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleWork(intent);
        // Idling runs whatever the service posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private Notification waitFor(int id) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, so about five seconds, because the notification may
        // not be posted yet when push returns.
        for (int i = 0; i < 250 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(20);
        }
        // Returns null if the time runs out, so the assertion that follows fails.
        return shadowOf(nm).getNotification(id);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Intent tap(Notification n) {
        // The saved intent is the one the notification's pending intent would start on a tap.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private Rule rule(String name, long serverId, String by, long when, int type) {
        DateTimeEvent event = new DateTimeEvent();
        event.setValue(when);
        // The event and task are saved before the rule so the rule insert can refer to them.
        PiReminderApp.eventDao.saveEvent(event);
        AlarmTask task = new AlarmTask();
        PiReminderApp.taskDao.insertTask(task);
        Rule rule = new Rule();
        rule.setName(name);
        rule.setUserBy(by);
        rule.setUserFor("me@me.com");
        rule.setServerId(serverId);
        // The daily check test relies on type 1 being counted as an overdue task and type 0 as a
        // missed reminder.
        rule.setType(type);
        rule.setEvent(event);
        rule.setTask(task);
        PiReminderApp.ruleDao.insertRule(rule);
        return rule;
    }

    @Test
    public void newSubscribersStackIntoOneNotificationThatOpensAndClearsTheList() throws Exception {
        // the channels the show methods post into exist from the start
        assertEquals(6, nm.getNotificationChannels().size());

        push("NEW_SUBSCRIBER", 5, new JSONObject().put("firstName", "Bob").put("email", "bob@mail.example"));
        Notification first = waitFor(-999998);
        assertEquals("CHANNEL_SUBSCRIPTION", first.getChannelId());
        assertEquals(app.getString(R.string.text_notif_new_subscriber, "Bob"), title(first));

        // Cancelling the first notification does not reset the stored list, so the next push
        // reposts it with a count of two.
        nm.cancel(-999998);
        push("NEW_SUBSCRIBER", 6, new JSONObject().put("firstName", "Cid").put("email", "cid@mail.example"));
        Notification both = waitFor(-999998);
        assertEquals(app.getString(R.string.text_notif_new_subscribers, 2), title(both));

        Intent opened = tap(both);
        assertEquals(UserListActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the list from the tap cancels the notification and clears the saved subscriber
        // names.
        Robolectric.buildActivity(UserListActivity.class, opened).setup();
        assertNull(shadowOf(nm).getNotification(-999998));
        assertNull(RuleUpdater.getSubscriberNames(app));
    }

    @Test
    public void remindersStackIntoOneInboxWhoseFirstEntryOpensItsRule() throws Exception {
        User bob = new User();
        bob.setEmail("bob@mail.example");
        bob.setFirstName("Bob");
        // The sender is stored as a user before the reminder for that sender is shown.
        PiReminderApp.userDao.addUser(bob);
        Rule rent = rule("Pay rent", 42, "bob@mail.example", System.currentTimeMillis() + 3600_000L, 0);

        RuleUpdater.showReminderNotification(app, rent, false);
        Notification one = shadowOf(nm).getNotification(-999999);
        assertEquals("CHANNEL_REMINDER", one.getChannelId());
        assertEquals(app.getString(R.string.text_notif_new_reminder, 1), title(one));
        Intent open = tap(one);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // With a single reminder the tap goes through the splash screen to a link that carries the
        // rule's server id, 42.
        assertTrue(open.getDataString().startsWith("https://sampleapp.example/reminders/42/"));

        Rule call = rule("Call mum", 43, "me@me.com", System.currentTimeMillis() + 7200_000L, 0);
        RuleUpdater.showReminderNotification(app, call, false);
        Notification two = shadowOf(nm).getNotification(-999999);
        // Once two reminders stack, the title becomes the app name, the text gives the two counts,
        // and the tap opens the main screen instead of one rule.
        assertEquals(app.getString(R.string.app_name), title(two));
        assertEquals(app.getString(R.string.text_notif_new_reminders_from, 2, 2),
                String.valueOf(two.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(MainActivity.class.getName(), tap(two).getComponent().getClassName());
    }

    @Test
    public void commentsStackPerRuleAndClearWhenTheThreadIsRead() throws Exception {
        rule("Pay rent", 42, "me@me.com", System.currentTimeMillis() + 3600_000L, 0);
        for (String text : new String[]{"Done?", "Not yet"}) {
            Comment comment = new Comment();
            // Both comments point to the rule with server id 42, so they stack into a single
            // notification for that rule.
            comment.setId(7L);
            comment.setEntityId(42L);
            comment.setComment(text);
            comment.setCreatedOn(System.currentTimeMillis());
            User bob = new User();
            bob.setEmail("bob@mail.example");
            bob.setFirstName("Bob");
            comment.setUser(bob);
            RuleUpdater.showCommentNotification(app, comment, false);
        }
        Notification n = shadowOf(nm).getNotification(-99942);
        assertNotNull(n);
        assertEquals("CHANNEL_COMMENT", n.getChannelId());
        assertEquals("Pay rent", title(n));
        // The summary line counts both comments.
        assertEquals(app.getString(R.string.text_n_new_comments, 2), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        assertTrue(tap(n).getDataString().startsWith("https://sampleapp.example/reminders/42/"));

        // Reading the thread removes the notification and also the entries kept for it, so a later
        // comment starts a fresh stack.
        RuleUpdater.clearCommentNotifications(app, "rule", 42L);
        assertNull(shadowOf(nm).getNotification(-99942));
        assertNull(RuleUpdater.getCommentEntries(app, "preference_notification_comment", 42L));
    }

    @Test
    public void theDailyCheckCountsOverdueTasksAndMissedReminders() throws Exception {
        // An hour in the past with type 1 makes an overdue task. A day in the past with type 0
        // makes a missed reminder. The future rule is counted as neither.
        rule("File taxes", 50, "me@me.com", System.currentTimeMillis() - 3600_000L, 1);
        rule("Old call", 51, "me@me.com", System.currentTimeMillis() - 24 * 3600_000L, 0);
        rule("Future", 52, "me@me.com", System.currentTimeMillis() + 24 * 3600_000L, 0);

        // The sync is called directly with an account and the data authority, which the adapter
        // receives as the sync framework would pass them.
        new ContactSyncAdapter(app, true).onPerformSync(new Account("me@me.com", "reminder.example"), new Bundle(),
                "com.example.syncapp.datasync.provider", null, new SyncResult());

        Notification overdue = shadowOf(nm).getNotification(-999997);
        assertEquals(app.getString(R.string.text_n_overdue_tasks, 1), title(overdue));
        // Each notice opens its own app link, which MainActivity handles.
        assertEquals("pireminder://tasks", tap(overdue).getDataString());
        Notification missed = shadowOf(nm).getNotification(-999996);
        assertEquals(app.getString(R.string.text_n_missed_reminders, 1), title(missed));
        assertEquals("pireminder://missed", tap(missed).getDataString());
        assertEquals(MainActivity.class.getName(), tap(missed).getComponent().getClassName());
    }
}
