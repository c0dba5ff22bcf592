package alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.tasks.TaskBase;
import com.quavotec.pireminder.services.AlarmForegroundService;

import app.support.RuleUpdater;

/**
 * Picks how a fired rule is shown, by its task's type: "notif" posts the rule's notification;
 * every other type rings the full alarm in AlarmDialogActivity.
 */
public class AlarmHandlerFactory {

    private static final AlarmHandler NOTIFICATION = new AlarmHandler() {
        @Override
        public void handle(Context context, Rule rule) {
            // Opening the notification shows the rule without ringing it again.
            RuleUpdater.showRuleAlarmNotification(context, rule, null, rule.getEvent().getLongValue(), false);
        }
    };

    private static final AlarmHandler FULL_ALARM = new AlarmHandler() {
        @Override
        public void handle(Context context, Rule rule) {
            // Below Android 10 the activity may be started from the background; from 10 on, the
            // foreground service shows it through a full screen notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent intent = new Intent(context, AlarmDialogActivity.class);
                intent.putExtra("rule", rule);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
                return;
            }
            Intent intent = new Intent(context, AlarmForegroundService.class);
            intent.putExtra("rule", rule);
            ContextCompat.startForegroundService(context, intent);
        }
    };

    /**
     * The handler for the task's type; null without a task.
     */
    public static AlarmHandler forTask(TaskBase task) {
        if (task == null) {
            return null;
        }
        return "notif".equals(task.getType()) ? NOTIFICATION : FULL_ALARM;
    }
}
