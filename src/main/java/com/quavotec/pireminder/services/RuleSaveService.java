/*
 * Runs rule create, update, sync and delete requests as queued background work and writes each
 * result to the local DAOs, to the server, or to both. Callers queue an intent through
 * enqueueWork. onHandleWork checks the action against actionFilter, then passes a single Rule to
 * handleRuleAction or a List to handleMultiRuleAction. Those methods call the local helpers and
 * the server helpers. Server calls are asynchronous: their ApiResponseHandler callbacks later
 * write server ids and lastUpdated back into the DAOs. Nearly every path reports its outcome to
 * the rest of the app with a broadcast. pendingRequest holds the handle of the latest request and
 * decides what onStopCurrentWork returns.
 */
package com.quavotec.pireminder.services;

import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.RuleUpdater;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.loopj.android.http.RequestHandle;
import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;
import share.ShareHelper;

/**
 * Helper service for saving rules on client and server.
 */
public class RuleSaveService extends JobIntentService {

    /**
     * Used as the tag for AppLog calls and as the prefix of the BROADCAST_SENDER extra, so
     * receivers can tell which method sent a refresh.
     */
    private static final String logTag = RuleSaveService.class.getCanonicalName();

    /**
     * Each server method overwrites this with the handle of the request it just started. After a
     * batch of calls it refers only to the last one, and onStopCurrentWork looks at nothing else.
     */
    RequestHandle pendingRequest;
    /**
     * The complete set of action strings that onHandleWork accepts. An intent whose action is not
     * listed here is dropped before any dispatch, with no broadcast.
     */
    private static IntentFilter actionFilter = new IntentFilter();

    static {
        // A new action needs an entry here and a branch in handleRuleAction or
        // handleMultiRuleAction. Without the entry onHandleWork discards the intent; without the
        // branch the intent only refreshes the shortcut notification.
        actionFilter.addAction("SAVE_CLIENT");
        actionFilter.addAction("SAVE_MULTI_CLIENT");
        actionFilter.addAction("UPDATE_CLIENT");
        actionFilter.addAction("UPDATE_MULTI_CLIENT");
        actionFilter.addAction("DELETE_CLIENT");
        actionFilter.addAction("DELETE_MULTI_CLIENT");
        actionFilter.addAction("SAVE_SERVER");
        actionFilter.addAction("SAVE_MULTI_SERVER");
        actionFilter.addAction("UPDATE_SERVER");
        actionFilter.addAction("UPDATE_MULTI_SERVER");
        actionFilter.addAction("UPDATE_SYNCED_SERVER");
        actionFilter.addAction("UPDATE_SYNCED_CLIENT");
        actionFilter.addAction("UPDATE_SYNCED_BOTH");
        actionFilter.addAction("DELETE_SERVER");
        actionFilter.addAction("SAVE_BOTH");
        actionFilter.addAction("SAVE_MULTI_BOTH");
        actionFilter.addAction("UPDATE_BOTH");
        actionFilter.addAction("DELETE_BOTH");
        actionFilter.addAction("DELETE_MULTI_BOTH");
        actionFilter.addAction("DELETE_MULTI_SERVER");
        actionFilter.addAction("BLOCK_MULTI_SERVER");
    }

    // speaks the save result when requested
    TextToSpeech tts;

    /**
     * Static, so code outside the service can apply a sync-flag change to the local store with any
     * Context. It returns whether the DAO reported a change; UPDATE_SYNCED_BOTH uses that result
     * to decide whether to tell the server.
     */
    public static boolean applyRuleSync(Rule rule, boolean overrideSource, Context context) {
        // overrideSource receives the caller's force flag (the intent's fromUI extra) and is
        // passed unchanged to the DAO.
        boolean updated = PiReminderApp.ruleDao.setRuleSynced(rule.getId(), rule.getSynced(), overrideSource);

        String message = "Rule Sync Updated";

        // Timestamps and alarms are touched only when the DAO reports a change. A finished task
        // has its alarm cancelled; an open task may have its alarm rescheduled.
        if (updated) {
            PiReminderApp.ruleDao.setLastUpdated(rule.getId(), rule.getLastUpdated());
            if (rule.isTaskDone()) {
                PiReminderApp.cancelAlarm(context, rule);
            } else {
                // An alarm is scheduled only for a rule that has not yet executed and whose event
                // time is not in the past. Example: an event one minute after now is scheduled; an
                // event one millisecond before now is left alone.
                if (!rule.isExecuted() && rule.getEvent().getLongValue() >= System.currentTimeMillis()) {
                    PiReminderApp.scheduleAlarm(context, rule);
                }
            }//if task is pending
        }//if successful
        // This broadcast goes out whether or not the DAO changed anything. It always carries
        // error=false and the same message, so receivers should read the return value rather than
        // the extras.
        Intent broadcast = PiReminderApp.newAppIntent();
        broadcast.setAction("RULE_CHANGED_CLIENT");
        broadcast.putExtra("error", false);
        broadcast.putExtra("id", rule.getId());
        broadcast.putExtra("message", message);
        context.sendBroadcast(broadcast);
        return updated;
    }//method

