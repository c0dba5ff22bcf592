package app.support;

import android.content.Context;
import android.util.Log;

/**
 * Screen views and events, kept in the log (no analytics service is used).
 */
public class AnalyticsHelper {

    private static final String TAG = "Analytics";

    public static void logScreenView(Context context, String screen) {
        Log.i(TAG, "screen_view " + screen);
    }

    /**
     * An event and where it came from, e.g. "login" from "GOOGLE".
     */
    public static void logEvent(Context context, String event, String from) {
        Log.i(TAG, event + " from=" + from);
    }

    public static void logViewItem(Context context, String itemType, String itemId) {
        Log.i(TAG, "view_item " + itemType + " " + itemId);
    }

    /**
     * An item shown next to an ad.
     */
    public static void logViewItemAd(Context context, String itemId) {
        Log.i(TAG, "view_item_ad " + itemId);
    }
}
