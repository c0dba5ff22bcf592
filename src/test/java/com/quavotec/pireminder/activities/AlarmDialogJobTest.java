/*
 * Drives the actions on the reminder screen that a fired alarm opens, with the offline guest and
 * Robolectric's alarm manager shadow. Each test stores a rule, fires it through `ring`, presses a
 * button, and runs the work queue so background saves finish. It then checks the stored due time,
 * the next scheduled alarm, and whether the screen is closing. One test lists and shares a rule
 * from the main screen, and the last one logs in online against an in-process backend to load a
 * link preview.
 */
package com.quavotec.pireminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import host.WorkQueue;
import com.quavotec.pireminder.services.GuestFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** Job 7: the actions of the reminder screen that a fired alarm opens. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDialogJobTest {
    private PiReminderApp app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Returns the application with the guest in use, so rules are stored and fired without any
        // server.
        app = GuestFixture.useOffline();
        AlarmDialogActivity.openRuleIds.clear(); // a static: the screens of earlier tests are gone
        // Through the shadow, the tests can read and clear the alarms the app schedules.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The controller of the screen opened last, kept so that `ring` can take it through pause,
     * stop and destroy before the next one opens.
     */
    private ActivityController<AlarmDialogActivity> open;

    /** The rule fires; its reminder screen opens as the ringing notification opens it (the last one is closed). */
    private AlarmDialogActivity ring(Rule rule) throws Exception {
        if (open != null) open.pause().stop().destroy();
        GuestFixture.fire(rule);
        // Firing leaves alarms of its own. Clearing them means `peekNextScheduledAlarm` later
        // shows only what the action under test scheduled.
        alarms.getScheduledAlarms().clear();
        open = Robolectric.buildActivity(AlarmDialogActivity.class, GuestFixture.ringingScreen()).setup();
        return open.get();
    }

    /**
     * An attribute map that makes a rule repeat every day. `GuestFixture.DAY` is the step the done
     * test expects.
     */
    private Map<String, String> daily() {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("rrule", "FREQ=DAILY;INTERVAL=1");
        return attrs;
    }

    @Test
    public void quickSnoozeMovesTheReminderOnAndClosesTheScreen() throws Exception {
        Rule rule = GuestFixture.store("Take pills", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        AlarmDialogActivity screen = ring(rule);

        // Read before the click, so the snoozed time minus this is at least 10 minutes and under
        // 11 even with delays. For example, a click at 1000 ms that snoozes to 601000 gives
        // 600000.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.btn_alarm_snooze_pref).performClick(); // the default quick snooze: 10 minutes
        // The new due time and the new alarm are saved by queued work, so the queue must run
        // before the checks.
        WorkQueue.runAll();

        assertTrue(screen.isFinishing());
        long snoozedTo = GuestFixture.storedTime(rule);
        assertTrue(snoozedTo - before >= 10 * 60000 && snoozedTo - before < 11 * 60000);
        // The alarm that was scheduled must match the stored time exactly.
        assertEquals(snoozedTo, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aChoiceInTheNameShowsTheChosenSideOnly() throws Exception {
        // Due a minute from now, the condition holds, so only the first side may show. The other
        // side divides by zero and must not spoil the text.
        Rule rule = GuestFixture.store("Save {{%DAYS_TO_GO% < 2 ? 'the rest' : 300 / 0}}",
                System.currentTimeMillis() + 60000, new HashMap<String, String>());
        AlarmDialogActivity screen = ring(rule);
        assertEquals("Save the rest", ((TextView) screen.findViewById(R.id.rule_name)).getText().toString());
    }

    @Test
    public void theVolumeChosenOnTheScreenIsKeptOnTheReminder() throws Exception {
        Rule rule = GuestFixture.store("Call mum", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        AlarmDialogActivity screen = ring(rule);
        long due = GuestFixture.storedTime(rule);
        screen.findViewById(R.id.rule_mute).performClick();
        // The mute button opens a popup list of volumes, and the latest popup window is that list.
        ListView volumes = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        volumes.performItemClick(null, 2, 2); // 25

        long event = PiReminderApp.ruleDao.findById(rule.getId()).getEvent().getId();
        assertEquals("25", PiReminderApp.eventDao.findById(event).getCustomAttributes().get("volume"));
        // Choosing a volume only writes the event's "volume" attribute and leaves the due time
        // where it was.
        assertEquals(due, GuestFixture.storedTime(rule));
    }

    @Test
    public void aVolumeSetOnTheScreenOpenedFromTheListIsKeptWhenTheListSharesTheReminder() throws Exception {
        // The main screen is built first, so its list is already showing when the editor saves the
        // new rule.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity editor = Robolectric.buildActivity(AddRuleActivity.class).setup().get(); // added while the list shows
        ((EditText) editor.findViewById(R.id.rule_name)).setText("Call dad");
        shadowOf(editor).clickMenuItem(1); // save
        WorkQueue.runAll();
        ShadowLooper.idleMainLooper();
        Rule rule = PiReminderApp.ruleDao.findByUserFor("me@me.com").get(0);
        RecyclerView list = main.findViewById(R.id.rule_list);
        // The list is filled by background work. `waitFor` idles the looper and runs the queue
        // until the adapter has a row.
        OnlineFixture.waitFor("the rule list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without a measured and laid-out size, `findViewHolderForAdapterPosition` finds no holder
        // for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rule_name).performClick();
        Intent fromList = WorkQueue.parcelled(shadowOf(main).getNextStartedActivity()); // a copy, as the system hands it on
        // The screen works on its own copy of the rule, so the list's object does not see the
        // volume change made here.
        AlarmDialogActivity screen = Robolectric.buildActivity(AlarmDialogActivity.class, fromList).setup().get();
        screen.findViewById(R.id.rule_mute).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1); // silent
        // Finishing and idling lets the screen close and the list react before its menu is used.
        screen.finish();
        ShadowLooper.idleMainLooper();

        // the row's menu, Share, of a private reminder: Update & Share saves the list's copy
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflowRuleBtn).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The share item is found by its id, not its position in the popup.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.menu_share) menu.performItemClick(null, i, i);
        }
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update & Share", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkQueue.runAll();
        long event = PiReminderApp.ruleDao.findById(rule.getId()).getEvent().getId();
        // "0" is the silent choice, so saving the list's copy kept the volume set on the screen.
        assertEquals("0", PiReminderApp.eventDao.findById(event).getCustomAttributes().get("volume"));
    }

    @Test
    public void doneEndsTheOccurrenceOnce() throws Exception {
        // Done on a daily rule moves it on by exactly one day. Here `due` plus `DAY` is both the
        // stored time and the next alarm, so it did not advance twice.
        long due = System.currentTimeMillis() + 60000;
        Rule rule = GuestFixture.store("Stretch", due, daily());
        AlarmDialogActivity screen = ring(rule);
        screen.findViewById(R.id.btn_alarm_done).performClick();
        WorkQueue.runAll();
        assertTrue(screen.isFinishing());
        assertEquals(due + GuestFixture.DAY, GuestFixture.storedTime(rule)); // moved on once, not twice
        assertEquals(due + GuestFixture.DAY, alarms.peekNextScheduledAlarm().triggerAtTime);

        // a repeating task asks first whether the whole task is done
        Rule task = GuestFixture.store("Report", System.currentTimeMillis() + 60000, daily());
        task.setType(1);
        PiReminderApp.ruleDao.updateRule(task);
        screen = ring(task);
        screen.findViewById(R.id.btn_alarm_done).performClick();
        // For a task, done asks first in a dialog and leaves the screen open until answered.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otherActionsLeadToTheirScreens() throws Exception {
        Rule rule = GuestFixture.store("Pay rent", System.currentTimeMillis() + 60000, new HashMap<String, String>());

        AlarmDialogActivity screen = ring(rule);
        screen.findViewById(R.id.btn_rule_edit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), edit.getComponent().getClassName());
        // The cast picks the long overload of `assertEquals`. -1 would show that the "id" extra is
        // missing.
        assertEquals((long) rule.getId(), edit.getLongExtra("id", -1));
        assertTrue(screen.isFinishing());

        rule = GuestFixture.store("Pay gas", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        screen = ring(rule);
        screen.findViewById(R.id.btn_minimize).performClick();
        assertTrue(screen.isFinishing());
        Thread.sleep(500); // the notification is posted from a thread of its own
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Minimizing leaves exactly one notification standing for the reminder.
        assertEquals(1, shadowOf(notifications).size());

        // a dismiss sent for another rule leaves the screen; one for this rule closes it
        rule = GuestFixture.store("Pay water", System.currentTimeMillis() + 60000, new HashMap<String, String>());
        screen = ring(rule);
        // `getId() + 100` names another rule, so the screen must ignore this dismiss.
        app.sendBroadcast(new Intent("com.quavotec.pireminder.action.DISMISS").putExtra("id", rule.getId() + 100));
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        app.sendBroadcast(new Intent("com.quavotec.pireminder.action.DISMISS").putExtra("id", rule.getId()));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLinkInTheReminderShowsTheServicesPreview() throws Exception {
        // The fixture changes the default exception handler and system properties. `stop` in
        // `finally` restores them and fails if an app thread crashed.
        OnlineFixture online = new OnlineFixture();
        try {
            online.appLogin(app, "ann@mail.example");
            long now = System.currentTimeMillis();
            // A rule owned by the logged-in user and never uploaded (server id null), whose name
            // holds a web link.
            AlarmDialogActivity screen = ring(OnlineFixture.localRule("Read https://news.example/today",
                    "ann@mail.example", "ann@mail.example", now + 60000, null, now));
            // The preview comes over the network on another thread, so the test polls for up to 10
            // seconds until it shows.
            OnlineFixture.waitFor("the link's preview", () -> screen.findViewById(R.id.rule_preview).getVisibility() == View.VISIBLE);
        } finally {
            online.stop();
        }
    }
}