    /**
     * Starts this service to perform action with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Every intent for this service is queued under the same job id. JobIntentService hands
        // the intents to onHandleWork one at a time on its worker thread, but the server replies
        // arrive later and asynchronously.
        enqueueWork(context, RuleSaveService.class, 92, intent);
    }

    public RuleSaveService() {
        super();
    }

    /**
     * Sends a single rule to the server. On success it writes the server-generated ids for the
     * event, the task and the rule, plus lastUpdated, onto the local rows, keyed by local ids. On
     * an error reply, a malformed reply or a transport failure it resets the rule's server id to
     * null. notify decides whether any broadcast is sent.
     */
    private void saveRuleToServer(final Rule rule, final boolean notify, final boolean inviteMissingUser, final boolean forceUpdate) {
        // The request runs asynchronously, so onHandleWork may return before any of these
        // callbacks run. The callbacks use the captured rule object, so its local ids must already
        // be set by that time.
        pendingRequest = PiReminderApp.session.saveRule(rule, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String message = response.getString("message");
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ADDED_SERVER");
                    // The server's own error flag decides the branch. Because getBoolean throws
                    // when the key is absent, a reply without "error" ends up in the JSONException
                    // catch.
                    if (!response.getBoolean("error")) {
                        Long ruleId = response.getLong("id");
                        Long eventId = response.getLong("event_id");
                        Long taskId = response.getLong("task_id");
                        //Update server generated Ids
                        PiReminderApp.eventDao.setEventServerId(rule.getEvent().getId(), eventId);
                        PiReminderApp.taskDao.setTaskServerId(rule.getTask().getId(), taskId);

                        PiReminderApp.ruleDao.updateServerId(rule.getId(), ruleId);
                        // getLong throws when lastUpdated is absent. The rule's server id set just
                        // above is then reset to null in the catch, and no broadcast is sent.
                        Long lastUpdated = response.getLong("lastUpdated");
                        PiReminderApp.ruleDao.setLastUpdated(rule.getId(), lastUpdated);
                        //pass forceUpdate
                        broadcast.putExtra("share", forceUpdate);
                        broadcast.putExtra("error", false);

                        // An email invite goes out only when the caller asked for it, the reply
                        // has a userExists key, and that key is false. A reply without the key
                        // sends nothing.
                        if (inviteMissingUser && response.has("userExists") && !response.getBoolean("userExists")) {
                            ShareHelper.shareRuleByEmail(RuleSaveService.this, rule);
                        }//if shared user doesnt exist
                    } else {
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", message);
                        // On an error reply the server id is cleared, so that existsByServerId no
                        // longer finds this rule under a server id.
                        PiReminderApp.ruleDao.updateServerId(rule.getId(), null);
                    }//if request successful
                    // The local id is attached in both branches. The broadcast itself is sent only
                    // when notify is true.
                    broadcast.putExtra("id", rule.getId());
                    if (notify)
                        sendBroadcast(broadcast);
                } catch (JSONException e) {
                    PiReminderApp.ruleDao.updateServerId(rule.getId(), null);
                }
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // The base handler runs first. The server id is then cleared before the broadcast
                // is built, so it stays cleared even if building the broadcast throws.
                super.onFailure(statusCode, headers, responseString, throwable);
                PiReminderApp.ruleDao.updateServerId(rule.getId(), null);
                try {
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ADDED_SERVER");
                    broadcast.putExtra("id", rule.getId());
                    broadcast.putExtra("error", true);
                    // The raw response text becomes the message. It may be null when the request
                    // failed without a body.
                    broadcast.putExtra("message", responseString);
                    if (notify)
                        sendBroadcast(broadcast);
                } catch (Exception e) {
                }
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                PiReminderApp.ruleDao.updateServerId(rule.getId(), null);
                try {
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ADDED_SERVER");
                    broadcast.putExtra("id", rule.getId());
                    broadcast.putExtra("error", true);
                    // A message from the error JSON is used only when that object exists and has a
                    // message key; otherwise a fixed fallback text is shown.
                    broadcast.putExtra("message", errorResponse != null && errorResponse.has("message")
                            ? errorResponse.getString("message") : "Error :(");
                    if (notify)
                        sendBroadcast(broadcast);
                } catch (JSONException e) {
                }
            }//method
        }, this);
    }//method

    /**
     * Writes a single rule to the local store, then reports it. It saves the event and the task
     * only when their server ids are not already known locally, inserts the rule, and stores the
     * referenced users. It may then schedule an alarm, show a toast, speak the message and update
     * the app index. It does nothing when no user is signed in.
     */
    private void saveRuleToClient(final Rule rule, boolean showRuleAddedUi, boolean speakMessage) {
        if (PiReminderApp.currentUser == null)
            return;

        // The event is saved only when no local event already has this server id. Rules that share
        // an event from the server therefore keep a single local event row.
        if (!PiReminderApp.eventDao.existsOnServer(rule.getEvent().getServerId())) {
            if (rule.getEvent().getValue() == null)
                return;
            try {
                // The event value must parse as a long. For example "12345" passes, while
                // "tomorrow" is logged and ends the method before the task or the rule is stored.
                Long.parseLong(rule.getEvent().getValue().toString());
            } catch (NumberFormatException e) {
                AppLog.error(logTag, "updateRuleToClient " + e.getMessage());
                return;
            }
            // The event value is converted before saving, so the stored value is the converted
            // one.
            rule.getEvent().updateEventValueBasedOnNoTZValue();
            PiReminderApp.eventDao.saveEvent(rule.getEvent());
        }

        // The task is inserted under the same rule as the event: only when its server id is not
        // already stored.
        if (!PiReminderApp.taskDao.existsOnServer(rule.getTask().getServerId()))
            PiReminderApp.taskDao.insertTask(rule.getTask());

        // A missing or zero server id is normalized to -1 on the rule object itself, so
        // existsByServerId below gets a non-null key and later code sees -1.
        if (rule.getServerId() == null || rule.getServerId() == 0)
            rule.setServerId(-1l);

        // The rule is inserted when no row has its server id, or when the rule has no local id
        // yet. Example: a rule with server id 7 and no local id is inserted even if a row with
        // server id 7 exists.
        if (!PiReminderApp.ruleDao.existsByServerId(rule.getServerId()) || rule.getId() == null)
            PiReminderApp.ruleDao.insertRule(rule);

        // A creator or recipient user is stored locally only if it has a positive server id, no
        // contact id (less than 1), and is not already stored. This keeps a contact-backed user
        // from being duplicated.
        if (rule.getUserByObj(this) != null && rule.getUserByObj(this).getServerId() > 0 &&
                rule.getUserByObj(this).getContactId() < 1 && !PiReminderApp.userDao.userExists(rule.getUserBy()))
            PiReminderApp.userDao.addUser(rule.getUserByObj(this));
        if (rule.getUserForObj(this) != null && rule.getUserForObj(this).getServerId() > 0 &&
                rule.getUserForObj(this).getContactId() < 1 && !PiReminderApp.userDao.userExists(rule.getUserFor()))
            PiReminderApp.userDao.addUser(rule.getUserForObj(this));

        // The broadcast carries this default text. The localized text chosen below is used only
        // for the toast and for speech.
        String message = "Reminder Added";
        Intent broadcast = PiReminderApp.newAppIntent();
        broadcast.setAction("RULE_ADDED_CLIENT");
        broadcast.putExtra("error", false);
        broadcast.putExtra("id", rule.getId());
        broadcast.putExtra("message", message);

        if (showRuleAddedUi)
            sendBroadcast(broadcast);

        // An alarm is scheduled only when the rule is for the signed-in user, compared by email
        // without case. For anyone else only the message text is chosen.
        if (PiReminderApp.currentUser.getEmail() != null &&
                PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserFor())) {
            PiReminderApp.scheduleAlarm(this, rule);
            if (showRuleAddedUi) {
                message = getResources().getString(R.string.text_reminder_added_for,
                        rule.getEvent().getValueString(this));
            } else {
                // With the UI off, a rule for oneself gets an empty message, so speech (if
                // requested) is given empty text.
                message = "";
            }
        } else {
            message = getResources().getString(R.string.text_reminder_added_for,
                    rule.getUserForObj(this) != null ? rule.getUserForObj(this).getFirstName() : rule.getUserFor());
        }

        //Show only for future dates
        if (showRuleAddedUi && (rule.getEvent().getLongValue() > System.currentTimeMillis())) {
            // The text is copied into a final local so the Runnable can read it. The toast appears
            // only when the event time is strictly later than now.
            final String toastText = message;
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RuleSaveService.this, toastText,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (speakMessage) {
            final String text = message;
            // The one-element array lets the init listener reach the engine built by this same
            // constructor call. engine[0] is assigned only after the constructor returns, which is
            // why onInit checks for null.
            final TextToSpeech[] engine = new TextToSpeech[1];
            engine[0] = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    // If onInit runs before the assignment, speaker is null and nothing is spoken
                    // or shut down.
                    final TextToSpeech speaker = engine[0];
                    if (status != TextToSpeech.ERROR && speaker != null) {
                        speaker.setLanguage(Locale.getDefault());
                        // The engine is shut down after the utterance finishes or fails, when
                        // speak returns ERROR, or when init fails. So each save that speaks
                        // releases the engine it created.
                        speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                speaker.shutdown();
                            }

                            @Override
                            public void onError(String utteranceId) {
                                speaker.shutdown();
                            }
                        });
                        // Progress callbacks are delivered only for utterances that have an id.
                        // Before Lollipop the id has to go through the params map instead of the
                        // fourth argument.
                        String utteranceId = "rule_save";
                        int result;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // QUEUE_FLUSH drops anything this engine had queued; each engine here
                            // speaks one message.
                            result = speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                        } else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                            result = speaker.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                        }//else
                        // When speak itself fails, no progress callback comes, so the engine is
                        // released here.
                        if (result == TextToSpeech.ERROR)
                            speaker.shutdown();
                    } else if (speaker != null) {
                        speaker.shutdown();
                    }//if
                }//method

            });//TTS Field init
            // Holds the engine of the most recent spoken save; each later spoken save replaces the
            // reference.
            tts = engine[0];
        }

        // The rule's app-index entry is updated after every save that gets past the early returns,
        // with or without the UI.
        FirebaseAppIndex.getInstance(this).update(LinkUtils.createRuleLink(this, rule));
    }//method

    /**
     * Sends a batch of rules in one request. Reply entries are matched to rules by position:
     * data[j] updates rules.get(j). Example: for [A, B], A takes the ids from data[0] and B from
     * data[1]. An empty list returns at once, with no request and no broadcast.
     */
    private void saveRulesToServer(List<Rule> rules, boolean notify) {
        if (rules.size() == 0)
            return;

        // pendingRequest now refers to this batch request, replacing any earlier handle.
        pendingRequest = PiReminderApp.session.saveRules(rules, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // i is never advanced in the try block, so the catch loop always starts at 0 and
                // covers every rule in the list.
                int i = 0;
                try {
                    String message = response.getString("message");
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ACTION_REFRESH");
                    broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                    if (!response.getBoolean("error")) {
                        // Each entry must carry event_id, task_id, rule_id and lastUpdated. A
                        // missing key throws and moves to the catch, even after earlier entries
                        // were written.
                        JSONArray data = response.getJSONArray("data");
                        for (int j = 0; j < data.length(); j++) {
                            Rule rule = rules.get(j);
                            PiReminderApp.eventDao.setEventServerId(rule.getEvent().getId(), data.getJSONObject(j).getLong("event_id"));
                            PiReminderApp.taskDao.setTaskServerId(rule.getTask().getId(), data.getJSONObject(j).getLong("task_id"));

                            PiReminderApp.ruleDao.updateServerId(rule.getId(), data.getJSONObject(j).getLong("rule_id"));
                            Long lastUpdated = data.getJSONObject(j).getLong("lastUpdated");
                            PiReminderApp.ruleDao.setLastUpdated(rule.getId(), lastUpdated);
                        }//for all rules

                        // This is a single broadcast for the whole batch; it has no per-rule ids.
                        broadcast.putExtra("error", false);
                    } else {
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", message);
                    }//else
                    // With notify false the local ids are still written, but nothing is broadcast.
                    if (notify)
                        sendBroadcast(broadcast);
                } catch (JSONException e) {
                    //On a malformed response roll back the server ids of all rules
                    for (; i < rules.size(); i++) {
                        PiReminderApp.ruleDao.updateServerId(rules.get(i).getId(), null);
                    }//for all rules
                }
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Every rule in the batch has its server id cleared, because one request covered
                // all of them.
                for (int i = 0; i < rules.size(); i++) {
                    PiReminderApp.ruleDao.updateServerId(rules.get(i).getId(), null);
                }//for all rules
                if (notify) {
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ACTION_REFRESH");
                    broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                    broadcast.putExtra("error", true);
                    broadcast.putExtra("message", responseString);
                    sendBroadcast(broadcast);
                }//if notify
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The server ids are cleared before the broadcast is built, so they stay cleared
                // even if reading the error JSON throws.
                for (int i = 0; i < rules.size(); i++) {
                    PiReminderApp.ruleDao.updateServerId(rules.get(i).getId(), null);
                }//for
                try {
                    if (notify) {
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_ACTION_REFRESH");
                        broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", errorResponse != null && errorResponse.has("message")
                                ? errorResponse.getString("message") : "Error :(");
                        sendBroadcast(broadcast);
                    }
                } catch (JSONException e) {
                }
            }//method
        }, this);
    }//method

    /**
     * Pushes a single edited rule to the server. Social-subscribed or copied rules are skipped
     * with no request and no broadcast. Unlike the save path, the broadcasts here are not gated by
     * any notify flag.
     */
    private void updateRuleToServer(final Rule rule, final boolean shareRule,
                                    final boolean inviteSharingContacts, final boolean forceUpdate) {
        if (!rule.isSocialSubscribed() && !rule.isCopied()) {
            pendingRequest = PiReminderApp.session.updateRule(rule, inviteSharingContacts, forceUpdate, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                    try {
                        String message = response.getString("message");
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_CHANGED_SERVER");
                        broadcast.putExtra("id", rule.getId());
                        if (!response.getBoolean("error")) {
                            // The device clock is used only when the reply has no lastUpdated key.
                            Long lastUpdated = Calendar.getInstance().getTimeInMillis();
                            if (response.has("lastUpdated"))
                                lastUpdated = response.getLong("lastUpdated");
                            PiReminderApp.ruleDao.setLastUpdated(rule.getId(), lastUpdated);
                            // The share extra echoes the shareRule argument, so receivers can
                            // start sharing after a successful update.
                            broadcast.putExtra("share", shareRule);
                            broadcast.putExtra("error", false);
                        } else {
                            broadcast.putExtra("error", true);
                            broadcast.putExtra("message", message);
                        }
                        // Sent for both the success branch and the server-error branch; a
                        // JSONException skips it.
                        sendBroadcast(broadcast);
                    } catch (JSONException e) {
                    }
                }//method

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // The transport-failure broadcasts carry no id extra, only the error flag and
                    // a message.
                    try {
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_CHANGED_SERVER");
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", responseString);
                        sendBroadcast(broadcast);
                    } catch (Exception e) {
                    }
                }//method

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    try {
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_CHANGED_SERVER");
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message",
                                errorResponse != null && errorResponse.has("message")
                                        ? errorResponse.getString("message") : "Error :(");
                        sendBroadcast(broadcast);
                    } catch (JSONException e) {
                    }
                }//method
            }, this);
        }
    }//method

    private void updateRulesOnServer(List<Rule> rules, final boolean notify) {
        // Each rule's local id is overwritten with its server id before sending. The caller's Rule
        // objects are changed, and the reply is then applied by server id rather than by local id.
        for (int i = 0; i < rules.size(); i++) {
            //The server identifies the rules by their server id
            Rule r = rules.get(i);
            r.setId(r.getServerId());
        }
        pendingRequest = PiReminderApp.session.updateRules(rules, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    String message = response.getString("message");
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ACTION_REFRESH");
                    // The sender tag reads saveRulesToServer here too, so receivers cannot tell a
                    // batch update from a batch save by this extra.
                    broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                    if (!response.getBoolean("error")) {
                        JSONArray data = response.getJSONArray("data");
                        for (int j = 0; j < data.length(); j++) {
                            // Reply entries match rules by position, and only entries whose own
                            // error flag is false get a lastUpdated. A failed entry leaves its
                            // rule untouched.
                            if (!data.getJSONObject(j).getBoolean("error")) {
                                Rule rule = rules.get(j);
                                Long lastUpdated = data.getJSONObject(j).getLong("lastUpdated");
                                // Stored by server id because the local id on the object was
                                // replaced above.
                                PiReminderApp.ruleDao.setLastUpdatedForServerId(rule.getServerId(), lastUpdated);
                            }//success
                        }//for all rules
                        broadcast.putExtra("error", false);
                    } else {
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", message);
                    }//else
                    if (notify)
                        sendBroadcast(broadcast);
                } catch (JSONException e) {
                }
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (notify) {
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_ACTION_REFRESH");
                    broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                    broadcast.putExtra("error", true);
                    broadcast.putExtra("message", responseString);
                    sendBroadcast(broadcast);
                }//if
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    if (notify) {
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_ACTION_REFRESH");
                        broadcast.putExtra("BROADCAST_SENDER", logTag + " saveRulesToServer");
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("message", errorResponse != null && errorResponse.has("message")
                                ? errorResponse.getString("message") : "Error :(");
                        sendBroadcast(broadcast);
                    }
                } catch (JSONException e) {
                }//catch
            }//method
        }, this);
    }//method

    /**
     * Removes a single rule and its event and task from the local store. It cancels the alarm and
     * notification only when the rule is for the signed-in user, optionally broadcasts, and
     * removes the app-index entry. It reads currentUser's email directly, so a signed-in user is
     * assumed.
     */
    private void deleteRuleLocal(Rule rule, boolean showRuleRemovedUi) {
        // A missing event or task id skips that delete; the rule row is still removed by its local
        // id.
        if (rule.getEvent().getId() != null)
            PiReminderApp.eventDao.deleteById(rule.getEvent().getId());
        if (rule.getTask().getId() != null)
            PiReminderApp.taskDao.deleteById(rule.getTask().getId());
        PiReminderApp.ruleDao.deleteById(rule.getId());
        if (PiReminderApp.currentUser.getEmail() != null &&
                PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserFor())) {
            PiReminderApp.cancelAlarm(this, rule);
            // The notification id is the local rule id narrowed to int; for example, rule 5 clears
            // notification 5.
            RuleUpdater.cancelNotification(this, rule.getId().intValue());
        }
        if (showRuleRemovedUi) {
            Intent broadcast = PiReminderApp.newAppIntent();
            broadcast.setAction("RULE_DELETED_CLIENT");
            broadcast.putExtra("error", false);
            // The whole Rule is attached, so receivers get the deleted data and not just its id.
            broadcast.putExtra("rule", rule);
            broadcast.putExtra("id", rule.getId());
            sendBroadcast(broadcast);
        }
        // The app-index entry is removed even when the alarm branch is skipped.
        FirebaseAppIndex.getInstance(this).remove(LinkUtils.getRuleLink(rule));
    }//method

    /**
     * Deletes a rule on the server only if it has a server id of at least 1. Otherwise it deletes
     * locally when deleteLocal is set, and does nothing otherwise. When the server call is made,
     * local removal waits for a successful reply.
     */
    private void deleteRuleFromServer(final Rule rule, final boolean deleteLocal, final boolean shouldNotify) {
        if (rule.getServerId() != null && rule.getServerId() >= 1) {
            // shouldNotify receives the caller's force flag and is passed to the session, not used
            // to gate the broadcasts below.
            pendingRequest = PiReminderApp.session.deleteRule(rule.getServerId(), shouldNotify, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String message = response.getString("message");
                        if (!response.getBoolean("error")) {
                            Intent broadcast = PiReminderApp.newAppIntent();
                            broadcast.setAction("RULE_DELETED_SERVER");
                            broadcast.putExtra("error", false);
                            broadcast.putExtra("id", rule.getId());
                            broadcast.putExtra("message", message);
                            sendBroadcast(broadcast);
                            // The server broadcast is sent before the local delete, which then
                            // sends its own RULE_DELETED_CLIENT broadcast.
                            if (deleteLocal)
                                deleteRuleLocal(rule, true);
                        } else {
                            Intent broadcast = PiReminderApp.newAppIntent();
                            broadcast.setAction("RULE_DELETED_SERVER");
                            broadcast.putExtra("error", true);
                            broadcast.putExtra("id", rule.getId());
                            // An error reply reports a fixed text and leaves the local rule in
                            // place, even when deleteLocal was requested.
                            broadcast.putExtra("message", "Delete Failed :(");
                            sendBroadcast(broadcast);
                        }//else
                    } catch (JSONException e) {
                    }
                }//method

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_DELETED_SERVER");
                    broadcast.putExtra("error", true);
                    broadcast.putExtra("id", rule.getId());
                    broadcast.putExtra("message", responseString);
                    sendBroadcast(broadcast);
                }//method

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Intent broadcast = PiReminderApp.newAppIntent();
                    broadcast.setAction("RULE_DELETED_SERVER");
                    broadcast.putExtra("error", true);
                    broadcast.putExtra("id", rule.getId());
                    // optString is used, so a message key holding a non-string value still yields
                    // text without throwing.
                    broadcast.putExtra("message", errorResponse != null && errorResponse.has("message")
                            ? errorResponse.optString("message") : "Delete failed :(");
                    sendBroadcast(broadcast);
                }//method
            }, this);
        } else if (deleteLocal) {
            deleteRuleLocal(rule, true);
        }
    }//method

    /**
     * Takes server ids, not local ids. It looks up each local rule, cancels the alarm where the
     * rule is for the signed-in user, and deletes events, tasks and rules in three bulk DAO calls.
     * Null, non-positive or unknown ids are skipped.
     */
    private void deleteRuleIdsFromClient(ArrayList<Long> ruleIds) {
        // The arrays are sized to the input, and only found rules fill slots from the front.
        // Example: for [7, null, 9] where 9 is unknown, eventIds holds the event of rule 7
        // followed by two zeros.
        long[] eventIds = new long[ruleIds.size()];
        long[] taskIds = new long[ruleIds.size()];
        long[] ruleServerIds = new long[ruleIds.size()];
        ArrayList<Long> localRuleIds = new ArrayList<>();
        int index = 0;
        for (Long id : ruleIds) {
            if (id != null && id > 0) {
                Rule rule = PiReminderApp.ruleDao.findByServerId(id);
                if (rule == null)
                    continue;
                eventIds[index] = rule.getEvent().getId();
                // A rule without a task (or task id) contributes 0 to the task array.
                taskIds[index] = rule.getTask() != null && rule.getTask().getId() != null
                        ? rule.getTask().getId() : 0;
                // The rule delete is keyed by server id, while the broadcast below lists local
                // ids.
                ruleServerIds[index] = id;
                localRuleIds.add(rule.getId());
                index++;

                // Alarms are cancelled one rule at a time inside the loop, before the bulk deletes
                // run.
                if (PiReminderApp.currentUser.getEmail() != null &&
                        PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserFor()))
                    PiReminderApp.cancelAlarm(this, rule);
            }
        }//for deleted rules

        PiReminderApp.eventDao.deleteEventsByIds(eventIds);
        PiReminderApp.taskDao.deleteTasksByIds(taskIds);
        PiReminderApp.ruleDao.deleteRulesByIds(ruleServerIds);

        Intent broadcast = PiReminderApp.newAppIntent();
        broadcast.setAction("RULE_MULTI_DELETED_CLIENT");
        broadcast.putExtra("BROADCAST_SENDER", logTag + " deleteRulesFromClient");
        broadcast.putExtra("error", false);
        // ids holds local ids, and only for rules that were found.
        broadcast.putExtra("ids", localRuleIds);
        sendBroadcast(broadcast);
    }//method

    /**
     * Deletes a list of Rule objects one by one through deleteRuleLocal, with its per-rule
     * broadcast turned off. A single refresh broadcast follows when shouldNotify is true.
     */
    private void deleteRulesFromClient(List<Rule> rules, boolean shouldNotify) {
        for (Rule rule : rules)
            deleteRuleLocal(rule, false);

        if (shouldNotify) {
            String message = "Rules Deleted";
            Intent broadcast = PiReminderApp.newAppIntent();
            broadcast.setAction("RULE_ACTION_REFRESH");
            broadcast.putExtra("BROADCAST_SENDER", logTag + " deleteRulesFromClient");
            broadcast.putExtra("error", false);
            broadcast.putExtra("message", message);
            sendBroadcast(broadcast);
        }
    }//method

    /**
     * Deletes or blocks rules on the server by server id. Every id is unboxed into a long array,
     * so a null element throws before any request is made. On success, deleteLocal decides whether
     * the local rows go too.
     */
    private void deleteRuleIdsFromServer(final ArrayList<Long> ruleIds, final boolean notify,
                                         final boolean deleteLocal, final boolean deleteGlobal) {
        final long[] ids = new long[ruleIds.size()];
        for (int i = 0; i < ruleIds.size(); i++)
            ids[i] = ruleIds.get(i);

        // deleteGlobal is passed through to the session. BLOCK_MULTI_SERVER sends false; the two
        // delete actions send true.
        pendingRequest = PiReminderApp.session.deleteRules(ids, deleteGlobal, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    String message = response.getString("message");
                    if (!response.getBoolean("error")) {
                        // With deleteLocal set, the client-side delete broadcasts
                        // RULE_MULTI_DELETED_CLIENT, and no server broadcast is sent for this
                        // success.
                        if (deleteLocal) {
                            deleteRuleIdsFromClient(ruleIds);
                        } else {

                            Intent broadcast = PiReminderApp.newAppIntent();
                            broadcast.setAction("RULE_MULTI_DELETED_SERVER");
                            broadcast.putExtra("BROADCAST_SENDER", logTag + " deleteRulesFromServer");
                            broadcast.putExtra("error", false);
                            // ids here is the long array of server ids, not an ArrayList.
                            broadcast.putExtra("ids", ids);
                            broadcast.putExtra("message", message);
                            sendBroadcast(broadcast);
                        }//remote
                    } else {
                        Intent broadcast = PiReminderApp.newAppIntent();
                        broadcast.setAction("RULE_MULTI_DELETED_SERVER");
                        broadcast.putExtra("BROADCAST_SENDER", logTag + " deleteRulesFromServer");
                        broadcast.putExtra("error", true);
                        broadcast.putExtra("ids", ids);
                        broadcast.putExtra("message", "Delete Failed :(");
                        sendBroadcast(broadcast);
                    }//else
                } catch (JSONException e) {
                    //no-op
                }//catch
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The raw response is logged before the fixed failure text is broadcast; the
                // broadcast does not carry the raw text.
                AppLog.error(logTag, "resp: " + responseString);
                Intent broadcast = PiReminderApp.newAppIntent();
                broadcast.setAction("RULE_MULTI_DELETED_SERVER");
                broadcast.putExtra("error", true);
                broadcast.putExtra("ids", ids);
                broadcast.putExtra("message", "Delete Failed :(");
                sendBroadcast(broadcast);
            }//method

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppLog.error(logTag, "resp: error status:" + statusCode);
                Intent broadcast = PiReminderApp.newAppIntent();
                broadcast.setAction("RULE_MULTI_DELETED_SERVER");
                broadcast.putExtra("error", true);
                broadcast.putExtra("ids", ids);
                broadcast.putExtra("message", errorResponse != null && errorResponse.has("message")
                        ? errorResponse.optString("message") : "Delete failed :(");
                sendBroadcast(broadcast);
            }//method
        }, this);
    }//method

    /**
     * Package-private access to the tag; the sync handler uses it for logging.
     */
    static String getLogTag() {
        return logTag;
    }

    /**
     * Writes an edited rule to the local store. Event and task are each inserted when their server
     * id is null, -1 or 0, and updated otherwise. The rule row is inserted or updated, a change
     * broadcast is optional, and the alarm is rescheduled for the signed-in user's own rules.
     */
    private void updateRuleLocal(Rule rule, final boolean showRuleUpdatedUi) {
        if (rule.getEvent() != null && rule.getEvent().getValue() != null) {
            try {
                Long.parseLong(rule.getEvent().getValue().toString());
            } catch (NumberFormatException e) {
                AppLog.error(logTag, "updateRuleToClient " + e.getMessage());
                return;
            }
            // As in saveRuleToClient, an event value that does not parse as a long stops the
            // method before anything is written. The value is converted before it is saved.
            rule.getEvent().updateEventValueBasedOnNoTZValue();
            if (rule.getEvent().getServerId() == null || rule.getEvent().getServerId() == -1 ||
                    rule.getEvent().getServerId() == 0)
                PiReminderApp.eventDao.saveEvent(rule.getEvent());
            else
                PiReminderApp.eventDao.updateEvent(rule.getEvent());
        }
        // A task is written only when it has a value; otherwise its stored row is left alone.
        if (rule.getTask() != null && rule.getTask().getValue() != null) {
            if (rule.getTask().getServerId() == null || rule.getTask().getServerId() == -1 ||
                    rule.getTask().getServerId() == 0)
                PiReminderApp.taskDao.insertTask(rule.getTask());
            else
                PiReminderApp.taskDao.updateTask(rule.getTask());
        }
        // Insert when the server id is missing, -1, or not found locally; update when it is found
        // and nonzero. Example: server id 0 with no stored row is inserted, while server id 0 that
        // is found falls through both branches and is not written.
        if (rule.getServerId() == null || rule.getServerId() == -1 || !PiReminderApp.ruleDao.existsByServerId(rule.getServerId()))
            PiReminderApp.ruleDao.insertRule(rule);
        else if (rule.getServerId() != null && rule.getServerId() != -1 && rule.getServerId() != 0)
            PiReminderApp.ruleDao.updateRule(rule);

        String message = "Rule Updated";
        if (showRuleUpdatedUi) {
            Intent broadcast = PiReminderApp.newAppIntent();
            broadcast.setAction("RULE_CHANGED_CLIENT");
            broadcast.putExtra("error", false);
            broadcast.putExtra("id", rule.getId());
            broadcast.putExtra("message", message);
            sendBroadcast(broadcast);
        }

        // Here currentUser is null-checked, so a signed-out state skips scheduling instead of
        // failing.
        if (PiReminderApp.currentUser != null && PiReminderApp.currentUser.getEmail() != null &&
                PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserFor()))
            PiReminderApp.scheduleAlarm(this, rule);
        FirebaseAppIndex.getInstance(this).update(LinkUtils.createRuleLink(this, rule));
    }//method

    /**
     * Dispatches an action on a single rule. A rule without a task is first given a placeholder
     * AlarmTask, because the save and delete helpers dereference getTask() without checks.
     */
    private void handleRuleAction(String action, Rule rule, boolean notify, boolean force, boolean inviteUsers, boolean speak, boolean snoozed) {
        if (rule.getTask() == null) {
            TaskBase noOpTask = new AlarmTask();
            noOpTask.setName("a");
            rule.setTask(noOpTask);
        }
        if ("SAVE_SERVER".equals(action)) {
            // This path always passes notify=true; the intent's BROADCAST extra is not used for
            // single saves.
            saveRuleToServer(rule, true, force, inviteUsers);
        } else if ("SAVE_CLIENT".equals(action)) {
            // Rules that are already stored, or duplicate calendar and birthday syncs, are skipped
            // with no broadcast.
            if (!isRuleAlreadySynced(rule))
                saveRuleToClient(rule, true, speak);
        } else if ("SAVE_BOTH".equals(action)) {
            if (!isRuleAlreadySynced(rule)) {
                // The client save runs first, so the rule has its local row and id before the
                // server callback writes ids against it. Both saves are skipped for an
                // already-synced rule.
                saveRuleToClient(rule, true, speak);
                saveRuleToServer(rule, true, force, inviteUsers);
            }
        } else if ("DELETE_CLIENT".equals(action)) {
            deleteRuleLocal(rule, true);
        } else if ("DELETE_SERVER".equals(action)) {
            // The server copy is deleted but the local row is kept. The force flag becomes the
            // session's shouldNotify argument.
            deleteRuleFromServer(rule, false, force);
        } else if ("DELETE_BOTH".equals(action)) {
            deleteRuleFromServer(rule, true, force);
        } else if ("UPDATE_SERVER".equals(action)) {
            updateRuleToServer(rule, inviteUsers, force, snoozed);
        } else if ("UPDATE_SYNCED_SERVER".equals(action)) {
            syncRuleFromServer(rule, force);
        } else if ("UPDATE_SYNCED_CLIENT".equals(action)) {
            applyRuleSync(rule, force, this);
        } else if ("UPDATE_SYNCED_BOTH".equals(action)) {
            // The server is told about the sync flag only when the local store actually changed.
            if (applyRuleSync(rule, force, this)) {
                syncRuleFromServer(rule, force);
            }
        } else if ("UPDATE_CLIENT".equals(action)) {
            updateRuleLocal(rule, true);
        } else if ("UPDATE_BOTH".equals(action)) {
            updateRuleLocal(rule, true);
            // The local write happens first, then the server update; the server reply only adjusts
            // lastUpdated.
            updateRuleToServer(rule, inviteUsers, force, snoozed);
        }//if
        // Runs after every action, including an action that matched no branch.
        LinkUtils.setShortcutNotificationShown(this, AppPrefs.isNotifShortcutEnabled(this));
    }

    /**
     * Dispatches an action on a list of rules. The list is cast per action: the delete and block
     * actions take server ids (Longs), while the save and update actions take Rule objects. A
     * mismatched element type fails at the cast or on first use.
     */
    private void handleMultiRuleAction(String action, Object rules, boolean notify, boolean force, boolean speak) {
        if ("DELETE_MULTI_BOTH".equals(action)) {
            // The three id-based actions differ only in the flags: DELETE_MULTI_BOTH deletes
            // locally and globally, DELETE_MULTI_SERVER only globally, and BLOCK_MULTI_SERVER
            // neither.
            deleteRuleIdsFromServer((ArrayList<Long>) rules, notify, true, true);
        } else if ("DELETE_MULTI_SERVER".equals(action)) {
            deleteRuleIdsFromServer((ArrayList<Long>) rules, notify, false, true);
        } else if ("BLOCK_MULTI_SERVER".equals(action)) {
            deleteRuleIdsFromServer((ArrayList<Long>) rules, notify, false, false);
        } else if ("DELETE_MULTI_CLIENT".equals(action)) {
            List list = (List) rules;
            // The element type of the first item decides between deleting by server ids and
            // deleting Rule objects. An empty list does nothing and broadcasts nothing.
            if (!list.isEmpty()) {
                if (list.get(0) instanceof Long)
                    deleteRuleIdsFromClient((ArrayList<Long>) rules);
                else
                    deleteRulesFromClient(list, notify);
            }
        } else if ("SAVE_MULTI_SERVER".equals(action)) {
            saveRulesToServer((List<Rule>) rules, notify);
        } else if ("SAVE_MULTI_BOTH".equals(action)) {
            List<Rule> ruleList = (List<Rule>) rules;
            //Rules already present locally are not sent to the server
            List<Rule> ignoreSet = new ArrayList<>();
            // Refreshes start at index 10, then the rate becomes 30. Example: with 70 rules,
            // refreshes fire at i = 10, 30 and 60, plus the final one after the loop.
            int refreshRate = 10;
            for (int i = 0; i < ruleList.size(); i++) {
                Rule r = ruleList.get(i);
                // Rules that are already stored are collected rather than saved again; these are
                // then kept out of the server batch.
                if (!isRuleAlreadySynced(r))
                    saveRuleToClient(r, false, speak);
                else
                    ignoreSet.add(r);

                if (notify && i > 0 && i % refreshRate == 0) {
                    Intent nr = PiReminderApp.newAppIntent();
                    nr.setAction("RULE_ACTION_REFRESH");
                    nr.putExtra("BROADCAST_SENDER", logTag + " " + action);
                    nr.putExtra("error", false);
                    nr.putExtra("message", "Reminders Added");
                    sendBroadcast(nr);
                    refreshRate = 30;
                }
            }//for all rules
            // removeAll changes the caller's list and removes every element equal to an ignored
            // rule.
            if (ignoreSet.size() > 0)
                ruleList.removeAll(ignoreSet);

            // If every rule was ignored, the list is empty and saveRulesToServer returns without a
            // request.
            saveRulesToServer(ruleList, notify);
            // This final refresh reports success as soon as the local saves finish, before the
            // server replies.
            if (notify) {
                Intent nr = PiReminderApp.newAppIntent();
                nr.setAction("RULE_ACTION_REFRESH");
                nr.putExtra("BROADCAST_SENDER", logTag + " " + action);
                nr.putExtra("error", false);
                nr.putExtra("message", "Reminders Added");
                sendBroadcast(nr);
            }//if notify
        } else if ("SAVE_MULTI_CLIENT".equals(action)) {
            // Same local loop and refresh cadence as SAVE_MULTI_BOTH, but stored rules are simply
            // skipped and nothing goes to the server.
            List<Rule> saveList = (List<Rule>) rules;
            int refreshRate = 10;
            for (int i = 0; i < saveList.size(); i++) {
                Rule r = saveList.get(i);
                if (!isRuleAlreadySynced(r))
                    saveRuleToClient(r, false, speak);

                if (notify && i > 0 && i % refreshRate == 0) {
                    Intent nr = PiReminderApp.newAppIntent();
                    nr.setAction("RULE_ACTION_REFRESH");
                    nr.putExtra("BROADCAST_SENDER", logTag + " " + action);
                    nr.putExtra("error", false);
                    nr.putExtra("message", "Reminders Added");
                    sendBroadcast(nr);
                    refreshRate = 30;
                }
            }//for all rules

            if (notify) {
                Intent nr = PiReminderApp.newAppIntent();
                nr.setAction("RULE_ACTION_REFRESH");
                nr.putExtra("BROADCAST_SENDER", logTag + " " + action);
                nr.putExtra("error", false);
                nr.putExtra("message", "Reminders Added");
                sendBroadcast(nr);
            }//if notify
        } else if ("UPDATE_MULTI_SERVER".equals(action)) {
            // updateRulesOnServer overwrites each rule's local id with its server id, so these
            // Rule objects should not be reused for local writes.
            updateRulesOnServer((List<Rule>) rules, notify);
        } else if ("UPDATE_MULTI_CLIENT".equals(action)) {
            List updateList = (List) rules;
            for (int i = 0; i < updateList.size(); i++) {
                Rule r = (Rule) updateList.get(i);
                // Each rule is written without its own broadcast; one refresh follows the loop
                // when notify is true.
                updateRuleLocal(r, false);
            }//for all rules

            if (notify) {
                Intent nr = PiReminderApp.newAppIntent();
                nr.setAction("RULE_ACTION_REFRESH");
                nr.putExtra("BROADCAST_SENDER", logTag + " " + action);
                nr.putExtra("error", false);
                nr.putExtra("message", "Reminders Updated");
                sendBroadcast(nr);
            }//if notify
        }//if
        LinkUtils.setShortcutNotificationShown(this, AppPrefs.isNotifShortcutEnabled(this));
    }//method

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents that arrive while no user is logged in are dropped without a broadcast.
        if (!PiReminderApp.isLoggedIn() || intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Either a single Rule or a List, as a Serializable extra. Its runtime type picks the
        // handler below.
        final Object rule = intent.getSerializableExtra("rule");
        final boolean shareRule = intent.getBooleanExtra("share", false);
        // fromUI becomes the force argument of both handlers.
        final boolean createdFromUI = intent.getBooleanExtra("fromUI", false);
        final boolean speakResult = intent.getBooleanExtra("UTTER_RESULT", false);
        // The BROADCAST extra defaults to true and becomes the notify flag; callers must set it to
        // false to silence refreshes.
        final boolean logInScreen = intent.getBooleanExtra("BROADCAST", true);
        final boolean snoozed = intent.getBooleanExtra("SNOOZED", false);
        // An action outside actionFilter, or a missing rule extra, ends the work silently.
        if (!actionFilter.matchAction(action) || rule == null) {
            return;
        }//if invlid action return
        // The choice depends only on whether the extra is a List. A single-rule action paired with
        // a List matches no branch in the multi handler.
        if (rule instanceof List) {
            // Batches run on the worker thread so their many DAO calls stay off the main looper and
            // the job stays active until the batch is handled.
            handleMultiRuleAction(action, rule, logInScreen, createdFromUI, speakResult);
        } else {
            // Single-rule work also runs on the worker thread; saveRuleToClient posts its Toast to
            // the main looper.
            handleRuleAction(action, (Rule) rule, logInScreen, createdFromUI, shareRule, speakResult, snoozed);
        }
    }//method

    /**
     * Sends a rule's sync flag to the server only for a rule that is not social-subscribed or
     * copied and that has a server id greater than -1, so 0 is included. It stores the returned
     * lastUpdated and sends no broadcast. Only onSuccess is overridden, so failures get the base
     * handler's behavior.
     */
    private void syncRuleFromServer(final Rule rule, final boolean forceUpdate) {
        if (!rule.isSocialSubscribed() && !rule.isCopied() && rule.getServerId() != null && rule.getServerId() > -1) {
            pendingRequest = PiReminderApp.session.updateRuleSyncStatus(rule.getServerId(), rule.getSynced(), forceUpdate,
                    new ApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (!response.getBoolean("error") && response.has("lastUpdated"))
                                    PiReminderApp.ruleDao.setLastUpdated(rule.getId(), response.getLong("lastUpdated"));
                            } catch (JSONException e) {
                                // A malformed reply is logged with its exception; the local
                                // timestamp stays as it was.
                                AppLog.errorWithThrowable(getLogTag(), "JSONError update sync", e);
                            }
                        }//method

                    }, this);
        }//rule not synced yet
    }//method

    /**
     * Returns true when the rule is already stored, so a save would duplicate it. That is the case
     * for a rule from either of the two fixed sync accounts whose name, creator and event time
     * match an existing rule, or for a rule whose positive server id is found locally.
     */
    private boolean isRuleAlreadySynced(final Rule rule) {
        try {
            if ((rule.getUserBy().equals("calendar_sync@pireminder.com") ||
                    rule.getUserBy().equals("birthday_reminders@pireminder.com")) &&
                    PiReminderApp.ruleDao.isDuplicateSyncRule(rule.getName(), rule.getUserBy(),
                            rule.getEvent().getLongValue())) {
                return true;
            }//duplicate calendar

            // A server id of -1 or 0 never counts as synced, so rules that were saved only locally
            // can be saved again.
            if (rule.getServerId() != null && rule.getServerId() > 0 && PiReminderApp.ruleDao.existsByServerId(rule.getServerId()))
                return true;

        } catch (Exception e) {
            // Any exception, such as a null creator, is logged and the rule is treated as not
            // synced, so it will be saved.
            AppLog.error(logTag, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean onStopCurrentWork() {
        // JobIntentService reschedules the stopped work when this returns true. That happens when
        // no request was recorded or when the last one is still running; it returns false only
        // after the most recent request has finished.
        return pendingRequest == null || !pendingRequest.isFinished();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }//method

    @Override
    public void sendBroadcast(Intent intent) {
        // Every broadcast in this service passes through this override to the Context
        // implementation.
        super.sendBroadcast(intent);
    }
}//outer class
