/*
 * Static helpers that act on reminder rules from the UI: copying and sharing through the server
 * session, icon choice, snooze lists and dialogs, marking tasks or single occurrences done, label
 * dialogs, and printing a list of rules. Server-backed actions need a logged-in user and otherwise
 * open the login screen. Snooze choices flow from a comma-separated preference through
 * parseSnoozeOptions and buildSnoozeOptions into showSnoozeChooser, whose picker path records the
 * last pick so the next build can offer it again. The label picker shares two static arrays
 * between its adapter, its add-label callback and its Done button.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.rules.adapter.SpinnerAdapter;
import recurrence.RecurrenceHelper;
import app.callback.ActionCallback;
import callbacks.SnoozeCallback;
import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;
import share.ShareHelper;

/**
 * Every member is static, so the class keeps no per-instance state; the only shared mutable state
 * is the pair of label-picker arrays declared further down.
 */
public class RuleActions {
    /**
     * Copies another user's rule into the current user's store by changing and saving the given
     * Rule object itself, not a new one. Its social count goes up by one, the current user becomes
     * its recipient, and the custom attribute "copied" is set to "0" until the server answers. On
     * every outcome the rule is saved locally with SAVE_CLIENT and the callback is invoked: a
     * success reply, an error reply, unreadable JSON or either kind of transport failure.
     */
    public static void copyRule(final Activity activity, final Rule rule, final ActionCallback callback ) {

        // Without a session the user gets a toast, and the login screen is started with the
        // forced-login extra and request code 124, which is passed both as the result request code
        // and as an extra. Nothing is copied in that call.
        if (!PiReminderApp.isLoggedIn()) {

            Toast.makeText(activity, "Please login to Copy this Reminder", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(activity, LoginRegisterActivity.class);
            intent.putExtra("EXTRA_FORCE_LOGIN", true);
            intent.putExtra("requestCode", 124);

            activity.startActivityForResult(intent, 124);

            return;
        }

        // The duplicate check uses the name plus the event value. Copying the same rule twice, or
        // a local rule with the same title and time, stops with a toast before any field of the
        // rule is changed.
        if (PiReminderApp.ruleDao.ruleExists(rule.getName(), rule.getEvent().getValue())) {

            Toast.makeText(activity, activity.getResources().getString(R.string.validation_rule_exists), Toast.LENGTH_SHORT).show();
            return;
        }

        rule.setSocialCount(rule.getSocialCount() + 1);
        rule.setUserFor(PiReminderApp.currentUser.getEmail());
        rule.setUserForObj(PiReminderApp.currentUser);

        // The rule's own attribute map is reused when there is one, so "copied" is written into
        // that same map. A fresh map is made only when the rule had none.
        Map<String, String> attributes;

        if (rule.getCustomAttributes() != null) {
            attributes = rule.getCustomAttributes();
        } else {
            attributes = new HashMap<>();
        }

        attributes.put("copied", "0");
        rule.setCustomAttributes(attributes);

        // Adds the creator's user record to the local user store when it is missing there and the
        // rule can supply one. A null user object skips the step.
        if (!PiReminderApp.userDao.userExists(rule.getUserBy()) && rule.getUserByObj(activity) != null) {
            PiReminderApp.userDao.addUser(rule.getUserByObj(activity));
        }

        // The anonymous handler can only capture effectively final locals, and attributes is
        // assigned in two branches, so it is copied into this final reference. It still points to
        // the same map.
        final Map<String, String> finalAttributes = attributes;
        PiReminderApp.session.copyRule(rule.getServerId(), new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // On a non-error reply the "data" string replaces the "0" placeholder under
                    // "copied". An error reply only logs the server message and keeps "0".
                    if (!response.getBoolean("error")) {
                        finalAttributes.put("copied", response.getString("data"));
                        rule.setCustomAttributes(finalAttributes);
                    } else {
                        AppLog.error("", "copyRule.onSuccess Error: " + response.getString("message"));
                    }

                } catch (JSONException ignored) {

                }

                PiReminderApp.saveRuleWithAction(activity, rule,"SAVE_CLIENT");

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                // Both failure overloads act the same way: the copy is still kept locally, and
                // "copied" stays "0".
                super.onFailure(statusCode, headers, response, e);
                PiReminderApp.saveRuleWithAction(activity, rule,"SAVE_CLIENT");

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                PiReminderApp.saveRuleWithAction(activity, rule,"SAVE_CLIENT");

                if (callback != null) {
                    callback.onComplete();
                }
            }
        }, activity);

        // Public or secret rules are also handed to ShareHelper. This call sits outside the
        // handler, so it does not depend on the server's answer.
        if (rule.isPublic() || rule.isSecret()) {
            ShareHelper.shareRule(activity, rule);
        }
    }
    /**
     * Asks the server to share a rule, identified by its server id, with the given email
     * addresses. It uses the same login gate as copyRule. The only local change is possibly adding
     * the creator's user record. Results are reported only by toast, and the callback runs after a
     * success reply, an error reply and both kinds of failure.
     */
    public static void shareRule(final Activity activity, final Rule rule, final List<String> emails, final ActionCallback callback ) {

        if (!PiReminderApp.isLoggedIn()) {

            Toast.makeText(activity, "Please login to share this Reminder", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(activity, LoginRegisterActivity.class);
            intent.putExtra("EXTRA_FORCE_LOGIN", true);
            intent.putExtra("requestCode", 124);

            activity.startActivityForResult(intent, 124);

            return;
        }

        if (!PiReminderApp.userDao.userExists(rule.getUserBy()) && rule.getUserByObj(activity) != null) {
            PiReminderApp.userDao.addUser(rule.getUserByObj(activity));
        }

        // The "sharing" toast appears before the request is sent. A second toast reports the
        // outcome.
        Toast.makeText(activity, activity.getResources().getString(R.string.text_sharing), Toast.LENGTH_SHORT).show();

        PiReminderApp.session.shareRule(rule.getServerId(), emails, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // An error flag inside an HTTP-level success shows the server's message text
                    // to the user. A JSONException while reading the reply is swallowed, and the
                    // callback below still runs.
                    if (!response.getBoolean("error")) {
                        Toast.makeText(activity, "Shared successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        AppLog.error("", "shareRule.onSuccess Error: " + response.getString("message"));
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ignored) {

                }

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
                Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }, activity);

    }
    /**
     * A rule can be shared when two things hold. First, the current user is tied to it: it is
     * incoming or outgoing, or its creator's server id equals the current user's. Second, the
     * local store knows it by local id or by server id. If the creator cannot be resolved, only
     * the incoming and outgoing flags count. When the creator is found, PiReminderApp.currentUser
     * is dereferenced, so that needs a signed-in user.
     */
    public static boolean canShareRule(Rule rule, Context context) {

        boolean correctUser = rule.isIncoming() || rule.isOutgoing() ||
                (rule.getUserByObj(context) != null && rule.getUserByObj(context).getServerId() == PiReminderApp.currentUser.getServerId());

        return correctUser && (PiReminderApp.ruleDao.existsById(rule.getId()) || PiReminderApp.ruleDao.existsByServerId(rule.getServerId()));

    }
    /**
     * Picks a list icon from the rule's direction and sync state. A synced value of 4 or more, or
     * justMarkedDone, switches to the "execute" variant. Outgoing rules without a positive server
     * id always get the gray icon. Other outgoing rules are blue when isSynced() is true and green
     * when it is false. Rules that are neither incoming nor outgoing get the green incoming icon.
     * Example: outgoing, server id 57, synced 2, isSynced false, not just done, gives the green
     * outgoing icon.
     */
    public static int getRuleIcon(Rule rule, boolean justMarkedDone) {
        int icon = R.drawable.rule_incoming_blue;

        if (rule.isIncoming()) {
            icon = rule.getSynced() < 4 && !justMarkedDone ? R.drawable.rule_incoming_blue : R.drawable.rule_incoming_execute;
        } else if (rule.isOutgoing()) {
            if (rule.getServerId() == null || rule.getServerId() <= 0) {
                icon = R.drawable.rule_outgoing_gray;
            } else {
                icon = rule.getSynced() < 4 && !justMarkedDone ? (rule.isSynced() ? R.drawable.rule_outgoing_blue : R.drawable.rule_outgoing_green) : R.drawable.rule_outgoing_execute;
            }
        } else {
            icon = R.drawable.rule_incoming_green;
        }
        return icon;
    }
    /**
     * Builds the snooze list rows as {epoch millis as text, date/time display text, duration
     * text}. Candidates come from relative offsets added to the base time, fixed clock times on
     * the base day, and the last chosen snooze. They are sorted, near-duplicates are removed, and
     * they are sorted again before formatting. The base is currentValue only when it lies in the
     * future; a null or past value falls back to now.
     */
    public static ArrayList<String[]> buildSnoozeOptions(Context context, Long currentValue) {

        final Integer[][] snoozeOptions = parseSnoozeOptions(context);

        ArrayList<String[]> values = new ArrayList<>();

        Integer[] defaults = snoozeOptions[0];
        Integer[] times = snoozeOptions[1];

        Date now = currentValue != null && (currentValue > (new Date()).getTime()) ?
                new Date(currentValue) : new Date();

        // For a relative offset, the row time is the base plus min minutes. The label is computed
        // from the real current time plus min, so "+30 min" describes the offset even when the
        // base is a future event time. These rows carry "1" in the third column.
        for (int min : defaults) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now.getTime());

            calendar.add(Calendar.MINUTE, min);

            Calendar calendarText = Calendar.getInstance();
            calendarText.add(Calendar.MINUTE, min);

            // The relative-span text for a future time starts with "In ", which is stripped so
            // that a "+" can be prefixed. Exactly 1440 and 10080 minutes use the one-day and
            // one-week strings instead.
            String timeDuration = DateUtils.getRelativeTimeSpanString(calendarText.getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString().replaceAll("In ", "");

            if (min == 1440) {
                timeDuration = context.getString(R.string.text_1_day);
            } else if (min == 10080) {
                timeDuration = context.getString(R.string.text_1_week);
            }

            String finalTime = calendar.getTimeInMillis() + "";

            String[] timeRow = new String[] {finalTime, "+" + timeDuration, "1"};

            values.add(timeRow);
        }

        // Fixed times arrive as hhmm integers. A value with fewer than three digits is read as a
        // bare hour by appending "00": 9 becomes "900", so h=9 and m=0. A value of 1430 gives h=14
        // and m=30. The time is set on the base day and moved 24 hours ahead if it is earlier than
        // the real current time. These rows have no label and "0" in the third column, so their
        // duration text is filled in later.
        for (int time : times) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now.getTime());

            String hhmmss = String.valueOf(time);

            if (hhmmss.length() < 3) {
                hhmmss += "00";
            }

            int m = Integer.parseInt(hhmmss.substring(hhmmss.length() - 2));

            hhmmss = hhmmss.substring(0, hhmmss.length() - 2);
            int h = Integer.parseInt(hhmmss);


            calendar.set(Calendar.HOUR_OF_DAY, h);
            calendar.set(Calendar.MINUTE, m);

            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.HOUR_OF_DAY, 24);
            }

            String finalTime = calendar.getTimeInMillis() + "";

            String[] timeRow = new String[] {finalTime, "", "0"};

            values.add(timeRow);
        }

        // Offers the last chosen snooze again as a time of day. diff is how far the previous pick
        // was from its base. That gap is applied to the current base, the clock time of the
        // previous pick is put back, and the result is pushed forward a day at a time until it is
        // in the future. Example: previous base 10:00 and pick 14:30; base now 20:00, so lastChosen is
        // 00:30 the next day, set to 14:30 the next day.
        HashMap<String, Long> lastChosenItem = AppPrefs.getLastSnooze(context);

        if (lastChosenItem != null) {

            long original = lastChosenItem.get("original");
            long selected = lastChosenItem.get("selected");

            long diff = selected - original;

            Calendar lastChosen = Calendar.getInstance();
            lastChosen.setTimeInMillis(now.getTime());

            lastChosen.setTimeInMillis(lastChosen.getTimeInMillis() + diff);

            Date shifted = new Date();

            shifted.setTime(shifted.getTime() + diff);

            Calendar lastPick = Calendar.getInstance();
            lastPick.setTimeInMillis(selected);

            int h = lastPick.get(Calendar.HOUR_OF_DAY);
            int m = lastPick.get(Calendar.MINUTE);

            lastChosen.set(Calendar.HOUR_OF_DAY, h);
            lastChosen.set(Calendar.MINUTE, m);

            while (lastChosen.getTimeInMillis() < System.currentTimeMillis()) {

                lastChosen.add(Calendar.DATE, 1);
            }

            String timeDuration = DateUtils.getRelativeTimeSpanString(shifted.getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString().replaceAll("In ", "");

            String finalTime = lastChosen.getTimeInMillis() + "";

            String[] timeRow = new String[] {finalTime, "(Last Chosen)", "0"};

            values.add(timeRow);
        }

        // removeDuplicateTimes compares each row with the next one, so it needs sorted input. It
        // returns rows in HashMap order, so the result is sorted again.
        values = sortByTime(removeDuplicateTimes(sortByTime(values)));

        ArrayList<String[]> options = new ArrayList<>();

        // Each final row keeps only the time, its display string and the duration text. Rows
        // without a label get a relative span from now. A duration that contains "months" or
        // "year" is blanked, so far-off choices show only their date.
        for (int i = 0; i < values.size(); i++) {
            Date snoozeTime = new Date(Long.parseLong(values.get(i)[0]));
            String dateTime = RuleActions.getEventDisplayString(context, snoozeTime.getTime());
            String timeDuration = StringUtils.hasText(values.get(i)[1]) ? values.get(i)[1] : DateUtils.getRelativeTimeSpanString(snoozeTime.getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            if (timeDuration.contains("months") || timeDuration.contains("year")) {
                timeDuration = "";
            }
            options.add(new String[] {snoozeTime.getTime() + "", dateTime, timeDuration});
        }

        return options;
    }

    /**
     * A row is dropped when the next row is less than ten whole minutes later (integer division of
     * the millisecond gap), and the later row is kept. Rows that format to the same minute are
     * then collapsed. Example with 14:00, 14:05, 14:12: at i=0 the gap is 5 minutes, so i jumps to
     * 1 and 14:05 is kept; the loop then reaches 14:12 and keeps it. The result is 14:05 and
     * 14:12. The input must be sorted, and the output order is unspecified.
     */
    private static ArrayList<String[]> removeDuplicateTimes(ArrayList<String[]> values) {
        ArrayList<String[]> newTimeOptions = new ArrayList<>();

        HashMap<String, String[]> optionsMap = new HashMap<>();

        for (int i = 0; i < values.size(); i++) {

            if (i+1 < values.size() && ((Long.parseLong(values.get(i+1)[0]) - Long.parseLong(values.get(i)[0])) / (60000)) < 10) {
                i++;
            }

            // The key is precise only to the minute, so of two rows in the same minute only the
            // later-processed one survives. Seconds and milliseconds are ignored.
            String key = new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(values.get(i)[0])));
            optionsMap.put(key, values.get(i));
        }

        for (String key : optionsMap.keySet()) {
            newTimeOptions.add(optionsMap.get(key));
        }

        return newTimeOptions;
    }

    /**
     * Sorts in place by the numeric millis in column 0 and returns the same list, so calls can be
     * chained. A non-numeric entry would throw NumberFormatException out of the sort.
     */
    private static ArrayList<String[]> sortByTime(ArrayList<String[]> values) {

        Collections.sort(values, new Comparator<String[]>() {
            @Override
            public int compare(String[] lhs, String[] rhs) {

                return new Date(Long.parseLong(lhs[0])).compareTo(new Date(Long.parseLong(rhs[0])));
            }
        });

        return values;
    }
    /**
     * The hour buckets are 0–4 and 20–23 night, 5–11 morning, 12–13 noon, 14–16 afternoon and
     * 17–19 evening. Text that does not parse as millis is logged, and the noon image is returned.
     */
    private static int getTimeOfDayImage(String dateTime) {
        // drawable resource ids by hour of day
        int image = R.drawable.ic_time_noon;

        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(dateTime));

            if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
                image = R.drawable.ic_time_night;
            } else if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                image = R.drawable.ic_time_morning;
            } else if (calendar.get(Calendar.HOUR_OF_DAY) < 14) {
                image = R.drawable.ic_time_noon;
            } else if (calendar.get(Calendar.HOUR_OF_DAY) < 17) {
                image = R.drawable.ic_time_afternoon;
            } else if (calendar.get(Calendar.HOUR_OF_DAY) < 20) {
                image = R.drawable.ic_time_evening;
            } else {
                image = R.drawable.ic_time_night;
            }
        } catch (Exception e) {
            AppLog.error("getEventValueImage", e.getMessage());
        }

        return image;
    }
    /**
     * Wraps the millis in a temporary DateTimeEvent and joins its type text and time text with a
     * space, so snooze rows use the event class's own formatting.
     */
    public static String getEventDisplayString(Context context, Long val) {

        DateTimeEvent event = new DateTimeEvent(val);

        StringBuilder builder = new StringBuilder();
        builder.append(event.getTypeString(context))
                .append(" ")
                .append(event.getTimeValueString(context));

        return builder.toString();
    }
    /**
     * Parses the comma-separated snooze preference into two arrays. Index 0 holds relative offsets
     * in minutes and index 1 holds fixed times as hhmm integers. Spaces are removed first. Entries
     * ending in a unit letter count minutes, hours, days or weeks, with an optional leading "+".
     * Any other entry is read as hhmm with colons removed. Fixed values above 2400 are dropped,
     * and an entry that fails to parse is logged and skipped.
     */
    private static Integer[][] parseSnoozeOptions(Context context) {
        String snoozeString = AppPrefs.getSnoozeOptions(context);
        String[] options = snoozeString.split(",");

        List<Integer> snoozeOptionsAfter = new ArrayList<>();
        List<Integer> snoozeOptionsFixed = new ArrayList<>();

        for (String option : options) {
            Integer minutes = 0;
            try {
                option = option.replaceAll(" ", "");
                // Only lowercase "am" or "pm" endings take this branch. The patterns are tried in
                // order, the first that parses wins, and its result is reformatted to 24-hour
                // HHmm, so 7:30 pm is stored as 1930.
                if (option.matches(".+(am|pm)$")) {
                    // got AM/PM
                    String[] formats = new String[]{"hhmma", "hha", "ha", "hh:mma", "hhmma"};

                    for (String format : formats) {
                        try {
                            DateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("HHmm", Locale.US);

                            String time = outputFormat.format(inputFormat.parse(option));
                            int val = Integer.parseInt(time);
                            if (val <= 2400) {
                                snoozeOptionsFixed.add(val);
                            }

                            break;
                        } catch (Exception e) {
                            AppLog.error("getPrefSnoozeOptns", "Error: " + e.getMessage() + " format=" + format);
                        }
                    }

                } else if (option.matches(".+(m|h|d|w|m)$")) {

                    // Unit examples: "+30m" gives 30, "2h" gives 120, "1d" gives 1440 and "1w"
                    // gives 10080 minutes. A number that does not parse throws, and the entry is
                    // skipped by the outer catch.
                    if (option.startsWith("+")) {
                        option = option.replaceAll("\\+", "");
                    }

                    Integer num = Integer.parseInt(option.substring(0, option.length() - 1));
                    String unit = "";
                    unit = option.substring(option.length() - 1);

                    switch (unit) {
                        case "m":
                            minutes = num;
                            break;
                        case "h":
                            minutes = num * 60;
                            break;
                        case "d":
                            minutes = num * 60 * 24;
                            break;
                        case "w":
                            minutes = num * 60 * 24 * 7;
                            break;
                    }

                    snoozeOptionsAfter.add(minutes);
                } else {
                    // assuming the format to be hhmm
                    int val = Integer.parseInt(option.replace(":", ""));
                    // Examples: "14:30" is stored as 1430, and "0745" as 745, which
                    // buildSnoozeOptions later splits into 7:45.
                    if (val <= 2400) {
                        snoozeOptionsFixed.add(val);
                    }
                }
            } catch (Exception e) {
                AppLog.error("getPrefSnoozeOptns", "Error: " + e.getMessage());
            }
        }

        return new Integer[][] {
                snoozeOptionsAfter.toArray(new Integer[snoozeOptionsAfter.size()]),
                snoozeOptionsFixed.toArray(new Integer[snoozeOptionsFixed.size()])};
    }
    /**
     * Broadcasts a rule's comment count under the action string below, with extras error=false, id
     * and count. Any receiver registered for that action gets it. The method does not wait for
     * delivery or check it.
     */
    public static void sendCommentsCount(Context context, long ruleId, int count) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.quavotec.pireminder.action.COMMENTS_COUNT");
        broadcast.putExtra("error", false);
        broadcast.putExtra("id", ruleId);
        broadcast.putExtra("count", count);


        context.sendBroadcast(broadcast);

    }
    /**
     * Flips the done state of a task rule, stamps lastUpdated with now and saves through
     * saveRuleFlags with UPDATE_SYNCED_BOTH. Non-task rules are not touched or saved, and the
     * return value tells the caller which case happened.
     */
    public static boolean toggleTaskDone(final Rule rule, final Context context) {

        boolean toggled = false;

        if (rule.isTask()) {
            if (rule.isTaskDone()) {
                rule.markTaskUnDone();
            } else {
                rule.markTaskDone();
            }
            rule.setLastUpdated(System.currentTimeMillis());
            PiReminderApp.saveRuleFlags(context, rule, "UPDATE_SYNCED_BOTH", true, false, true);
            toggled = true;
        }

        return toggled;
    }
    /**
     * Sends the WebView's content to the system print service, so it has to run after the page has
     * loaded; printRules ensures this by calling it from onPageFinished. A finishing activity
     * makes it return without printing. The job name is prefixed with the app name. API 21 and
     * later use the named adapter and older versions the no-argument one. Print attributes are the
     * builder defaults.
     */
    private static void printWebView(Activity activity, String jobName, WebView printWeb) {

        int version = Build.VERSION.SDK_INT;

        if (activity.isFinishing()) {
            return;
        }

        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        jobName = activity.getString(R.string.app_name) + ": " + jobName;

        PrintDocumentAdapter printAdapter;

        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = printWeb.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = printWeb.createPrintDocumentAdapter();
        }

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }
    /**
     * Derives a one-tap action from the rule's text. The rule name and the task value, with tokens
     * resolved at the current time, are joined with " | " and scanned. A URL takes precedence. An
     * email address is used, as a mailto: value, only when there is no URL. Either case sets
     * action "0", a button label and the value. When neither is found, the existing keys stay as
     * they were. The map is set back on the task even when it is a new empty one.
     */
    public static void addActionAttributes(Rule rule, Context context) {

        String strActions = rule.getTokenizedName(context) + " | " + rule.getTask().getTokenizedValue(context, System.currentTimeMillis());

        Matcher urlMatcher = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
                .matcher(strActions);

        Matcher emailMatcher = Pattern.compile(
                "\\b([a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9._-]+)")
                .matcher(strActions);

        Map<String, String> taskAttributes;

        if (rule.getTask().getCustomAttributes() != null) {
            taskAttributes = rule.getTask().getCustomAttributes();
        } else {
            taskAttributes = new HashMap<>();
        }


        // Only the first match of each pattern is read; later links or addresses in the same text
        // are ignored.
        if (urlMatcher.find()) {
            String url = urlMatcher.group(0);

            if (StringUtils.hasText(url)) {

                taskAttributes.put("action", "0");
                taskAttributes.put("action_btn", "Open Link");
                taskAttributes.put("action_value", url);

                // A URL that contains one of these host fragments of common video-meeting services
                // gets the "Join Meeting" label instead of "Open Link". The scan stops at the
                // first fragment found.
                String[] meetingUrls = {"//global.gotomeeting.com/join/", "//zoom.us/", ".zoom.us/", "//meet.google.com/", "//meetings.webex.com/", "//teams.microsoft.com/l/meetup-join/"};

                for (int i = 0; i < meetingUrls.length; i++) {
                    if (url.contains(meetingUrls[i])) {
                        taskAttributes.put("action_btn", "Join Meeting");
                        break;
                    }
                }
            }

        } else if (emailMatcher.find()) {
            String email = emailMatcher.group(0);
            if (StringUtils.hasText(email)) {
                taskAttributes.put("action", "0");
                taskAttributes.put("action_btn", "Send Email");
                taskAttributes.put("action_value", "mailto:" + email);
            }
        }

        rule.getTask().setCustomAttributes(taskAttributes);

    }

    /**
     * Loads a rule by local id and replaces its event and task with the records looked up by their
     * ids, so the caller gets full event and task objects. An unknown id returns null. A lookup
     * result for the event or task is passed to its setter as is.
     */
    public static Rule loadRule(long id) {
        Rule rule = PiReminderApp.ruleDao.findById(id);

        if (rule != null) {
            rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
            rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
        }

        return rule;
    }
    /**
     * Names and check states of the label picker opened most recently, index-aligned with that
     * picker's labels list. They are static so the adapter, the add-label callback and the Done
     * button all read and replace the same arrays. Each call to showLabelPicker overwrites them.
     */
    private static String[] labelNames;
    private static boolean[] labelChecked;

    /**
     * Edits the given Label in place through a dialog, and the caller's listener runs after a
     * save. With 10 or more labels and no active plan, only an upgrade prompt is shown. The picked
     * color is held on a scratch Label, so cancelling leaves the original untouched. Saving with
     * an empty name closes the dialog without changing the label or calling the listener.
     */
    public static void showAddLabelDialog(final Label label, final DialogInterface.OnClickListener listener, final Activity activity) {

        if (PiReminderApp.labelDao.getCount() >= 10 && !UpgradeActivity.hasActivePlan(activity, false)) {
            UpgradeActivity.showUpgradePrompt(activity, "You can add maximum of 10 labels with your current plan. Please upgrade to add more.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.text_add_label));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_add_label, null);

        builder.setView(view);

        final EditText eventName = view.findViewById(R.id.name);
        final ImageView colorV = view.findViewById(R.id.color);
        final Spinner visibility = view.findViewById(R.id.rule_visibility);

        if (StringUtils.hasText(label.getName())) {
            eventName.setText(label.getName());
            eventName.setSelection(eventName.getText().length());
        }

        final Label scratchLabel = new Label();

        scratchLabel.setColor(label.getColor());

        // Only a non-empty stored color is parsed. Color.parseColor throws on malformed text, and
        // the picker below writes the #RRGGBB form it accepts.
        if (StringUtils.hasText(label.getColor())) {
            colorV.setColorFilter(Color.parseColor(label.getColor()));
        }

        colorV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int[] mColors = new int[]{
                        ContextCompat.getColor(activity, R.color.red),
                        ContextCompat.getColor(activity, R.color.pink),
                        ContextCompat.getColor(activity, R.color.purple),
                        ContextCompat.getColor(activity, R.color.deep_purple),
                        ContextCompat.getColor(activity, R.color.indigo),
                        ContextCompat.getColor(activity, R.color.blue),
                        ContextCompat.getColor(activity, R.color.light_blue),
                        ContextCompat.getColor(activity, R.color.cyan),
                        ContextCompat.getColor(activity, R.color.teal),
                        ContextCompat.getColor(activity, R.color.green),
                        ContextCompat.getColor(activity, R.color.light_green),
                        ContextCompat.getColor(activity, R.color.lime),
                        ContextCompat.getColor(activity, R.color.yellow),
                        ContextCompat.getColor(activity, R.color.amber),
                        ContextCompat.getColor(activity, R.color.orange),
                        ContextCompat.getColor(activity, R.color.deep_orange),
                        ContextCompat.getColor(activity, R.color.brown),
                        ContextCompat.getColor(activity, R.color.grey),
                        ContextCompat.getColor(activity, R.color.blue_grey),
                        ContextCompat.getColor(activity, R.color.green_grey),
                };

                final ColorPickerDialog cpdF = new ColorPickerDialog();

                cpdF.initialize(R.string.color_picker_default_title, mColors, StringUtils.hasText(label.getColor()) ? Color.parseColor(label.getColor()) : Color.WHITE, 4, 20);

                cpdF.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorV.setColorFilter(color);
                        // Masking with 0xFFFFFF drops the alpha byte before formatting: an opaque
                        // 0xFFE91E63 becomes "#E91E63".
                        scratchLabel.setColor(String.format("#%06X", 0xFFFFFF & color));
                    }
                });

                cpdF.show(((Activity) activity).getFragmentManager(), "colorpicker");

            }
        });

        // The spinner position is stored directly as the label's social value, and the saved value
        // is restored as the position, so position 0 shows the private icon and position 1 the
        // public one.
        String[] data = activity.getResources().getStringArray(R.array.label_visibility);

        // drawable resource ids for the visibility options
        int[] imgRes = new int[]{R.drawable.ic_social_private, R.drawable.ic_social_public};

        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.id.rule_spinner_text, data, imgRes);
        visibility.setAdapter(adapter);

        visibility.setSelection(label.getSocial());

        builder.setPositiveButton(activity.getResources().getString(R.string.text_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!StringUtils.hasText(eventName.getText().toString())) {
                    return;
                }
                label.setName(eventName.getText().toString());
                // A color is only overwritten when one was picked or the label already had one, so
                // a label without any color keeps none.
                if (StringUtils.hasText(scratchLabel.getColor())) {
                    label.setColor(scratchLabel.getColor());
                }
                label.setSocial(visibility.getSelectedItemPosition());

                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        // The window asks for the soft keyboard to be visible at once, so the name field can be
        // typed into straight away.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();
    }

    /**
     * Shows all labels as a checklist, prechecked from selectedLabels by List.contains, so Label
     * equality decides which boxes start checked. New labels can be created from the same dialog.
     * On Done, selectedLabels is cleared and refilled with the checked labels in list order, and
     * then the listener runs. Dismissing the dialog without Done leaves selectedLabels unchanged.
     */
    public static void showLabelPicker(final ArrayList<Label> selectedLabels, final DialogInterface.OnClickListener listener, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_add_more, null);

        final ListView listView = view.findViewById(R.id.listView);
        final TextView addMore = view.findViewById(R.id.add_more);
        addMore.setText(activity.getResources().getText(R.string.text_add_label));

        builder.setView(view);

        builder.setTitle(activity.getResources().getString(R.string.title_labels));

        List<String> labelStrings = new ArrayList<>();
        List<Boolean> checkedList = new ArrayList<>();

        final ArrayList<Label> labels = PiReminderApp.labelDao.getLabels(false);

        for (Label label : labels) {
            labelStrings.add(label.getName());
            checkedList.add(selectedLabels.contains(label));
        }

        labelNames = labelStrings.toArray(new String[labelStrings.size()]);

        labelChecked = new boolean[labelNames.length];

        for (int i = 0; i < checkedList.size(); i++) {
            labelChecked[i] = checkedList.get(i);
        }

        // getView, getItem and getCount read the static labelNames rather than the array given to
        // the constructor. Adding a label swaps in a longer array, while the adapter's own list
        // stays bound to the original one; after notifyDataSetChanged the new row appears.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                R.layout.simple_selectable_item, labelNames) {

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {

                LayoutInflater inflater = LayoutInflater.from(activity);

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.simple_selectable_item, null);
                }

                // The checkbox tint and text use the label's color for both checked and unchecked
                // states. Labels without a color use the theme's secondary text color.
                final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                checkbox.setText(labelNames[position]);

                if (StringUtils.hasText(labels.get(position).getColor())) {
                    int[][] states = new int[][] {
                            new int[] {android.R.attr.state_checked}, // checked
                            new int[] {} // default
                    };

                    int[] colors = new int[] {
                            Color.parseColor(labels.get(position).getColor()),
                            Color.parseColor(labels.get(position).getColor())
                    };

                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkbox, new ColorStateList(states, colors));

                    checkbox.setTextColor(Color.parseColor(labels.get(position).getColor()));
                } else {
                    int[][] states = new int[][] {
                            new int[] {android.R.attr.state_checked}, // checked
                            new int[] {} // default
                    };

                    int[] colors = new int[] {
                            ContextCompat.getColor(activity, R.color.textColorSecondary),
                            ContextCompat.getColor(activity, R.color.textColorSecondary)
                    };

                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkbox, new ColorStateList(states, colors));

                    checkbox.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
                }

                checkbox.setChecked(labelChecked[position]);
                // The row position is stored as the tag, so the click listener writes the state to
                // the right index even after the view is recycled for another row.
                checkbox.setTag(position);

                checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        labelChecked[(Integer) v.getTag()] = ((CheckBox) v)
                                .isChecked();
                    }
                });

                return convertView;
            }

            @Override
            public String getItem(int position) {
                return labelNames[position];
            }

            @Override
            public int getCount() {
                return labelNames.length;
            }

        };
        listView.setAdapter(adapter);

        addMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new label goes through showAddLabelDialog, whose listener runs only after a
                // valid save. The label then gets a fresh UUID, is added to the local store, and
                // is queued for a server save. It is appended as checked to labels, labelNames and
                // labelChecked, which keeps the three index-aligned. If the plan limit blocks the
                // dialog, nothing is added.
                final Label label = new Label();

                showAddLabelDialog(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        label.setUUId(UUID.randomUUID().toString());

                        PiReminderApp.labelDao.addLabel(label);

                        PiReminderApp.saveLabelAction(activity, label, "SAVE_SERVER");

                        String[] tempArray = new String[labelNames.length + 1];
                        boolean[] tempChecked = new boolean[labelNames.length + 1];
                        for (int i = 0; i < labelNames.length; i++) {
                            tempArray[i] = labelNames[i];
                        }

                        tempArray[tempArray.length - 1] = label.getName();

                        for (int i = 0; i < labelChecked.length; i++) {
                            tempChecked[i] = labelChecked[i];
                        }

                        tempChecked[tempChecked.length - 1] = true;

                        labels.add(label);

                        labelNames = tempArray;
                        labelChecked = tempChecked;
                        adapter.notifyDataSetChanged();

                    }
                }, activity);
            }
        });

        builder.setPositiveButton(activity.getResources().getString(R.string.text_done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedLabels.clear();

                for (int i = 0; i < labelChecked.length; i++) {
                    if (labelChecked[i]) {
                        selectedLabels.add(labels.get(i));
                    }
                }

                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Asks whether to complete only the current occurrence, which advances to the next one through
     * completeRuleOccurrence, or the whole task through toggleTaskDone. The listener receives the
     * checked radio button id as its "which" value, not a button index. With no choice made that
     * id is -1, and neither action runs.
     */
    public static void showMarkDoneDialog(final Rule rule, final DialogInterface.OnClickListener listener, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // drawable resource id of the dialog icon
        builder.setIcon(R.drawable.ic_mark_done);
        builder.setTitle(context.getResources().getString(R.string.text_mark_done));

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_reccurrence_task, null);
        builder.setView(view);

        final RadioGroup group = view.findViewById(R.id.mark_done_group);

        builder.setPositiveButton(context.getResources().getString(R.string.text_done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int checked = group.getCheckedRadioButtonId();

                switch (checked) {
                    case R.id.mark_done_one:
                        completeRuleOccurrence(rule, context);
                        break;
                    case R.id.mark_done_all:
                        toggleTaskDone(rule, context);
                        break;
                }

                if (listener != null) {
                    listener.onClick(dialog, checked);
                }

            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The snooze base is the rule's event time when it is still ahead, otherwise now. A throwaway
     * DateTimeEvent carries that base into showSnoozeChooser, which writes the chosen time back
     * into it. applySnooze then reads the new value from it.
     */
    public static void showSnoozeDialog(final Rule rule, final boolean createNewRule, final DialogInterface.OnClickListener listener, final Context context) {

        Calendar calendar = Calendar.getInstance();
        if (rule.getEvent().getLongValue() > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(rule.getEvent().getLongValue());
        }

        final EventBase base = new DateTimeEvent();
        base.setName("abc");
        base.setValue(calendar.getTimeInMillis());

        String title = context.getString(R.string.text_snooze);

        showSnoozeChooser(base, base.getLongValue(), false, false, title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                applySnooze(rule, base, createNewRule, listener, context);
            }
        }, context);
    }

    /**
     * With createNewRule, a separate alarm rule is created at the chosen time and the original is
     * left as it was. Otherwise the rule's own event moves to the base value, synced is set to 1,
     * lastUpdated is stamped, and a save intent with UPDATE_BOTH is sent. In both cases the
     * listener is called with a null dialog and 1.
     */
    public static void applySnooze(Rule rule, EventBase base, boolean createNewRule, DialogInterface.OnClickListener listener, Context context) {
        if (createNewRule) {
            createSnoozedRule(rule, base, context);
        } else {
            rule.setSynced(1);
            rule.getEvent().setValue(base.getValue());
            rule.setLastUpdated(Calendar.getInstance().getTimeInMillis());
            PiReminderApp.sendRuleSaveIntent(context, rule, "UPDATE_BOTH", true, false, true, true);

            Toast.makeText(context, context.getString(R.string.text_snoozed_for, base.getValueString(context)), Toast.LENGTH_SHORT).show();
        }

        if (listener != null) {
            listener.onClick(null, 1);
        }
    }

    /**
     * Builds a new rule that is both from and for the current user. It gets the snoozed event, an
     * AlarmTask carrying the original task's value and attributes, and the original's name and
     * type. Server id -1 marks it as not yet on the server, and getRuleIcon shows such outgoing
     * rules gray. It is saved with SAVE_BOTH. PiReminderApp.currentUser is dereferenced, so a
     * signed-in user is needed.
     */
    public static void createSnoozedRule(Rule rule, EventBase base, Context context) {

        Rule r = new Rule();
        r.setEvent(base);

        TaskBase task = new AlarmTask();
        task.setName("abc");
        task.setValue(rule.getTask().getValue().toString());
        task.setCustomAttributes(rule.getTask().getCustomAttributes());

        r.setTask(task);
        r.setUserBy(PiReminderApp.currentUser.getEmail());
        r.setUserFor(PiReminderApp.currentUser.getEmail());

        r.setServerId((long) -1);
        r.setName(rule.getName());
        r.setType(rule.getType());

        PiReminderApp.saveRuleWithAction(context, r,"SAVE_BOTH");

        Toast.makeText(context, context.getString(R.string.text_snoozed_for, base.getValueString(context)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the user pick a snooze time and writes it into event. With justTime, the
     * RecurrenceHelper picker opens directly: time only when isCurrentEventDate, otherwise date
     * and time. Without it, a list from buildSnoozeOptions(startTime) is shown, with a last row
     * that opens the date-time picker. A picker choice also records (startTime or now, chosen
     * time) as the last snooze for the next build. Choosing a listed row does not record it.
     */
    public static void showSnoozeChooser(final EventBase event, final Long startTime, final boolean isCurrentEventDate,
                                          boolean justTime, String title, final DialogInterface.OnClickListener listener, final Context context) {

        final RecurrenceHelper helper = new RecurrenceHelper(context, new SnoozeCallback() {
            @Override
            public EventBase getDefaultEvent() {
                // The picker starts at the event's time if that is still ahead, otherwise 30
                // minutes from now.
                Calendar calendar = Calendar.getInstance();
                if (event.getLongValue() > calendar.getTimeInMillis()) {
                    calendar.setTimeInMillis(event.getLongValue());
                } else {
                    calendar.add(Calendar.MINUTE, 30);
                }

                final EventBase base = new DateTimeEvent();
                base.setName("abc");
                base.setValue(calendar.getTimeInMillis());
                return base;
            }

            @Override
            public void onEventSelected(EventBase newEvent, String recurrencePeriod) {
                event.setValue(newEvent.getValue());
                AppPrefs.saveLastSnooze(context, startTime != null ? startTime : System.currentTimeMillis(), newEvent.getLongValue());

                if (listener != null) {
                    listener.onClick(null, AlertDialog.BUTTON_POSITIVE);
                }
            }
        });

        if (justTime) {

            if (isCurrentEventDate) {
                helper.showTimePicker();
            } else {
                helper.showDateTimePicker();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            ArrayList<String[]> snoozeOptions = buildSnoozeOptions(context, startTime);
            // The list size includes this extra entry, and the fill loop below stops one short of
            // it. The picker row therefore gets its text and icon from fixed values rather than
            // from a built row.
            snoozeOptions.add(null); // for the pick date and time item

            final ArrayList<String[]> snoozeOptions1 = snoozeOptions;

            final String[] vals = new String[snoozeOptions.size()];
            final String[] durations = new String[snoozeOptions1.size()];

            final int[] itemIcons = new int[snoozeOptions.size()];

            // vals gets the date/time text (column 1) and durations the duration text (column 2) from
            // the rows built by buildSnoozeOptions.
            for (int i = 0; i < snoozeOptions.size() - 1; i++) {
                vals[i] = snoozeOptions.get(i)[1];
                durations[i] = snoozeOptions.get(i)[2];

                itemIcons[i] = getTimeOfDayImage(snoozeOptions1.get(i)[0]);
            }

            vals[vals.length - 1] = context.getString(R.string.text_pick_date_n_time);
            // drawable resource id of the pick date and time icon
            itemIcons[vals.length - 1] = R.drawable.ic_pick_date_time;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_snooze_option, vals) {
                @Override
                public View getView(final int position, View convertView,
                                    ViewGroup parent) {

                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.simple_list_item_snooze_option, null);
                    }

                    TextView text1 = convertView.findViewById(R.id.text1);
                    TextView text2 = convertView.findViewById(R.id.text2);
                    ImageView image = convertView.findViewById(R.id.image);

                    text1.setText(vals[position]);
                    text2.setText(durations[position]);

                    image.setImageResource(itemIcons[position]);

                    // Only the picker row's icon is tinted, with the theme's secondary text color
                    // and primaryDark as fallback. Other rows clear the filter, because a recycled
                    // view could still carry that tint.
                    if (position == itemIcons.length - 1) {
                        image.setColorFilter(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
                    } else {
                        image.clearColorFilter();
                    }

                    return convertView;
                }

                @Override
                public String getItem(int position) {
                    return vals[position];
                }

                @Override
                public int getCount() {
                    return vals.length;
                }
            };

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Calendar calendar = Calendar.getInstance();

                    if (startTime != null) {
                        calendar.setTimeInMillis(startTime);
                    }

                    // The last index is the picker row. Any other index maps to a built row, whose
                    // millis become the event's value.
                    if (which == snoozeOptions1.size() - 1) {
                        helper.showDateTimePicker();
                    } else {
                        calendar.setTimeInMillis(Long.parseLong(snoozeOptions1.get(which)[0]));

                        event.setValue(calendar.getTimeInMillis());

                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }

                    dialog.dismiss();
                }
            });

            builder.setTitle(title);

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * Moves the rule's event to the occurrence after its current value and refreshes the
     * no-time-zone copies of that value. canRepeat is checked on the moved event. A repeating rule
     * is saved with synced 1 and UPDATE_BOTH. Otherwise a task is toggled done, and a reminder
     * gets synced 6 and is saved with flags. A rule that is neither keeps the new value in memory
     * only, since nothing saves it.
     */
    public static void completeRuleOccurrence(Rule rule, Context context) {

        rule.getEvent().setValue(RecurrenceHelper.nextOccurrence(rule.getEvent(), rule.getEvent().getLongValue()));

        rule.getEvent().updateNoTZValueBasedOnEventValue();
        rule.getEvent().updateNoTZTimeValueBasedOnEventValue();

        if (rule.getEvent().canRepeat()) {
            rule.setLastUpdated(System.currentTimeMillis());
            rule.setSynced(1);
            PiReminderApp.saveRuleWithAction(context, rule,"UPDATE_BOTH");
        } else {
            if (rule.isTask()) {
                toggleTaskDone(rule, context);
            } else if (rule.isReminder()) {
                rule.setLastUpdated(System.currentTimeMillis());
                rule.setSynced(6);
                PiReminderApp.saveRuleFlags(context, rule, "UPDATE_SYNCED_BOTH", true, false, false);
            }
        }
    }

    /**
     * Prints a list of rules. A form dialog asks for a title, defaulting to listTitle, and two
     * checkboxes, description and due date, both on by default. On submit, after an active-plan
     * check, each eligible rule is rendered from the print_template_list raw resource and the
     * items are placed into print_template. The HTML is loaded into a new WebView that is not
     * added to any layout, and its onPageFinished sends the page to the print service.
     */
    public static void printRules(final Activity activity, final String listTitle, final String listColor, final List<Rule> rules) {

        final ArrayList<CustomFormAttribute> attributes = new ArrayList<>();

        CustomFormAttribute printTitle = new CustomFormAttribute();
        printTitle.setLabel("Print Title");
        printTitle.setName("printTitle");
        printTitle.setFieldType("textfield");
        printTitle.setValue(listTitle);

        CustomFormAttribute printDescription = new CustomFormAttribute();
        printDescription.setLabel("Print Description");
        printDescription.setName("printDesc");
        printDescription.setFieldType("checkbox");
        printDescription.setValue("1");

        CustomFormAttribute dueDate = new CustomFormAttribute();
        dueDate.setLabel("Due Date");
        dueDate.setName("dueDate");
        dueDate.setFieldType("checkbox");
        dueDate.setValue("1");

        attributes.add(printTitle);
        attributes.add(printDescription);
        attributes.add(dueDate);

        ThemeUtils.showFormDialog(activity, activity.getString(R.string.text_print), activity.getString(R.string.text_print), attributes, new ThemeUtils.FormListener() {
            @Override
            public boolean onSubmit(Map<String, String> values) {

                try {

                    // Without an active plan, onSubmit returns false before any HTML is built, so
                    // nothing is printed.
                    if (!UpgradeActivity.hasActivePlan(activity, true)) {
                        return false;
                    }

                    final WebView webView = new WebView(activity);
                    // Printing waits for onPageFinished because the print adapter renders only
                    // loaded content. Returning false from shouldOverrideUrlLoading keeps any
                    // navigation inside this WebView.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            AppLog.warn("onPageFinished", "page finished loading " + url);

                            printPage(activity, values.get("printTitle"), view);
                        }
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            return false;
                        }
                    });

                    StringBuilder taskList = new StringBuilder();

                    for (Rule rule : rules) {
                        try {

                            // Calendar-view, ad-view and draft rules are left out. Each item is
                            // filled by plain text replacement of % placeholders, and when an
                            // option is off the matching class placeholder becomes "hide". The
                            // checkbox shows only for tasks and is checked only for done tasks. An
                            // exception in one rule is logged, and only that item is dropped.
                            if (!rule.isCalView() && !rule.isAdView() && !rule.isDraft()) {
                                String ruleName = rule.getTokenizedName(activity);
                                // Description tokens are resolved at the rule's own event time,
                                // whereas addActionAttributes resolves them at the current time.
                                String taskValue = rule.getTask().getTokenizedValue(activity, rule.getEvent().getLongValue()).toString();

                                String listItem = LinkUtils.readRawResource(activity, R.raw.print_template_list);

                                listItem = listItem.replace("%TASK_TITLE%", ruleName);

                                if ("1".equalsIgnoreCase(values.get("dueDate"))) {
                                    listItem = listItem.replace("%DUE_DATE%", rule.getEvent().getMaxValueString(activity));
                                } else {
                                    listItem = listItem.replace("%FOOTER_CLASS%", "hide");
                                }

                                if ("1".equalsIgnoreCase(values.get("printDesc")) && StringUtils.hasText(taskValue)) {
                                    listItem = listItem.replace("%TASK_DESC%", taskValue);
                                } else {
                                    listItem = listItem.replace("%DESC_CLASS%", "hide");
                                }

                                listItem = listItem.replace("%CHECKBOX_CLASS%", rule.isTask() ? "" : "hide");
                                listItem = listItem.replace("%CHECKED%", rule.isTask() && rule.isTaskDone() ? "checked=checked" : "");

                                taskList.append(listItem);
                            }
                        } catch (Exception e) {
                            AppLog.error("printRuleList()", e.getMessage());
                        }
                    }

                    String htmlContent = LinkUtils.readRawResource(activity, R.raw.print_template);

                    // A list color fills both color placeholders. Without one, the page uses white
                    // and a light grey for the title.
                    if (StringUtils.hasText(listColor)) {
                        htmlContent = htmlContent.replace("%COLOR%", listColor);
                        htmlContent = htmlContent.replace("%COLOR_TITLE%", listColor);
                    } else {
                        htmlContent = htmlContent.replace("%COLOR%", "#FFFFFF");
                        htmlContent = htmlContent.replace("%COLOR_TITLE%", "#C2C2C2");
                    }

                    htmlContent = htmlContent
                            .replace("%TITLE%", values.get("printTitle"))
                            .replace("%TASK_LIST%", taskList.toString());

                    String mimeType = "text/HTML";
                    String encoding = "UTF-8";
                    // The page loads with no base URL. The finished load triggers onPageFinished
                    // and, through it, the print job.
                    webView.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);

                } catch (Exception e) {
                    AppLog.error("printRuleList()", e.getMessage());
                }

                // true is returned even when building the HTML threw; in that case the error is
                // only logged and no page is loaded.
                return true;
            }

            @Override
            public void onCancel() {

            }
        });



    }

    /**
     * Package-visible entry point that forwards to the private printWebView, so the same
     * finishing-activity check and job-name prefix apply.
     */
    static void printPage(Activity activity, String title, WebView view) {
        printWebView(activity, title, view);
    }
}
