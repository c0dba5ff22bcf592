package app.calendar;

import android.app.Activity;
import android.content.Context;

import com.quavotec.pireminder.model.Subscription;

/**
 * Source behind an offline subscription (birthdays, calendar, SMS, calls, battery) or the
 * server's subscribed rules.
 */
public interface ImportProvider {

    /**
     * Runs the import or registration for the subscription; showMsg asks for user feedback.
     */
    int execute(Context context, Subscription subscription, boolean showMsg);

    /**
     * The subscription entry this provider offers, or null when it has none.
     */
    Subscription getSubscription(Context context);

    /**
     * True when every permission the provider needs is granted; asks for nothing.
     */
    boolean hasPermission(Activity activity);

    /**
     * Asks for missing permissions; true when a request was made, so the caller should wait.
     */
    boolean requestPermissionIfNeeded(Activity activity);
}
