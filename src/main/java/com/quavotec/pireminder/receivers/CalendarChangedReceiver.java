/*
 * Refreshes calendar subscriptions on a background thread when a calendar-change broadcast
 * arrives, but only while a user is logged in.
 */
package com.quavotec.pireminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavotec.pireminder.PiReminderApp;

import app.ui.SubscriptionListFragment;

public class CalendarChangedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    Log.d("CalendarChangedReceiver", "onReceive");

    // With nobody logged in, the broadcast is only logged and dropped.
    if (!PiReminderApp.isLoggedIn())
      return;

    // The update runs on its own thread so the receiver's onReceive returns at once; the thread's
    // failures are not caught here.
    new Thread(new Runnable() {
      @Override
      public void run() {
        SubscriptionListFragment.updateSubscriptions(context, false);
      }
    }).start();
  }
}
