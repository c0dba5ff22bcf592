package app.api;

import app.support.StringUtils;

import android.content.Context;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r8.c_2;
import r8.l_2;
import r8.s_2;
import r8.t_2;
import s9.e_2;

// Offline backend: most calls answer the callback locally instead of contacting the server.
public class ApiHandler implements BackendService {
    /**
     * Builds the fixed body shared by every permission-style method. Changing a key here changes
     * the answer of all of them at once.
     */
    private void sendSuccessResponse(l_2 callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Success");
            result.put("error", true);
            result.put("permission", true);
        } catch (JSONException ex) {
        }

        // The callback runs synchronously, before the calling method returns. Listeners must
        // therefore be ready before any method here is called.
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
    }

    @Override
    public void cancelAllRequests() {
        // This only reaches requests routed through ApiClient: logoutUser, fetchStatistics,
        // uploadAttachment, fetchSettings and shareRule. Every other call has already finished by
        // the time it returns, so there is nothing left to cancel.
        ApiClient.cancelAllRequests();
    }

    @Override
    public void cancelRequests(Context context) {
        ApiClient.cancelRequests(context);
    }

    @Override
    public s_2 checkRulePermission(final Long user, final l_2 callback, final Context context) {
        // The request is not sent. The callback gets the shared body from sendSuccessResponse, and
        // the return value is null.
        sendSuccessResponse(callback);
        // Most methods return null here. Only the ApiClient-backed methods hand back a real value,
        // so callers that keep the return value must allow for null.
        return null;
    }

    @Override
    public s_2 fetchUserByEmail(final String email, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchRules(final l_2 callback, final Context context) {
        // An empty JSONObject is passed, with no message or error key. Readers must treat absent
        // keys as their default, because has() is false for every key.
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchRule(final Long id, final l_2 callback, final Context context) {
        // The success body has no data key, so the rule must come from local storage instead.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 updateUserRules(final User user, final List rules, l_2 callback, Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchLabelsFor(final String to, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Users Found");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * An empty body is returned, so callers see no message or error key.
     */
    @Override
    public s_2 sendFeedback(final Map<String, String> feedback, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The preference is not stored here. The callback gets an empty body.
     */
    @Override
    public s_2 updateUserPreferences(final User user, final String key, final String value, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 setCommentsRead(final Long id, final boolean isRead, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder deleted successfully");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The field map is not read, and the response is empty.
     */
    @Override
    public s_2 updateComment(final Long id, final Map<String, String> fields, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * This behaves exactly like scheduleNotification. Both answer success without scheduling
     * anything.
     */
    @Override
    public s_2 sendNotification(final long user, final String name, final long duration, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    @Override
    public s_2 updateRulePermissions(final Long ruleId, final List labels, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 grantUserPermission(final User user, final String to, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 checkPermission(final String id, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 saveUserLabels(final User user, final List labels, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Removed Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    @Override
    public s_2 sendEvent(final String name, final HashMap<String, Object> event, final String ruleId,
                                final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 registerUser(final String name, final String email, final String phone, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Error occurred!!!");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The body is empty, so no label is ever reported as found.
     */
    @Override
    public s_2 findLabel(final String name, final String eventName, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchAccount(final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Permissions");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchPermissions(final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 setUserPassword(final User user, final String cpp, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Groups");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK,
                new e_2[]{}, result);
        return null;
    }

    /**
     * The labels are not read. Every call answers success whatever the list holds, including an
     * empty or null list.
     */
    @Override
    public s_2 syncLabels(final List<Label> labels, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    /**
     * The body is empty. A caller checking a token or an error key finds neither.
     */
    @Override
    public s_2 authenticateUser(final User user, final String to, final String cc, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 logoutUser(final User user, final l_2 callback, final Context context) {
        t_2 params = new t_2();
        params.o("email", user.getEmail());
        // Both the query and the path read from user, so a null user throws NullPointerException
        // before any request is made.
        return ApiClient.get("/users/" + user.getServerId(), params, callback, context);
    }

    @Override
    public s_2 mergeUsers(final User fromUser, final User toUser, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 transferUser(final User user, final User to, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Removed Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 updateRule(final Rule rule, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 updateSubscription(final Subscription subscription, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No offline access allowed");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 updateLabel(final Label label, final l_2 callback, final Context context) {
        // The label's own id is echoed back. lastUpdated is stamped with the current wall-clock
        // time, not the label's stored value.
        JSONObject result = new JSONObject();
        try {
            result.put("id", label.getId());
            result.put("lastUpdated", System.currentTimeMillis());
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The data array has one entry per rule, in input order. Each entry carries only lastUpdated,
     * and an empty list gives an empty array. A null list throws NullPointerException in the loop,
     * which the JSONException catch does not stop.
     */
    @Override
    public s_2 updateRules(final List<Rule> rules, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            JSONArray data = new JSONArray();
            for (Rule rule : rules) {
                JSONObject obj = new JSONObject();
                // The time is read on every pass, so entries in one batch can differ by a few
                // milliseconds.
                obj.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
                data.put(obj);
            }
            result.put("data", data);
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The body is empty for every id.
     */
    @Override
    public s_2 fetchRuleDetails(final Long id, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * Both rule.getEvent() and rule.getTask() are dereferenced without a check. A rule missing
     * either throws NullPointerException before the callback runs.
     */
    @Override
    public s_2 setRuleEnabled(final Rule rule, final boolean local, final boolean isEnabled, final l_2 callback, final Context context) {
        t_2 params = new t_2();
        params.n("id", rule.getServerId());
        params.o("name", rule.getName());
        params.o("user_by", rule.getUserBy());
        params.o("user_for", rule.getUserFor());

        //Put event
        params.n("event_id", rule.getEvent().getServerId());
        params.o("event_name", rule.getEvent().getName());
        params.o("event_type", rule.getEvent().getType());
        params.n("event_value", rule.getEvent().getValue());
        if (rule.getEvent().getCustomAttributes() != null) {
            // event_attrs is added only when custom attributes exist, and then as a single JSON
            // string produced by Gson.
            params.o("event_attrs", new Gson().toJson(rule.getEvent().getCustomAttributes()));
        }

        //Put task
        params.n("task_id", rule.getTask().getServerId());
        params.o("task_name", rule.getTask().getName());
        params.o("task_type", rule.getTask().getType());
        params.n("task_value", rule.getTask().getValue());

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder updated successfully");
            result.put("error", false);
            // The rule's existing lastUpdated is echoed back instead of a new timestamp, so this
            // call does not advance the rule's version.
            result.put("lastUpdated", rule.getLastUpdated());
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 setRulePermission(final Long ruleId, final int serverId, final boolean isEnabled, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    /**
     * The profile fields are not read or echoed back, so the caller keeps its own values.
     */
    @Override
    public s_2 updateProfile(final User user, final String name, final String email, final String phone, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The arguments are not read. The body is the same plain success object used by
     * sendNotification.
     */
    @Override
    public s_2 scheduleNotification(final long user, final String name, final long duration, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    /**
     * Each entry pairs the rule's local id with its event and task ids, in input order, plus a
     * fresh timestamp. A rule with a null event or task throws NullPointerException, and nothing
     * for the batch reaches the callback.
     */
    @Override
    public s_2 deleteRules(final List<Rule> rules, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            JSONArray data = new JSONArray();
            for (Rule rule : rules) {
                JSONObject obj = new JSONObject();
                obj.put("event_id", rule.getEvent().getId());
                obj.put("task_id", rule.getTask().getId());
                obj.put("rule_id", rule.getId());
                obj.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
                data.put(obj);
            }
            result.put("data", data);
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 setRuleAccess(final long ruleId, final boolean isEnabled, final long lastUpdated, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 revokeUserPermission(final User user, final String cpp, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    /**
     * The event and task must be non-null, because both are dereferenced while the parameters are
     * built and again for the result.
     */
    @Override
    public s_2 createRule(final Rule rule, final l_2 callback, final Context context) {
        t_2 params = new t_2();
        params.o("name", rule.getName());
        params.o("user_by", rule.getUserBy());
        params.o("user_for", rule.getUserFor());

        //Put event
        params.o("event_name", rule.getEvent().getName());
        params.o("event_type", rule.getEvent().getType());
        params.n("event_value", rule.getEvent().getValue());
        if (rule.getEvent().getCustomAttributes() != null) {
            params.o("event_attrs", new Gson().toJson(rule.getEvent().getCustomAttributes()));
        }

        //Put task
        params.o("task_name", rule.getTask().getName());
        params.o("task_type", rule.getTask().getType());
        params.n("task_value", rule.getTask().getValue());

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            // The ids returned are the rule's local ones. A caller that stores them as server ids
            // gets back the same values it already had.
            result.put("id", rule.getId());
            result.put("event_id", rule.getEvent().getId());
            result.put("task_id", rule.getTask().getId());
            // A fresh timestamp is used here, unlike setRuleEnabled, which echoes the rule's
            // stored value.
            result.put("lastUpdated", System.currentTimeMillis());
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * An empty body is returned, with no profile fields to read.
     */
    @Override
    public s_2 fetchProfile(final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 deleteLabel(final Label label, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
            // The label's stored lastUpdated is echoed back unchanged.
            result.put("lastUpdated", label.getLastUpdated());
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    /**
     * The body is empty whatever name is given. Callers find no match and no error key.
     */
    @Override
    public s_2 fetchRuleByName(final String name, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The file is never opened. The callback gets an empty JSONObject.
     */
    @Override
    public s_2 uploadRuleFile(final Long ruleId, final File file, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchRuleMessages(final long ruleId, final int pageNo, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Error occurred!!!");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    @Override
    public s_2 fetchComment(final Long uniqueKey, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            // The message, error and permission values match the shared body from
            // sendSuccessResponse. The only addition is the data key below.
            result.put("message", "Success");
            result.put("error", true);
            result.put("permission", true);
            // The keys above are put first so they survive a failure here. If the rule is missing,
            // Gson writes "null", which the JSONObject constructor rejects with JSONException. The
            // catch then leaves the body without a data key.
            result.put("data", new JSONObject(new Gson().toJson(PiReminderApp.ruleDao.getRule(uniqueKey), Rule.class)));
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchItemsPage(final Long ruleId, final int pageNo, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * This gives a success body with no data key. A caller expecting a list finds none.
     */
    @Override
    public s_2 fetchSubscriptions(final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The token is not stored here. The body is the same fixed success object used elsewhere.
     */
    @Override
    public s_2 registerDevice(final String from, final String token, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    /**
     * The comments are not stored here. The callback gets an empty JSONObject.
     */
    @Override
    public s_2 saveComments(final Long ruleId, final List comments, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK,
                new e_2[]{}, result);
        return null;
    }

    /**
     * The text argument is not read. Only the fixed success body is returned.
     */
    @Override
    public s_2 postComment(final Comment comment, final String text, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    @Override
    public s_2 fetchUserPermissions(final User user, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public s_2 requestRulePermission(final Long ruleId, final l_2 callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    /**
     * The success body carries no data, so nothing tells the caller which comment was affected.
     */
    @Override
    public s_2 deleteComment(final Long ruleId, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    /**
     * Neither argument is read, and the callback gets an empty body.
     */
    @Override
    public s_2 sendSearchedEvents(final String subscription, final String command, final String condition, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The body is the same as fetchSubscriptions, again with no data key.
     */
    @Override
    public s_2 fetchSubscriptionList(final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchComments(final Long ruleId, final int to, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Permission");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchStatistics(final int groupId, final int templateId, final Map to, final l_2 callback, final Context context) {
        // groupId is sent under the key start and templateId under limit, not under their own
        // names. The server sees only those keys.
        t_2 params = new t_2();
        params.i("start", groupId);
        params.i("limit", templateId);
        // The whole map goes in as one parameter value under filters.
        params.n("filters", to);
        return ApiClient.get("/rules/social", params, callback, context);
    }

    @Override
    public s_2 uploadAttachment(final String url, final c_2 callback, final Context context) {
        t_2 params = new t_2();
        // This passes a full URL to ApiClient.get instead of a relative path like the other
        // network calls. The url argument is appended as it is.
        return ApiClient.get("https://service.example//preview?src=" + url, params, callback, context);
    }

    @Override
    public s_2 cancelSubscription(final Subscription subscription, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchSettings(final l_2 callback, final Context context) {
        t_2 params = new t_2();
        // This is one of the few calls that reach the network. Its result depends on connectivity,
        // unlike the locally answered ones.
        return ApiClient.get("/payment/plans", params, callback, context);
    }

    /**
     * The map is not read. Success comes back whatever it holds.
     */
    @Override
    public s_2 saveSettings(final Map<String, String> to, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * The ids are copied in order into rules_deleted. An empty array gives an empty JSON array,
     * and a null array throws NullPointerException before the callback runs.
     */
    @Override
    public s_2 markMessagesRead(final long[] messages, final boolean isRead, final l_2 callback, final Context context) {
        JSONArray array = new JSONArray();
        // A plain index loop is used because each long goes into the JSONArray as its own element.
        for (int i = 0; i < messages.length; i++) {
            array.put(messages[i]);
        }

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder deleted successfully");
            result.put("error", false);
            result.put("rules_deleted", array);
        } catch (JSONException ex) {
        }
        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{}, result);
        return null;
    }

    @Override
    public s_2 deleteUser(final User user, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    /**
     * speech is always sent, even when rule is null. In that case it is the only parameter.
     */
    @Override
    public s_2 shareRule(final String text, final String to, final Rule rule, final l_2 callback, final Context context) {
        t_2 params = new t_2();
        params.o("speech", text);
        if (rule != null) {
            if (StringUtils.isNotEmpty(rule.getName())) {
                params.o("reminder", rule.getName());
            }
            // The time source is picked by priority. A non-empty to wins. Otherwise the event
            // value is used if it is non-null and its string form is non-empty. Otherwise time is
            // left out. For example, with to empty and an event value of 10, time is sent as 10.
            if (StringUtils.isNotEmpty(to)) {
                params.o("time", to);
            } else if (rule.getEvent() != null && rule.getEvent().getValue() != null && !rule.getEvent().getValue().toString().isEmpty()) {
                params.n("time", rule.getEvent().getValue());
            }
            // person is sent only when the rule names a target user.
            if (StringUtils.isNotEmpty(rule.getUserFor())) {
                params.o("person", rule.getUserFor());
            }
        }
        // The request goes out with whatever subset of reminder, time and person applied above.
        return ApiClient.get("https://service.example/nlp/", params, callback, context);
    }

    @Override
    public s_2 fetchUser(final User userId, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }

    @Override
    public s_2 fetchUserSubscription(final User user, final l_2 callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.N(HttpURLConnection.HTTP_OK, new e_2[]{},
                result);
        return null;
    }
}
