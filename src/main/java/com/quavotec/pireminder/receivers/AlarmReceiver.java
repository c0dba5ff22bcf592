/*
 * Hands a fired alarm broadcast to AlarmReceiverService: the rule id extra is copied into a fresh
 * intent and enqueued as background work. Any exception is logged and not rethrown.
 */
package com.quavotec.pireminder.receivers;

import app.support.AppLog;

import android.content.Context;
import android.content.Intent;

import com.quavotec.pireminder.services.AlarmReceiverService;

import receiver.BaseReceiver;

public class AlarmReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // pass the alarm id to intent service and process it inside
            long id = intent.getLongExtra("id", -1);
            Intent i = new Intent(context, AlarmReceiverService.class);
            i.putExtra("id", id);
            AlarmReceiverService.enqueueAlarm(context, i);
        } catch (Exception e) {
            AppLog.error("AlarmReceiver", e.toString());
        }
    }

}
