/*
 * Application class that opens the app's SQLite database at process start, keeps the data-access
 * objects, the signed-in user and the active session in static fields, and offers static helpers
 * that the rest of the app calls. Server sync payloads come in through handleSyncResponse and
 * applySyncResponse, which turn JSON into rules, labels and users and queue them on
 * RuleSaveService and LabelSaveService in batches. Alarms go through AlarmService, and login and
 * logout rewrite the DAO tables, shared preferences and caches in a fixed order. Contact lookups
 * feed small in-memory caches that are used to build avatar chip bitmaps. onCreate must run before
 * any helper that reads a DAO, currentUser or session.
 */
package com.quavotec.pireminder;

import app.support.AppPrefs;
import app.support.ContactsSyncHelper;
import app.support.LinkUtils;
import app.support.RuleUpdater;
import app.support.StringUtils;
import app.support.SyncManager;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.db.EventDao;
import app.db.LabelDao;
import app.db.RuleDao;
import app.db.TaskDao;
import app.db.UserDao;

import app.db2.DatabaseHelper;

import app.api.ApiHandler;
import app.api.BackendService;
import app.api.ServerApi;

import app.api.ApiResponseHandler;

import app.calendar.SubscribedRulesFetcher;

import app.ui.SubscriptionListFragment;

import app.rules.adapter.RuleListAdapter2;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.android.ex.chips.ChipsUtil;
import com.android.ex.chips.RecipientEntry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.PermissionDialogActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.UserPlan;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;
import com.quavotec.pireminder.services.AlarmService;
import com.quavotec.pireminder.services.LabelSaveService;
import com.quavotec.pireminder.services.RuleSaveService;
import com.quavotec.pireminder.widget.WidgetProvider;
import com.squareup.picasso.Picasso;

import androidx.multidex.MultiDexApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every static field below is shared by all callers in the process, and nothing here synchronizes
 * access to it, although some helpers touch the DAOs and caches from background threads.
 */
public class PiReminderApp extends MultiDexApplication {

    /**
     * Set in onCreate, and each is built over the same writable database taken from dbHelper; each
     * stays null until onCreate has run.
     */
    public static RuleDao ruleDao;
    public static EventDao eventDao;
    public static TaskDao taskDao;
    public static UserDao userDao;
    public static LabelDao labelDao;
    /**
     * Set to an ApiHandler when the stored API key is "offline" and to a ServerApi otherwise;
     * isOfflineMode decides only by the runtime type of this field.
     */
    public static BackendService session;
    /**
     * Loaded from shared preferences in onCreate, replaced in doAfterLogin, and reset to an empty
     * User on logout; isLoggedIn also needs a non-empty API key.
     */
    public static User currentUser;
    /**
     * Keyed by the email string as passed in; only lookups that matched a contact are stored, and
     * the map is emptied once it holds more than 10 entries.
     */
    public static Map<String, Map> contactEmailCache = new HashMap<>();
    /**
     * Keyed by email and emptied once it holds more than 15 entries; the cached User objects are
     * shared, so callers that mutate them change the cached copy.
     */
    public static Map<String, User> userCache = new HashMap<>();
    public SQLiteOpenHelper dbHelper;

    public static void doNothing() {
    }

    /**
     * Stores the plan string as given; getLoggedInUserPlan later expects it to be Base64-encoded
     * JSON.
     */
    public static void storePlan(Context context, String plan) {
        AppPrefs.setRmdrPlan(context, plan);
    }

    /**
     * A null payload is ignored; the application context is passed so that no Activity context is
     * kept.
     */
    public static void storeSettings(Context context, JSONObject data) {
        if (data != null)
            AppPrefs.applyPrefsFromJson(context.getApplicationContext(), data);
    }

    /**
     * Returns the empty string when the settings lookup throws.
     */
    public static String getAndroidId(Context context) {
        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return id;
    }

    public static String getAppPackage() {
        return "com.example.reminderapp";
    }

    /**
     * True only when a user is loaded and that user's API key has text; the empty User set on
     * logout fails this check.
     */
    public static boolean isLoggedIn() {
        return (currentUser != null && StringUtils.hasText(currentUser.getApiKey()));
    }

    /**
     * Offline mode is inferred from the session type, so changing session is what switches modes.
     */
    public static boolean isOfflineMode() {
        return session instanceof ApiHandler;
    }

    /**
     * Order matters here: local rules are looked up by the email of the user who is still current,
     * so this must run before currentUser is replaced further down. Each rule is moved to the new
     * user's email, marked synced 0, and has its server id cleared. Only rules created by the
     * fixed local address also have their creator rewritten.
     */
    public static void doAfterLogin(final Context context, User user, JSONArray rules, JSONArray labels) {
        //update rules for the user
        List<Rule> localRules = ruleDao.findByUserFor(currentUser.getEmail());
        for (Rule r : localRules) {
            if (r.getUserBy().equals("me@me.com")) {
                r.setUserBy(user.getEmail());
            }
            r.setUserFor(user.getEmail());
            r.setSynced(0);
            ruleDao.updateRule(r);
            ruleDao.updateServerId(r.getId(), null);
        }
        //update labels for the user
        List<Label> localLabels = labelDao.getLabels(false);
        for (Label l : localLabels) {
            labelDao.updateServerId(l.getId(), null);
        }

        // The session and currentUser must be switched before the rules are saved, because
        // saveRulesFromJson compares each rule's creator with currentUser's email.
        session = new ServerApi(); // back to online
        currentUser = user;
        saveUserPrefs(context, user);

        saveRulesFromJson(context, rules);
        saveLabelsFromJson(context, labels);

        // The fetch thread holds only the application context, so the calling Activity is not kept
        // alive by it.
        final Context appContext = context.getApplicationContext();

        Thread subRulesThread = new Thread() {
            @Override
            public void run() {
                SubscribedRulesFetcher.getInstance().execute(appContext, null, false);
            }
        };

        subRulesThread.start();
        updateWidget(context);
    }

