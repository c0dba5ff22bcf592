/*
 * Follows a reminder from the editor through AlarmManager to the ringing screen, then checks how a
 * fired alarm moves a recurring rule to its next time. Rules come either from the real editor or
 * from GuestFixture.store, which saves through the app and runs the queued work. Alarms are
 * delivered with GuestFixture.fire, which sends the receiver's intent and runs the work it starts.
 * Stored times are read back from the event table. Ringing notifications are taken from the
 * foreground service's last notification.
 */
package com.quavotec.pireminder.services;

import host.WorkQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.model.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** Job 6 (with 5 before it): a reminder saved in the editor gets its alarm; the alarm fires, moves on and rings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    /**
     * DAY is 86,400,000 ms, the step the daily and quiet-hours checks expect.
     */
    private static final long DAY = GuestFixture.DAY;
    private PiReminderApp app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = GuestFixture.useOffline();
        AlarmDialogActivity.openRuleIds.clear(); // a static: the screens of earlier tests are gone
        // The shadow lets a test peek at the next alarm without removing it, or take it off to
        // deliver it.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aDailyReminderSavedInTheEditorRingsAndMovesOnToTheNextDay() throws Exception {
        Activity editor = Robolectric.buildActivity(AddRuleActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.rule_name)).setText("Water the plants");
        ((Spinner) editor.findViewById(R.id.rule_repeat)).setSelection(1); // daily
        shadowOf(editor).clickMenuItem(1); // save
        // Finishing shows the editor accepted the save. The save itself runs as queued work, so
        // WorkQueue.runAll must run before the database is read.
        assertTrue(editor.isFinishing());
        WorkQueue.runAll();

        // Exactly one rule for the guest confirms the editor saved once.
        List<Rule> rules = PiReminderApp.ruleDao.findByUserFor("me@me.com");
        assertEquals(1, rules.size());
        Rule saved = rules.get(0);
        long due = GuestFixture.storedTime(saved);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The first scheduled alarm must trigger at the stored event time, to the millisecond.
        assertEquals(due, alarm.triggerAtTime);

        // the clock reaches the reminder and the system delivers its alarm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - System.currentTimeMillis() + 1000));
        // The clock has moved one second past due. getNextScheduledAlarm removes the alarm from
        // the shadow before its PendingIntent is sent, so any alarm seen afterwards was set by the
        // firing.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();

        // A daily rule moves forward by exactly one DAY, and its new alarm is set at that same
        // time.
        assertEquals(due + DAY, GuestFixture.storedTime(saved));
        assertEquals(due + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
        Intent screen = GuestFixture.ringingScreen();
        assertEquals(AlarmDialogActivity.class.getName(), screen.getComponent().getClassName());
        // The ringing screen carries the rule as it was when it fired, so its event still holds
        // the old due time, not due plus a day.
        assertEquals(due, ((Rule) screen.getSerializableExtra("rule")).getEvent().getLongValue().longValue());
    }

    @Test
    public void twoRingingRemindersEachOpenAndDismissTheirOwn() throws Exception {
        Rule first = GuestFixture.store("Call Bob", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        Rule second = GuestFixture.store("Feed the cat", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        GuestFixture.fire(first);
        // The first notification is captured before the second fire, because ringingNotification
        // builds the service from the last start it finds.
        Notification one = GuestFixture.ringingNotification();
        GuestFixture.fire(second);
        GuestFixture.ringingNotification();

        // Each PendingIntent keeps its own saved intent. After the second rule rang, the first
        // notification's full-screen, content and dismiss intents must still name the first rule.
        assertEquals(first.getId(), ((Rule) shadowOf(one.fullScreenIntent).getSavedIntent().getSerializableExtra("rule")).getId());
        assertEquals(first.getId(), ((Rule) shadowOf(one.contentIntent).getSavedIntent().getSerializableExtra("rule")).getId());
        Intent dismiss = shadowOf(one.actions[0].actionIntent).getSavedIntent();
        // The dismiss intent carries the server id, not the local id, and reads 0 if the extra is
        // missing.
        assertEquals(first.getServerId(), (Long) dismiss.getLongExtra("server_id", 0));
    }

    @Test
    public void occurrencesInDoNotDisturbTimeAreSkippedUpToTheSeriesEnd() throws Exception {
        // Builds 23:00:00.000 tomorrow in the local time zone. The quiet hours run from 22:00 to
        // 07:00, so every daily occurrence at 23:00 falls inside them.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DATE, 1);
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        night.set(Calendar.MILLISECOND, 0);
        long first = night.getTimeInMillis();
        Map<String, String> attrs = new HashMap<>();
        // COUNT=3 limits the series to first, first plus one DAY and first plus two DAYs.
        attrs.put("rrule", "FREQ=DAILY;COUNT=3");
        attrs.put("dtstart", String.valueOf(first));
        attrs.put("dnd_from", "22:00");
        attrs.put("dnd_to", "07:00");
        Rule rule = GuestFixture.store("Night shift", first, attrs);

        // every later occurrence falls in the quiet hours: the rule stops on the last one
        GuestFixture.fire(rule);
        // With COUNT=3 the series ends at first + 2 × DAY, so 23:00 tomorrow becomes 23:00 three
        // days from today, and no later time is stored.
        assertEquals(first + 2 * DAY, GuestFixture.storedTime(rule));
    }

    @Test
    public void aYearlyFullDayReminderFiringOnItsDayMovesOnToNextYear() throws Exception {
        // One minute ahead, so the reminder is still on today's date when it fires.
        long today = System.currentTimeMillis() + 60000;
        Map<String, String> attrs = new HashMap<>();
        attrs.put("rrule", "FREQ=YEARLY");
        attrs.put("dtstart", String.valueOf(today));
        attrs.put("fullday", "1");
        Rule rule = GuestFixture.store("Ann's birthday", today, attrs);

        GuestFixture.fire(rule);
        // Calendar.add of one year keeps the same local date and time. That differs from adding
        // 365 days when a leap day lies in between.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(today);
        next.add(Calendar.YEAR, 1);
        assertEquals(next.getTimeInMillis(), GuestFixture.storedTime(rule));
    }

    @Test
    public void aOneTimeReminderSetToNotifyIsShownOnceAndThenDone() throws Exception {
        // The preference is written with commit, so it is stored before the rule is saved and
        // fired.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reminder_type", "1").commit();
        Rule rule = GuestFixture.store("Call Bob", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        GuestFixture.fire(rule);
        assertNull(shadowOf(app).getNextStartedService()); // no ringing screen
        assertEquals(1, shadowOf(notifications).size());
        // The notification's content intent opens the reminder screen directly, since no ringing
        // service was started.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AlarmDialogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(6, PiReminderApp.ruleDao.findById(rule.getId()).getSynced()); // done: it does not repeat

        // the same alarm delivered again shows nothing
        notifications.cancelAll();
        // Notifications are cleared first, so a count of zero proves the second delivery added
        // none.
        GuestFixture.fire(rule);
        assertEquals(0, shadowOf(notifications).size());
    }
}
