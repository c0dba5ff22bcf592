/*
 * Turns birthdays found in device contacts and in calendar events whose title mentions a birthday
 * into yearly, full-day alarm rules for the current user. runImport sets the shared context and
 * the per-run key list, reads each cursor, and sends every row through buildBirthdayRule. That
 * method either returns a new rule or matches existing subscribed rules with the same name, user
 * and time, queuing changed ones for update and extra copies for deletion in instance lists.
 * applyAttributes writes the recurrence, alarm and action attributes for both paths, and runImport
 * saves new rules first, then updates, then deletions.
 */
package app.calendar;

import app.support.AppConstants;
import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import app.ui.SubscriptionListFragment;

import recurrence.RecurrenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Import source for birthdays; the three rule lists collect work found during buildBirthdayRule
 * and are only written out at the end of runImport, so buildBirthdayRule must run inside
 * runImport.
 */
public class BirthdayImporter implements ImportProvider {
    private static final String TAG = "BirthdayImporter";
    private Context context;
    private ArrayList<Rule> rules = new ArrayList<>();
    private ArrayList<Rule> clientOnlyRules = new ArrayList<>();
    private ArrayList<Long> serverIdsToDelete = new ArrayList<>();
    /**
     * Name plus occurrence time of every rule created in the current run; reset at the start of
     * runImport, so it is null until the first run begins.
     */
    private ArrayList<String> createdKeys;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR
    };

    /**
     * Static, so it blocks a second import across all instances while one is in progress, not just
     * on this object.
     */
    private static boolean running = false;

    /**
     * Tried in order and the first pattern that parses without a ParseException wins;
     * DateFormat.parse does not need to consume the whole string, so an earlier pattern can accept
     * text meant for a later one, and reordering changes results.
     */
    private static final SimpleDateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("dd MMM yyyy", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyyMMdd", Locale.US),
            new SimpleDateFormat("yyyy.MM.dd", Locale.US),
            new SimpleDateFormat("yy-MM-dd", Locale.US),
            new SimpleDateFormat("yyMMdd", Locale.US),
            new SimpleDateFormat("yy.MM.dd", Locale.US),
            new SimpleDateFormat("yy/MM/dd", Locale.US),
            new SimpleDateFormat("MM-dd", Locale.US),
            new SimpleDateFormat("MMdd", Locale.US),
            new SimpleDateFormat("MM/dd", Locale.US),
            new SimpleDateFormat("MM.dd", Locale.US),
            new SimpleDateFormat("--MM-dd", Locale.US),
    };

    private static final ArrayList<String> EXCLUDED_NAMES = new ArrayList<>();

    static {
        EXCLUDED_NAMES.add("Hazarat Ali's Birthday");
    }

    //Helper to save boilerplate code block of put value if changed
    private boolean putIfChanged(Map<String, String> targetMap, String key, String value, boolean hasChanged) {
        // The hasChanged value passed in is carried through, so a chain of calls reports true if
        // any key was added or got a new value; for example, with {fullday=1}, putting fullday=1
        // keeps false, and then putting volume=0 returns true.
        if (!targetMap.containsKey(key) || !targetMap.get(key).equals(value)) {
            targetMap.put(key, value);
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Returns whether any attribute on the rule, its event or its task was added or changed; the
     * existing-rule path in buildBirthdayRule uses this to decide whether an update is needed.
     */
    private boolean applyAttributes(Rule rule, Subscription subscription) {
        boolean calendarChanged = false;
        Map<String, String> customAttributes;
        if (rule.getCustomAttributes() != null) {
            customAttributes = rule.getCustomAttributes();
        } else {
            customAttributes = new HashMap<>();
        }

        // The rule-level subscribed=2 marker is what the lookup query in buildBirthdayRule filters
        // on, so rules without it are never matched as existing birthdays.
        calendarChanged = putIfChanged(customAttributes, "subscribed", "2", calendarChanged);
        rule.setCustomAttributes(customAttributes);

        if (rule.getEvent().getCustomAttributes() != null) {
            customAttributes = rule.getEvent().getCustomAttributes();
        } else {
            customAttributes = new HashMap<>();
        }
        calendarChanged = putIfChanged(customAttributes, "rrule", "FREQ=YEARLY;INTERVAL=1", calendarChanged);

        //Apply subscription custom attributes to Event / Task attributes if value exists
        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("relative_alarm")) {
            calendarChanged = putIfChanged(customAttributes, "relative_alarm", subscription.getCustomAttributes().get("relative_alarm"), calendarChanged);
        }

        calendarChanged = putIfChanged(customAttributes, "fullday", "1", calendarChanged);
        calendarChanged = putIfChanged(customAttributes, "volume", "0", calendarChanged);

        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("alarm_type")) {
            calendarChanged = putIfChanged(customAttributes, "alarm_type", subscription.getCustomAttributes().get("alarm_type"), calendarChanged);
        }
        // Stores the event time as text in the default time zone, so the key changes whenever the
        // occurrence time changes.
        String dateString = new SimpleDateFormat(AppConstants.DATE_TIME_FORMAT, Locale.US).format(new Date(rule.getEvent().getLongValue()));
        calendarChanged = putIfChanged(customAttributes, "no_tz_ev", dateString, calendarChanged);

        rule.getEvent().setCustomAttributes(customAttributes);
        if (rule.getTask().getCustomAttributes() != null) {
            customAttributes = rule.getTask().getCustomAttributes();
        } else {
            customAttributes = new HashMap<>();
        }

        // Each task action field takes the subscription's value when present and otherwise falls
        // back to a fixed default, so clearing a subscription value resets the rule to the default
        // on the next import.
        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action")) {
            calendarChanged = putIfChanged(customAttributes, "action", subscription.getCustomAttributes().get("action"), calendarChanged);
        } else {
            calendarChanged = putIfChanged(customAttributes, "action", "0", calendarChanged);
        }

        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_btn")) {
            calendarChanged = putIfChanged(customAttributes, "action_btn", subscription.getCustomAttributes().get("action_btn"), calendarChanged);
        } else {
            // Needs the context field, which runImport sets before any rule is built.
            calendarChanged = putIfChanged(customAttributes, "action_btn", context.getResources().getString(R.string.text_send_a_gift), calendarChanged);
        }

        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_value")) {
            calendarChanged = putIfChanged(customAttributes, "action_value", subscription.getCustomAttributes().get("action_value"), calendarChanged);
        } else {
            calendarChanged = putIfChanged(customAttributes, "action_value", "https://app.example/redirect/?ref=birthday", calendarChanged);
        }

        if (subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_icon")) {
            calendarChanged = putIfChanged(customAttributes, "action_icon", subscription.getCustomAttributes().get("action_icon"), calendarChanged);
        } else {
            calendarChanged = putIfChanged(customAttributes, "action_icon", "card_giftcard", calendarChanged);
        }

        rule.getTask().setCustomAttributes(customAttributes);
        return calendarChanged;
    }

    private Cursor queryCalendarEvents() {
        String[] projection =
                new String[]{
                        CalendarContract.Events._ID,
                        CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.RRULE,
                        CalendarContract.Events.TITLE,
                        CalendarContract.Events.ALL_DAY
                };

        try {
            // Reads every event visible to the resolver with no selection; filtering for birthdays
            // happens per row in runImport.
            return context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, null, new String[0], null);
        } catch (SecurityException ex) {
            AppLog.error(this.getClass().getName(), "No permission to read events");
            return null;
        }
    }

    private Cursor queryContacts() {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE};
        // The birthday type constant is placed directly in the SQL, while the MIME type is passed
        // as the bound argument for the single placeholder.
        String selection = ContactsContract.CommonDataKinds.Event.MIMETYPE + "= ? "
                + "AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String[] selectionArgs = {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(uri, projection, selection, selectionArgs, null);
        } catch (SecurityException exception) {
            AppLog.error(this.getClass().getName(), "No permission to read contacts");
        }
        return cur;
    }

    /**
     * Copies stored attributes into the subscription's map, and on equal keys the stored values
     * replace the ones already there; a null subscription is left untouched.
     */
    public static ArrayList<CustomFormAttribute> mergeAttributes(Context context, Subscription subscription) {
        ArrayList<CustomFormAttribute> subscriptionAttributes = new ArrayList<>();
        if (subscription != null) {
            Map<String, String> customAttributes;
            if (subscription.getCustomAttributes() != null) {
                customAttributes = subscription.getCustomAttributes();
            } else {
                customAttributes = new HashMap<>();
            }
            customAttributes.putAll(loadStoredAttributes(context));
            subscription.setCustomAttributes(customAttributes);
        }

        return subscriptionAttributes;
    }

    /**
     * Never returns null: with no stored text the map is empty, and otherwise it holds every entry
     * parsed from the JSON saved by runImport.
     */
    private static Map<String, String> loadStoredAttributes(Context context) {
        Map<String, String> storedAttributes = new HashMap<>();

        String customMapStr = AppPrefs.getOffSubsValue(context, "birthday_reminders@pireminder.com");
        if (StringUtils.hasText(customMapStr)) {
            Map<String, String> customAttributes;
            Gson gson = new Gson();
            customAttributes = gson.fromJson(customMapStr, Map.class);
            //Add loaded attributes to subscription attributes
            storedAttributes.putAll(customAttributes);
        }

        return storedAttributes;
    }

    /**
     * Returns a new rule only when the date can be read, the name is not excluded, and no equal
     * rule exists already in this run or in storage; every other case returns null, so callers
     * count only rules created now.
     */
    private Rule buildBirthdayRule(String name, String dateString, Long eventDate, boolean allDay, Subscription subscription) {
        Calendar cal = Calendar.getInstance();
        boolean hasDate = false;
        // Calendar rows pass eventDate, while contact rows pass only dateString, so exactly one
        // branch applies per call.
        if (eventDate != null) {
            try {
                int year = cal.get(Calendar.YEAR);
                year -= 1;
                // An all-day start of UTC midnight read in a UTC-5 zone would land at 19:00 the
                // previous day, so all-day events are read in UTC to keep the day right.
                Calendar dateCal = allDay ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
                dateCal.setTimeInMillis(eventDate); //All-day dates start at UTC midnight, so read them in UTC; use the month and day with the previous year
                // Keeps only the month and day, placed in last year; the time-of-day fields set
                // later replace the current time that Calendar.getInstance left on cal.
                cal.set(year, dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
                hasDate = true;
            } catch (Exception ex) {
                //Leaves hasDate false
            }
        } else if (dateString != null) {
            //Iterate through dates and parse the string, if parsing succeeds, mark hasDate true and break loop
            for (SimpleDateFormat format : DATE_FORMATS) {
                try {
                    Date dtTmp = format.parse(dateString);
                    // Parsed contact dates keep their own year, and patterns without a year leave
                    // the default year that SimpleDateFormat assigns.
                    cal.setTime(dtTmp);
                    hasDate = true;
                    break; //Allows exiting the inner for block
                } catch (ParseException ex) {
                    //Try the next format
                }
            }
        }

        if (!hasDate) {
            return null;
        }

        //Only append the suffix when the name does not already mention a birthday
        if (!name.toLowerCase().contains("birthday")) {
            name += "'s birthday";
        }
        // The exclusion check is an exact match on the name after the suffix has been added.
        if (EXCLUDED_NAMES.contains(name)) {
            return null;
        }
        //Remind at 8 AM local time
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The 8 AM timestamp and the yearly rule go through RecurrenceHelper.getNextOccurrence,
        // and the returned value is both the event value and part of the de-duplication key.
        long val = RecurrenceHelper.getNextOccurrence(cal.getTimeInMillis(),"FREQ=YEARLY;INTERVAL=1");

        // Stops a second rule with the same name and time in one run, for example when the same
        // birthday is found in both contacts and the calendar.
        if(createdKeys.contains(name+val)) {
            return null;
        }

        Rule tmpRule;
        // Each map key is a condition fragment paired with its value; the "exists" entry limits
        // matches to rules marked subscribed=2 by applyAttributes.
        HashMap<String, String> query_map = new HashMap<>();
        query_map.put("rule.name=", name);
        query_map.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
        query_map.put("cast(event.value as int)=", String.valueOf(val));
        query_map.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='subscribed' and ra.value='2')");
        List<Rule> existingRules = PiReminderApp.ruleDao.findFiltered(query_map, "last_updated", -1);
        if (existingRules.size() > 0) {
            //Delete any duplicate birthday rules, that match the given name, user for and date, and leave the first one
            //If they have server id > 0 then add to delete list otherwise add to remove from client list
            for (int i = 0; i < existingRules.size(); i++) {
                tmpRule = existingRules.get(i);
                if (i > 0) {
                    if (existingRules.get(i).getServerId() > 0) {
                        serverIdsToDelete.add(tmpRule.getServerId());
                    } else {
                        clientOnlyRules.add(tmpRule);
                    }
                } else {
                    // Reloads the event and task so applyAttributes compares against the stored
                    // attribute maps.
                    tmpRule.setEvent(PiReminderApp.eventDao.findById((tmpRule.getEvent().getId())));
                    tmpRule.setTask(PiReminderApp.taskDao.findById(tmpRule.getTask().getId()));
                    boolean ruleChanged = applyAttributes(tmpRule, subscription);
                    tmpRule.setLastUpdated(Calendar.getInstance().getTimeInMillis());
                    // The kept rule is queued for update only when an attribute changed and it is
                    // not already queued; the lastUpdated stamp is saved only in that case.
                    if(!rules.contains(tmpRule)) {
                        if (ruleChanged) {
                            rules.add(tmpRule);
                        }
                    }
                }
            }
            // A matched birthday is never reported as created, even when it was queued for update.
            return null;
        }

        // Recorded only after the storage lookup finds nothing, so existing rules do not enter the
        // key list.
        createdKeys.add(name+val);

        Rule rule = new Rule();
        EventBase event = new DateTimeEvent();
        event.setName("b");
        event.setValue(val);
        rule.setEvent(event);
        TaskBase task = new AlarmTask();
        task.setName("b");
        task.setValue(name);
        rule.setTask(task);
        rule.setMute(1); //Setting the rule to muted state
        rule.setUserBy("birthday_reminders@pireminder.com");
        rule.setUserFor(PiReminderApp.currentUser.getEmail());
        // A server id of -1 marks the rule as known only on the client; the duplicate handling
        // above treats only ids above zero as stored on the server.
        rule.setServerId(-1L);
        rule.setName(name);

        // The change flag is ignored here because a new rule is always saved by runImport.
        applyAttributes(rule, subscription);
        return rule;
    }

    @Override
    public boolean hasPermission(Activity context) {
        // PERMISSIONS is a non-empty constant, so this always delegates to
        // LinkUtils.hasPermissions with both read permissions.
        if (PERMISSIONS != null && PERMISSIONS.length > 0) {
            return LinkUtils.hasPermissions(context, PERMISSIONS);
        }
        return true;
    }

    @Override
    public boolean requestPermissionIfNeeded(Activity context) {
        // Runtime permission requests exist only from API 23, so older devices return false
        // without a request; 123 is the request code passed along.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LinkUtils.requestPermissions(context, 123, PERMISSIONS);
    }

    @Override
    public Subscription getSubscription(Context context) {
        Subscription subscription = new Subscription();
        User user = new User();
        user.setFirstName("Birthday Reminders");
        user.setEmail("birthday_reminders@pireminder.com");
        user.setStatus("Subscribe to import Birthdays");
        subscription.setUserTo(user);
        subscription.setType(1);
        if (SubscriptionListFragment.getOfflineEmails(context).contains(user.getEmail())) {
            //Mark the subscription as subscribed when its email is stored offline
            subscription.setStatus(1);
        }

        Map<String, String> storedAttributes = loadStoredAttributes(context);
        subscription.setCustomAttributes(storedAttributes);
        return subscription;
    }

    /**
     * Returns the number of rules newly created by this run; matched, updated and deleted rules
     * are not counted, and a concurrent call returns 0 at once.
     */
    public int runImport(Context context, boolean importContacts, boolean importCalendar, Subscription subscription, boolean showMsg) {
        if (running) {
            AppLog.error(TAG, "Import already running");
            return 0;
        }
        running = true;
        int rulesCreated = 0;

        try {
            if (showMsg) {
                Toast.makeText(context, context.getString(R.string.text_importing_birthday), Toast.LENGTH_SHORT).show();
            }

            // Persisted first so that loadStoredAttributes and getSubscription see the latest
            // choices.
            if (subscription != null && subscription.getCustomAttributes() != null) {
                Gson gson = new Gson();
                AppPrefs.setOffSubsValue(context, "birthday_reminders@pireminder.com", gson.toJson(subscription.getCustomAttributes()));
            }

            // Both assignments must happen before any buildBirthdayRule call, which reads context
            // in applyAttributes and createdKeys directly.
            this.context = context;

            createdKeys = new ArrayList<>();
            ArrayList<Rule> tmpRules;
            if (importContacts) {
                Cursor cur = queryContacts();
                if (cur != null) {
                    int nameCursor = cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.DISPLAY_NAME);
                    int dateCursor = cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
                    tmpRules = new ArrayList<>();
                    try {
                        while (cur.moveToNext()) {
                            String dateString = cur.getString(dateCursor);
                            String name = cur.getString(nameCursor);
                            // Contact rows without a display name are skipped before any parsing.
                            Rule tmpRule = name == null ? null : buildBirthdayRule(name, dateString,null, false, subscription);
                            if (tmpRule != null) {
                                tmpRules.add(tmpRule);
                            }
                        }
                    } finally {
                        cur.close();
                    }
                    PiReminderApp.saveRules(context, tmpRules, "SAVE_MULTI_BOTH", true);
                    rulesCreated += tmpRules.size();
                }
            }

            if (importCalendar) {
                Cursor cur = queryCalendarEvents();
                if (cur != null) {
                    int nameCursor = cur.getColumnIndex(CalendarContract.Events.TITLE);
                    int dateCursor = cur.getColumnIndex(CalendarContract.Events.DTSTART);
                    int allDayCursor = cur.getColumnIndex(CalendarContract.Events.ALL_DAY);

                    tmpRules = new ArrayList<>();
                    Rule tmpRule;
                    try {
                        while (cur.moveToNext()) {
                            Long eventDate = cur.getLong(dateCursor);
                            String name = cur.getString(nameCursor);
                            // Only titles containing "birthday" in any case are imported from the
                            // calendar.
                            if (name != null && name.toLowerCase().contains("birthday")) {
                                // A row counts as all-day only when the column exists and holds 1;
                                // otherwise the start time is read in the local zone.
                                tmpRule = buildBirthdayRule(name, null, eventDate, allDayCursor >= 0 && cur.getInt(allDayCursor) == 1, subscription);
                                if (tmpRule != null) {
                                    tmpRules.add(tmpRule);
                                }
                            }
                        }
                    } finally {
                        cur.close();
                    }

                    if (tmpRules.size() > 0) {
                        PiReminderApp.saveRules(context, tmpRules, "SAVE_MULTI_BOTH", true);
                    }
                    rulesCreated += tmpRules.size();
                }
            }

            // Updates and deletions run after both sources have been saved, using the lists filled
            // by buildBirthdayRule during the reads.
            if (rules.size() > 0) {
                PiReminderApp.saveRules(context, rules, "UPDATE_MULTI_CLIENT", true);
            }

            if (serverIdsToDelete.size() > 0) {
                // This list holds server ids rather than rules, so the delete-on-both action works
                // by id.
                PiReminderApp.saveRules(context, serverIdsToDelete, "DELETE_MULTI_BOTH", true);
            }

            if (clientOnlyRules.size() > 0) {
                PiReminderApp.saveRules(context, clientOnlyRules, "DELETE_MULTI_CLIENT", true);
            }

            running = false;

            if (showMsg) {
                Toast.makeText(context, context.getString(R.string.text_reminders_added, rulesCreated), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        } finally {
            // Runs on every exit path, so a failed import never leaves later imports blocked.
            running = false;
        }
        return rulesCreated;
    }

    @Override
    public int execute(Context context, Subscription subscription, boolean showMsg) {
        return runImport(context, true, true, getSubscription(context), false);
    }
}
