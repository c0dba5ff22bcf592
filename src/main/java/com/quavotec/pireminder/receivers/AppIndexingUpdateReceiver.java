package com.quavotec.pireminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavotec.pireminder.services.AppIndexingUpdateService;

/**
 * Answers the on-device index's update request (com.google.firebase.appindexing.UPDATE_INDEX) by
 * rebuilding the app's entries.
 */
public class AppIndexingUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppIndexingUpdateService.enqueueUpdate(context);
    }
}
