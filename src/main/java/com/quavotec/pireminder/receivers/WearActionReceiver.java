package com.quavotec.pireminder.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class WearActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            int notificationId = intent.getIntExtra("NotificationId", 0);
            int ruleId = intent.getIntExtra("ruleId", -1);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled before the action is handled. A missing NotificationId
            // cancels id 0.
            notificationManager.cancel(notificationId);
            int action = intent.getIntExtra("WearAction", 0);
            // Action 1 only shows a toast. Action 2 broadcasts RULE_DISMISS with the rule id (-1
            // if absent) to have the rule dismissed. Other values do nothing beyond the cancel.
            switch (action) {
                case 1: // snooze
                    Toast.makeText(context, "Rule snoozed!", Toast.LENGTH_LONG).show();
                    break;
                case 2: // dismiss
                    Intent openRuleIntent = new Intent();
                    openRuleIntent.setAction("RULE_DISMISS");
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
