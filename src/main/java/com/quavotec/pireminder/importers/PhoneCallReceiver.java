/*
 * Turns phone call events into reminders for a built-in offline subscription. onReceive acts only
 * while the subscription has status 1: an outgoing-call broadcast just records the number, and
 * phone-state broadcasts are mapped to TelephonyManager state codes and passed to
 * onCallStateChanged. That method tracks the call across broadcasts in static fields: ringing
 * saves an "Incoming Call" rule, ringing followed straight by idle saves a "Missed Call" rule with
 * the ring time, and idle after an answered incoming call cancels the notification of the first
 * stored call rule and deletes that rule. saveCallRule reuses or creates the rule, applies the
 * subscription attributes, names it and saves it through saveRuleBroadcast.
 */
package com.quavotec.pireminder.importers;

import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.RuleUpdater;
import app.support.StringUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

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

import app.api.ApiResponseHandler;

public class PhoneCallReceiver extends BroadcastReceiver implements ImportProvider {
    /**
     * These fields are static so the call state survives between broadcasts handled by different
     * receiver objects.
     */
    private static int lastState = 0;
    private static Long callStartTime;
    /**
     * True while the current call started by ringing; false for a call that went off-hook straight
     * from idle.
     */
    private static boolean wasRinging = false;
    private static String lastPhoneNumber;

    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS"};

    /**
     * Writes val only when the key is missing or different, and returns true if it wrote or if
     * hasChanged was already true, so calls can be chained.
     */
    private boolean setAttributeIfChanged(Map<String, String> map, String key, String val, boolean hasChanged) {
        if (!map.containsKey(key) || !map.get(key).equals(val)) {
            hasChanged = true;
            map.put(key, val);
        }
        return hasChanged;
    }

    private boolean applyCallAttributes(Rule r, Subscription s, boolean incoming, String number) {
        Map<String, String> atts = r.getCustomAttributes() != null ? r.getCustomAttributes() : new HashMap<>();
        boolean hasUpdate = setAttributeIfChanged(atts, "ad_status", "1", setAttributeIfChanged(atts, "subscribed", "2", false));
        r.setCustomAttributes(atts);
        Map<String, String> eventCustomAttributes = r.getEvent().getCustomAttributes() != null ? r.getEvent().getCustomAttributes() : new HashMap<>();
        hasUpdate = setAttributeIfChanged(eventCustomAttributes, "volume", "0", hasUpdate);

        hasUpdate = (s == null || s.getCustomAttributes() == null || !s.getCustomAttributes().containsKey("alarm_type")) ? setAttributeIfChanged(eventCustomAttributes, "alarm_type", "1", hasUpdate) : setAttributeIfChanged(eventCustomAttributes, "alarm_type", s.getCustomAttributes().get("alarm_type"), hasUpdate);

        r.getEvent().setCustomAttributes(eventCustomAttributes);

        // An incoming-call reminder gets no callback action, and its task attributes are left as
        // they are.
        if (!incoming) {
            Map<String, String> ca = r.getTask().getCustomAttributes() != null ? r.getTask().getCustomAttributes() : new HashMap<>();
            hasUpdate = (s == null || s.getCustomAttributes() == null || !s.getCustomAttributes().containsKey("action")) ? setAttributeIfChanged(ca, "action", "0", hasUpdate) : setAttributeIfChanged(ca, "action", s.getCustomAttributes().get("action"), hasUpdate);
            hasUpdate = (s == null || s.getCustomAttributes() == null || !s.getCustomAttributes().containsKey("action_btn")) ? setAttributeIfChanged(ca, "action_btn", "Call Back", hasUpdate) : setAttributeIfChanged(ca, "action_btn", s.getCustomAttributes().get("action_btn"), hasUpdate);
            hasUpdate = (s == null || s.getCustomAttributes() == null || !s.getCustomAttributes().containsKey("action_value")) ? setAttributeIfChanged(ca, "action_value", "tel://" + number, hasUpdate) : setAttributeIfChanged(ca, "action_value", s.getCustomAttributes().get("action_value"), hasUpdate);
            hasUpdate = (s == null || s.getCustomAttributes() == null || !s.getCustomAttributes().containsKey("action_icon")) ?
                    setAttributeIfChanged(ca, "action_icon", "call", hasUpdate) :
                    setAttributeIfChanged(ca, "action_icon", s.getCustomAttributes().get("action_icon"), hasUpdate);
            r.getTask().setCustomAttributes(ca);
        }
        return hasUpdate;
    }

