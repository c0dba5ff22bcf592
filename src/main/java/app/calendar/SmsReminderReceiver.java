/*
 * Turns each incoming SMS into a reminder rule, but only while the SMS reminder subscription is
 * switched on. execute stores the subscription's custom attributes as JSON in preferences, and
 * loadSettings reads them back so getSubscription can hand them to the receiving path. onReceive
 * checks that the subscription is active, joins the message parts into one body, and passes it to
 * createSmsRule. createSmsRule either reuses the first stored rule for the SMS user or builds a
 * new one, applies the settings with fallback defaults, stamps the receipt time and body, and
 * saves the rule through a broadcast.
 */
package app.calendar;

import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import app.ui.SubscriptionListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Turns incoming SMS into reminders while the SMS reminder subscription is active.
public class SmsReminderReceiver extends BroadcastReceiver implements ImportProvider {

    /**
     * Both permissions are checked together and requested together. hasPermission passes the whole
     * array to LinkUtils.hasPermissions.
     */
    private static final String[] PERMISSIONS = new String[] {
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.READ_CONTACTS
    };

    /**
     * Writes the value only when the key is absent or holds a different value. It returns true if
     * it wrote, and otherwise returns the incoming flag, so a chain of calls accumulates whether
     * anything changed. For example, with {volume=0}, writing "0" with flag false returns false,
     * while writing "1" returns true.
     */
    private boolean setIfChanged(Map<String, String> mapToUpdate, String keyToUpdate, String valueToUpdate, boolean hasChanged) {
        if ( mapToUpdate.containsKey(keyToUpdate) ) {
            if ( !mapToUpdate.get(keyToUpdate).equals(valueToUpdate) ) {
                mapToUpdate.put(keyToUpdate, valueToUpdate);
                hasChanged = true;
            }
        } else {
            mapToUpdate.put(keyToUpdate, valueToUpdate);
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Fills the rule, event and task attribute maps. Subscription settings win for alarm_type,
     * action, action_btn, action_value and action_icon, and each falls back to a default when its
     * key is absent. subscribed, ad_status and volume are always forced to fixed values.
     */
    private boolean applyRuleAttributes(Rule subscribedRule, Subscription subscription, String fromNumber) {
        boolean hasChanged = false;
        // A null map is replaced by a new one, which is then set back on the rule so later reads
        // see the written keys.
        Map<String, String> customAttributes = subscribedRule.getCustomAttributes() != null ? subscribedRule.getCustomAttributes() : new HashMap<String, String>();
        hasChanged = setIfChanged(customAttributes, "subscribed", "2", hasChanged);
        hasChanged = setIfChanged(customAttributes, "ad_status", "1", hasChanged);
        subscribedRule.setCustomAttributes(customAttributes);

        Map<String, String> eventCustomAttributes = subscribedRule.getEvent().getCustomAttributes() != null ? subscribedRule.getEvent().getCustomAttributes() : new HashMap<String, String>();
        if ( subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("alarm_type") ) {
            hasChanged = setIfChanged(eventCustomAttributes, "alarm_type", subscription.getCustomAttributes().get("alarm_type"), hasChanged);
        } else {
            hasChanged = setIfChanged(eventCustomAttributes, "alarm_type", "1", hasChanged);
        }
        hasChanged = setIfChanged(eventCustomAttributes, "volume", "0", hasChanged);
        subscribedRule.getEvent().setCustomAttributes(eventCustomAttributes);

        Map<String, String> taskCustomAttributes = subscribedRule.getTask().getCustomAttributes() != null ? subscribedRule.getTask().getCustomAttributes() : new HashMap<String, String>();
        if ( subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action") ) {
            hasChanged = setIfChanged(taskCustomAttributes, "action", subscription.getCustomAttributes().get("action"), hasChanged);
        } else {
            hasChanged = setIfChanged(taskCustomAttributes, "action", "0", hasChanged);
        }
        if ( subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_btn") ) {
            hasChanged = setIfChanged(taskCustomAttributes, "action_btn", subscription.getCustomAttributes().get("action_btn"), hasChanged);
        } else {
            hasChanged = setIfChanged(taskCustomAttributes, "action_btn", "SMS", hasChanged);
        }
        if ( subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_value") ) {
            hasChanged = setIfChanged(taskCustomAttributes, "action_value", subscription.getCustomAttributes().get("action_value"), hasChanged);

        } else {
            String actionValue = "sms://" + fromNumber;
            hasChanged = setIfChanged(taskCustomAttributes, "action_value", actionValue, hasChanged);
        }
        if ( subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().containsKey("action_icon") ) {
            hasChanged = setIfChanged(taskCustomAttributes, "action_icon", subscription.getCustomAttributes().get("action_icon"), hasChanged);
        } else {
            hasChanged = setIfChanged(taskCustomAttributes, "action_icon", "sms", hasChanged);
        }
        subscribedRule.getTask().setCustomAttributes(taskCustomAttributes);

        return hasChanged;
    }

    /**
     * Reads the JSON that execute stored. Nothing stored, or blank text, gives an empty map and
     * never null.
     */
    private static Map<String, String> loadSettings(Context context) {
        // Starts empty, so a missing or blank stored value yields an empty map.
        Map<String, String> settings = new HashMap<String, String>();
        String settingsJson = AppPrefs.getOffSubsValue(context, "sms_reminders@pireminder.com");
        if ( StringUtils.hasText(settingsJson) ) {
            // execute writes a map of strings, so the stored keys come back under the same names.
            settings.putAll((Map<String, String>) new Gson().fromJson(settingsJson, Map.class));
        }
        return settings;
    }

    /**
     * From Android M onward the PDU format comes from the broadcast's "format" extra. Older
     * releases use the single-argument overload.
     */
    private SmsMessage createSmsMessage(Object pdu, Bundle bundle) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? SmsMessage.createFromPdu((byte[]) pdu, bundle.getString("format"))
                : SmsMessage.createFromPdu((byte[]) pdu);
    }

    /**
     * Only persists the settings, and returns -1 without importing anything. If the subscription
     * or its attributes are null, the previously stored settings stay. persist is not read.
     */
    @Override
    public int execute(Context context, Subscription subscription, boolean persist) {
        if (subscription != null && subscription.getCustomAttributes() != null) {
            AppPrefs.setOffSubsValue(context, "sms_reminders@pireminder.com", new Gson().toJson(subscription.getCustomAttributes()));
        }
        return -1;
    }

    @Override
    public boolean hasPermission(Activity activity) {
        // PERMISSIONS is a non-empty constant, so the result comes from the LinkUtils check.
        return PERMISSIONS == null || PERMISSIONS.length <= 0 || LinkUtils.hasPermissions(activity, PERMISSIONS);
    }

    @Override
    public boolean requestPermissionIfNeeded(Activity activity) {
        // Below Android M this returns false without asking. Otherwise it requests both
        // permissions with request code 123.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LinkUtils.requestPermissions(activity, 123, PERMISSIONS);
    }

    @Override
    public Subscription getSubscription(Context context) {
        // A new descriptor is built on every call. Its status is set to 1 only when the offline
        // email list contains the SMS reminder key, and onReceive relies on that value.
        Subscription subscription = new Subscription();
        User subscribedTo = new User();
        subscribedTo.setFirstName("SMS Reminder");
        subscribedTo.setEmail("sms_reminders@pireminder.com");
        subscribedTo.setStatus("Subscribe to get sms reminders.");
        subscription.setUserTo(subscribedTo);
        subscription.setType(1);
        if (SubscriptionListFragment.getOfflineEmails(context).contains(subscribedTo.getEmail())) {
            subscription.setStatus(1);
        }
        subscription.setCustomAttributes(loadSettings(context));
        return subscription;
    }

    /**
     * The add_new setting decides the storage model. With "1", each SMS creates a separate rule.
     * Otherwise the first stored rule for the SMS user is overwritten by every later message.
     */
    public Rule createSmsRule(Context context, String addr, String body, Subscription subscription) {
        boolean addNew = subscription != null && subscription.getCustomAttributes() != null && subscription.getCustomAttributes().get("add_new") != null && subscription.getCustomAttributes().get("add_new").equals("1");
        Rule rule = null;
        ArrayList<Rule> NRules = PiReminderApp.ruleDao.findByUser("sms_reminders@pireminder.com");
        // A new rule is also built when no stored rule exists yet.
        if (addNew || NRules.size() <= 0) {
            rule = new Rule();
            EventBase newEvent = new DateTimeEvent();
            newEvent.setName("s");
            Map<String, String> customAttributes = new HashMap<String, String>();
            customAttributes.put("alarm_type", "1");
            newEvent.setCustomAttributes(customAttributes);
            rule.setEvent(newEvent);
            TaskBase newTask = new AlarmTask();
            newTask.setName("s");
            rule.setTask(newTask);
            rule.setMute(1);
            rule.setUserBy("sms_reminders@pireminder.com");
            rule.setUserFor(PiReminderApp.currentUser.getEmail());
            // A server id of -1 marks the rule as local. Because its id is still null, it is saved
            // with SAVE_BOTH.
            rule.setServerId(-1L);
        } else {
            rule = NRules.get(0);
            // The reused rule's task and event are replaced with the objects loaded from the DAOs
            // by their ids.
            rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
            rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
        }
        // The change flag is not used here, because the rule is saved anyway.
        applyRuleAttributes(rule, subscription, addr);
        rule.setSynced(1);
        // The event value is the receipt time in epoch milliseconds.
        rule.getEvent().setValue(System.currentTimeMillis());
        rule.getTask().setValue(body);
        String fromString = "";
        // Sender details are added only when settings exist and hide_details is neither "1" nor
        // "true". With no subscription or no attributes, the name stays without a sender part.
        if ( subscription != null && subscription.getCustomAttributes() != null && (subscription.getCustomAttributes().get("hide_details") == null || !(subscription.getCustomAttributes().get("hide_details").equals(String.valueOf(1)) || subscription.getCustomAttributes().get("hide_details").equals("true"))) ) {
            Map<String, String> callerDetails = PiReminderApp.lookupPhoneContact(context, addr);
            fromString = " from " + callerDetails.get("name") + " <" + addr + ">";
        }
        // fromString starts with a space, so a shown sender gives "1 new SMS  from <name>
        // <+15550100>" with two spaces. A hidden sender leaves a trailing space.
        rule.setName("1 new SMS " + fromString);
        // A null or non-positive id below zero counts as unsaved and uses SAVE_BOTH. Any other id
        // uses UPDATE_BOTH.
        PiReminderApp.saveRuleBroadcast(context, rule, (rule.getId() == null || rule.getId() <= -1) ? "SAVE_BOTH" : "UPDATE_BOTH", true);
        return rule;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status 1 means the subscription is active. Any other status drops the SMS silently.
        if ( getSubscription(context).getStatus() != 1 ) {
            return;
        }
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // Each PDU is one part of a possibly multipart SMS. Bodies are joined in array
                    // order, and the sender is taken from the last part.
                    Object[] pdusArray = (Object[]) bundle.get("pdus");
                    if (pdusArray != null) {
                        int pdusCount = pdusArray.length;
                        SmsMessage[] messages = new SmsMessage[pdusCount];
                        String sender = "";
                        String message = "";
                        for (int i = 0; i < pdusCount; i++) {
                            messages[i] = createSmsMessage(pdusArray[i], bundle);
                            sender = messages[i].getOriginatingAddress();
                            message += messages[i].getMessageBody();
                        }
                        // A message with no text creates no rule.
                        if (StringUtils.hasText(message)) {
                            // The subscription is rebuilt here so createSmsRule reads the
                            // currently stored settings.
                            createSmsRule(context, sender, message, getSubscription(context));
                        }
                    }
                } catch (Exception e) {
                    // Parse and save failures are only logged, so the SMS produces no rule.
                    AppLog.error("Exception caught", e.getMessage());
                }
            }
        }
    }
}
