/*
 * Reacts to device boot and to a change in the exact-alarm permission by rescheduling every alarm,
 * then starts a full sync when a network is up. It acts only for a logged-in user and swallows
 * failures from both steps.
 */
package com.quavotec.pireminder.receivers;

import app.support.SyncManager;

import android.content.Context;
import android.content.Intent;

import com.quavotec.pireminder.PiReminderApp;

import receiver.BaseReceiver;

public class PhoneStartupIntentReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PiReminderApp.isLoggedIn()) {
            return;
        }
        String action = intent.getAction();
        // Only these two actions reschedule alarms; any other action delivered here skips straight
        // to the sync.
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
            try {
                PiReminderApp.scheduleAlarms(context, -1);
            } catch (Exception e) {
            }
        }
        // The sync runs for every action, including the two above, and is skipped without a
        // network.
        try
        {
            if (PiReminderApp.isNetworkAvailable(context)) {
                SyncManager.syncAll(context, true, false);
            }
        }catch (Exception e)
        {

        }
    }
}
