/*
 * Fetches the user's subscribed rules from the server session and imports the new ones. execute
 * returns at once, and results arrive later in the response handler. Rules the server marks as
 * permitted are saved as one batch. The others are grouped by sending user, and one permission
 * dialog is opened per sender. A RULE_ACTION_REFRESH broadcast reports request failures, server
 * errors, or an empty batch, with an error flag and a message.
 */
package app.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.PermissionDialogActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;

public class SubscribedRulesFetcher implements ImportProvider {

    /**
     * Created lazily by getInstance on first use and shared afterwards.
     */
    private static SubscribedRulesFetcher instance = null;

    public static SubscribedRulesFetcher getInstance() {
        if ( instance == null ) { instance = new SubscribedRulesFetcher(); }
        return instance;
    }

    @Override
    public int execute(final Context context, Subscription userTo, boolean overrideAll) {
        PiReminderApp.session.getSubscribedRules(new ApiResponseHandler() {

            // Rules with permission granted, saved as one batch. This list belongs to the handler,
            // so each execute call starts empty.
            ArrayList<Rule> rules = new ArrayList<>();

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads send the same error broadcast, so listeners cannot tell
                // which path failed.
                super.onFailure(statusCode, headers, responseString, throwable);
                Intent rulesRefreshIntent;
                rulesRefreshIntent = new Intent();
                rulesRefreshIntent.setAction("RULE_ACTION_REFRESH");
                rulesRefreshIntent.putExtra("BROADCAST_SENDER", TAG + " fetchAndSaveSubscribedRules");
                rulesRefreshIntent.putExtra("error", true);
                rulesRefreshIntent.putExtra("message", "Error while fetching subscribed reminders");
                context.sendBroadcast(rulesRefreshIntent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                super.onFailure(statusCode, headers, throwable, errorObject);
                Intent rulesRefreshIntent;
                rulesRefreshIntent = new Intent();
                rulesRefreshIntent.setAction("RULE_ACTION_REFRESH");
                rulesRefreshIntent.putExtra("BROADCAST_SENDER", TAG + " fetchAndSaveSubscribedRules");
                rulesRefreshIntent.putExtra("error", true);
                rulesRefreshIntent.putExtra("message", "Error while fetching subscribed reminders");
                context.sendBroadcast(rulesRefreshIntent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    // An "error" value of false means the "rules" array can be imported. Otherwise
                    // the server's message is shown.
                    if ( !jsonObject.getBoolean("error") ) {
                        Map<String, ArrayList<Rule>> permissionsMap = new HashMap<>();
                        // The rules are parsed twice: Gson builds the Rule objects, and the raw
                        // JSON array is read by the same index for the permission flag. This
                        // relies on both parses keeping the same order.
                        List<Rule> fetchedRules = new Gson().fromJson(jsonObject.getJSONArray("rules").toString(), new TypeToken<List<Rule>>(){}.getType());
                        for ( int i=0; i<fetchedRules.size(); i++ ) {
                            JSONObject jObject = jsonObject.getJSONArray("rules").getJSONObject(i);
                            // A missing permission key counts as not granted, which sends the rule
                            // to the dialog path.
                            boolean hasPermission = jObject.has("permission") ? jObject.getBoolean("permission") : false;
                            Rule rule = fetchedRules.get(i);

                            // When the payload has an id but no server id, the ids of the rule,
                            // event and task are copied into their server ids. This lets the
                            // duplicate check below find them.
                            if (rule.getId() != null && rule.getServerId() == null) { rule.setServerId(rule.getId()); rule.getEvent().setServerId(rule.getEvent().getId()); rule.getTask().setServerId(rule.getTask().getId()); }
                            // Adds the sending user locally if unknown, so saved rules can refer
                            // to that user.
                            if (!PiReminderApp.userDao.userExists(rule.getUserBy()) && rule.getUserByObj(context) != null) { PiReminderApp.userDao.addUser(rule.getUserByObj(context)); }
                            // Rules already stored under the same server id are skipped, so
                            // repeated fetches add nothing twice.
                            if (!PiReminderApp.ruleDao.existsByServerId(rule.getServerId())) {
                                rule.setUserFor(PiReminderApp.currentUser.getEmail());
                                if (hasPermission) {
                                    rules.add(rule);
                                } else {
                                    // Groups rules by sender. For example, two rules from user A
                                    // and one from user B give {A:[r1,r2], B:[r3]}, which opens
                                    // two dialogs.
                                    ArrayList<Rule> pRules = new ArrayList<>();
                                    if (permissionsMap.containsKey(rule.getUserBy())) {
                                        pRules = permissionsMap.get(rule.getUserBy());
                                    }
                                    pRules.add(rule);
                                    permissionsMap.put(rule.getUserBy(), pRules);
                                }
                            }
                        } // show all rules where permission has been granted
                        // When every new rule needs permission, "No subscribed reminders" is still
                        // broadcast before the dialogs open.
                        if ( rules.size() > 0 ) {
                            PiReminderApp.saveRules(context, rules, "SAVE_MULTI_CLIENT", true);
                        } else {
                            Intent rulesRefreshIntent;
                            rulesRefreshIntent = new Intent();
                            rulesRefreshIntent.setAction("RULE_ACTION_REFRESH");
                            rulesRefreshIntent.putExtra("BROADCAST_SENDER", TAG + " fetchAndSaveSubscribedRules");
                            rulesRefreshIntent.putExtra("error", false);
                            rulesRefreshIntent.putExtra("message", "No subscribed reminders");
                            context.sendBroadcast(rulesRefreshIntent);
                        } // else no rules to show, inform user

                        // Handling permissions for rules
                        if ( permissionsMap.size() > 0 ) {
                            for ( String fromUserEmail : permissionsMap.keySet() ) {
                                ArrayList<Rule> pRules = permissionsMap.get(fromUserEmail);
                                Intent intent = new Intent(context, PermissionDialogActivity.class);
                                intent.putExtra("rules", pRules);
                                // NEW_TASK is required to start an activity from a non-activity
                                // context. Together with MULTIPLE_TASK it opens a separate dialog
                                // task for each sender.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        String errorMessage = jsonObject.getString("message");
                        // Shows the server's own message to the user. The broadcast then carries
                        // the generic error text.
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        Intent rulesRefreshIntent;
                        rulesRefreshIntent = new Intent();
                        rulesRefreshIntent.setAction("RULE_ACTION_REFRESH");
                        rulesRefreshIntent.putExtra("BROADCAST_SENDER", TAG + " fetchAndSaveSubscribedRules");
                        rulesRefreshIntent.putExtra("error", true);
                        rulesRefreshIntent.putExtra("message", "Error while fetching subscribed reminders");
                        context.sendBroadcast(rulesRefreshIntent);
                    }
                } catch (JSONException e) {}
            }
        }, context);
        // Zero is returned regardless of how the request ends.
        return 0;
    }

    @Override
    public Subscription getSubscription(Context context) {
        // No subscription descriptor is offered for this provider.
        return null;
    }

    @Override
    public boolean hasPermission(Activity activity) {
        // No runtime permissions are needed, so requestPermissionIfNeeded never asks.
        return true;
    }

    @Override
    public boolean requestPermissionIfNeeded(Activity activity) {
        // Returning false signals that no permission request was started.
        return false;
    }

    /**
     * Gives package code access to the tag used in broadcast sender extras.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Appended into the BROADCAST_SENDER extra, for example "SubscribedRulesFetcher
     * fetchAndSaveSubscribedRules".
     */
    private static final String TAG = "SubscribedRulesFetcher";
}
