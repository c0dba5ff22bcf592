package com.quavotec.pireminder.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;

public class WearActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            int notificationId = intent.getIntExtra("NotificationId", 0);
            // A rule alarm's notification id is the rule's server id; DISMISS receivers match the local id.
            Rule rule = PiReminderApp.ruleDao.findByServerId((long) notificationId);
            long ruleId = rule != null ? rule.getId() : -1;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled before the action is handled. A missing NotificationId
            // cancels id 0.
            notificationManager.cancel(notificationId);
            int action = intent.getIntExtra("WearAction", 0);
            // Action 1 only shows a toast. Action 2 broadcasts the app's DISMISS action with the rule
            // id (-1 if no rule has that server id) to have the rule dismissed. Other values do nothing
            // beyond the cancel.
            switch (action) {
                case 1: // snooze
                    Toast.makeText(context, "Rule snoozed!", Toast.LENGTH_LONG).show();
                    break;
                case 2: // dismiss
                    Intent openRuleIntent = PiReminderApp.newAppIntent();
                    openRuleIntent.setAction("com.quavotec.pireminder.action.DISMISS");
                    openRuleIntent.putExtra("error", false);
                    openRuleIntent.putExtra("id", ruleId);
                    openRuleIntent.putExtra("message", "Dismiss Reminder");
                    context.sendBroadcast(openRuleIntent);

                    Toast.makeText(context, "Rule dismissed", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
