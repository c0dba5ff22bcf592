/*
 * Coordinates two-way sync of rules and labels between the device and the server, and manages the
 * platform accounts used for periodic background sync. syncAll and syncRulesFromServer throttle
 * and issue the rules request, whose RulesSyncCallback and RulesSyncRunnable end in syncRules.
 * syncLabelsFromServer does the same for labels, with an inline handler that ends in syncLabels.
 * The merge methods sort each server item into lists to save, update or delete on the client, the
 * server or both, then pass each list to the app's save and delete helpers. The static flags
 * rulesSyncing and labelsSyncing turn away a new request of the same kind while one is active, and
 * the stored request handles let a new request or logout cancel the previous one.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.CommentsActivity;
import com.quavotec.pireminder.activities.PermissionDialogActivity;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestHandle;
import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * All state here is static and shared by every caller and thread in the process.
 */
public class SyncManager {

    private static final String TAG = "SyncManager";
    /**
     * Guard for the rules sync. It is set in syncRulesFromServer and cleared by
     * RulesSyncCallback's failure and onFinish paths, by RulesSyncRunnable's finally block, and by
     * logout. It is written from the callback thread and the merge thread.
     */
    public static boolean rulesSyncing = false;
    
    /**
     * True if a labels sync is in progress.
     */
    private static boolean labelsSyncing = false;
    
    /**
     * In-flight HTTP request for sync rules.
     *
     */
    public static RequestHandle rulesRequest;
    
    /**
     * In-flight HTTP request for sync labels.
     *
     */
    private static RequestHandle labelsRequest;

