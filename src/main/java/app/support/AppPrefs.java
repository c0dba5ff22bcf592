package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.api.ApiResponseHandler;
import app.callback.ActionCallback;
import cz.msebera.android.httpclient.Header;

/**
 * The app's preferences, one key per member. Settings the preference screens show (and the
 * settings the server sends back) live in the default preferences; the app's own state lives in
 * the "MainActivity" file that getPrefs returns, next to the stored user.
 */
public class AppPrefs {

    private static final String TAG = "AppPrefs";
    /** The preference file of MainActivity, named after the class as PiReminderApp names it. */
    private static final String APP_PREFS = "MainActivity";

    /** Check box settings: a server value for them is stored as a boolean. */
    private static final Set<String> BOOLEAN_KEYS = new HashSet<>(Arrays.asList(
            "notifications_new_message", "notifications_new_message_vibrate", "pref_dnd",
            "pref_notif_shortcut", "pref_overdue_notif", "alarmSpeech", "alarmSpeechRecognizer",
            "alarmProximity", "alarmAutoSnooze", "pref_add_shortcut", "pref_voice_shortcut"));

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A number kept as text by a list or text preference; blank or unparsable gives the default.
     */
    private static int settingInt(Context context, String key, int defaultValue) {
        try {
            String value = settings(context).getString(key, null);
            return StringUtils.hasText(value) ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (Exception e) {
            AppLog.error(TAG, key + ": " + e.getMessage());
            return defaultValue;
        }
    }

    // The user's plan: Base64 of the UserPlan JSON, read by PiReminderApp.getLoggedInUserPlan.

    public static String getRmdrPlan(Context context) {
        return getPrefs(context).getString("rmdr_plan", null);
    }

    public static void setRmdrPlan(Context context, String plan) {
        getPrefs(context).edit().putString("rmdr_plan", plan).apply();
    }

    /**
     * Stores the settings the server sends, each under its own key: arrays and objects as JSON
     * text, check box settings as booleans, anything else as text.
     */
    public static void applyPrefsFromJson(Context context, JSONObject data) {
        SharedPreferences.Editor editor = settings(context).edit();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.opt(key);
            if (value == null || value == JSONObject.NULL) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (BOOLEAN_KEYS.contains(key)) {
                String text = value.toString();
                editor.putBoolean(key, "1".equals(text) || "true".equalsIgnoreCase(text));
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
    }

    /**
     * Sends one setting to the server for the current user; the callback, if any, hears whether
     * the server took it.
     */
    public static void uploadPref(Context context, String preference, String value, final ActionCallback callback) {
        PiReminderApp.session.updateUserPreferences(PiReminderApp.currentUser, preference, value, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                if (response != null && response.optBoolean("error", false)) {
                    callback.onFailure();
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }, context);
    }

    // Settings of the preference screens.

    /**
     * The chosen theme's index into the theme colours, -1 for the default theme.
     */
    public static int getTheme(Context context) {
        return settingInt(context, "pref_theme", -1);
    }

    public static void setTheme(Context context, String theme) {
        settings(context).edit().putString("pref_theme", theme).apply();
    }

    /**
     * The alarm sound (the phone's default alarm sound until one is chosen), or null when it is
     * set to silent.
     */
    public static String getReminderRingtone(Context context) {
        String ringtone = settings(context).getString("reminder_ringtone", "content://settings/system/alarm_alert");
        return StringUtils.hasText(ringtone) ? ringtone : null;
    }

    public static void setReminderRingtone(Context context, String ringtone) {
        settings(context).edit().putString("reminder_ringtone", ringtone).apply();
    }

    /**
     * The notification sound, or null when it is set to silent.
     */
    public static String getNewMessageRingtone(Context context) {
        String ringtone = settings(context).getString("notifications_new_message_ringtone", "content://settings/system/notification_sound");
        return StringUtils.hasText(ringtone) ? ringtone : null;
    }

    public static boolean isNewMessageNotificationEnabled(Context context) {
        return settings(context).getBoolean("notifications_new_message", true);
    }

    public static boolean isNewMessageVibrateEnabled(Context context) {
        return settings(context).getBoolean("notifications_new_message_vibrate", true);
    }

    /**
     * True while do-not-disturb is switched on and the time of day is inside its window (times
     * kept by TimePreference; 22:00 to 07:00 until set).
     */
    public static boolean isDndActive(Context context) {
        SharedPreferences settings = settings(context);
        if (!settings.getBoolean("pref_dnd", false)) {
            return false;
        }
        return LinkUtils.isCurrentTimeInRange(hourMinute(settings, "pref_dnd_start", 2200),
                hourMinute(settings, "pref_dnd_end", 700));
    }

    /**
     * A time of day stored as epoch milliseconds, as an HHmm number.
     */
    private static long hourMinute(SharedPreferences settings, String key, long defaultValue) {
        if (!settings.contains(key)) {
            return defaultValue;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(settings.getLong(key, 0));
            return calendar.get(Calendar.HOUR_OF_DAY) * 100L + calendar.get(Calendar.MINUTE);
        } catch (ClassCastException e) {
            AppLog.error(TAG, key + ": " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * 0 alarm, 1 notification, 2 silent.
     */
    public static int getReminderType(Context context) {
        return settingInt(context, "reminder_type", 0);
    }

    /**
     * Minutes between automatic syncs.
     */
    public static int getSyncFrequency(Context context) {
        return settingInt(context, "sync_frequency", 60);
    }

    public static boolean isNotifShortcutEnabled(Context context) {
        return settings(context).getBoolean("pref_notif_shortcut", false);
    }

    public static boolean isOverdueNotifEnabled(Context context) {
        return settings(context).getBoolean("pref_overdue_notif", true);
    }

    public static boolean isAlarmSpeechEnabled(Context context) {
        return settings(context).getBoolean("alarmSpeech", false);
    }

    public static boolean isAlarmSpeechRecognizerEnabled(Context context) {
        return settings(context).getBoolean("alarmSpeechRecognizer", false);
    }

    public static boolean isAlarmProximityEnabled(Context context) {
        return settings(context).getBoolean("alarmProximity", false);
    }

    public static boolean isAlarmAutoSnoozeEnabled(Context context) {
        return settings(context).getBoolean("alarmAutoSnooze", false);
    }

    public static int getAutoSnoozeMinutes(Context context) {
        return settingInt(context, "alarmAutoSnoozeMinutes", 10);
    }

    /**
     * Seconds an alarm rings.
     */
    public static int getAlarmTimeoutSeconds(Context context) {
        return settingInt(context, "alarm_timeout", 60);
    }

    /**
     * Minutes of the quick snooze button, written like a snooze option ("10m", "1h", "1d", "1w";
     * a bare number is minutes); 0 when none is set or it does not parse.
     */
    public static int getRuleDefaultSnooze(Context context) {
        String value = settings(context).getString("ruleDefaultSnooze", "10m");
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        value = value.replaceAll("[\\s+]", "").toLowerCase(Locale.US);
        int[] unitMinutes = {1, 60, 24 * 60, 7 * 24 * 60};
        int unit = "mhdw".indexOf(value.charAt(value.length() - 1));
        try {
            int number = Integer.parseInt(unit < 0 ? value : value.substring(0, value.length() - 1));
            return number * (unit < 0 ? 1 : unitMinutes[unit]);
        } catch (NumberFormatException e) {
            AppLog.error(TAG, "ruleDefaultSnooze: " + value);
            return 0;
        }
    }

    public static String getSnoozeOptions(Context context) {
        String options = settings(context).getString("snooze_options", null);
        return StringUtils.hasText(options) ? options : "10m,30m,1h,2h,4h,1w,9:00,14:00,18:00,22:00";
    }

    // Settings the server keeps as JSON arrays.

    private static Set<String> jsonStringSet(Context context, String key) {
        Set<String> values = new HashSet<>();
        String json = settings(context).getString(key, null);
        if (StringUtils.hasText(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
                AppLog.error(TAG, key + ": " + e.getMessage());
            }
        }
        return values;
    }

    public static Set<String> getCommonEmails(Context context) {
        return jsonStringSet(context, "common_emails");
    }

    /**
     * Uuids of the labels pinned to the drawer.
     */
    public static Set<String> getPinnedLabels(Context context) {
        return jsonStringSet(context, "pinned_labels");
    }

    /**
     * Links pinned to the drawer, each with "title", "link", "icon" and "order".
     */
    public static ArrayList<HashMap<String, String>> getPinnedLinks(Context context) {
        String json = settings(context).getString("pinned_links", null);
        ArrayList<HashMap<String, String>> links = null;
        if (StringUtils.hasText(json)) {
            try {
                links = new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType());
            } catch (Exception e) {
                AppLog.error(TAG, "pinned_links: " + e.getMessage());
            }
        }
        return links != null ? links : new ArrayList<HashMap<String, String>>();
    }

    /**
     * Stores the pinned links here and on the server.
     */
    public static void setPinnedLinks(Context context, List<HashMap<String, String>> links, ActionCallback callback) {
        String json = new Gson().toJson(links);
        settings(context).edit().putString("pinned_links", json).apply();
        uploadPref(context, "pinned_links", json, callback);
    }

    public static void removePinnedLink(Context context, String link, ActionCallback callback) {
        ArrayList<HashMap<String, String>> links = getPinnedLinks(context);
        for (int i = links.size() - 1; i >= 0; i--) {
            if (link != null && link.equals(links.get(i).get("link"))) {
                links.remove(i);
            }
        }
        setPinnedLinks(context, links, callback);
    }

    // The app's own state.

    public static long getSyncLastUpdated(Context context) {
        return getPrefs(context).getLong("sync_last_updated", -1);
    }

    public static void setSyncLastUpdated(Context context, long time) {
        getPrefs(context).edit().putLong("sync_last_updated", time).apply();
    }

    public static long getSyncSubsLastUpdated(Context context) {
        return getPrefs(context).getLong("sync_subs_last_updated", -1);
    }

    public static void setSyncSubsLastUpdated(Context context, long time) {
        getPrefs(context).edit().putLong("sync_subs_last_updated", time).apply();
    }

    /**
     * Whether the last rules sync took subscriptions along; the next one then leaves them out.
     */
    public static void setSyncSubsLastRan(Context context, boolean ran) {
        getPrefs(context).edit().putBoolean("sync_subs_last_ran", ran).apply();
    }

    public static boolean isSubscriptionsSynced(Context context) {
        return getPrefs(context).getBoolean("sync_subs_last_ran", false);
    }

    public static boolean isShowCompleted(Context context) {
        return getPrefs(context).getBoolean("show_completed", false);
    }

    public static void setShowCompleted(Context context, boolean show) {
        getPrefs(context).edit().putBoolean("show_completed", show).apply();
    }

    /**
     * One-time flags such as a showcase already shown.
     */
    public static boolean isFlagSet(Context context, String flag) {
        return getPrefs(context).getBoolean(flag, false);
    }

    public static void setFlagTrue(Context context, String flag) {
        getPrefs(context).edit().putBoolean(flag, true).apply();
    }

    public static void setPermCancelled(Context context, boolean cancelled) {
        getPrefs(context).edit().putBoolean("perm_cancelled", cancelled).apply();
    }

    /**
     * The settings (JSON of custom attributes) of an offline subscription, by its email; null
     * when none are stored.
     */
    public static String getOffSubsValue(Context context, String email) {
        return getPrefs(context).getString("off_subs_" + email, null);
    }

    public static void setOffSubsValue(Context context, String email, String value) {
        getPrefs(context).edit().putString("off_subs_" + email, value).apply();
    }

    /**
     * The last snooze picked in the picker: "original" is the time it was picked from, "selected"
     * the picked time; null before the first pick.
     */
    public static HashMap<String, Long> getLastSnooze(Context context) {
        String value = getPrefs(context).getString("last_snooze", null);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            String[] parts = value.split(",");
            HashMap<String, Long> lastSnooze = new HashMap<>();
            lastSnooze.put("original", Long.parseLong(parts[0]));
            lastSnooze.put("selected", Long.parseLong(parts[1]));
            return lastSnooze;
        } catch (Exception e) {
            AppLog.error(TAG, "last_snooze: " + e.getMessage());
            return null;
        }
    }

    public static void saveLastSnooze(Context context, long original, long selected) {
        getPrefs(context).edit().putString("last_snooze", original + "," + selected).apply();
    }

    public static Set<String> getGlobalSearchHistory(Context context) {
        return new HashSet<>(getPrefs(context).getStringSet("global_search_history", new HashSet<String>()));
    }

    public static void addGlobalSearchHistory(Context context, String search) {
        Set<String> history = getGlobalSearchHistory(context);
        history.add(search);
        getPrefs(context).edit().putStringSet("global_search_history", history).apply();
    }

    /**
     * Launches counted by the rating dialog.
     */
    public static long getAppLaunchCount(Context context) {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0);
    }

    // Home screen widgets, by widget id.

    /**
     * The widget's page mode, -1 when none is stored.
     */
    public static int getWidgetMode(Context context, int widgetId) {
        return getPrefs(context).getInt("widget_mode_" + widgetId, -1);
    }

    public static void setWidgetMode(Context context, int widgetId, int mode) {
        getPrefs(context).edit().putInt("widget_mode_" + widgetId, mode).apply();
    }

    public static String getWidgetSearchMode(Context context, int widgetId) {
        return getPrefs(context).getString("widget_search_" + widgetId, "");
    }

    public static void setWidgetSearchMode(Context context, int widgetId, String search) {
        getPrefs(context).edit().putString("widget_search_" + widgetId, search).apply();
    }

    public static String getWidgetLabelUuid(Context context, int widgetId) {
        return getPrefs(context).getString("widget_label_" + widgetId, "");
    }

    public static void setWidgetLabelUuid(Context context, int widgetId, String uuid) {
        getPrefs(context).edit().putString("widget_label_" + widgetId, uuid).apply();
    }
}
