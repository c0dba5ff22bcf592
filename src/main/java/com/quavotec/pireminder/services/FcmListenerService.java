/*
 * Forwards every incoming FCM message to GcmIntentService as queued work. The reminder payload and
 * type are copied into the intent only when the message carries both keys.
 */
package com.quavotec.pireminder.services;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmListenerService extends FcmInstanceIDListenerService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Intent i = new Intent(this, GcmIntentService.class);
        // If either key is missing the intent is still enqueued, just without either extra.
        if ((data.get("rmdr_data") != null) && (data.get("rmdr_type") != null)) {
            i.putExtra("rmdr_data", data.get("rmdr_data").toString());
            i.putExtra("rmdr_type", data.get("rmdr_type").toString());
        }

        GcmIntentService.enqueueIntent(this, i);
    }

}
