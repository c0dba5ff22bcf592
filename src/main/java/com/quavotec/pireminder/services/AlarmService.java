/*
 * Schedules or cancels the system alarm for a rule from queued work. Each intent carries an action
 * of CREATE or CANCEL and a serialized rule. The rule's event is reloaded when it arrives without
 * a value, and shouldHandleAlarm filters out CREATE requests for rules that must not ring. The
 * pending broadcast is then built for AlarmReceiver and either set at a strength chosen by the
 * rule's priority or cancelled.
 */
package com.quavotec.pireminder.services;

import app.support.AppLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.JobIntentService;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.receivers.AlarmReceiver;

import java.util.Calendar;

public class AlarmService extends JobIntentService {

    private static final String TAG = AlarmService.class.getName();

    /**
     * Only these two actions are processed; any other intent action is ignored by onHandleWork.
     */
    private static IntentFilter actionFilter;

    static {
        actionFilter = new IntentFilter();
        actionFilter.addAction("CREATE");
        actionFilter.addAction("CANCEL");
    }

    /**
     * Create and cancel build an identical pending broadcast (same target, action "RMDR_ACTION"
     * and request code of the rule's local id). Because the id extra is ignored in matching, a
     * cancel finds the alarm set by an earlier create, and a new create replaces it.
     */
    private void scheduleOrCancelAlarm(String action, Rule r) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent si = new Intent(this, AlarmReceiver.class);
            si.putExtra("id", r.getId());
            si.setAction("RMDR_ACTION");
            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            else flags = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getBroadcast(this, r.getId().intValue(), si, flags);
            if ("CREATE".equals(action)) {
                // The trigger time is read from the event's relative-alarm map entry "datetime",
                // not from the event value.
                Long time = Long.parseLong(r.getEvent().getRelativeAlarms().get("datetime").toString());
                // A time already past is moved to 3 seconds from now, so a late create still fires
                // almost at once instead of being lost.
                if (time < System.currentTimeMillis()) {
                    time = System.currentTimeMillis() + 3000;
                    AppLog.debug(TAG, "Alarm Time passed. Setting for now + 3 sec " + r.toDebugString());
                }
                try {
                    AppLog.debug(TAG, "Alarm for " + r.getServerId() + ". Priority:" + r.getPriority());
                    // set the alarm
                    if(r.getPriority() >= 5)
                    {
                        // Priority 5 and above uses an alarm clock, passing the same pending
                        // intent as the show intent. Priority 4 uses an exact alarm allowed in
                        // idle mode, and every lower priority gets a plain exact alarm.
                        AlarmManagerCompat.setAlarmClock(am, time, pi, pi);

                    }
                    else if(r.getPriority()>= 4)
                    {
                        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, time, pi);
                    }
                    else if(r.getPriority() >= 2)
                    {
                        AlarmManagerCompat.setExact(am, AlarmManager.RTC_WAKEUP, time, pi);
                    }
                    else {
                        AlarmManagerCompat.setExact(am, AlarmManager.RTC_WAKEUP, time, pi);
                    }
                }
                catch(SecurityException e)
                {
                    // Setting an exact alarm can throw SecurityException when the exact-alarm
                    // permission is not held; the failure is logged and no alarm is set.
                    AppLog.errorWithThrowable(TAG, "create alarm exp: " + e.getMessage(), e);
                }
            } else if ("CANCEL".equals(action)) {
                am.cancel(pi);
            }
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * For example a non-repeating rule for a subscribed social item set 3 hours ago is expired
     * (past the 2-hour window), while an ordinary rule set 3 hours ago is not (within 10 hours). A
     * repeating rule is never expired here, even if executed.
     */
    private boolean isAlarmExpired(Rule rule) {
        // purge window: 2 hours for subscribed social rules, 10 hours otherwise
        Calendar calendar = Calendar.getInstance();
        long ruleDt = rule.getEvent().getLongValue();
        if (rule.isSocialSubscribed())
            calendar.add(Calendar.HOUR_OF_DAY, -2);
        else
            calendar.add(Calendar.HOUR_OF_DAY, -10);
        long purgeDt = calendar.getTimeInMillis();
        return !rule.getEvent().isRepeat() && (ruleDt <= purgeDt || rule.isExecuted());
    }

    /**
     * Cancel requests are always handled. A create is allowed only for a logged-in user and a rule
     * with an event. It also has to pass each check below, and a repeating event must still be
     * able to repeat.
     */
    private boolean shouldHandleAlarm(Rule rule, String action) {
        if ("CREATE".equals(action)) {
            if (PiReminderApp.isLoggedIn()) {
                if (rule.getEvent() != null) {
                    if (isAlarmExpired(rule)) {
                        return false;
                    } else if (PiReminderApp.currentUser.getEmail() != null && !rule.isIncoming()) {
                        return false;
                    } else if (rule.isTaskDone()) {
                        return false;
                    } else if (rule.isDraft()) {
                        return false;
                    } else return !rule.getEvent().isRepeat() || rule.getEvent().canRepeat();
                }
            }
        } else return true;

        // Reached for a create by a logged-out user or a rule without an event.
        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        Rule rule = (Rule) intent.getSerializableExtra("rule");

        // load the event into the rule object when it was passed without its value
        if (rule != null) {
            // A reloaded event may be null, after which a create is rejected by shouldHandleAlarm
            // and a cancel still proceeds.
            if (rule.getEvent() != null && rule.getEvent().getValue() == null) {
                EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
                rule.setEvent(event);
            }
        }

        // A missing rule drops the work.
        if (actionFilter.matchAction(action) && rule != null && shouldHandleAlarm(rule, action)) {
            // Scheduling runs on the worker thread, so the job stays active until it is done.
            runAlarmAction(this, action, rule);
        }
    }

    /**
     * Static entry point that runs the schedule or cancel on the given service instance.
     */
    static void runAlarmAction(AlarmService alarmService, String action, Rule rule) {
        alarmService.scheduleOrCancelAlarm(action, rule);
    }

    public static void enqueueAlarmAction(Context context, Intent intent) {
        // 95 is this service's job id, distinct from AlarmReceiverService's 96.
        enqueueWork(context, AlarmService.class, 95, intent);
    }

}
