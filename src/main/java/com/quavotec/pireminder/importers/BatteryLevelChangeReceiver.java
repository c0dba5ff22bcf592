/*
 * Offers a built-in offline subscription that turns a chosen battery level into a reminder.
 * execute registers the single shared receiver for battery-changed broadcasts and stores the
 * subscription's attributes as JSON under the battery publisher address, and getSubscription
 * rebuilds the subscription from that stored JSON. onReceive compares each broadcast level with
 * the stored "battery_level" and, on a match, saveBatteryRule reuses the first rule stored for
 * this publisher or builds a new one, applies the subscription's attributes and saves it through
 * saveRuleBroadcast. The static instance is the state shared across these calls, so that execute
 * unregisters the same object it registered before.
 */
package com.quavotec.pireminder.importers;

import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import app.ui.SubscriptionListFragment;

import app.calendar.ImportProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BatteryLevelChangeReceiver extends BroadcastReceiver implements ImportProvider {
    private static final String TAG = "com.quavotec.pireminder.importers.BatteryLevelChangeReceiver";
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE"};
    public static BatteryLevelChangeReceiver instance = null;

    /**
     * Writes newValue only when the key is missing or holds a different value, and returns true if
     * it wrote or if hasUpdate was already true, so calls can be chained to collect one changed
     * flag.
     */
    private boolean setAttributeIfChanged(Map<String, String> existAtts, String attName, String newValue, boolean hasUpdate) {
        if (!existAtts.containsKey(attName) || !existAtts.get(attName).equals(newValue)) {
            hasUpdate = true;
            existAtts.put(attName, newValue);
        }
        return hasUpdate;
    }

    /**
     * Sets four attributes and reports whether any changed: subscribed "2" and color on the rule,
     * alarm_type on the event and speech on the task. Each map missing on its owner is created and
     * attached.
     */
    private boolean applySubscriptionAttributes(Rule rule, Subscription subscription) {
        Map<String, String> atts;
        if (rule.getCustomAttributes() != null) {
            atts = rule.getCustomAttributes();
        } else {
            atts = new HashMap<>();
        }
        // The inner call runs first with false, so hasUpdate is true if either subscribed or
        // color was written.
        boolean hasUpdate = setAttributeIfChanged(atts, "color", "#F6402C", setAttributeIfChanged(atts, "subscribed", "2", false));
        rule.setCustomAttributes(atts);
        if (rule.getEvent().getCustomAttributes() != null) {
            atts = rule.getEvent().getCustomAttributes();
        } else {
            atts = new HashMap<>();
        }
        // A value stored in the subscription wins, otherwise "1" is the default, so a subscription
        // with alarm_type "3" gives the event "3".
        if (subscription == null || subscription.getCustomAttributes() == null || !subscription.getCustomAttributes().containsKey("alarm_type")) {
            hasUpdate = setAttributeIfChanged(atts, "alarm_type", "1", hasUpdate);
        } else {
            hasUpdate = setAttributeIfChanged(atts, "alarm_type", subscription.getCustomAttributes().get("alarm_type"), hasUpdate);
        }
        rule.getEvent().setCustomAttributes(atts);
        if (rule.getTask().getCustomAttributes() != null) {
            atts = rule.getTask().getCustomAttributes();
        } else {
            atts = new HashMap<>();
        }
        if (subscription == null || subscription.getCustomAttributes() == null || !subscription.getCustomAttributes().containsKey("speech")) {
            hasUpdate = setAttributeIfChanged(atts, "speech", "1", hasUpdate);
        } else {
            hasUpdate = setAttributeIfChanged(atts, "speech", subscription.getCustomAttributes().get("speech"), hasUpdate);
        }
        rule.getTask().setCustomAttributes(atts);
        return hasUpdate;
    }

    /**
     * Reads the subscription attributes that execute saved as JSON. Returns an empty map when
     * nothing is stored.
     */
    private static Map<String, String> loadSavedAttributes(Context context) {
        Map<String, String> savedAttributes = new HashMap<>();
        String savedAtts = AppPrefs.getOffSubsValue(context, "battery_reminders@pireminder.com");
        if (StringUtils.hasText(savedAtts)) {
            // Gson parses the JSON into a plain map and all of its entries are copied.
            savedAttributes.putAll((Map) new Gson().fromJson(savedAtts, Map.class));
        }
        return savedAttributes;
    }

    public static BatteryLevelChangeReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryLevelChangeReceiver();
        }
        return instance;
    }

    @Override
    public int execute(Context context, Subscription subscription, boolean force) {
        try {
            // Unregistering first keeps repeated execute calls from registering the receiver
            // twice, and the exception when it was not registered is only logged.
            context.unregisterReceiver(getInstance());
        } catch (Exception e) {
            Log.e(TAG, "Not registered");
        }
        // Battery-changed broadcasts reach only receivers registered at runtime, which is why
        // execute does the registering.
        context.registerReceiver(getInstance(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (!(subscription == null || subscription.getCustomAttributes() == null)) {
            AppPrefs.setOffSubsValue(context, "battery_reminders@pireminder.com", new Gson().toJson(subscription.getCustomAttributes()));
        }
        // Returns -1 in every case.
        return -1;
    }

    @Override
    public boolean hasPermission(Activity activity) {
        // PERMISSIONS is a non-empty constant, so the check through LinkUtils always runs.
        if (PERMISSIONS != null && PERMISSIONS.length > 0) {
            return LinkUtils.hasPermissions(activity, PERMISSIONS);
        }
        return true;
    }

    @Override
    public boolean requestPermissionIfNeeded(Activity activity) {
        // Below Android M nothing is requested and false is returned; otherwise the result of the
        // request is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !LinkUtils.requestPermissions(activity, 123, PERMISSIONS)) {
            return false;
        }
        return true;
    }

    @Override
    public Subscription getSubscription(Context context) {
        Subscription subscription = new Subscription();
        User publisher = new User();
        publisher.setFirstName("Battery Reminder");
        publisher.setEmail("battery_reminders@pireminder.com");
        publisher.setStatus("Subscribe to get a reminder when your Battery reaches at certain level.");
        subscription.setUserTo(publisher);
        subscription.setType(1);
        // Status 1 is set only when the publisher address is in the offline subscription list;
        // otherwise the status keeps its default.
        if (SubscriptionListFragment.getOfflineEmails(context).contains(publisher.getEmail())) {
            subscription.setStatus(1);
        }
        subscription.setCustomAttributes(loadSavedAttributes(context));
        return subscription;
    }

    public Rule saveBatteryRule(Context context, long batLevel, Subscription subscription) {
        Rule rule;
        // -1 as the server id marks a rule not yet on the server, which later makes the save use
        // SAVE_BOTH.
        Long existingId = -1L;
        ArrayList<Rule> existingRules = PiReminderApp.ruleDao.findByUser("battery_reminders@pireminder.com");
        if (existingRules.size() > 0) {
            Rule existingRule = existingRules.get(0);
            // The reused rule's task and event are replaced by the copies loaded by id from their
            // DAOs before any check or change.
            existingRule.setTask(PiReminderApp.taskDao.findById(existingRule.getTask().getId()));
            existingRule.setEvent(PiReminderApp.eventDao.findById(existingRule.getEvent().getId()));
            // Skip if the last battery reminder is less than three minutes old
            if (existingRule.getEvent().getLongValue() > System.currentTimeMillis() - 180000) {
                return null;
            }
            rule = existingRule;
        } else {
            rule = new Rule();
            DateTimeEvent event = new DateTimeEvent();
            event.setName("m");
            Map<String, String> atts = new HashMap<>();
            atts.put("alarm_type", "1");
            event.setCustomAttributes(atts);
            rule.setEvent(event);
            AlarmTask task = new AlarmTask();
            task.setName("m");
            rule.setTask(task);
            rule.setUserBy("battery_reminders@pireminder.com");
            rule.setUserFor(PiReminderApp.currentUser.getEmail());
            rule.setServerId(existingId);
        }
        // Reached when the reused rule's task came back null; it is given a new alarm task and the
        // same owner and server-id fields a new rule gets.
        if (rule.getTask() == null) {
            AlarmTask task = new AlarmTask();
            task.setName("m");
            rule.setTask(task);
            rule.setUserBy("battery_reminders@pireminder.com");
            rule.setUserFor(PiReminderApp.currentUser.getEmail());
            rule.setServerId(existingId);
        }
        applySubscriptionAttributes(rule, subscription);
        // The rule's attribute map is non-null here because applySubscriptionAttributes always
        // attaches one.
        rule.getCustomAttributes().put("battery_level", batLevel + "");
        rule.setSynced(1);
        // The event time is now, which is the value the three-minute check on the next match
        // compares against.
        rule.getEvent().setValue(System.currentTimeMillis());
        rule.getTask().setValue("");
        rule.setName("Battery " + batLevel + "% remaining");
        // SAVE_BOTH is used when the rule has no local id or a server id of -1 or less, otherwise
        // UPDATE_BOTH.
        PiReminderApp.saveRuleBroadcast(context, rule, (rule.getId() == null || rule.getServerId().longValue() <= -1) ? "SAVE_BOTH" : "UPDATE_BOTH", true);
        return rule;
    }

    @Override
    public void onReceive(Context context, Intent ctxt) {
        Subscription activeSubscription = getSubscription(context);
        // A missing level extra gives 0, which the batLevel > 0 test below rejects.
        int batLevel = ctxt.getIntExtra("level", 0);
        if (activeSubscription.getCustomAttributes().get("battery_level") != null) {
            int remindAt = Integer.parseInt(activeSubscription.getCustomAttributes().get("battery_level"));
            // Only an exact match fires: a stored level of "20" and a broadcast level of 20 save a
            // rule named "Battery 20% remaining".
            if (batLevel > 0 && batLevel == remindAt) {
                saveBatteryRule(context, (long) batLevel, getSubscription(context));
            }
        }
    }
}
