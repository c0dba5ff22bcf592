/*
 * Processes a fired alarm for one rule id. It reloads the rule, its event and its task from the
 * DAOs and advances a repeating rule to its next occurrence. Then it decides whether and how the
 * alarm may show. It records the original trigger time and the executed and task-done flags before
 * the rule is updated. That way the display check judges the occurrence that fired, while the rule
 * is saved with its next occurrence. The chosen alarm type then picks an AlarmHandler through
 * AlarmHandlerFactory.
 */
package com.quavotec.pireminder.services;

import app.support.AppLog;
import app.support.AppPrefs;

import androidx.core.app.JobIntentService;

import recurrence.RecurrenceHelper;
import alarm.AlarmHandler;
import alarm.AlarmHandlerFactory;

import android.content.Context;
import android.content.Intent;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.Calendar;

public class AlarmReceiverService extends JobIntentService {


    private static final String TAG = AlarmReceiverService.class.getName();

    /**
     * Three cases: a rule with a relative alarm only has its last-updated time refreshed, and its
     * event time stays unchanged. A repeating rule moves to its next occurrence. A one-off rule is
     * marked synced 6 if it is below that. A repeating rule that cannot repeat further, or whose
     * task is done, is marked 6 and returned unchanged.
     */
    private Rule updateRepeatingRule(Rule rule) {
        long triggerTime = rule.getEvent().getLongValue();
        if (Boolean.parseBoolean(rule.getEvent().getRelativeAlarms().get("hasRelativeAlarm").toString())) {
            Calendar alarmCal = Calendar.getInstance();
            rule.setLastUpdated(alarmCal.getTimeInMillis());
            PiReminderApp.saveRuleWithAction(this, rule, "UPDATE_BOTH");
        } else if (rule.getEvent().isRepeat()) { // Updating next reminder
            if (!rule.getEvent().canRepeat() || rule.isTaskDone()) {
                rule.setSynced(6);
                rule.setLastUpdated(System.currentTimeMillis());
                PiReminderApp.saveRuleFlags(this, rule, "UPDATE_SYNCED_BOTH", true, false, false);
                return rule;
            }
            // Next occurrence is computed from the time that just fired, not from now.
            Long nextTime = RecurrenceHelper.nextOccurrence(rule.getEvent(), rule.getEvent().getLongValue());
            // A full-day event whose next occurrence falls on today is not moved on.
            if (rule.getEvent().isFullDayEvent()) {
                Calendar nextTimeCal = Calendar.getInstance();
                Calendar currentTimeCal = Calendar.getInstance();
                nextTimeCal.setTimeInMillis(nextTime);
                if (nextTimeCal.get(Calendar.YEAR) == currentTimeCal.get(Calendar.YEAR) && nextTimeCal.get(Calendar.DAY_OF_YEAR) == currentTimeCal.get(Calendar.DAY_OF_YEAR)) {
                    rule.setSynced(6);
                    rule.setLastUpdated(System.currentTimeMillis());
                    PiReminderApp.saveRuleFlags(this, rule, "UPDATE_SYNCED_BOTH", true, false, false);
                    return rule;
                }
            }
            // The event is moved before the do-not-disturb check, which tests the event's current
            // value.
            rule.getEvent().setValue(nextTime);
            try {
                // skip occurrences in do-not-disturb time, at most two days ahead
                while (rule.getEvent().isValueInDoNotDisturbTime()) {
                    // The day count divides by 86,400,000 ms with integer division. If the next
                    // occurrence is day 0 and skipping reaches day 3, then 3 > 2 and the loop
                    // stops on day 3, even if that time is still in do-not-disturb.
                    if (((rule.getEvent().getLongValue() - nextTime) / (24 * 60 * 60 * 1000)) > 2) {
                        break;
                    }
                    Long skipTo = RecurrenceHelper.nextOccurrence(rule.getEvent(), rule.getEvent().getLongValue());
                    if (skipTo == null) break; // the series ends: it stays on its last occurrence
                    rule.getEvent().setValue(skipTo);
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }

            rule.getEvent().updateNoTZValueBasedOnEventValue(); //updating date part
            rule.getEvent().updateNoTZTimeValueBasedOnEventValue(); //updating time part
            rule.setLastUpdated(Calendar.getInstance().getTimeInMillis());
            // Synced 1 here, unlike the 6 set by the other branches, and saved with the
            // UPDATE_BOTH action.
            rule.setSynced(1);
            PiReminderApp.saveRuleWithAction(this, rule, "UPDATE_BOTH");
        } else if (rule.getSynced() < 6) {
            rule.setSynced(6);
            rule.setLastUpdated(System.currentTimeMillis());
            PiReminderApp.saveRuleFlags(this, rule, "UPDATE_SYNCED_BOTH", true, false, false);
        }
        // The same rule object is returned, possibly with its event moved forward.
        return rule;
    }

    /**
     * Type 2 shows nothing. Type 1 forces a notification. Any other value keeps the task's own
     * type, falling back to "alarm" when it has none. An unknown task type with no handler from
     * the factory is silently ignored.
     */
    private void dispatchAlarm(Rule rule, int alarmType) {
        if (alarmType == 2) return; // muted: nothing to show
        if (alarmType == 1) {
            rule.getTask().setType("notif");
        } else if (rule.getTask().getType() == null) {
            rule.getTask().setType("alarm");
        }
        AlarmHandler handler = AlarmHandlerFactory.forTask(rule.getTask());
        if (handler != null) {
            handler.handle(this, rule);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing id (-1) makes the whole method do nothing. ALARM_TYPE -1 means the type is
        // chosen below, and HANDLE_RULE defaults to advancing the rule.
        long id = intent.getLongExtra("id", -1);
        int alarmType = intent.getIntExtra("ALARM_TYPE", -1);
        boolean handleRule = intent.getBooleanExtra("HANDLE_RULE", true);
        if (id != -1) {
            if (!PiReminderApp.isLoggedIn()) return;
            Rule rule = PiReminderApp.ruleDao.findById(id);
            // A rule that no longer exists still has its scheduled alarm cancelled, using a bare
            // rule holding only the id.
            if (rule == null) {
                PiReminderApp.cancelAlarm(this, new Rule(id));
                return;
            }
            // The event is reloaded by id; without it neither the update nor the checks can run.
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            if (event == null) {
                AppLog.error(TAG, "event is null for rule: " + rule.toDebugString());
                return;
            } else {
                rule.setEvent(event);
            }
            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            // A missing task is replaced by an empty AlarmTask so later calls on the task do not
            // fail.
            if (task == null) {
                task = new AlarmTask();
                task.setValue("");
            }
            rule.setTask(task);
            // These are read before updateRepeatingRule, which can move the event to its next
            // occurrence and change the task state.
            long ruleDt = rule.getEvent().getLongValue();
            boolean ruleExecuted = rule.isExecuted();
            boolean taskDone = rule.isTaskDone();
            // An already executed rule is marked muted before the update, so it is saved muted.
            if (rule.isExecuted()) rule.setMute(1);

            if (handleRule) rule = updateRepeatingRule(rule);

            // Alarms whose original time lies more than 10 hours in the past are not shown, so a
            // late or repeated delivery cannot ring an old reminder.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, -10);
            long purgeDt = calendar.getTimeInMillis();
            //Making sure no old alarms fire again
            if (!AlarmDialogActivity.openRuleIds.contains(rule.getId()) && ruleDt > purgeDt && !rule.isDeleted() && !ruleExecuted && !taskDone) {
                // When no type was given, do-not-disturb (app setting or event's window) or a done
                // task forces mute. Otherwise the event's own type is used, then the app-wide
                // reminder preference if the event has none.
                if (alarmType == -1) {
                    if (!AppPrefs.isDndActive(this) && !event.isNowDoNotDisturbTime() && !rule.isTaskDone()) {
                        alarmType = rule.getEvent().getAlarmType();
                        if (alarmType == -1) {
                            alarmType = AppPrefs.getReminderType(this);
                        }
                    } else {
                        rule.setMute(1);
                        alarmType = 2;  // mute.
                    }
                }
                // saving with original date and time.
                rule.getEvent().setValue(ruleDt);
                // Display goes through the handler chosen by task type; a muted alarm (type 2)
                // returns early there.
                dispatchAlarm(rule, alarmType);

            } else AppLog.warnOnly(TAG, "Not showing alarm "
                    + " Contains:" + AlarmDialogActivity.openRuleIds.contains(rule.getId())
                    + " Purge Time:" + !(ruleDt > purgeDt)
                    + " Mute:" + rule.getMute()
                    + " isExecuted:" + ruleExecuted
                    + " isTaskDone:" + taskDone);

        }
    }

    /**
     * Call to start the service, with an intent specifying the alarm that has been fired.
     *
     * @param context the context to use.
     * @param i       the intent of the fired alarm.
     */
    public static void enqueueAlarm(Context context, Intent i) {
        // 96 is this service's job id; it must differ from other JobIntentService ids such as
        // AlarmService's 95.
        enqueueWork(context, AlarmReceiverService.class, 96, i);
    }
}
