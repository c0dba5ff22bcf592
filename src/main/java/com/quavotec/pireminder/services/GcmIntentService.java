/*
 * Receives queued push intents, parses the JSON array in their rmdr_data extra and replays each
 * entry on the main thread, going through handleEntries, processEntries and then
 * handleReminderEvent. handleReminderEvent dispatches on a type string compared ignoring case.
 * Rule types update the local rule store through updateRuleHandler, addRuleHandler or
 * deleteRuleHandler, sometimes after fetching the rule from the server. Label, comment, message,
 * plan and execute types sync, broadcast, store or schedule alarms. Notifications are shown on new
 * background threads, and a per-entry silent option suppresses most of them. The last server
 * request started is kept for onStopCurrentWork.
 */
package com.quavotec.pireminder.services;

import app.support.AppLog;
import app.support.RuleUpdater;
import app.support.SyncManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.RequestHandle;
import app.api.ApiResponseHandler;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.CommentsActivity;
import com.quavotec.pireminder.activities.PermissionDialogActivity;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends JobIntentService {

    /**
     * Holds the most recent request started by handleReminderEvent: a sync status update, a rule
     * fetch or a user fetch. Each new request overwrites it, so onStopCurrentWork only ever sees
     * the latest one.
     */
    RequestHandle pendingRequest;
    public static final String LOG_TAG = "com.quavotec.pireminder.services.GcmIntentService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs only when the Bundle has extras, and swallows any parse failure. The entries are not
     * processed here but posted to a main-looper Handler, so this method returns once the Runnable
     * is queued. The entries then run later on the UI thread, in array order.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            try {
                // Each element is an object with a required rmdr_type string and rmdr_data id
                // array, plus optional parallel arrays rmdr_values, rmdr_actors and rmdr_params.
                final JSONArray rmdr_data_array = new JSONArray(extras.getString("rmdr_data"));
                android.os.Handler mainHandler = new android.os.Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < rmdr_data_array.length(); i++) {
                            try {
                                // A JSONException in one element, such as a missing rmdr_type or
                                // rmdr_data, skips only that element and the loop moves on.
                                JSONObject item = rmdr_data_array.getJSONObject(i);
                                // An absent optional array becomes null, which processEntries
                                // treats as having no value at any index.
                                JSONArray rmdr_values = item.has("rmdr_values") ? item.getJSONArray("rmdr_values") : null;
                                JSONArray rmdr_actors = item.has("rmdr_actors") ? item.getJSONArray("rmdr_actors") : null;
                                JSONArray rmdr_params = item.has("rmdr_params") ? item.getJSONArray("rmdr_params") : null;
                                handleEntries(GcmIntentService.this, item.getString("rmdr_type"), item.getJSONArray("rmdr_data"), rmdr_values, rmdr_actors, rmdr_params);
                            } catch (JSONException e) {
                                //Ignore invalid data
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception e) {
                // Ignore invalid request
            }
        }
        // Runs on every path, including empty extras and parse failures, and does not wait for the
        // posted Runnable to finish.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Stores a rule that has no local copy. A rule without permission that was created by another
     * user opens PermissionDialogActivity instead of being saved. Otherwise the rule is saved with
     * SAVE_CLIENT and may then produce a reminder notification. Any exception, for example a null
     * current user or a null userBy, is logged and dropped.
     */
    private void addRuleHandler(final Rule rule, final HashMap<String, String> syncOptions) {
        try {
            if(rule.isSubscribed()) {
                // For a subscribed rule that another user created and addressed to themselves, the
                // recipient becomes the current user. For example, userBy a@x, userFor a@x and
                // current user b@x gives userFor b@x.
                if(!PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserBy()) && rule.getUserBy().equalsIgnoreCase(rule.getUserFor())) {
                    rule.setUserFor(PiReminderApp.currentUser.getEmail());
                }
            }
            if (!rule.hasPermission() && !rule.getUserBy().equalsIgnoreCase(PiReminderApp.currentUser.getEmail())) {
                //permission check
                Intent dialogIntent = new Intent(this, PermissionDialogActivity.class);
                // Passing Rule as an extra requires it to be Parcelable or Serializable.
                dialogIntent.putExtra("rule", rule);
                // NEW_TASK is needed because the activity is started from a Service context rather
                // than from an Activity.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(dialogIntent);
            } else {
                PiReminderApp.saveRuleWithAction(GcmIntentService.this, rule, "SAVE_CLIENT");
                if (RuleUpdater.shouldNotifyRule(rule, null)) {
                    // Only rules that are incoming and not outgoing notify. The silent option is
                    // checked after saving, so a silent entry still stores the rule.
                    if (rule.isIncoming() && !rule.isOutgoing()) {
                        if(syncOptions != null && syncOptions.containsKey("silent") && "1".equals(syncOptions.get("silent"))) {
                            return;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RuleUpdater.showReminderNotification(GcmIntentService.this, rule, true);
                            }
                        }).start();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "addRuleHandler() " + e.getMessage());
        }
    }

    /**
     * Merges a server rule into local storage, falling back to addRuleHandler when no local copy
     * exists.
     */
    private void updateRuleHandler(JSONObject data, final User currentUser, final HashMap<String, String> syncOptions) {
        try {
            final Rule rule = new Gson().fromJson(data.toString(), Rule.class);
            EventBase newEvent = rule.getEvent();
            TaskBase newTask = rule.getTask();

            // The deserialized ids are server ids, so they are copied into the serverId fields
            // first, before being replaced by local ids when a local copy exists.
            rule.setServerId(rule.getId());
            newEvent.setServerId(newEvent.getId());
            newTask.setServerId(newTask.getId());

            // With no local copy the rule goes to addRuleHandler, which does not receive
            // currentUser and applies its own notification rules.
            final Rule oldRuleTemp = PiReminderApp.ruleDao.findByServerId(rule.getServerId());
            if (oldRuleTemp == null) {
                //new Rule
                addRuleHandler(rule, syncOptions);
                return;
            } else {
                //existing Rule
                rule.setId(oldRuleTemp.getId());
                newEvent.setId(oldRuleTemp.getEvent().getId());
                newTask.setId(oldRuleTemp.getTask().getId());
                rule.setMute(oldRuleTemp.getMute());
                PiReminderApp.saveRuleWithAction(GcmIntentService.this, rule, "UPDATE_CLIENT");
            }
            // An update notifies only when shouldNotifyRule passes, silent is not 1 and a manual
            // key is present. A snoozed key picks the snooze notification over the update
            // notification. Without manual, the update is stored silently.
            if (RuleUpdater.shouldNotifyRule(rule, currentUser)) {
                if(syncOptions != null && syncOptions.containsKey("silent") && "1".equals(syncOptions.get("silent"))) {
                    return;
                }

                if (syncOptions != null && syncOptions.containsKey("manual")) {
                    if (syncOptions.containsKey("snoozed")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RuleUpdater.showSnoozeNotification(GcmIntentService.this, rule, currentUser);
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RuleUpdater.showUpdateNotification(GcmIntentService.this, rule, currentUser);
                            }
                        }).start();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "updateRuleHandler() " + e.getMessage());
        }
    }

    /**
     * Deletes with DELETE_CLIENT before any check, so a silent entry still deletes the rule. A
     * notification also needs shouldNotifyRule, silent not set to 1, and manual. Nothing is caught
     * here, so exceptions reach the RULE_DELETE catch in handleReminderEvent.
     */
    private void deleteRuleHandler(final Rule rule, final User currentUser, final HashMap<String, String> syncOptions) {
        PiReminderApp.saveRuleWithAction(GcmIntentService.this, rule, "DELETE_CLIENT");
        if (RuleUpdater.shouldNotifyRule(rule, currentUser)) {
            if(syncOptions != null && syncOptions.containsKey("silent") && "1".equals(syncOptions.get("silent"))) {
                return;
            }

            if (syncOptions != null && syncOptions.containsKey("manual")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RuleUpdater.showDeleteNotification(GcmIntentService.this, rule, currentUser);
                    }
                }).start();
            }
        }
    }

    /**
     * Pairs each id with the element at the same index in values, actors and syncOptions, and uses
     * null where a parallel array is null or too short. For example, ids [5, 7] with values [x]
     * yields (5, x) and then (7, null). A null type or empty id array does nothing, and an id that
     * cannot be read as a long skips only that entry.
     */
    private void processEntries(final String rmdr_type, final JSONArray ids, final JSONArray values, final JSONArray actors, final JSONArray syncOptions) {
        if (rmdr_type != null && ids != null && ids.length() != 0) {
            for (int i = 0; i < ids.length(); i++) {
                try {
                    Long entryId = ids.getLong(i);
                    Object value = (values != null && values.length() > i) ? values.get(i) : null;
                    Object actor = (actors != null && actors.length() > i) ? actors.get(i) : null;
                    Object params = (syncOptions != null && syncOptions.length() > i) ? syncOptions.get(i) : null;
                    handleReminderEvent(rmdr_type, entryId, value, actor, params);
                } catch (JSONException ex) {
                    //Ignore invalid entry
                }
            }
        }
    }

    /**
     * Drops entries with a null id, an id of -1, or no logged-in user, unless the type is
     * NOTIFICATION. An actor may be an email String, looked up locally, or a JSON user object; any
     * other type leaves it null. notify becomes false only when options exist and silent equals 1.
     * Unrecognised types do nothing.
     */
    private void handleReminderEvent(final String rmdr_type, final Long entryId, final Object value, final Object actor, final Object syncOptions) {
        if (rmdr_type != null && entryId != null && entryId != -1 && (PiReminderApp.isLoggedIn() || rmdr_type.equalsIgnoreCase("NOTIFICATION"))) {
            User currentActor = null;
            boolean notify = true;
            if (actor != null) {
                if (actor instanceof String)
                    currentActor = PiReminderApp.getUserByEmail(this, (String) actor);
                else if (actor instanceof JSONObject)
                    currentActor = new Gson().fromJson(actor.toString(), User.class);
            }

            // Without options sParams is an empty map, so every later containsKey check fails and
            // updates and deletes show no notification.
            final HashMap<String, String> sParams = syncOptions != null ? new Gson().fromJson(syncOptions.toString(), HashMap.class) : new HashMap<String, String>();

            if(syncOptions != null) {
                notify = !(sParams.containsKey("silent") && "1".equals(sParams.get("silent")));
            }
            if (rmdr_type.equalsIgnoreCase("NOTIFICATION")) {
                if (value == null) {
                    return;
                }
                final HashMap<String, String> valueData = new Gson().fromJson(value.toString(), HashMap.class);
                // The entry id becomes the notification id; intValue keeps only the low 32 bits of
                // the long.
                final int pushId = entryId.intValue();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RuleUpdater.showPushNotification(GcmIntentService.this, pushId, valueData);
                    }
                }).start();
            } else if (rmdr_type.equalsIgnoreCase("RULE_UPDATE") || rmdr_type.equalsIgnoreCase("RULE_ADD")) {
                try {
                    // With a payload the rule is applied directly, and RULE_ADD first reports sync
                    // status 1 for this id without waiting for the reply. Without a payload the
                    // rule is fetched, and it is applied only when the response's error field is
                    // false.
                    if (value != null) {
                        if (rmdr_type.equalsIgnoreCase("RULE_ADD")) {
                            pendingRequest = PiReminderApp.session.updateRuleSyncStatus(entryId, 1, false, new ApiResponseHandler(), this);
                        }
                        updateRuleHandler((JSONObject) value, currentActor, sParams);
                    } else {
                        // Copied into final locals so the anonymous callback can capture them.
                        final User finalCurrentActor = currentActor;
                        final HashMap<String, String> finalSParams = sParams;
                        pendingRequest = PiReminderApp.session.fetchRule(entryId, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (!response.getBoolean("error")) {
                                        updateRuleFromJson(GcmIntentService.this, response.getJSONObject("data"), finalCurrentActor, finalSParams);
                                    }
                                } catch (JSONException ex) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A failed fetch only reaches the base handler, and the local rule
                                // stays unchanged.
                                super.onFailure(statusCode, headers, responseString, throwable);
                            }

                        }, this);
                    }
                } catch (Exception e) {
                }
            } else if (rmdr_type.equalsIgnoreCase("RULE_DELETE")) {
                try {
                    // entryId is a server id, and a rule that is not known locally is ignored.
                    final Rule oldRuleTemp = PiReminderApp.ruleDao.findByServerId(entryId);
                    if (oldRuleTemp != null) {
                        deleteRuleHandler(oldRuleTemp, currentActor, sParams);
                    }
                } catch (Exception ex) {
                }
            } else if (rmdr_type.equalsIgnoreCase("RULE_SYNCED") || rmdr_type.equalsIgnoreCase("RULE_EXECUTE")) {
                try {
                    final Rule oldRuleTemp = PiReminderApp.ruleDao.findByServerId(entryId);
                    if (oldRuleTemp != null) {
                        // The previous synced value is kept so the notification can compare the
                        // old and new states. RULE_SYNCED sets 1, RULE_EXECUTE sets 6, and only
                        // the synced column is written.
                        final int oldSynced = oldRuleTemp.getSynced();
                        oldRuleTemp.setSynced((rmdr_type.equalsIgnoreCase("RULE_SYNCED")) ? 1 : 6);
                        final boolean ruleSaved = PiReminderApp.ruleDao.setSynced(oldRuleTemp.getId(), oldRuleTemp.getSynced());
                        // This broadcast is sent whether or not setSynced reported success.
                        Intent intent = PiReminderApp.newAppIntent();
                        intent.setAction("RULE_CHANGED_CLIENT");
                        intent.putExtra("error", false);
                        intent.putExtra("id", oldRuleTemp.getId());
                        intent.putExtra("message", "Reminder Updated");
                        sendBroadcast(intent);
                        final User finalCurrentActor = currentActor;
                        // Notifies only when notify is true, the save succeeded, the creator
                        // differs from the recipient, and the actor is unknown or not the current
                        // user. As a result, the current user's own changes produce no
                        // notification.
                        if(notify && ruleSaved && !oldRuleTemp.getUserBy().equals(oldRuleTemp.getUserFor()) && (finalCurrentActor == null || !PiReminderApp.currentUser.getEmail().equalsIgnoreCase(finalCurrentActor.getEmail()))) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RuleUpdater.showSyncedNotification(GcmIntentService.this, oldRuleTemp, oldSynced, finalCurrentActor);
                                }
                            }).start();
                        }
                    }
                } catch (Exception ex) {
                }
            } else if (rmdr_type.equalsIgnoreCase("RULE_SYNC_UPDATE")) {
                try {
                    final Rule oldRuleTemp = PiReminderApp.ruleDao.findByServerId(entryId);
                    if (oldRuleTemp != null) {
                        final int oldSynced = oldRuleTemp.getSynced();
                        // value must be an Integer here; any other type throws ClassCastException,
                        // which the catch below swallows.
                        oldRuleTemp.setSynced((Integer) value);
                        // ignoreSnooze is false only for a move from 6 to a value below 4. For
                        // example, 6 to 2 gives false, while 6 to 5 or 1 to 2 gives true.
                        final boolean ignoreSnooze = !(oldRuleTemp.getSynced() < 4 && oldSynced == 6);
                        final boolean ruleSaved = RuleSaveService.applyRuleSync(oldRuleTemp, ignoreSnooze, GcmIntentService.this);
                        final User finalCurrentActor = currentActor;
                        if(notify && ruleSaved && !oldRuleTemp.getUserBy().equals(oldRuleTemp.getUserFor()) && (finalCurrentActor == null || !PiReminderApp.currentUser.getEmail().equalsIgnoreCase(finalCurrentActor.getEmail()))) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RuleUpdater.showSyncedNotification(GcmIntentService.this, oldRuleTemp, oldSynced, finalCurrentActor);
                                }
                            }).start();
                        }
                    }
                } catch (Exception ex) {
                }
            } else if (rmdr_type.equalsIgnoreCase("RULE_REFRESH")) {
                // Starts a full sync and uses neither the entry id nor the value.
                SyncManager.syncAll(this, true, false);
            } else if (rmdr_type.equalsIgnoreCase("RULE_DISMISS")) {
                // Only rules known locally are dismissed, and the broadcast carries the local id
                // rather than the server id.
                final Rule rule = PiReminderApp.ruleDao.findByServerId(entryId);
                if (rule != null) {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("com.quavotec.pireminder.action.DISMISS");
                    intent.putExtra("error", false);
                    intent.putExtra("id", rule.getId());
                    intent.putExtra("message", "Dismiss Reminder");
                    sendBroadcast(intent);
                }
            } else if (rmdr_type.equalsIgnoreCase("NEW_SUBSCRIBER")) {
                // Silent subscriber events are dropped before any fetch is made.
                if(!notify) {
                    return;
                }

                // A user carried in the payload is shown at once. Otherwise the user is fetched by
                // server id and shown only when the response's error field is false; JSON errors
                // are logged.
                if (value != null) {
                    final User subscriber = new Gson().fromJson(value.toString(), User.class);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RuleUpdater.showSubscriptionNotification(GcmIntentService.this, subscriber, true);
                        }
                    }).start();
                } else {
                    User subscriber = new User();
                    subscriber.setServerId(entryId);
                    pendingRequest = PiReminderApp.session.fetchUser(subscriber, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (!response.getBoolean("error")) {
                                    JSONObject data = response.getJSONObject("data").getJSONObject("user");
                                    final User user = new Gson().fromJson(data.toString(), new TypeToken<User>() {
                                    }.getType());
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RuleUpdater.showSubscriptionNotification(GcmIntentService.this, user, true);
                                        }
                                    }).start();
                                }
                            } catch (JSONException ex) {
                                AppLog.error(LOG_TAG, ex.getMessage());
                            }
                        }

                    }, this);
                }
            } else if (rmdr_type.equalsIgnoreCase("LABEL_ADD") || rmdr_type.equalsIgnoreCase("LABEL_UPDATE") || rmdr_type.equalsIgnoreCase("LABEL_DELETE") || rmdr_type.equalsIgnoreCase("LABEL_REFRESH")) {
                // All four label types trigger the same label sync from the server.
                SyncManager.syncLabelsFromServer(this, true, true);
            } else if (rmdr_type.equalsIgnoreCase("COMMENT_ADD")) {
                if (value != null) {
                    final Comment comment = new Gson().fromJson(value.toString(), Comment.class);
                    // The comment's entity id is looked up as a rule server id. The count
                    // increment and RULE_CHANGED_CLIENT broadcast happen only when that rule
                    // exists locally, while the notification and the local broadcast below happen
                    // either way.
                    final Rule rule = PiReminderApp.ruleDao.findByServerId(comment.getEntityId());
                    if (rule != null) {
                        rule.incrCommentCount();
                        PiReminderApp.ruleDao.updateRule(rule);
                        Intent intent = PiReminderApp.newAppIntent();
                        intent.setAction("RULE_CHANGED_CLIENT");
                        intent.putExtra("error", false);
                        intent.putExtra("id", rule.getId());
                        intent.putExtra("message", "Reminder Updated");
                        sendBroadcast(intent);
                    }
                    // No notification for the current user's own comments, or while the matching
                    // conversation is open. For example, a comment on entity 42 is suppressed
                    // while rule_42 is in openConversations.
                    if(notify && !PiReminderApp.currentUser.getEmail().equalsIgnoreCase(comment.getUser().getEmail()) && (CommentsActivity.openConversations == null || !CommentsActivity.openConversations.contains("rule_"+comment.getEntityId()))) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RuleUpdater.showCommentNotification(GcmIntentService.this, comment, true);
                            }
                        }).start();
                    }
                    // Sent through LocalBroadcastManager, so only receivers in this process get
                    // it.
                    Intent intent = new Intent("COMMENT_ADDED_CLIENT");
                    intent.putExtra("error", false);
                    intent.putExtra("comment", comment);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    // Without a payload, listeners are only told to reload their comments.
                    Intent intent = new Intent("COMMENT_ACTION_REFRESH");
                    intent.putExtra("error", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else if (rmdr_type.equalsIgnoreCase("MESSAGE_ADD")) {
                if (value != null) {
                    final Comment comment = new Gson().fromJson(value.toString(), Comment.class);
                    // For messages the entity id names a group, which userDao marks as updated;
                    // open conversations are keyed group_ plus that id.
                    PiReminderApp.userDao.markGroupUpdated(comment.getEntityId());
                    if(notify && !PiReminderApp.currentUser.getEmail().equalsIgnoreCase(comment.getUser().getEmail()) && (CommentsActivity.openConversations == null || !CommentsActivity.openConversations.contains("group_"+comment.getEntityId()))) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RuleUpdater.showGroupMessageNotification(GcmIntentService.this, comment, true);
                            }
                        }).start();
                    }
                    Intent intent = new Intent("COMMENT_ADDED_CLIENT");
                    intent.putExtra("error", false);
                    intent.putExtra("comment", comment);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("COMMENT_ACTION_REFRESH");
                    intent.putExtra("error", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else if (rmdr_type.equalsIgnoreCase("COMMENT_REFRESH")) {
                Intent intent = new Intent("COMMENT_ACTION_REFRESH");
                intent.putExtra("error", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (rmdr_type.equalsIgnoreCase("PLAN_UPDATE")) {
                try {
                    // value must be a String; a ClassCastException or a storage error is logged
                    // with a _PLAN_UPDATE suffix.
                    PiReminderApp.storePlan(this, (String) value);
                } catch (Exception pEx) {
                    AppLog.error(LOG_TAG, pEx.getMessage() + "_PLAN_UPDATE");
                }
            } else if (rmdr_type.equalsIgnoreCase("EXECUTE_RULE")) {
                // Only a locally known rule is executed. A payload rule whose lastUpdated is older
                // than the local copy's is ignored, while equal timestamps or a missing payload go
                // on to the canExecute check.
                Rule localRule = PiReminderApp.ruleDao.findByServerId(entryId);
                if (localRule == null) return;
                if (value != null) {
                    Rule receivedRule = new Gson().fromJson(value.toString(), Rule.class);
                    if (receivedRule.getLastUpdated() < localRule.getLastUpdated()) {
                        return;
                    }
                }
                if (localRule.canExecute()) {
                    PiReminderApp.scheduleAlarm(this, localRule);
                }
            }
        }
    }

    /**
     * Static bridge from the fetchRule success callback into updateRuleHandler on the given
     * service.
     */
    static void updateRuleFromJson(GcmIntentService gcmIntentService, JSONObject data, User currentActor, HashMap<String, String> sParams) {
        gcmIntentService.updateRuleHandler(data, currentActor, sParams);
    }

    /**
     * Static bridge from the main-thread Runnable in onHandleWork into processEntries.
     */
    static void handleEntries(GcmIntentService gcmIntentService, String rmdr_type, JSONArray ids, JSONArray values, JSONArray actors, JSONArray syncParams) {
        gcmIntentService.processEntries(rmdr_type, ids, values, actors, syncParams);
    }

    /**
     * JobIntentService calls this when the system stops the job, and true asks for the work to be
     * rescheduled. This returns true when no request has been started or the last one is still
     * running, and false once it has finished.
     */
    @Override
    public boolean onStopCurrentWork() {
        return pendingRequest == null || !pendingRequest.isFinished();
    }

    /**
     * Entry point for callers: every enqueue uses job id 93, since JobIntentService expects one
     * fixed id per service class.
     */
    public static void enqueueIntent(Context context, Intent intent){
        JobIntentService.enqueueWork(context, GcmIntentService.class, 93, intent);
    }
}
