package com.quavotec.pireminder.services;

import host.WorkQueue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.receivers.AlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import host.PhoneHost;

/** Test support, not a test: the guest of "Use offline", its rules and their alarms, as the app joins them. */
public class GuestFixture {
    public static final long DAY = 24 * 3600 * 1000L;

    /** The guest user as "Use offline" stores it. */
    public static User guest() {
        User user = new User();
        user.setUsername("me@me.com");
        user.setFirstName("Guest");
        user.setEmail("me@me.com");
        user.setApiKey("offline");
        return user;
    }

    /** The app started again with the guest stored (as after "Use offline"). */
    public static void relaunchAsGuest(PiReminderApp app) {
        PiReminderApp.saveUserPrefs(app, guest());
        app.onCreate();
    }

    /** Starts the app and picks "Use offline" on the login screen. */
    public static PiReminderApp useOffline() throws Exception {
        PiReminderApp app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        pickUseOffline(app);
        return app;
    }

    /** Picks "Use offline" on a new login screen; the screens and the work it started are passed over. */
    public static void pickUseOffline(PiReminderApp app) {
        Robolectric.buildActivity(LoginRegisterActivity.class).setup().get().findViewById(R.id.useOffline).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
        WorkQueue.take();
    }

    /** A rule of the guest's, saved through RuleSaveService (SAVE_BOTH) as the editor saves one; the stored rule. */
    public static Rule store(String name, long when, Map<String, String> eventAttrs) throws Exception {
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        DateTimeEvent event = new DateTimeEvent(when);
        event.setCustomAttributes(eventAttrs);
        rule.setEvent(event);
        rule.setTask(new AlarmTask());
        PiReminderApp.saveRuleFlags(RuntimeEnvironment.getApplication(), rule, "SAVE_BOTH", false, false, false);
        WorkQueue.runAll();
        List<Rule> rules = PiReminderApp.ruleDao.findByUserFor("me@me.com");
        for (Rule r : rules) {
            if (name.equals(r.getName())) return r;
        }
        throw new AssertionError("not stored: " + name);
    }

    public static long storedTime(Rule rule) {
        return PiReminderApp.eventDao.findById(PiReminderApp.ruleDao.findById(rule.getId()).getEvent().getId()).getLongValue();
    }

    /** Delivers the rule's alarm as AlarmManager does and runs the work it starts. */
    public static void fire(Rule rule) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("RMDR_ACTION").putExtra("id", rule.getId()));
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();
    }

    /** The reminder screen's intent from the ringing service's full-screen notification, after fire(). */
    public static Intent ringingScreen() {
        return shadowOf(ringingNotification().fullScreenIntent).getSavedIntent();
    }

    /** The ringing service's notification for the rule fired last, after fire(). */
    public static Notification ringingNotification() {
        Intent ring;
        do { // the screens opened before asked the service to stop: those starts are passed over
            ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (ring != null && ring.getSerializableExtra("rule") == null);
        AlarmForegroundService service = Robolectric.buildService(AlarmForegroundService.class, ring).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }
}
