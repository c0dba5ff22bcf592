/*
 * Drives the app's offline subscriptions end to end under Robolectric: device rows are seeded
 * through DeviceFake, a subscription is started, and the test then waits for the rules the import
 * stores. setUp signs in offline and opens MainActivity, which the subscribe helper uses as its
 * context. The online tests instead log in against DeviceFake's server and subscribe from the
 * Subscriptions page, sometimes going through the permission rationale dialog first. rulesBy reads
 * the stored rules back by subscription account, and nextYearly computes the expected date of a
 * yearly reminder.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.CustomFormDialogActivity;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.ui.SubscriptionListFragment;
import app.ui.SubscriptionsJobTest;
import host.PhoneHost;

/** Job 14: the offline subscriptions that make reminders from the phone's own data. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {
    /**
     * Each constant is the account id of one built-in subscription, and rulesBy uses it to find
     * the rules that subscription owns.
     */
    static final String BIRTHDAYS = "birthday_reminders@pireminder.com";
    static final String CALENDAR = "calendar_sync@pireminder.com";
    static final String SMS = "sms_reminders@pireminder.com";
    static final String CALLS = "call_reminders@pireminder.com";
    static final String BATTERY = "battery_reminders@pireminder.com";

    private PiReminderApp app;
    /**
     * The MainActivity that setUp opens after the offline login; subscribe passes it as the
     * context.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        DeviceFake.reset();
        // All four permissions are granted up front so the offline imports can read device data;
        // tests that exercise the asking flow deny them again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // These are the two authorities whose rows the tests seed with DeviceFake.rows.
        DeviceFake.provider("com.android.contacts");
        DeviceFake.provider("com.android.calendar");
        Activity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The offline button only starts the next activity, so the looper is idled and the intent
        // it started is taken from the application shadow to build MainActivity.
        login.findViewById(R.id.useOffline).performClick();
        ShadowLooper.idleMainLooper();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Subscribes the way the subscription list does in offline mode. */
    private void subscribe(String email, Map<String, String> answers) {
        // Mirrors the offline list: the handler for the account builds the subscription, the
        // answers, if any, replace its custom attributes, and then it is subscribed; passing null
        // keeps the handler's own attributes.
        SubscriptionListFragment.requestOfflineSubscription(main, email);
        Subscription s = SubscriptionListFragment.getHandlerForEmail(email).getSubscription(main);
        if (answers != null) s.setCustomAttributes(answers);
        SubscriptionListFragment.subscribe(main, s);
    }

    /** Online, as the Subscriptions page does: its search finds the app's built-in account, a tap subscribes. */
    private MainActivity subscribeOnline(String search) throws Exception {
        // The server is started and a user logged in before the page opens, because the search has
        // to reach the server. The returned page lets callers handle the dialogs and activities
        // that the subscription starts.
        DeviceFake.startServer();
        DeviceFake.appLogin(app, "ann@mail.example", "Ann");
        MainActivity page = SubscriptionsJobTest.page("https://sampleapp.example/subscriptions");
        SubscriptionsJobTest.list(page).onQueryTextChange(search);
        SubscriptionsJobTest.rows(page, 1);
        SubscriptionsJobTest.rowView(page, 0, R.id.tvSubscribe).performClick();
        return page;
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that never started the server.
        DeviceFake.stopServer();
    }

    private static List<Rule> rulesBy(String email) {
        // Reads the rules stored under the subscription account, so the result counts every
        // reminder that import created.
        return PiReminderApp.ruleDao.findByUser(email);
    }

    /**
     * Expected trigger time of a yearly reminder: this year's month and day at 08:00:00.000 in the
     * default time zone. If that moment is now or already past, it moves one year ahead. Run on
     * June 1, nextYearly(MAY, 17) gives May 17 of the next year at 08:00; run on May 1, it gives
     * May 17 of the same year.
     */
    private static long nextYearly(int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.YEAR, 1);
        return c.getTimeInMillis();
    }

    @Test
    public void birthdaySubscriptionImportsContactsAndCalendarBirthdaysOnce() throws Exception {
        // One contact birthday in data1 as year-month-day, plus two calendar events. Only the
        // event with a yearly rrule is a birthday; the meeting has no rrule and must not be
        // imported.
        DeviceFake.rows("com.android.contacts/data", "display_name", "contact_id", "data1")
                .add(new Object[]{"Ann Lee", 1, "1990-05-17"});
        List<Object[]> events = DeviceFake.rows("com.android.calendar/events", "_id", "dtstart", "dtend", "rrule", "title");
        Calendar bob = Calendar.getInstance();
        bob.set(2001, Calendar.SEPTEMBER, 3, 0, 0, 0);
        events.add(new Object[]{7, bob.getTimeInMillis(), null, "FREQ=YEARLY", "Bob's Birthday"});
        events.add(new Object[]{8, bob.getTimeInMillis(), null, null, "Team meeting"});

        subscribe(BIRTHDAYS, null);
        // The count must reach exactly 2, one from contacts and one from the calendar. The settle
        // call lets any late duplicate appear before the names are read.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(BIRTHDAYS).size() == 2));
        DeviceFake.settle(500);

        Map<String, Long> when = new HashMap<>();
        for (Rule r : rulesBy(BIRTHDAYS)) {
            when.put(r.getName(), PiReminderApp.eventDao.findById(r.getEvent().getId()).getLongValue());
            // Every imported rule carries the same owner and the same "subscribed" attribute,
            // whichever source it came from.
            assertEquals("me@me.com", r.getUserFor());
            assertEquals("2", r.getCustomAttributes().get("subscribed"));
        }
        // A contact's rule is named from the display name, while a calendar event keeps its title.
        // Both are moved from their original years to the next yearly 08:00.
        assertEquals(Long.valueOf(nextYearly(Calendar.MAY, 17)), when.get("Ann Lee's birthday"));
        assertEquals(Long.valueOf(nextYearly(Calendar.SEPTEMBER, 3)), when.get("Bob's Birthday"));

        // a later run (as after a calendar change) finds the imported ones and adds no copies
        SubscriptionListFragment.updateSubscriptions(app, false);
        // A fixed wait is used instead of waitFor, because the count already equals 2 and a wait
        // for it would pass at once; only after the wait can the assert show that no copies were
        // added.
        DeviceFake.settle(1500);
        assertEquals(2, rulesBy(BIRTHDAYS).size());
    }

    @Test
    public void calendarSyncImportsChosenCalendarsEventsAndDropsVanishedOnes() throws Exception {
        // The start is one hour ahead so the event is still in the future when it is imported;
        // 1800_000 ms makes the Dentist visit 30 minutes long.
        long start = System.currentTimeMillis() + 3600_000L;
        List<Object[]> inst = DeviceFake.rows("com.android.calendar/instances", "_id", "dtstart", "dtend", "begin", "end",
                "rrule", "title", "description", "hasAlarm", "event_id");
        inst.add(new Object[]{11, start, start + 1800_000L, start, start + 1800_000L, null, "Dentist", "Bring card", 1, 5});
        // This second instance starts and ends at the same moment. The assertions below expect
        // only Dentist to become a rule.
        inst.add(new Object[]{12, start, start, start, start, null, "Sam's birthday party", "", 0, 6});
        // A reminder of 10 minutes on the calendar becomes the -10 entry in the event's
        // relative_alarm list below.
        DeviceFake.rows("com.android.calendar/reminders", "_id", "method", "minutes").add(new Object[]{1, 1, 10});
        Map<String, String> answers = new HashMap<>();
        // The chosen calendars are given as a JSON array of id strings, here the single id "3".
        answers.put("cal_ids", "[\"3\"]");

        subscribe(CALENDAR, answers);
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALENDAR).size() == 1));
        DeviceFake.settle(300);
        Rule r = rulesBy(CALENDAR).get(0);
        assertEquals("Dentist", r.getName());
        // The rule keeps the instance's begin time as its event value, and the instance's
        // description becomes the task text.
        assertEquals(Long.valueOf(start), PiReminderApp.eventDao.findById(r.getEvent().getId()).getLongValue());
        assertEquals("[-10,0]", PiReminderApp.eventDao.findById(r.getEvent().getId()).getCustomAttributes().get("relative_alarm"));
        assertEquals("Bring card", PiReminderApp.taskDao.findById(r.getTask().getId()).getValueString());

        // the event is gone from the calendar: the next sync removes its reminder
        inst.clear();
        // Clearing the seeded list makes the next read return no instances, so the stored rule's
        // event is missing from the calendar.
        SubscriptionListFragment.updateSubscriptions(app, false);
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALENDAR).isEmpty()));
    }

    @Test
    public void aContactWithoutANameLeavesTheOtherBirthdaysToImport() throws Exception {
        List<Object[]> contacts = DeviceFake.rows("com.android.contacts/data", "display_name", "contact_id", "data1");
        // The contact without a name comes first, so the assertion shows that skipping it still
        // lets the later row import.
        contacts.add(new Object[]{null, 2, "1985-02-01"});
        contacts.add(new Object[]{"Ann Lee", 1, "1990-05-17"});

        subscribe(BIRTHDAYS, null);
        // Only the named contact yields a rule.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(BIRTHDAYS).size() == 1));
    }

    @Test
    public void anAllDayBirthdayKeepsItsDayWestOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // New York in September is UTC-4, so the UTC midnight that starts September 3 is 20:00 on
        // September 2 in local time. A plain local conversion would give a birthday one day early.
        // nextYearly runs under the same default zone, so the expected value is September 3 at
        // 08:00 New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // all-day events start at UTC midnight
            day.clear();
            day.set(2001, Calendar.SEPTEMBER, 3);
            DeviceFake.rows("com.android.calendar/events", "_id", "dtstart", "title", "allDay")
                    .add(new Object[]{7, day.getTimeInMillis(), "Bob's Birthday", 1});

            subscribe(BIRTHDAYS, null);
            assertTrue(DeviceFake.waitFor(() -> rulesBy(BIRTHDAYS).size() == 1));
            assertEquals(Long.valueOf(nextYearly(Calendar.SEPTEMBER, 3)),
                    PiReminderApp.eventDao.findById(rulesBy(BIRTHDAYS).get(0).getEvent().getId()).getLongValue());
        } finally {
            // The default zone is restored in finally so a failed assertion cannot leave New York
            // time for the other tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void calendarSyncKeepsItsRemindersWhileTheCalendarIsNotAllowed() throws Exception {
        long start = System.currentTimeMillis() + 3600_000L;
        DeviceFake.rows("com.android.calendar/instances", "_id", "dtstart", "dtend", "begin", "end",
                "rrule", "title", "description", "hasAlarm", "event_id")
                .add(new Object[]{11, start, start, start, start, null, "Dentist", "", 0, 5});
        Map<String, String> answers = new HashMap<>();
        answers.put("cal_ids", "[\"3\"]");
        subscribe(CALENDAR, answers);
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALENDAR).size() == 1));

        // the user takes the calendar permission back in the phone's settings; a later sync reads nothing
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        SubscriptionListFragment.updateSubscriptions(app, false);
        DeviceFake.settle(1000);
        // Although the denied read returns nothing, the existing rule stays, unlike the
        // vanished-event case where an empty result deleted it.
        assertEquals(1, rulesBy(CALENDAR).size());
    }

    @Test
    public void calendarSyncFromTheSubscriptionsPageGoesOnOnceTheCalendarIsAllowed() throws Exception {
        // The permission is denied before the page opens, so tapping Subscribe shows the rationale
        // dialog instead of subscribing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity page = SubscriptionsJobTest.page("https://sampleapp.example/subscriptions");
        // The Calendar row is found by its text, so its position among the listed rows doesn't
        // matter.
        int calendar = SubscriptionsJobTest.rows(page, 2).indexOf("Calendar");
        SubscriptionsJobTest.rowView(page, calendar, R.id.tvSubscribe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // why it asks
        ShadowLooper.idleMainLooper();
        // Confirming the rationale only requests the permission; until it is granted, the account
        // is not among the offline subscriptions.
        assertFalse(SubscriptionListFragment.getOfflineEmails(app).contains(CALENDAR));

        // the system's permission dialog: the user allows, the system hands the answer to the screen
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Robolectric only records the request, so the test grants what was asked and calls
        // onRequestPermissionsResult itself, with the recorded request code, to finish the
        // subscription.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(SubscriptionListFragment.getOfflineEmails(app).contains(CALENDAR));
    }

    @Test
    public void anIncomingSmsBecomesAReminderOnlyWhileSubscribed() throws Exception {
        DeviceFake.rows("com.android.contacts/phone_lookup", "_id", "display_name", "photo_thumb_uri", "photo_uri", "contact_id")
                .add(new Object[]{4, "Ann", null, null, 4});
        // an SMS-DELIVER PDU from 27838890001 saying "hellohello"
        String hex = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
        // Each pair of hex digits becomes one byte; parseInt gives 0 to 255, and the cast to byte
        // keeps the same 8 bits for values above 127.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(app.getPackageName())
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");

        // This is sent before any subscription exists, and no rule may result.
        app.sendBroadcast(sms);
        DeviceFake.settle(300);
        assertEquals(0, rulesBy(SMS).size());

        // Both permissions are taken back so that subscribing online has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        MainActivity page = subscribeOnline("sms");
        assertTrue(DeviceFake.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Receive SMS")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // why it asks
        ShadowLooper.idleMainLooper();
        // Both permissions come in one request, with contacts before SMS.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS),
                Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        app.sendBroadcast(sms);
        // (uploaded: an update before the upload answered would store a second copy)
        assertTrue(DeviceFake.waitFor(() -> rulesBy(SMS).size() == 1 && rulesBy(SMS).get(0).getServerId() > 0));
        Rule r = rulesBy(SMS).get(0);
        // The sender's name comes from the phone_lookup row seeded above, followed by the number;
        // the message body becomes the task text, and the number is used in the task's sms action.
        assertEquals("1 new SMS  from Ann <27838890001>", r.getName());
        assertEquals("hellohello", PiReminderApp.taskDao.findById(r.getTask().getId()).getValueString());
        assertEquals("sms://27838890001", PiReminderApp.taskDao.findById(r.getTask().getId()).getCustomAttributes().get("action_value"));

        // the next SMS rewrites the same reminder
        app.sendBroadcast(sms);
        DeviceFake.settle(500);
        // Sending the same message again keeps a single rule, so a repeat SMS replaces the
        // existing reminder's content.
        assertEquals(1, rulesBy(SMS).size());
    }

    @Test
    public void aMissedCallBecomesAReminderWithItsCallBackAction() throws Exception {
        // The lookup row is added after subscribing but before the call, and it supplies the name
        // "Ann" in the rule name.
        subscribeOnline("missed call");
        DeviceFake.rows("com.android.contacts/phone_lookup", "_id", "display_name", "photo_thumb_uri", "photo_uri", "contact_id")
                .add(new Object[]{4, "Ann", null, null, 4});
        String number = "5550101";
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
        // The ringing state creates an Incoming Call rule. The wait also requires a server id, so
        // the later update applies to an uploaded rule rather than creating a second one.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALLS).size() == 1
                && rulesBy(CALLS).get(0).getName().startsWith("Incoming Call") && rulesBy(CALLS).get(0).getServerId() > 0));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, number));
        // The idle state after ringing turns that same rule into a Missed Call, and the count
        // stays at one.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALLS).size() == 1
                && rulesBy(CALLS).get(0).getName().startsWith("Missed Call")));
        Rule r = rulesBy(CALLS).get(0);
        assertEquals("Missed Call  from Ann <5550101>", r.getName());
        Map<String, String> task = PiReminderApp.taskDao.findById(r.getTask().getId()).getCustomAttributes();
        assertEquals("tel://5550101", task.get("action_value"));
        // The missed-call task carries a tel action for the caller's number and a Call Back button
        // label.
        assertEquals("Call Back", task.get("action_btn"));
    }

    @Test
    public void aMissedCallWhoseEndCarriesNoNumberCallsBackTheRingingNumber() throws Exception {
        subscribeOnline("missed call");
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550101"));
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALLS).size() == 1 && rulesBy(CALLS).get(0).getServerId() > 0));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)); // as the idle state usually comes
        // The renamed rule still calls back the number from the ringing broadcast, although the
        // idle broadcast carried none.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(CALLS).get(0).getName().startsWith("Missed Call")));
        assertEquals("tel://5550101", PiReminderApp.taskDao.findById(rulesBy(CALLS).get(0).getTask().getId())
                .getCustomAttributes().get("action_value"));
    }

    /**
     * Builds a phone-state broadcast addressed to this app's package. A null number is still put
     * as an extra, so the receiver sees the key with no value.
     */
    private Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    @Test
    public void theBatteryReminderFiresAtItsLevelAndNotAgainWithinMinutes() throws Exception {
        // Subscribing to the battery account opens its answer form through startActivityForResult.
        MainActivity page = subscribeOnline("battery");
        // the account's form asks the level to remind at (the page may have started others before it)
        ShadowActivity.IntentForResult ask;
        // Started activities are taken from the queue one by one until the form dialog appears;
        // other activities the page started first are skipped.
        do {
            assertTrue(DeviceFake.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null));
            ask = shadowOf(page).getNextStartedActivityForResult();
        } while (!CustomFormDialogActivity.class.getName().equals(ask.intent.getComponent().getClassName()));
        // The form is built from the same intent and its first field set to 20. Its result is then
        // handed back to the page, as the system would after the form closes.
        Activity form = Robolectric.buildActivity(CustomFormDialogActivity.class, ask.intent).setup().get();
        ((EditText) ((ViewGroup) form.findViewById(R.id.form_fields)).getChildAt(0)).setText("20");
        form.findViewById(R.id.btn_save).performClick();
        shadowOf(page).receiveResult(ask.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The answer must land in the local subscription's attributes and also reach the server's
        // copy, which the GET on the subscriptions list shows.
        assertTrue(DeviceFake.waitFor(() -> "20".equals(
                SubscriptionListFragment.getHandlerForEmail(BATTERY).getSubscription(app).getCustomAttributes().get("battery_level"))));
        assertEquals("20", DeviceFake.call("GET", "/subscriptions", PiReminderApp.currentUser.getApiKey(), null).getJSONArray("data")
                .getJSONObject(0).getJSONObject("customAttributes").getString("battery_level")); // the answers reach the server

        // Level 21 is above the chosen 20, so no reminder is made.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21));
        DeviceFake.settle(300);
        assertEquals(0, rulesBy(BATTERY).size());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        // Reaching the level exactly creates one rule, whose name gives the level as a percentage.
        assertTrue(DeviceFake.waitFor(() -> rulesBy(BATTERY).size() == 1));
        Rule r = rulesBy(BATTERY).get(0);
        assertEquals("Battery 20% remaining", r.getName());
        long first = PiReminderApp.eventDao.findById(r.getEvent().getId()).getLongValue();

        // A second report at the same level leaves both the rule count and the event time
        // unchanged, so the reminder does not fire again.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        DeviceFake.settle(300);
        assertEquals(1, rulesBy(BATTERY).size());
        assertEquals(first, (long) PiReminderApp.eventDao.findById(rulesBy(BATTERY).get(0).getEvent().getId()).getLongValue());
    }
}