    public static void setCurrentUser(Context context, User user) {
        currentUser = user;
        saveUserPrefs(context, currentUser);
    }

    /**
     * Pending requests are cancelled in both modes. In offline mode the method only opens the
     * login screen with EXTRA_FORCE_LOGIN, whatever startActivity is, and it deletes no data.
     */
    public static void clearSession(Activity activity, boolean logoutFromServer, boolean startActivity) {
        session.cancelAllRequests();
        if (isOfflineMode()) {
            Intent intent = new Intent(activity, LoginRegisterActivity.class);
            intent.putExtra("EXTRA_FORCE_LOGIN", true);
            activity.startActivity(intent); //just go back to login screen, don't clear anything in offline mode.
        } else {
            // clearLocalData cancels alarms before it deletes rules, because cancelling reads the
            // rules from ruleDao.
            clearLocalData(activity);
            userDao.deleteAll();
            labelDao.deleteAll();

            // The server logout is sent while currentUser still holds the old email, before it is
            // replaced by the empty User below.
            if (logoutFromServer && StringUtils.hasText(currentUser.getEmail())) {
                session.logout(new ApiResponseHandler(), activity);
            }
            // The empty User is written to the user preference file first, and then both the
            // AppPrefs preferences and the default preferences are cleared.
            currentUser = new User();
            saveUserPrefs(activity, currentUser);
            AppPrefs.getPrefs(activity).edit().clear().apply();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().apply();
            // The in-memory drawable, contact and user caches are emptied so that the next account
            // does not see the previous user's avatars or names.
            RuleListAdapter2.drawableCache.clear();
            PiReminderApp.contactEmailCache.clear();
            PiReminderApp.userCache.clear();
            SyncManager.logout(activity);
            if (startActivity) {
                activity.startActivity(new Intent(activity, LoginRegisterActivity.class));
            }
            updateWidget(activity);
            // Removes everything this app pushed to Firebase App Indexing on the device.
            FirebaseAppIndex.getInstance(activity).removeAll();
        }
    }

    /**
     * The intent is restricted to the package that getAppPackage returns.
     */
    public static Intent newAppIntent() {
        Intent intent = new Intent();
        intent.setPackage(PiReminderApp.getAppPackage());
        return intent;
    }

