/*
 * Exercises logging out through the main screen's drawer row with id 8, for a logged-in user and
 * for an offline guest. tapDrawerLogout builds MainActivity, finds that row among the drawer's
 * groups and clicks it. The logged-in path then needs a confirmation dialog, while the guest path
 * goes straight to the login screen. Alarms are counted on the shadow AlarmManager, and queued
 * work is drained with WorkQueue.runAll before results are checked. Success means the phone's
 * rules, labels, alarms and sync account are cleared and the server rejects the old key for the
 * user, while the guest keeps their reminder and alarm.
 */
package com.quavotec.pireminder;

import com.quavotec.pireminder.services.GuestFixture;
import host.WorkQueue;
import static com.quavotec.pireminder.OnlineFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.NavDrawerItem;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiHandler;
import app.support.SyncManager;
import host.PhoneHost;

/** Job 29: log out from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000;
    private PiReminderApp app;
    private OnlineFixture online;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        online = new OnlineFixture();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    /** Opens the main screen and picks the drawer's log-out (offline: log-in) row. */
    private Activity tapDrawerLogout() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the drawer fill its adapter before it is searched.
        ShadowLooper.idleMainLooper();
        ExpandableListView drawer = main.findViewById(R.id.drawerList);
        ExpandableListAdapter items = drawer.getExpandableListAdapter();
        for (int g = 0; g < items.getGroupCount(); g++) {
            if (((NavDrawerItem) items.getGroup(g)).getId() == 8) {
                // An ExpandableListView click takes a flat list position, so the group index is
                // packed and converted first.
                int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                drawer.performItemClick(null, flat, items.getGroupId(g));
                ShadowLooper.idleMainLooper();
                return main;
            }
        }
        throw new AssertionError("no log-out row in the drawer");
    }

    /**
     * Stores a local reminder an hour ahead with me as both owner and recipient, and schedules its
     * alarm, which makes one entry on the shadow AlarmManager.
     */
    private static Rule comingRule(String me) {
        Rule rule = OnlineFixture.localRule("Call Bo", me, me, System.currentTimeMillis() + HOUR, null, 1);
        PiReminderApp.scheduleAlarm(RuntimeEnvironment.getApplication(), rule);
        return rule;
    }

    /**
     * Counts the alarms Robolectric's AlarmManager shadow records as scheduled.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void loggingOutOnlineClearsThePhoneAndEndsTheServerSession() throws Exception {
        User ann = online.appLogin(app, "ann@mail.example");
        SyncManager.enableSync(app);
        comingRule(ann.getEmail());
        Label label = new Label();
        label.setName("Home");
        PiReminderApp.labelDao.addLabel(label);
        // Drained so the queued work has run before the single scheduled alarm is counted.
        WorkQueue.runAll();
        assertEquals(1, alarms());

        Activity main = tapDrawerLogout();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // Confirming the dialog starts the logout. The looper idle and queue drain after it let
        // its posted and queued steps finish before the checks.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();

        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PiReminderApp.isLoggedIn());
        assertTrue(PiReminderApp.ruleDao.findByUserFor(ann.getEmail()).isEmpty());
        assertEquals(0, PiReminderApp.labelDao.getCount());
        assertEquals(0, alarms());
        assertEquals(0, AccountManager.get(app).getAccountsByType("syncaccount.example").length);
        // the server forgets the session's key
        waitFor("the server logout", () -> {
            try {
                return online.call("GET", "/account", ann.getApiKey(), null).getBoolean("error");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // and a restart of the process finds no user
        app.onCreate();
        assertFalse(PiReminderApp.isLoggedIn());
    }

    @Test
    public void theGuestGoesBackToTheLoginScreenKeepingTheirReminders() throws Exception {
        User guest = GuestFixture.guest();
        PiReminderApp.setCurrentUser(app, guest);
        PiReminderApp.session = new ApiHandler();
        comingRule("me@me.com");
        WorkQueue.runAll();

        // The guest path shows no confirmation dialog, so only the queued work is drained.
        Activity main = tapDrawerLogout();
        WorkQueue.runAll();

        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The login screen opens forced, while the guest stays current with their reminder and its
        // alarm kept.
        assertTrue(next.getBooleanExtra("EXTRA_FORCE_LOGIN", false));
        assertEquals("me@me.com", PiReminderApp.currentUser.getEmail());
        assertEquals(1, PiReminderApp.ruleDao.findByUserFor("me@me.com").size());
        assertEquals(1, alarms());
    }
}