    /**
     * Reads the subscription attributes saved as JSON by execute. Returns an empty map when
     * nothing is stored.
     */
    private static Map<String, String> loadSavedAttributes(Context context) {
        Map<String, String> savedAttributes = new HashMap<>();
        String savedAtts = AppPrefs.getOffSubsValue(context, "call_reminders@pireminder.com");
        if (StringUtils.hasText(savedAtts)) {
            savedAttributes.putAll((Map) new Gson().fromJson(savedAtts, Map.class));
        }
        return savedAttributes;
    }

    @Override
    public int execute(Context context, Subscription s, boolean ignoreUpdateHash) {
        // Only the attributes are stored; the receiver itself gets no registration here.
        if (!(s == null || s.getCustomAttributes() == null)) {
            AppPrefs.setOffSubsValue(context, "call_reminders@pireminder.com", new Gson().toJson(s.getCustomAttributes()));
        }
        return -1;
    }

    @Override
    public boolean hasPermission(Activity activity) {
        if (PERMISSIONS != null && PERMISSIONS.length > 0) {
            return LinkUtils.hasPermissions(activity, PERMISSIONS);
        }
        return true;
    }

    @Override
    public boolean requestPermissionIfNeeded(Activity activity) {

        // Below Android M nothing is requested and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return LinkUtils.requestPermissions(activity, 123, PERMISSIONS);
        }
        return false;
    }

    @Override
    public Subscription getSubscription(Context context) {
        Subscription subscription = new Subscription();
        User publisher = new User();
        publisher.setFirstName("Missed Call Reminders");
        publisher.setEmail("call_reminders@pireminder.com");
        publisher.setStatus("Subscribe to get missed call reminders.");
        subscription.setUserTo(publisher);
        subscription.setType(1);
        // Both branches attach the stored attributes; status 1 is set only when the publisher
        // address is in the offline list.
        if (SubscriptionListFragment.getOfflineEmails(context).contains(publisher.getEmail())) {
            subscription.setStatus(1);
            subscription.setCustomAttributes(loadSavedAttributes(context));
            return subscription;
        }
        subscription.setCustomAttributes(loadSavedAttributes(context));
        return subscription;
    }

    public void onCallStateChanged(Context context, int state, String incomingNumber) {
        // A broadcast repeating the last state is ignored, so one ringing phase saves one incoming
        // rule.
        if (lastState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING /*1*/:
                    wasRinging = true;
                    callStartTime = Long.valueOf(System.currentTimeMillis());
                    lastPhoneNumber = incomingNumber;
                    saveCallRule(context, incomingNumber, -1L, true, getSubscription(context));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK /*2*/:
                    // Off-hook straight from idle is an outgoing call, so wasRinging is cleared
                    // and timing restarts; off-hook after ringing keeps both from the ringing
                    // phase.
                    if (lastState != 1) {
                        wasRinging = false;
                        callStartTime = Long.valueOf(System.currentTimeMillis());
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE /*0*/:
                    if (lastState == 1) {
                        // Ringing went straight to idle: the call was missed
                        long callDuration = (System.currentTimeMillis() - callStartTime.longValue()) / 1000;
                        // The missed-call rule uses the idle broadcast's number, else the number
                        // stored at ringing. Example: 12,500 ms of ringing gives a duration of 12.
                        String missedNumber = StringUtils.hasText(incomingNumber) ? incomingNumber : lastPhoneNumber;
                        if (StringUtils.hasText(missedNumber)) {
                            saveCallRule(context, missedNumber, callDuration, false, getSubscription(context));
                        }
                    } else if (wasRinging) {
                        // An answered incoming call ended: drop its reminder
                        ArrayList<Rule> existingRingRules = PiReminderApp.ruleDao.findByUser("call_reminders@pireminder.com");
                        // Only the first rule stored for this publisher is removed, by its server
                        // id; idle after an outgoing call (wasRinging false) changes nothing.
                        if (existingRingRules.size() > 0) {
                            Rule callRule = existingRingRules.get(0);
                            RuleUpdater.cancelNotification(context, callRule.getServerId().intValue());
                            PiReminderApp.session.deleteRule(callRule.getServerId(), new ApiResponseHandler(), context);
                        }
                    }
                    break;
            }
            // lastState changes only when the state differs, and the duplicate check above depends
            // on that.
            lastState = state;
        }
    }

    public Rule saveCallRule(Context context, String incomingNumber, long callDuration, boolean incoming, Subscription s) {
        Rule callRule;
        // add_new "1" in the subscription always makes a new rule; otherwise the first stored call
        // rule is reused and its task and event are reloaded by id.
        boolean addNew = s != null && s.getCustomAttributes() != null && s.getCustomAttributes().get("add_new") != null && s.getCustomAttributes().get("add_new").equals("1");
        ArrayList<Rule> existingRules = PiReminderApp.ruleDao.findByUser("call_reminders@pireminder.com");
        if (addNew || existingRules.size() <= 0) {
            callRule = new Rule();
            DateTimeEvent event = new DateTimeEvent();
            event.setName("m");
            Map<String, String> atts = new HashMap<>();
            atts.put("alarm_type", "1");
            event.setCustomAttributes(atts);
            callRule.setEvent(event);
        } else {
            callRule = existingRules.get(0);
            callRule.setTask(PiReminderApp.taskDao.findById(callRule.getTask().getId()));
            callRule.setEvent(PiReminderApp.eventDao.findById(callRule.getEvent().getId()));
        }
        // A new rule, or a reused one whose task came back null, gets an alarm task, mute 1, owner
        // fields and server id -1, which makes the save below use SAVE_BOTH.
        if (callRule.getTask() == null) {
            AlarmTask task = new AlarmTask();
            task.setName("m");
            callRule.setTask(task);
            callRule.setMute(1);
            callRule.setUserBy("call_reminders@pireminder.com");
            callRule.setUserFor(PiReminderApp.currentUser.getEmail());
            callRule.setServerId(-1L);
        }
        applyCallAttributes(callRule, s, incoming, incomingNumber);
        callRule.setSynced(1);
        callRule.getEvent().setValue(System.currentTimeMillis());
        String callerDetails = "";
        // A missed call that rang 12 seconds gets task text "Ringed for 12+ sec."; an incoming
        // call gets empty text.
        callRule.getTask().setValue(incoming ? "" : "Ringed for " + callDuration + "+ sec.");
        // Details stay hidden when the subscription or its attributes are missing, or when
        // hide_details is "1" or "true".
        boolean hideDetails = (s == null || s.getCustomAttributes() == null) || (s.getCustomAttributes().get("hide_details") != null && (s.getCustomAttributes().get("hide_details").equals("1") || s.getCustomAttributes().get("hide_details").equals("true")));
        if (!hideDetails) {
            // Shows the contact name found for the number, then the number in angle brackets.
            callerDetails = " from " + PiReminderApp.lookupPhoneContact(context, incomingNumber).get("name") + " <" + incomingNumber + ">";
        }
        if (incoming) {
            callRule.setName("Incoming Call " + callerDetails);
        } else {
            callRule.setName("Missed Call " + callerDetails);
        }
        // SAVE_BOTH is used when the rule has no local id or a server id of -1 or less, otherwise
        // UPDATE_BOTH.
        PiReminderApp.saveRuleBroadcast(context, callRule, (callRule.getId() == null || callRule.getServerId().longValue() <= -1) ? "SAVE_BOTH" : "UPDATE_BOTH", true);
        return callRule;
    }

    @Override
    public void onReceive(Context context, Intent ctxt) {
        Subscription activeSubscription = getSubscription(context);
        if (activeSubscription.getStatus() == 1) {
            int state;
            // The outgoing-call broadcast only records the dialed number and returns before any
            // state change.
            if (ctxt.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                lastPhoneNumber = ctxt.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                return;
            }
            // A missing or unknown state string is treated as idle (0).
            String stateStr = ctxt.getExtras().getString("state", "");
            String phoneNumber = ctxt.getExtras().getString("incoming_number");
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = 0;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = 2;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = 1;
            } else {
                state = 0;
            }
            onCallStateChanged(context, state, phoneNumber);
        }
    }
}
