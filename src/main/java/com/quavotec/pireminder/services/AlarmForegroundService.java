/*
 * Shows a ringing reminder and keeps it alive as a foreground service. A start intent carrying a
 * serialized rule shows the alarm, either as a directly launched AlarmDialogActivity on Android
 * versions before 10 or as a full-screen, high-priority foreground notification from 10 on.
 * Intents carrying an "action" extra of "stop" or "dismiss" end it. A dismiss also reports the
 * rule's server id to the session first. Sound is stopped, the foreground state dropped and the
 * service stopped, in that order.
 */
package com.quavotec.pireminder.services;

import app.support.AppLog;
import app.support.AppPrefs;
import app.support.RuleUpdater;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.model.Rule;

import alarm.AlarmSoundController;

import app.api.ApiResponseHandler;

public class AlarmForegroundService extends Service {

    private static final String TAG = AlarmForegroundService.class.getName();
    /**
     * Helper to stop the alarm foreground service.
     *
     * @param context the context to use.
     */
    public static void stopAlarmService(Context context) {
        // Stopping is routed through a start command instead of stopService so that onStartCommand
        // can silence the sound and leave foreground state.
        Intent intent = new Intent(context, AlarmForegroundService.class);
        intent.putExtra("action", "stop");
        context.startService(intent); // this will cause onStartCommand to be called.
    }

    /**
     * The sound is stopped first so it cannot outlive the service; stopForeground(true) also
     * removes the ongoing notification before stopSelf.
     */
    private void stopAlarm() {
        AlarmSoundController.stop();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Cancels any plain notification for the rule, keyed by the server id, then displays the
     * alarm. The context must be the running service itself, because on Android 10 and later it is
     * cast to Service to call startForeground with the rule's local id as notification id. Both
     * paths return true.
     */
    public boolean showAlarm(Context context, Rule rule) {
        RuleUpdater.cancelNotification(context, rule.getServerId().intValue());
        Intent intent = new Intent(context, AlarmDialogActivity.class);
        intent.putExtra("rule", rule);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Below Android 10 the activity can be started directly; otherwise use a full screen notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.startActivity(intent);
            return true;
        }

        int flags;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get update-current alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The full-screen and open intents differ only in extras, which PendingIntent matching
        // ignores. Request codes per reminder (code, code + 1, code + 3) keep them from overwriting each other.
        int code = rule.getId().intValue() * 4;
        // For example rule id 7 gives code 28 here, 29 for the open/mute intent and 31 for the
        // dismiss service intent.
        PendingIntent pendingFullScreenIntent = PendingIntent.getActivity(context, code, intent, flags);
        Intent muteIntent = new Intent(context, AlarmDialogActivity.class);
        muteIntent.putExtra("rule", rule);
        muteIntent.putExtra("EXTRA_MUTE", true);
        muteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        muteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The same mute intent backs both the Open action and a tap on the notification body;
        // EXTRA_MUTE marks it apart from the full-screen launch.
        PendingIntent muteIntentPending = PendingIntent.getActivity(context, code + 1, muteIntent, flags);

        // The dismiss action sends "dismiss", so it reports the dismissal and removes the alarm.
        Intent dismissIntent = new Intent(context, AlarmForegroundService.class);
        dismissIntent.putExtra("action", "dismiss");
        dismissIntent.putExtra("server_id", rule.getServerId());
        PendingIntent dismissIntentPending = PendingIntent.getService(context, code + 3, dismissIntent, flags);

        // A null ringtone preference means the notification is built without a sound uri.
        String uri = AppPrefs.getNewMessageRingtone(context);

        // Build the notification for the notification manager.
        Notification notification = new NotificationCompat.Builder(context, "CHANNEL_REMINDER")
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(rule.getTokenizedName(context))
                .setContentText("" + rule.getTask().getTokenizedValue(context, System.currentTimeMillis()))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(R.drawable.ic_notif_stop, context.getString(R.string.text_dismiss), dismissIntentPending)
                .addAction(R.drawable.ic_notif_open, context.getString(R.string.text_open), muteIntentPending)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingFullScreenIntent, true)
                .setContentIntent(muteIntentPending)
                .setSound(uri != null ? Uri.parse(uri) : null, AudioManager.STREAM_ALARM)
                .build();

        ((Service) context).startForeground(rule.getId().intValue(), notification);
        return true;
    }

    /**
     * Dismiss and stop both end the alarm. Any other intent is treated as a show request and needs
     * a serialized "rule" extra; without it nothing happens. Exceptions are logged by message
     * only.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                String action = intent.getStringExtra("action");
                if ("dismiss".equals(action)) {
                    long serverId = intent.getLongExtra("server_id", -1);
                    // -1 is the default when no server id was sent, so no dismissal is reported
                    // then, yet the alarm is still stopped.
                    if (serverId > -1) {
                        PiReminderApp.session.dismissRule(serverId, new ApiResponseHandler(), this);
                    }
                    stopAlarm();
                } else if ("stop".equals(action)) {
                    stopAlarm();
                } else {
                    Rule rule = (Rule) intent.getSerializableExtra("rule");
                    if (rule != null) {
                        showAlarm(this, rule);
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
        // A null intent, as on a restart by the system, skips all handling and only returns the
        // base result.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