    public static Intent newPackageIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.setPackage(PiReminderApp.getAppPackage());
        return intent;
    }

    /**
     * Draft rules never get an alarm. Any other rule is sent to AlarmService as a CREATE action,
     * with the rule as a serialized extra.
     */
    public static void scheduleAlarm(Context context, Rule rule) {
        if (rule.isDraft()) // do not schedule alarms for DRAFTS
            return;
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("CREATE");
        intent.putExtra("rule", rule);
        AlarmService.enqueueAlarmAction(context, intent);
    }

    /**
     * Combines two queries. The first takes the current user's rules whose event time is now or
     * later, excluding synced values 6 and -2 and mute 2, ordered by event time and capped at max.
     * The second takes, with no cap, past rules whose event has an rrule attribute. The filter
     * keys are SQL fragments, which is why "rule.synced<>" and "rule.synced <>" differ by one
     * space: both conditions have to fit in the same HashMap.
     */
    public static void scheduleAlarms(Context context, int max) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        HashMap<String, String> filter = new HashMap<>();
        filter.put("cast(event.value as int)>=", String.valueOf(System.currentTimeMillis()));
        filter.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
        filter.put("rule.synced<>", "6");
        filter.put("rule.synced <>", "-2");
        filter.put("rule.mute<>", "2");
        List<Rule> rules = ruleDao.findFiltered(filter, "event.value asc", max);
        filter.clear();
        filter.put("exists", "(select 1 from event_attrs ea where ea.event = event._id and ea.name='rrule')");
        filter.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
        filter.put("cast(event.value as int)<", String.valueOf(System.currentTimeMillis()));
        filter.put("rule.mute<>", "2");
        rules.addAll(ruleDao.findFiltered(filter, "event.value asc", -1));

        // Each rule's event is reloaded from eventDao so that canRepeat sees stored data. Executed
        // rules are skipped unless their event can repeat, so recurring rules are scheduled again.
        for (Rule rule : rules) {
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            rule.setEvent(event);
            if ((rule.isExecuted()) && !event.canRepeat()) continue;
            scheduleAlarm(context, rule);
        }
    }

    /**
     * Queues a single label on LabelSaveService under the given action.
     */
    public static void saveLabelAction(Context context, Label label, String action) {
        Intent intent = new Intent(context, LabelSaveService.class);
        intent.setAction(action);
        intent.putExtra("LABEL", label);
        LabelSaveService.enqueueWork(context, intent);
    }

    /**
     * A null or empty list does nothing. Up to 100 labels go in one work intent. Above that, the
     * list is split with LinkUtils.partition using size/100 as the second argument; for example,
     * 250 labels passes 2. Each part is queued as its own intent.
     */
    public static void saveLabels(Context context, ArrayList labels, String action, boolean flag) {
        if (labels != null && labels.size() != 0)
            if (labels.size() > 100) {
                ArrayList<ArrayList<Label>> listOfLabels = (ArrayList) LinkUtils.partition(labels, labels.size() / 100);
                for (int i = 0; i < listOfLabels.size(); i++) {
                    Intent intent = new Intent(context, LabelSaveService.class);
                    intent.setAction(action);
                    intent.putExtra("LABEL", (Serializable) listOfLabels.get(i));
                    LabelSaveService.enqueueWork(context, intent);
                }
            } else {
                Intent intent = new Intent(context, LabelSaveService.class);
                intent.setAction(action);
                intent.putExtra("LABEL", labels);
                LabelSaveService.enqueueWork(context, intent);
            }
    }

    /**
     * The flags go out as the BROADCAST, share, fromUI and SNOOZED extras;
     * callers pass share before fromUI.
     */
    public static void sendRuleSaveIntent(Context context, Rule rule, String action, boolean broadcast, boolean share, boolean fromUI, boolean snoozed) {
        // A null rule is dropped without queueing anything.
        if (rule == null)
            return;
        Intent intent = new Intent(context, RuleSaveService.class);
        intent.setAction(action);
        intent.putExtra("rule", rule);
        intent.putExtra("BROADCAST", broadcast);
        intent.putExtra("fromUI", fromUI);
        intent.putExtra("share", share);
        intent.putExtra("SNOOZED", snoozed);
        RuleSaveService.enqueueWork(context, intent);
    }

    /**
     * Uses the same batching as saveLabels, but in the split case only the last part carries the
     * caller's BROADCAST value and the others carry false, so a broadcast is requested at most
     * once, with the last part. A null or empty list does nothing.
     */
    public static void saveRules(Context context, ArrayList rules, String action, boolean broadcast) {
        if (rules != null && rules.size() != 0) {
            if (rules.size() > 100) {
                ArrayList<ArrayList<Rule>> listOfRules = (ArrayList) LinkUtils.partition(rules, rules.size() / 100);
                for (int i = 0; i < listOfRules.size(); i++) {
                    Intent intent = new Intent(context, RuleSaveService.class);
                    intent.setAction(action);
                    intent.putExtra("rule", (Serializable) listOfRules.get(i));
                    if (i == listOfRules.size() - 1)
                        intent.putExtra("BROADCAST", broadcast);
                    else
                        intent.putExtra("BROADCAST", false);
                    RuleSaveService.enqueueWork(context, intent);
                }
            } else {
                Intent intent = new Intent(context, RuleSaveService.class);
                intent.setAction(action);
                intent.putExtra("rule", rules);
                intent.putExtra("BROADCAST", broadcast);
                RuleSaveService.enqueueWork(context, intent);
            }
        }
    }

    /**
     * Handles the non-rule parts of a sync payload in this order: plan, settings, offline
     * subscriptions, the current user, then other users. After settings are applied,
     * PIN_ACTION_REFRESH is broadcast so that listeners reload them.
     */
    public static void applySyncResponse(Context context, JSONObject jObject) throws JSONException {
        Gson gson = new Gson();

        if (jObject.has("plan") && jObject.get("plan") != null)
            storePlan(context, jObject.getString("plan"));

        if (jObject.has("settings") && jObject.get("settings") != null) {
            storeSettings(context, jObject.getJSONObject("settings"));
            context.sendBroadcast(new Intent().setAction("PIN_ACTION_REFRESH"));
        }

        if (jObject.has("offlineSubscriptions"))
            SubscriptionListFragment.saveOfflineSubscriptions(context, (ArrayList) new Gson().<ArrayList<Subscription>>fromJson(jObject.getJSONArray("offlineSubscriptions").toString(), new TypeToken<List<Subscription>>() {
            }.getType()));
        // Only the name, username and photo of the returned user are copied into currentUser; see
        // updateCurrentUser.
        if (jObject.has("user")) {
            User user = gson.fromJson(jObject.getJSONObject("user").toString(), User.class);
            updateCurrentUser(context, user);
        }
        // Each user is inserted or updated by email. Each one is also added as a contact under an
        // account named by currentUser's email, so currentUser must be loaded before this runs.
        if (jObject.has("users")) {
            ArrayList<User> users = gson.fromJson(jObject.getJSONArray("users").toString(), new TypeToken<List<User>>() {
            }.getType());
            for (User u : users) {
                if (!userDao.userExists(u.getEmail())) {
                    userDao.addUser(u);
                } else {
                    userDao.updateUser(u);
                }

                Account account = new Account(currentUser.getEmail(), "syncaccount.example");
                ContactsSyncHelper.addContact(context.getApplicationContext(), account, u.getFirstName(), u.getEmail());
            }
        }
    }

    /**
     * A null or empty array does nothing. Each label's JSON id becomes its server id. An entry
     * that fails to parse is skipped. All parsed labels are then saved with SAVE_MULTI_CLIENT and
     * a broadcast request.
     */
    public static void saveLabelsFromJson(Context context, JSONArray labels) {
        if (labels != null && labels.length() > 0) {
            Gson gson = new Gson();
            ArrayList<Label> labelList = new ArrayList<Label>();
            int l = labels.length();
            for (int i = 0; i < l; i++) {
                try {
                    JSONObject jLabel = labels.getJSONObject(i);
                    Label label = gson.fromJson(jLabel.toString(), Label.class);
                    label.setServerId(label.getId());
                    labelList.add(label);
                } catch (Exception e) {
                    // keep looping anyway
                }
            }
            PiReminderApp.saveLabels(context, labelList, "SAVE_MULTI_CLIENT", true);
        }
    }

    /**
     * Writes the keys that loadCurrentUser reads back. commit writes synchronously, so a
     * loadCurrentUser call made right after this sees the new values.
     */
    public static void saveUserPrefs(Context context, User user) {
        SharedPreferences userPrefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), 0);
        SharedPreferences.Editor userEditor = userPrefs.edit();
        userEditor.putLong("userServerId", user.getServerId());
        userEditor.putString("userName", user.getFirstName());
        userEditor.putString("userUserName", user.getUsername());
        userEditor.putString("userEmail", user.getEmail());
        userEditor.putString("userAPIKey", user.getApiKey());
        userEditor.commit();

        isOfflineMode();
    }

    /**
     * The app version code is stored next to the registration id, in the same preference file that
     * getRegId reads.
     */
    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences rmdrPrefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), 0);
        int appVersion = getAppVersionCode(context); // Find the app version code
        SharedPreferences.Editor editor = rmdrPrefs.edit();
        editor.putString("regId", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * For each rule, the JSON ids of the rule, its event and its task become their server ids. A
     * rule is saved directly when its permission flag is true, when its event time is already
     * past, or when the current user created it. Otherwise it is grouped by creator email. For
     * example, two future rules from one other creator with no permission, plus one rule of your
     * own, give one direct save and one dialog carrying 2 rules.
     */
    public static void saveRulesFromJson(Context context, JSONArray rules) {
        if (rules != null) {
            Gson gson = new Gson();
            ArrayList<Rule> ruleList = new ArrayList<Rule>();
            HashMap<String, ArrayList<Rule>> sharedRules = new HashMap<String, ArrayList<Rule>>();
            int l = rules.length();
            for (int i = 0; i < l; i++) {
                try {
                    JSONObject jRule = rules.getJSONObject(i);
                    boolean isSharedRule = jRule.has("permission") ? jRule.getBoolean("permission") : false;
                    Rule rule = gson.fromJson(jRule.toString(), Rule.class);
                    EventBase event = rule.getEvent();
                    TaskBase task = rule.getTask();
                    rule.setServerId(rule.getId());
                    event.setServerId(event.getId());
                    task.setServerId(task.getId());
                    Long date = event.getLongValue();
                    if (isSharedRule || date < Calendar.getInstance().getTimeInMillis() || (rule.getUserBy().equalsIgnoreCase(PiReminderApp.currentUser.getEmail()))) {
                        ruleList.add(rule);
                    } else {
                        ArrayList<Rule> shared = new ArrayList<Rule>();
                        if (sharedRules.containsKey(rule.getUserBy()))
                            shared = sharedRules.get(rule.getUserBy());
                        shared.add(rule);
                        sharedRules.put(rule.getUserBy(), shared);
                    }

                    // The creator is added to userDao only when not yet stored and when the
                    // contact lookup gave no contact id or a name equal to the email. An exception
                    // anywhere in an entry skips the rest of that entry, but a rule that was
                    // already routed stays routed.
                    if (rule.getUserByObj(context) != null) {
                        if (!userDao.userExists(rule.getUserBy())) {
                            User u = PiReminderApp.getUserByEmail(context, rule.getUserBy());
                            if (u.getContactId() < 0L || u.getEmail().equals(u.getFirstName()))
                                userDao.addUser(rule.getUserByObj(context));
                        }
                    }
                } catch (Exception ee) {
                }
            }
            // An empty ruleList makes saveRules return without queueing anything.
            PiReminderApp.saveRules(context, ruleList, "SAVE_MULTI_CLIENT", true);

            if (sharedRules.size() > 0) {
                for (String key : sharedRules.keySet()) {
                    ArrayList<Rule> creatorRules = sharedRules.get(key);
                    Intent intent = new Intent(context, PermissionDialogActivity.class);
                    intent.putExtra("rules", creatorRules);
                    // NEW_TASK is required because the context may be an application context
                    // rather than an Activity. MULTIPLE_TASK lets each creator's permission dialog
                    // open separately.
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Rules are parsed on the calling thread. Labels are parsed on a new thread, which can still
     * be running while applySyncResponse handles the rest of the payload.
     */
    public static void handleSyncResponse(final Activity activity, JSONObject jResponse) throws JSONException {
        //update rules
        if (jResponse.has("rules")) {
            JSONArray rules = jResponse.getJSONArray("rules");
            PiReminderApp.saveRulesFromJson(activity.getApplicationContext(), rules);
        }
        if (jResponse.has("labels") && jResponse.get("labels") != null) {
            final JSONArray labels = jResponse.getJSONArray("labels");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PiReminderApp.saveLabelsFromJson(activity.getApplicationContext(), labels);
                }
            }).start();
        }

        applySyncResponse(activity, jResponse);
    }

    /**
     * Only the first name, username and photo change; the email, API key and server id of
     * currentUser stay as they were. The result is then saved to preferences.
     */
    public static void updateCurrentUser(Context context, User userObj) {
        PiReminderApp.currentUser.setFirstName(userObj.getFirstName());
        PiReminderApp.currentUser.setUsername(userObj.getUsername());
        PiReminderApp.currentUser.setPhotoUri(userObj.getPhotoUri());
        saveUserPrefs(context, PiReminderApp.currentUser);
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to WidgetProvider.
     */
    public static void updateWidget(Context context) {
        // Update the widgets via broadcast
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }

    /**
     * Queues a CANCEL action for this rule on AlarmService.
     */
    public static void cancelAlarm(Context context, Rule rule) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("CANCEL");
        intent.putExtra("rule", rule);
        AlarmService.enqueueAlarmAction(context, intent);
    }

    /**
     * Only rules whose user_for is the current user's email are cancelled.
     */
    public static void cancelAllAlarms(Context context) {
        List<Rule> rules = PiReminderApp.ruleDao.findByUserFor(PiReminderApp.currentUser.getEmail());
        for (Rule r : rules)
            cancelAlarm(context, r);
    }

    /**
     * Alarms are cancelled first because cancelAllAlarms needs the rule rows that
     * ruleDao.deleteAll removes.
     */
    public static void clearLocalData(Context context) {
        cancelAllAlarms(context);
        eventDao.deleteAll();
        taskDao.deleteAll();
        ruleDao.deleteAll();
    }

    /**
     * Nothing happens unless the server id is non-null and not -1 or 0. In that case the alarm is
     * cancelled, then the event, the task and the rule rows are deleted in that order.
     */
    public static void deleteRule(Context context, Rule rule) {
        if (rule.getServerId() != null && rule.getServerId() != -1 && rule.getServerId() != 0) { // rule exists on server
            cancelAlarm(context, rule); //disable rule
            eventDao.deleteById(rule.getEvent().getId());
            taskDao.deleteById(rule.getTask().getId());
            ruleDao.deleteById(rule.getId());
        }

    }

    /**
     * Draws the chip bitmap: the display name on the chip background,
     * the contact photo on the right and the placeholder image on the left.
     */
    private static Bitmap drawChipBitmap(Context context, RecipientEntry chip, TextPaint textPaint,
                                         Bitmap contactPhoto, Bitmap placeholderImage, Drawable chipBackground, boolean useAddress) {

        //get padding
        final int padding = (int) context.getResources().getDimension(R.dimen.chip_padding);

        //get height for small chip
        final int height = (int) context.getResources().getDimension(R.dimen.chip_height);

        //get padding for large chip
        final Rect largePadding = new Rect();
        // getPadding fills largePadding with the background drawable's padding, which then trims
        // the picture size and widens the chip.
        chipBackground.getPadding(largePadding);

        //calculate sizes
        final int largeHeight = height + context.getResources().getDimensionPixelSize(R.dimen.extra_chip_height);
        // For example, a height of 32 plus an extra height of 8 gives 40, and top and bottom
        // padding of 4 each leave a picture dimension of 32.
        final int pictureDimension = largeHeight - largePadding.top - largePadding.bottom;

        textPaint.getTextWidths(" ", new float[1]);

        CharSequence displayName = chip.getDisplayName();

        //get proper display name
        if (useAddress && displayName.toString().indexOf('@') > -1)
            displayName = displayName.toString().substring(0, displayName.toString().indexOf('@')) + "...";

        final int nameWidth = (int) textPaint.measureText(displayName, 0, displayName.length());

        //get width and height of final chip
        final int fullWidth = Math.max(pictureDimension * 2, padding * 2 + nameWidth
                + pictureDimension * 2 + largePadding.left + largePadding.right);
        final int fullHeight = largeHeight;

        //create new bitmap of the previous size and add the name of contact to it
        final Bitmap b = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);

        // The background starts at half the chip height, so it begins under the middle of the left
        // circle rather than at the left edge.
        chipBackground.setBounds(fullHeight / 2, 0, fullWidth, fullHeight);
        chipBackground.draw(c);

        //where the text will start
        final int x = fullWidth - pictureDimension - largePadding.right - padding - nameWidth;

        // This color replaces the one the caller set on textPaint, and it stays on the paint after
        // this method returns.
        textPaint.setColor(0xFF5C5C5C);
        textPaint.setAntiAlias(true);
        c.drawText(displayName, 0, displayName.length(), x,
                textBaseline(displayName.toString(), textPaint, fullHeight), textPaint);

        // The contact photo is clipped by ChipsUtil.getClip and stretched into a square of the
        // full chip height at the right edge; the placeholder goes into the same kind of square at
        // the left edge.
        if (contactPhoto != null) {
            Bitmap circularBitmap = ChipsUtil.getClip(contactPhoto);
            final RectF srcRect = new RectF(0f, 0f, circularBitmap.getWidth(), circularBitmap.getHeight());
            final RectF destRect = new RectF(c.getWidth() - fullHeight, 0f, c.getWidth(), fullHeight); // destination rectangle!
            PiReminderApp.drawBitmapInRect(circularBitmap, c, textPaint, srcRect, destRect);
        }

        if (placeholderImage != null) {
            Bitmap circularBitmap = ChipsUtil.getClip(placeholderImage);
            final RectF srcRect = new RectF(0f, 0f,
                    circularBitmap.getWidth(), circularBitmap.getHeight());
            final RectF destRect = new RectF(0f, 0f, fullHeight, fullHeight); // destination rectangle!
            PiReminderApp.drawBitmapInRect(circularBitmap, c, textPaint, srcRect, destRect);
        }

        return b;
    }

    // Builds a chip bitmap with the display name and the photos
    public static Bitmap createChipBitmap(Context context, RecipientEntry chip, int placeholderId, TextPaint textPaint, boolean isEmail) {
        //get background
        final Drawable chipBackground = ContextCompat.getDrawable(context, R.drawable.rectangle_shape_user_avatar);

        //get picture of the contact
        final Bitmap contactPhoto = BitmapFactory.decodeByteArray(chip.getPhotoBytes(), 0, chip.getPhotoBytes().length);

        //set the placeholder to the drawable given
        final Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), placeholderId);

        //set text color
        textPaint.setColor(ContextCompat.getColor(context, android.R.color.black));

        return drawChipBitmap(context, chip, textPaint, contactPhoto, placeholder, chipBackground, isEmail);
    }

    //draws the bitmap on the canvas
    protected static void drawBitmapInRect(final Bitmap bmp, final Canvas c, final Paint p,
                                           final RectF src, final RectF dst) {
        // ScaleToFit.FILL stretches src to exactly fill dst, so the aspect ratio is not kept.
        final Matrix m = new Matrix();
        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        c.drawBitmap(bmp, m, p);
    }

    /**
     * Gets the current app's version code
     */
    public static int getAppVersionCode(Context context) {
        // Looks up the app's own package, and any NameNotFoundException is rethrown unchecked.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Queries PhoneLookup with the value as a phone number and reads only the first row. With no
     * match, or when the query throws, the map holds an empty name and the input as phone. When
     * the cursor is null the map stays empty. Results are not cached.
     */
    public static Map<String, String> lookupPhoneContact(Context ctx, String emailOrPhone) {
        Map<String, String> contact = new HashMap<>();
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(emailOrPhone));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                    ContactsContract.PhoneLookup.PHOTO_URI,
                    ContactsContract.PhoneLookup.CONTACT_ID
            };
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contact.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                    String display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contact.put("name", display_name);
                    contact.put("phone", emailOrPhone);
                    String photo_thumb = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    contact.put("photo", photo_thumb);
                    String photo_large = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    contact.put("photoLarge", photo_large);
                } else {
                    contact.put("name", "");
                    contact.put("phone", emailOrPhone);
                }
                cursor.close();
            }
        } catch (Exception e) {
            contact.put("name", "");
            contact.put("phone", emailOrPhone);
        }
        return contact;
    }

    /**
     * A cache hit returns the same map object that earlier callers got.
     */
    public static Map<String, String> lookupEmailContact(Context ctx, String emailOrPhone) {
        if (contactEmailCache.containsKey(emailOrPhone))
            return contactEmailCache.get(emailOrPhone);

        //reset cache when it grows beyond 10 items
        if (contactEmailCache.size() > 10)
            contactEmailCache.clear();

        Map<String, String> contact = new HashMap<>();
        try {

            String[] projection =
                    {ContactsContract.CommonDataKinds.Email._ID, // id
                            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                            ContactsContract.CommonDataKinds.Email.PHOTO_URI,
                            ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                    };
            ContentResolver cr = ctx.getContentResolver();

            // The address is passed as a LIKE argument as given, so '%' or '_' in it act as
            // wildcards.
            String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?";

            // The sort order puts rows whose display name has no '@' first, then sorts by name and
            // then by address ignoring case, so a contact with a real name wins over one named by
            // its address.
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection, selection, new String[]{emailOrPhone}, "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2" +
                            " END, " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                    String display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    String photo_thumb = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
                    String photo_large = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
                    contact = new HashMap<String, String>();
                    contact.put("id", id);
                    // A contact without a display name falls back to the address. Only a match is
                    // cached, so a miss runs the query again on the next call.
                    contact.put("name", display_name == null ? emailOrPhone : display_name);
                    contact.put("email", emailOrPhone);
                    contact.put("photo", photo_thumb);
                    contact.put("photoLarge", photo_large);
                    contactEmailCache.put(emailOrPhone, contact);
                }
            } else {
                // With no match, or after an exception, both name and email are the input, and
                // nothing is cached.
                contact.put("name", emailOrPhone);
                contact.put("email", emailOrPhone);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            contact.put("name", emailOrPhone);
            contact.put("email", emailOrPhone);
        }
        return contact;
    }

    /**
     * saveRuleWithAction, saveRuleBroadcast and saveRuleFlags form a chain of defaults ending in
     * sendRuleSaveIntent with snoozed false; isShared is passed on as the share extra.
     */
    public static void saveRuleFlags(Context context, Rule rule, String action, boolean broadcast, boolean isShared, boolean fromUI) {
        PiReminderApp.sendRuleSaveIntent(context, rule, action, broadcast, isShared, fromUI, false);
    }

    /**
     * Defaults to share false and fromUI false.
     */
    public static void saveRuleBroadcast(Context context, Rule rule, String action, boolean broadcast) {
        PiReminderApp.saveRuleFlags(context, rule, action, broadcast, false, false);
    }

    /**
     * Defaults to a broadcast request.
     */
    public static void saveRuleWithAction(Context context, Rule rule, String action) {
        PiReminderApp.saveRuleBroadcast(context, rule, action, true);
    }

    /**
     * startsWith is case-sensitive. For example, manufacturer "Acme" and model "Acme X1" return
     * only the capitalized model, while model "X1" returns "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * getUserByEmail may return the object held in userCache, so these setters also update that
     * cached entry. Missing keys give a server id of -1 and empty strings. userDao must already
     * exist, which is why onCreate builds the DAOs first.
     */
    public static User loadCurrentUser(Context ctx) {
        SharedPreferences userPrefs = ctx.getSharedPreferences(MainActivity.class.getSimpleName(), 0);
        User cUser = getUserByEmail(ctx, userPrefs.getString("userEmail", ""));
        cUser.setServerId(userPrefs.getLong("userServerId", -1));
        cUser.setFirstName(userPrefs.getString("userName", ""));
        cUser.setUsername(userPrefs.getString("userUserName", ""));
        cUser.setEmail(userPrefs.getString("userEmail", ""));
        cUser.setApiKey(userPrefs.getString("userAPIKey", ""));
        return cUser;
    }

    /**
     * Defaults to plan "free" with status 1. A stored value is Base64-decoded and then parsed as
     * JSON into UserPlan. On any failure the error is logged and the default is returned.
     */
    public static UserPlan getLoggedInUserPlan(Context context) {
        String rmdrPlan = AppPrefs.getRmdrPlan(context);
        UserPlan plan = new UserPlan();
        plan.setPlan("free");
        plan.setStatus(1);
        try {
            if (StringUtils.hasText(rmdrPlan)) {
                Gson gson = new Gson();
                rmdrPlan = new String(Base64.decode(rmdrPlan, Base64.DEFAULT));
                plan = gson.fromJson(rmdrPlan, UserPlan.class);
            }
        } catch (Exception ee) {
            Log.e("getLoggedInUserPlan", ee.getMessage());
        }
        return plan;
    }

    /**
     * A null remoteUser leaves localUser untouched. Otherwise localUser itself is changed and
     * returned, with no copy made.
     */
    public static User mergeUser(User localUser, User remoteUser) {
        if (remoteUser != null) {
            localUser.setFirstName((StringUtils.isBlank(localUser.getFirstName()) || localUser.getFirstName().equals(localUser.getEmail())) ? remoteUser.getFirstName() : localUser.getFirstName());
            localUser.setPhotoUri(localUser.getPhotoUri() == null ? remoteUser.getPhotoUri() : localUser.getPhotoUri());
            localUser.setEmail(StringUtils.isBlank(localUser.getEmail()) ? remoteUser.getEmail() : localUser.getEmail());
            // localUser's name, photo and email win unless blank, or, for the name, equal to the email;
            // the server id always comes from remoteUser.
            localUser.setServerId(remoteUser.getServerId());
        }
        return localUser;
    }

    /**
     * The photo is fetched with Picasso's synchronous get and resized to 50×50. Any failure, and a
     * missing URI, falls back to the default avatar resource. The bitmap is PNG-encoded into the
     * chip's photo bytes, which createChipBitmap decodes again.
     */
    public static Drawable getUserAvatar(Context context, User user, TextView txtEmail, int textSize, boolean fromEmail) {
        if (txtEmail == null)
            txtEmail = new TextView(context);
        Bitmap bit;
        RecipientEntry chip = PiReminderApp.chipForUser(user);

        if (StringUtils.hasText(user.getPhotoUri())) {
            //load the photo for the URI
            try {
                bit = Picasso.get().load(user.getPhotoUri()).resize(50, 50).get();
            } catch (IOException e) {
                bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_avatar);
            } catch (Exception e) {
                bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_avatar);
            }
        } else { // user does not have photo url yet
            bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_avatar);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.PNG, 100, stream);
        chip.setPhotoBytes(stream.toByteArray());

        // The paint belongs to the given TextView. Its text size is saved and restored, but its
        // color is set to black before it is saved, so the paint ends up black.
        TextPaint textPaint = txtEmail.getPaint();


        textPaint.setColor(ContextCompat.getColor(context, android.R.color.black));
        float s = textPaint.getTextSize();
        int c = textPaint.getColor();
        textPaint.setTextSize(textSize);
        Bitmap bitmap = PiReminderApp.createChipBitmap(context, chip, R.drawable.ic_default_avatar, textPaint, fromEmail);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        textPaint.setTextSize(s);
        textPaint.setColor(c);
        return drawable;
    }

    /**
     * A non-numeric "id" value makes parseLong throw. The email comes from the "email" key, which
     * phone lookup maps do not set, so chips built from them have a null address.
     */
    public static RecipientEntry chipFromMap(Map<String, String> contactItem) {
        Uri photoUri = contactItem.get("photo") != null ? Uri.parse(contactItem.get("photo")) : null;
        Long contactId = contactItem.get("id") != null ? Long.valueOf(Long.parseLong(contactItem.get("id"))) : -2;
        String displayName = contactItem.get("name") != null ? contactItem.get("name") : "";
        return RecipientEntry.constructGeneratedEntry(displayName, contactItem.get("email"), photoUri, null, true);
    }

    public static RecipientEntry chipForEmail(Context context, String email) {
        return PiReminderApp.chipForUser(PiReminderApp.getUserByEmail(context, email));
    }


    /**
     * The chip uses the thumbnail photo URI and the user's first name and email.
     */
    public static RecipientEntry chipForUser(User user) {
        Uri photoUri = user.getPhotoUriThumb() != null ? Uri.parse(user.getPhotoUriThumb()) : null;
        Long contactId = user.getContactId() > 0 ? user.getContactId() : -2;
        return RecipientEntry.constructGeneratedEntry(user.getFirstName(), user.getEmail(), photoUri, null, true);
    }

    /**
     * Returns the empty string when no registration id has been stored.
     */
    public static String getRegId(Context context) {
        SharedPreferences rmdrPrefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), 0);
        String regId = rmdrPrefs.getString("regId", "");
        if (regId.isEmpty()) {
            return "";
        }
        rmdrPrefs.getInt("appVersion", Integer.MIN_VALUE);
        getAppVersionCode(context);
        return regId;
    }

    /**
     * Vertically centers the text bounds in height h. For example, with h 40, bounds 14 high and a
     * descent of 4.7, the result is 40 - 13 - 2 = 25; the descent is cast to int before it is
     * halved.
     */
    protected static float textBaseline(String text, TextPaint paint, int h) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        int textHeight = rect.bottom - rect.top;
        int dist = (h - textHeight) / 2;
        return h -  dist - (int)paint.descent()/2;
    }

    /**
     * A cache hit returns the shared User. Otherwise the user is built from the email contact
     * lookup and cached under the email, with the whole cache emptied once it holds more than 15
     * entries.
     */
    public static User getUserByEmail(Context context, String email) {
        if (userCache.containsKey(email))
            return userCache.get(email);

        //reset cache when it grows beyond 15 items
        if (userCache.size() > 15)
            userCache.clear();

        User user = new User();
        user.setEmail(email);
        Map<String, String> contact = PiReminderApp.lookupEmailContact(context, email);

        User storedUser = userDao.findByEmail(contact.get("email"));

        // The contact map may be the one cached in contactEmailCache, so the puts below also
        // change that cached entry. A stored user supplies the name when the contact name is
        // missing or equals the email, either as is or with spaces turned into dots. It also
        // supplies the photos when either contact photo is missing, as well as the server id and
        // local id.
        if (storedUser != null) {
            if (contact.get("name") ==null || contact.get("name").equals(email) || contact.get("name").replace(' ', '.').equals(email)) { // do not have name
                contact.put("name", storedUser.getFirstName());
            }

            user.setServerId(storedUser.getServerId());
            user.setId(storedUser.getId());
            if (storedUser.getPhotoUri() != null && (contact.get("photo") == null || contact.get("photoLarge") == null)) { // no photo in contact
                contact.put("photoLarge", storedUser.getPhotoUri());
                contact.put("photo", storedUser.getPhotoUriThumb());
            }
        }

        user.setFirstName(contact.get("name"));
        user.setPhotoUri(contact.get("photoLarge"));
        user.setPhotoUriThumb(contact.get("photo"));
        // Without a contact id from the lookup, the contact id is -1, which saveRulesFromJson
        // checks with getContactId() < 0.
        user.setContactId(contact.get("id") != null ? Long.parseLong(contact.get("id")) : -1);

        userCache.put(user.getEmail(), user);
        return user;
    }

    /**
     * check network connectivity
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false when there is no active network.
        ConnectivityManager
                cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * The five DAOs share one writable database. The user is loaded only after userDao exists,
     * because loadCurrentUser goes through getUserByEmail and userDao.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Calendar.getInstance().getTimeInMillis();
        dbHelper = new DatabaseHelper(this);
        ruleDao = new RuleDao(dbHelper.getWritableDatabase());
        eventDao = new EventDao(dbHelper.getWritableDatabase());
        taskDao = new TaskDao(dbHelper.getWritableDatabase());
        userDao = new UserDao(dbHelper.getWritableDatabase());
        labelDao = new LabelDao(dbHelper.getWritableDatabase());
        User cUser = loadCurrentUser(this);
        currentUser = cUser;
        // An API key of exactly "offline" selects the local ApiHandler session.
        if (cUser != null && cUser.getApiKey().equals("offline")) {
            session = new ApiHandler();
        } else {
            session = new ServerApi();
        }
        // A new process always starts with the rule-sync flag cleared.
        SyncManager.rulesSyncing = false;

        // Notification channels exist only on API 26 and later, so they are created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RuleUpdater.createNotificationChannels(getApplicationContext());
        }
    }

    /**
     * Always asks clearSession to open the login screen.
     */
    public static void logout(Activity activity, boolean logoutFromServer) {
        PiReminderApp.clearSession(activity, logoutFromServer, true);
    }
}