    /**
     * Builds the account from the current user's email, so a logged-in user is required.
     * addAccountExplicitly returns false when the account already exists or cannot be added. In
     * either case the same Account value is returned, and the false case is only logged.
     */
    public static Account getOrCreateAccount(Context context) {
        //Standard boilerplate to create account
        String accountType = "syncaccount.example";
        Account newAccount = new Account(PiReminderApp.currentUser.getEmail(), accountType);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            return newAccount;
        } else {
            AppLog.error("createSyncAccount", "Error in addAccountExplicitly");
            return newAccount;
        }
    }

    /**
     * Keeps only accounts of this app's type. A SecurityException from the account service is
     * logged, and the list gathered so far is returned; it is empty when getAccounts itself threw.
     */
    private static List<Account> getAppAccounts(Context context) {
        List<Account> accountList = new ArrayList<Account>();
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (account.type.equals("syncaccount.example")) {
                    accountList.add(account);
                }
            }
        } catch (SecurityException e) {
            AppLog.error("logout", e.getMessage());
        }
        return accountList;
    }

    public static void enableSync(Context context) {
        // Registers the app's own provider sync first, then contacts sync on a fixed period.
        Account account = getOrCreateAccount(context);
        configureProviderSync(context, account);
        String authority = ContactsContract.AUTHORITY;
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        // The period is in seconds: 24*60*60 = 86,400, which is once a day.
        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 24 * 60 * 60);
    }

    private static void configureProviderSync(Context context, Account account) {
        String authority = "com.example.syncapp.datasync.provider";
        // The preference is in minutes, but addPeriodicSync takes seconds, so a value of 30
        // becomes 1,800. The long literal keeps the product in long arithmetic.
        long syncInterval = AppPrefs.getSyncFrequency(context) * 60L;
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, syncInterval);
    }

    public static void logout(Activity activity) {
        // The rules guard is cleared directly here rather than left to the callbacks of the
        // request cancelled below.
        rulesSyncing = false;
        try {
            if (rulesRequest != null) {
                // Passing true lets an in-flight request be interrupted. Any exception while
                // cancelling is logged and does not prevent the account removal that follows.
                rulesRequest.cancel(true);
            }
            if(labelsRequest != null) {
                labelsRequest.cancel(true);
            }
        } catch(Exception e){
            AppLog.error("logout.",e.getMessage());

        }
        try {
            AccountManager accountManager = AccountManager.get(activity);
            List<Account> accounts = getAppAccounts(activity);
            for (Account account:accounts){
                if (account.type.equals("syncaccount.example")) {
                    // Below API 22 only the three-argument removeAccount is available. From API 22
                    // onward, the variant that takes an Activity is used.
                    int api = android.os.Build.VERSION.SDK_INT;
                    if (api < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        accountManager.removeAccount(account, null, null);
                    } else {
                        accountManager.removeAccount(account, activity, null, null);
                    }

                }
            }
        } catch (SecurityException e) {
            AppLog.error("logout", e.getMessage());
        }
    }

    /**
     * Merges one response's labels into the local store in two passes. The first pass compares
     * each server label with the local copy found by server id. The second pass walks allLabels to
     * find local deletions, labels the server no longer lists, and labels never uploaded. A null
     * array does nothing. A label whose parsing or lookup throws is skipped silently.
     */
    public static void syncLabels(Context ctx, JSONArray labelsJsonString,
                                List<Label> allLabels, boolean fullSync) {
        if (labelsJsonString != null) {
            List<Long> serverIdList = new ArrayList<Long>();
            ArrayList<Label> labelsListToSaveToClient = new ArrayList<Label>();
            ArrayList<Label> labelsListToUpdateOnClient = new ArrayList<Label>();
            ArrayList<Label> labelsListToDeleteOnClient = new ArrayList<Label>();
            ArrayList<Label> labelsListToUpdateOnServer = new ArrayList<Label>();
            ArrayList<Label> labelsListToDeleteOnBoth = new ArrayList<Label>();

            Gson gson = new Gson();
            int length = labelsJsonString.length();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject labelSettings = labelsJsonString.getJSONObject(i
                    );
                    Label label = gson.fromJson(labelSettings.toString(), Label.class);
                    // The JSON id is the server's id. It is copied to serverId, and for a known
                    // label it is replaced by the local id just below.
                    label.setServerId(label.getId());
                    Long serverId = label.getServerId();
                    serverIdList.add(serverId);
                    if (PiReminderApp.labelDao.existsByServerId(serverId)) {
                        Label existingSettings = PiReminderApp.labelDao.findByServerId(serverId);
                        label.setId(existingSettings.getId());
                        // A label already deleted locally is left alone here. The second pass
                        // queues it for deletion on both sides when allLabels contains it.
                        if(existingSettings.isDeleted()){
                            continue;
                        }
                        if(label.isDeleted()){
                            labelsListToDeleteOnClient.add(label);
                            continue;
                        }
                        else if (existingSettings.getLastUpdated() > label.getLastUpdated()) {
                            labelsListToUpdateOnServer.add(existingSettings);
                            continue;
                        } else if (existingSettings.getLastUpdated() < label.getLastUpdated()) {
                            labelsListToUpdateOnClient.add(label);
                        } else {
                            if (!existingSettings.toDebugString().equalsIgnoreCase(label
                                    .toDebugString())) {
                                labelsListToUpdateOnClient.add(label);
                            }
                        }
                    } else {
                        // A label new to this device is saved unless the server already marks it
                        // deleted.
                        if(!label.isDeleted()) {
                            labelsListToSaveToClient.add(label);
                        }
                    }

                } catch (Exception e) {
                    continue;
                }

            }
            // Client saves and updates are written now. The client-delete list keeps growing in
            // the second pass and is written after it.
            PiReminderApp.saveLabels(ctx, labelsListToSaveToClient, "SAVE_MULTI_CLIENT", true);
            PiReminderApp.saveLabels(ctx, labelsListToUpdateOnClient, "UPDATE_MULTI_CLIENT", true);
            ArrayList<Label> labelsListToSaveToServer = new ArrayList<Label>();
            // When called from syncLabelsFromServer without a full sync, this list is empty, so
            // this pass adds nothing.
            for (Label label : allLabels) {
                if(label.isDeleted()){
                    labelsListToDeleteOnBoth.add(label);
                    continue;
                }
                // A server id of null, -1 or 0 means the label has no copy on the server.
                if (label.getServerId() != null && label.getServerId() != -1 && label
                        .getServerId() != 0) {
                    if (!serverIdList.contains(label.getServerId())) {
                        // A label missing from the server's list is deleted locally on a full
                        // sync. Otherwise it is queued for a server update.
                        if (fullSync) {
                            labelsListToDeleteOnClient.add(label);
                        } else {
                            labelsListToUpdateOnServer.add(label);
                        }
                    }
                } else {
                    // Null and 0 are normalised to -1 before the server save.
                    label.setServerId(-1L);
                    labelsListToSaveToServer.add(label);
                }
            }
            PiReminderApp.saveLabels(ctx, labelsListToDeleteOnClient, "DELETE_MULTI_CLIENT", true);
            PiReminderApp.saveLabels(ctx, labelsListToSaveToServer, "SAVE_MULTI_SERVER", true);
            PiReminderApp.saveLabels(ctx, labelsListToDeleteOnBoth, "DELETE_MULTI_BOTH", true);
            // Server updates go one label at a time through saveLabelAction rather than as a
            // batch.
            for (Label label : labelsListToUpdateOnServer) {
                PiReminderApp.saveLabelAction(ctx, label, "UPDATE_SERVER");
            }
        }
    }
    /**
     * Merges the server's rules with the given local rules in two passes, like syncLabels. It adds
     * special handling for subscribed and copied rules, notification threads, and a permission
     * dialog for rules created by other users. Per-rule exceptions are swallowed and that rule is
     * skipped. The lists are written after the passes in this order: client saves, client updates,
     * permission dialogs, client deletes, server saves, deletes on both sides, then server
     * updates.
     */
    public static void syncRules(Context ctx, JSONArray rulesJsonString,
                                List<Rule> allRules, boolean fullSync, boolean sync) {
        if (rulesJsonString != null) {
            List<Long> serverIdList = new ArrayList<Long>();
            HashMap<String, ArrayList<Rule>> value = new HashMap<String, ArrayList<Rule>>();
            ArrayList<Rule> rulesListToSaveToClient = new ArrayList<Rule>();
            ArrayList<Rule> rulesListToUpdateOnClient = new ArrayList<Rule>();
            ArrayList<Rule> rulesListToDeleteOnClient = new ArrayList<Rule>();
            ArrayList<Rule> rulesListToUpdateOnServer = new ArrayList<Rule>();
            ArrayList<Long> rulesListToDeleteOnBoth = new ArrayList<Long>();

            Gson gson = new Gson();
            int length = rulesJsonString.length();
            boolean firstReminder = true;

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject ruleSettings = rulesJsonString.getJSONObject(i
                    );
                    boolean permission = false;
                    // permission defaults to false when the key is absent, which sends new rules
                    // from other creators to the permission dialog.
                    if(ruleSettings.has("permission")) {
                        permission = ruleSettings.getBoolean("permission");
                    }
                    Rule rule = gson.fromJson(ruleSettings.toString(), Rule.class);
                    EventBase event = rule.getEvent();
                    TaskBase task = rule.getTask();
                    // The rule, event and task each take their JSON id as their server id. For a
                    // known rule, their ids are then swapped for the local ones.
                    rule.setServerId(rule.getId());
                    event.setServerId(event.getId());
                    task.setServerId(task.getId());
                    Long serverId = rule.getServerId();
                    serverIdList.add(serverId);
                    Rule oldRule = PiReminderApp.ruleDao.findByServerId(serverId);
                    if (oldRule != null) {
                        rule.setId(oldRule.getId());
                        event.setId(oldRule.getEvent().getId());
                        task.setId(oldRule.getTask().getId());
                        // The local mute setting is kept over the server's value.
                        rule.setMute(oldRule.getMute());
                        if(oldRule.isDeleted()){
                            continue;
                        }
                        if(rule.isDeleted()){
                            rulesListToDeleteOnClient.add(rule);
                            continue;
                        }
                        else if (!rule.isSubscribed()) {
                            // Not subscribed: the newer lastUpdated decides which side wins.
                            if (oldRule.getLastUpdated() > rule.getLastUpdated()) {
                                // A copied rule is never pushed back to the server, but the
                                // counters below are still refreshed locally.
                                if (!rule.isCopied()) {
                                    rulesListToUpdateOnServer.add(oldRule);
                                }
                                //ignore conflict if only isSynced differs
                                if(oldRule.getSynced() == 0 && rule.getSynced()!=oldRule.getSynced()) {
                                    PiReminderApp.ruleDao.setSynced(oldRule.getId(), rule.getSynced());
                                }
                                // Comment and social counts take the server's values directly,
                                // without a full rule update.
                                if(rule.getCommentsCount()!=oldRule.getCommentsCount()){
                                    PiReminderApp.ruleDao.setCommentsCount(oldRule.getId(),rule.getCommentsCount());
                                }
                                if(rule.getSocialCount()!=oldRule.getSocialCount()){
                                    PiReminderApp.ruleDao.setSocialCount(oldRule.getId(),rule.getSocialCount());
                                }
                                continue;
                            } else if (oldRule.getLastUpdated() < rule.getLastUpdated()) {
                                // A newer server copy is applied only when its event has a value.
                                // Otherwise the server copy is ignored for this rule.
                                if (rule.getEvent().getValue() != null) {
                                    // Held in a final local so that the notification thread can
                                    // compare against the earlier synced value.
                                    final int oldSynced = oldRule.getSynced();
                                    //just updating command executed flag in client if already executed
                                    if(rule.isExecutedInBrowser() && oldRule.isExecuted()){
                                        rule.setSynced(6);
                                    }
                                    //supply old synced field to compare for alerts
                                    rulesListToUpdateOnClient.add(rule);
                                    try {
                                        final Context context = ctx;
                                        final Rule rule2 = rule;

                                        Calendar calendar = Calendar.getInstance();
                                        // Synced notifications cover events from ten hours ago
                                        // onward. With the time now 20:00 the cutoff is 10:00, so
                                        // an event at 09:00 gets no notification.
                                        calendar.add(Calendar.HOUR_OF_DAY,-10);
                                        long cal =  calendar.getTimeInMillis();
                                        if (oldRule.getSynced() < rule.getSynced() && (rule.getEvent()
                                                .getLongValue() >= cal)&& !rule.isIncoming()) {
                                            // The notification runs on its own thread, so the
                                            // merge loop does not wait for it.
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RuleUpdater.showSyncedNotification(context, rule2, oldSynced, null);
                                                }
                                            });
                                            thread.start();

                                        }
                                        if(oldRule.getCommentsCount() < rule.getCommentsCount()){
                                            //don't notify if dialogue is open
                                            Set<String> openEntities = CommentsActivity.openConversations;
                                            // The rule is already queued for update, so continue
                                            // only suppresses the comment notification.
                                            if(openEntities!=null && openEntities.contains("rule_" + rule.getServerId())){
                                                continue;
                                            }
                                            Comment comment = new Comment();
                                            comment.setEntityId(rule.getServerId());
                                            // Notifies the number of new comments. For example, a
                                            // server count of 7 against a local count of 4 gives
                                            // 3.
                                            final int count = rule.getCommentsCount() - oldRule.getCommentsCount();
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RuleUpdater.showRuleCommentsNotification(context, rule2, count, true);
                                                }
                                            });
                                            thread.start();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                //repeating events that already passed are taken from the server
                                if (rule.getEvent().getValue() != null && (rule.getEvent().canRepeat() &&
                                        rule.getEvent().getLongValue() <= System.currentTimeMillis())){
                                    rulesListToUpdateOnClient.add(rule);
                                    continue;
                                }
                                // Equal timestamps on a rule that is not due: only the synced
                                // value, when it is 0 locally, and the counters are copied from
                                // the server.
                                if (oldRule.getSynced() == 0 && rule.getSynced()!=oldRule.getSynced()) {
                                    PiReminderApp.ruleDao.setSynced(oldRule.getId(), rule.getSynced());
                                }
                                if(rule.getCommentsCount()!=oldRule.getCommentsCount()){
                                    PiReminderApp.ruleDao.setCommentsCount(oldRule.getId(),rule.getCommentsCount());
                                }
                                if(rule.getSocialCount()!=oldRule.getSocialCount()){
                                    PiReminderApp.ruleDao.setSocialCount(oldRule.getId(),rule.getSocialCount());
                                }
                            }
                        } else {
                            // Subscribed rules are never pushed to the server. A newer server copy
                            // replaces the local one; otherwise only the counters are refreshed.
                            if (oldRule.getLastUpdated() < rule.getLastUpdated()) {
                                rulesListToUpdateOnClient.add(rule);
                                continue;
                            }
                            if(rule.getCommentsCount()!=oldRule.getCommentsCount()){
                                PiReminderApp.ruleDao.setCommentsCount(oldRule.getId(),rule.getCommentsCount());
                            }
                            if(rule.getSocialCount()!=oldRule.getSocialCount()){
                                PiReminderApp.ruleDao.setSocialCount(oldRule.getId(),rule.getSocialCount());
                            }
                        }

                    } else {
                        // A rule deleted on the server and unknown here needs no action.
                        if(rule.isDeleted()){
                            continue;
                        }
                        // Without permission, rules created by another user are grouped by creator
                        // and held back from saving, for the permission dialog.
                        if (!permission && !rule.getUserBy().equalsIgnoreCase(PiReminderApp.currentUser.getEmail())) {
                            ArrayList<Rule> rulesForUser = new ArrayList<Rule>();
                            if (value.containsKey(rule.getUserBy())) {
                                rulesForUser = value.get(rule.getUserBy());
                            }
                            rulesForUser.add(rule);
                            value.put(rule.getUserBy(), rulesForUser);
                            continue;
                        }
                        rulesListToSaveToClient.add(rule);
                        // This condition also requires a creator other than the current user, so
                        // it holds only for rules that arrived with permission true. It notifies
                        // future reminders assigned to the current user that are not subscribed,
                        // copied or offline.
                        if (!rule.isSubscribed() && !rule.isCopied()
                                && !rule.isOfflineRule()&& (rule.getEvent().getLongValue()
                                >
                                Calendar.getInstance().getTimeInMillis()) && PiReminderApp
                                .currentUser.getEmail().equalsIgnoreCase(rule.getUserFor
                                        ()) && !PiReminderApp
                                .currentUser.getEmail().equalsIgnoreCase(rule.getUserBy())) {
                            final Context context = ctx;
                            final Rule rule1 = rule;
                            // Only the first notification started in this merge gets isFirst true.
                            final boolean isFirst = firstReminder;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RuleUpdater.showReminderNotification(
                                            context, rule1, isFirst);
                                }
                            });
                            thread.start();
                            firstReminder = false;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }

            }
            PiReminderApp.saveRules(ctx, rulesListToSaveToClient, "SAVE_MULTI_CLIENT", true);
            PiReminderApp.saveRules(ctx, rulesListToUpdateOnClient, "UPDATE_MULTI_CLIENT", true);
            // One dialog per creator, so rules from two creators start two activities. NEW_TASK is
            // required because the merge thread passes the application context, and MULTIPLE_TASK
            // lets each dialog open in its own task.
            if (value.size() > 0) {
                Iterator me = value.keySet().iterator();
                while (me.hasNext()) {
                    String key = (String) me.next();
                    ArrayList<Rule> rulesForUser = value.get(key);
                    Intent intent = new Intent(ctx, PermissionDialogActivity.class);
                    intent.putExtra("rules", rulesForUser);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    ctx.startActivity(intent);

                }
            }
            ArrayList<Rule> rulesListToSaveToServer = new ArrayList<Rule>();
            // In an incremental sync, allRules holds only the filtered rules from
            // RulesSyncRunnable, so only those are checked against the server's list.
            for (Rule rule : allRules) {
                // Drafts are left out of this pass entirely.
                if(rule.isDraft()){
                    continue;
                }
                if (rule.isDeleted()) {
                    // Only the server id is queued for deletion on both sides.
                    rulesListToDeleteOnBoth.add(rule.getServerId());
                } else {
                    if (rule.getServerId() != null && rule.getServerId() != -1 && rule.getServerId() != 0) {
                        if (!serverIdList.contains(rule.getServerId())) {
                            if (fullSync) {
                                rulesListToDeleteOnClient.add(rule);
                            } else {
                              // server did not get client created reminders
                              if (!rule.isSubscribed()) {
                                   rulesListToUpdateOnServer.add(rule);
                              }
                            }
                        }
                    } else {
                        // The event and task are reloaded by id before upload, so the server save
                        // receives the versions currently stored.
                        rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
                        rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
                        rule.setServerId(-1L);
                        rulesListToSaveToServer.add(rule);
                    }
                }
            }
            // Rules deleted on the server, and rules missing from a full-sync response, are
            // removed one by one.
            for (Rule rule : rulesListToDeleteOnClient) {
                PiReminderApp.deleteRule(ctx, rule);
            }
            PiReminderApp.saveRules(ctx, rulesListToSaveToServer, "SAVE_MULTI_SERVER", true);
            PiReminderApp.saveRules(ctx, rulesListToDeleteOnBoth, "DELETE_MULTI_BOTH", true);
            for (Rule rule : rulesListToUpdateOnServer) {
                // The event and task are reloaded for each server update, as for new uploads.
                rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
                rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
            }
            PiReminderApp.saveRules(ctx, rulesListToUpdateOnServer, "UPDATE_MULTI_SERVER", true);
        }
    }
    ;

    /**
     * Requests the server's labels only when there is a context and a network, the user is logged
     * in, offline mode is off, and no label sync is active. A successful response is merged on its
     * own thread through syncLabels. labelsSyncing follows the same pattern as the rules guard:
     * set here, cleared on failure, by onFinish when no merge started, and by the merge thread's
     * finally block.
     */
    public static void syncLabelsFromServer(final Context context, boolean alarm, final boolean fullSync) {
        if (context == null || !PiReminderApp.isNetworkAvailable(
                context)
                || !PiReminderApp.isLoggedIn()
                || PiReminderApp.isOfflineMode() || SyncManager.labelsSyncing) {

            return;
        }

        labelsSyncing = true;

        // Any earlier label request is cancelled before the new handle is stored.
        if (labelsRequest != null) {
            labelsRequest.cancel(true);
        }

        labelsRequest = PiReminderApp.session.getLabels(new ApiResponseHandler() {
            private boolean mergeStarted = false;

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                setLabelsSyncing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
                                  JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                setLabelsSyncing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                setLabelsSyncing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject serverResponse) {
                if (!PiReminderApp.isLoggedIn()
                        || PiReminderApp.isOfflineMode()) {
                    setLabelsSyncing(false);
                    ;
                    return;
                }
                try {
                    boolean error = serverResponse.getBoolean("error");
                    if (error) {
                        // A server-reported error leaves the flag for onFinish to clear, since no
                        // merge was started.
                        return;
                    }
                    final JSONArray labels = serverResponse.getJSONArray("labels");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //load all labels if full sync
                                ArrayList<Label> allLabels = new ArrayList<Label>();
                                // Only a full sync loads the local labels. Otherwise syncLabels
                                // receives an empty list and its local pass adds nothing.
                                if(fullSync){
                                    allLabels = PiReminderApp.labelDao.getLabels(true);
                                }
                                SyncManager.syncLabels(context.getApplicationContext(), labels, allLabels, fullSync);
                            } catch (Exception e) {

                                AppLog.error("syncLabelRunning", e.getMessage());

                            } finally {
                                setLabelsSyncing(false);
                            }
                        }
                    });
                    // Set before the thread starts, so onFinish cannot clear the flag while the
                    // merge runs.
                    mergeStarted = true;
                    thread.start();
                } catch (JSONException je) {
                    setLabelsSyncing(false);
                    AppLog.error("syncLabelRunning", "" + je);
                } catch (Exception e) {
                    setLabelsSyncing(false);
                    AppLog.error("syncLabelRunning", "" + e);
                }
            }

            @Override
            public void onFinish() {
                // Once the merge thread has started, it clears the flag itself when it ends.
                if (!mergeStarted) {
                    setLabelsSyncing(false);
                }
                super.onFinish();
            }

        }, context);
    }

    /**
     * Subscriptions are included only while they are not yet marked synced, and never in a full
     * sync. Also refreshes the shortcut notification from its preference.
     */
    public static void syncAll(Context ctx, boolean manual, boolean fullSync){
        boolean sync = !AppPrefs.isSubscriptionsSynced(ctx);
        if(fullSync) sync = false;
        SyncManager.syncRulesFromServer(ctx, manual, fullSync, sync);
        LinkUtils.setShortcutNotificationShown(ctx, AppPrefs.isNotifShortcutEnabled(ctx));
    }

    /**
     * Starts a rules request unless a guard fails or throttling applies. The response is handled
     * by RulesSyncCallback.
     */
    public static void syncRulesFromServer(final Context context, boolean manual, final boolean fullSync, final boolean sync) {
        if (context == null || !PiReminderApp.isNetworkAvailable(
                context)
                || !PiReminderApp.isLoggedIn()
                || PiReminderApp.isOfflineMode() || SyncManager.rulesSyncing) {
            // In offline mode, alarms are still rescheduled even though no request is made.
            if (context != null && PiReminderApp.isOfflineMode()){
                PiReminderApp.scheduleAlarms(context,15);
            }

            return;
        }
        long lastSync = AppPrefs.getSyncLastUpdated(context);
        if (!manual) {
            //skip if the last sync is newer than the configured sync frequency (minutes)
            if (lastSync != -1 && lastSync > (Calendar.getInstance().getTimeInMillis()
                    - AppPrefs.getSyncFrequency(context) * 60L * 1000L)) {
                return;
            }
        }else if(fullSync&&lastSync!= -1&&lastSync > (Calendar.getInstance().getTimeInMillis() - 60 * 1000 )){

            return;
        }

        // Set before the request is issued, so a second call made in the meantime returns at the
        // guard.
        rulesSyncing = true;

        if (rulesRequest != null) {
            rulesRequest.cancel(true);
        }
        // A full sync asks for everything with -1. An incremental sync asks for changes since the
        // last sync.
        long lastUpdated = -1;
        if(!fullSync){
            lastUpdated = lastSync;
        }
        long subsLastUpdated = AppPrefs.getSyncSubsLastUpdated(context);
        // Captured before the request is sent. The runnable stores it as the new last sync time
        // after merging.
        long syncStart = System.currentTimeMillis();
        // The callback receives lastSync even for a full sync, but the runnable uses it only in
        // its incremental query.
        ApiResponseHandler rulesResponseHandler = new RulesSyncCallback(fullSync, sync, lastSync, context, syncStart);
        rulesRequest = PiReminderApp.session.getRules(lastUpdated, sync,subsLastUpdated,rulesResponseHandler, context);
    }

    static void setLabelsSyncing(final boolean flag) {
        labelsSyncing = flag;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Re-registers provider sync for every app account at the current frequency. addPeriodicSync
     * with the same account, authority and extras updates the existing period rather than adding a
     * second sync.
     */
    public static void refreshAccountSync(Context context) {
        List<Account> accountList = getAppAccounts(context);
        for (Account account : accountList){
            configureProviderSync(context, account);
        }
    }
}
