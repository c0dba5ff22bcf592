/*
 * Implements the BackendService calls for offline use: most methods ignore their arguments, build
 * a small org.json object, and pass it straight to callback.onSuccess with status 200 and an empty
 * header array before returning null. The body usually holds message and error keys, is sometimes
 * empty, and sometimes echoes ids or timestamps taken from the given models. Because the callback
 * runs synchronously, the handler's code finishes before the caller gets the null handle back.
 * Five methods (logoutUser, fetchPublicRules, fetchLinkPreview, fetchSettings and
 * parseSpokenReminder) fill RequestParams and return the handle from ApiClient.getWithParams
 * instead. The class has no fields, and since every locally built answer carries status 200,
 * callers can tell outcomes apart only by the body's keys.
 */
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

// Offline backend: most calls answer the callback locally instead of contacting the server.
public class ApiHandler implements BackendService {
    /**
     * Builds the body shared by the permission-style methods (message Success, error true,
     * permission true) and delivers it through onSuccess on the calling thread. The handler's code
     * therefore runs inside the caller's stack frame, before the calling method returns its null
     * handle.
     */
    private void sendSuccessResponse(JsonHttpResponseHandler callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Success");
            result.put("error", true);
            result.put("permission", true);
        } catch (JSONException ex) {
        }

        // An empty Header array rather than null is passed, so a handler that loops over the
        // headers finds zero entries instead of a null reference.
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
    }

    @Override
    public void cancelAllRequests() {
        // This only reaches requests routed through ApiClient: logoutUser, fetchPublicRules,
        // fetchLinkPreview, fetchSettings and parseSpokenReminder. Every other call has already finished by
        // the time it returns, so there is nothing left to cancel.
        ApiClient.cancelAllRequests();
    }

    /**
     * Forwards the context to ApiClient, so only requests that ApiClient started under that
     * context can be stopped. The locally answered methods have already delivered their body by
     * the time they return.
     */
    @Override
    public void cancelRequests(Context context) {
        ApiClient.cancelRequests(context);
    }

    /**
     * Returns null instead of a handle, like the other locally answered methods, so a caller that
     * keeps the handle to cancel it later must check for null before calling anything on it.
     */
    public RequestHandle checkRulePermission(final Long user, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle getSubscriptionsFromUrl(final String url, final JsonHttpResponseHandler callback, final Context context) {
        // The url is not read. The answer is an error body stating that no offline subscription
        // exists, still sent with status 200.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchRules(final JsonHttpResponseHandler callback, final Context context) {
        // The body is an empty object with no message, error or data key, so a handler looking up
        // any of those keys finds none.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchRule(final Long id, final JsonHttpResponseHandler callback, final Context context) {
        // The id is not read. This two-argument overload answers a plain success body with error
        // false and no rule data.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle addGroupMembers(final User group, final List emails, JsonHttpResponseHandler callback, Context context) {
        // The group and the email list are not read. The body pairs the message Added Successfully
        // with error set to true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle searchUsers(final String query, final JsonHttpResponseHandler callback, final Context context) {
        // The query is not read, and no user list is included, only an error body.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Users Found");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle sendFeedback(final Map<String, String> feedback, final JsonHttpResponseHandler callback, final Context context) {
        // The feedback map is neither read nor stored, and the answer is an empty object.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateUserPreferences(final User user, final String key, final String value, final JsonHttpResponseHandler callback, final Context context) {
        // The key and value are not sent or saved anywhere, and the body is empty, so whatever the
        // caller changed stays only on its side.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle deleteRule(final Long id, final boolean notify, final JsonHttpResponseHandler callback, final Context context) {
        // Neither the id nor the notify flag is read. The body reports a deletion with error
        // false, but no rules_deleted list, unlike deleteRules.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder deleted successfully");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateComment(final Long id, final Map<String, String> fields, final JsonHttpResponseHandler callback, final Context context) {
        // The fields map is not read, and the answer is an empty object.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    /**
     * This behaves exactly like fetchPreviousComments. Both answer success without scheduling
     * anything.
     */
    @Override
    public RequestHandle fetchNewComments(final long entityId, final String entityType, final long after, final JsonHttpResponseHandler callback, final Context context) {
        // The after cursor is not read, and the body carries no data key.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle shareRule(final Long ruleId, final List emails, final JsonHttpResponseHandler callback, final Context context) {
        // The rule id and emails are not read. The answer is the shared permission body.
        sendSuccessResponse(callback);
        return null;
    }

    public RequestHandle grantUserPermission(final User user, final String to, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    /**
     * The id string is not read. Whatever is asked, the body reports permission true.
     */
    public RequestHandle checkPermission(final String id, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle saveUserLabels(final User user, final List labels, final JsonHttpResponseHandler callback, final Context context) {
        // The labels list is not read. The body pairs the message Removed Successfully with error
        // true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Removed Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle sendEvent(final String event, final HashMap<String, Object> properties, final String user,
                                final JsonHttpResponseHandler callback, final Context context) {
        // The event name, properties and user are not read, so nothing is recorded.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle registerUser(final String name, final String email, final String phone, final JsonHttpResponseHandler callback, final Context context) {
        // This overload answers an error body with the message Error occurred!!!. The User-based
        // overload further down answers through sendOfflineAnswer with a different message.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Error occurred!!!");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle findLabel(final String name, final String eventName, final JsonHttpResponseHandler callback, final Context context) {
        // Neither name nor eventName is read. The empty body carries no label.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchAccount(final JsonHttpResponseHandler callback, final Context context) {
        // Reports an error with a message about offline permissions, and holds no account data.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Permissions");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchPermissions(final JsonHttpResponseHandler callback, final Context context) {
        // The answer is the shared permission body, with permission true.
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle getGroups(final User user, final String query, final JsonHttpResponseHandler callback, final Context context) {
        // The user and query are not read. The body reports that no offline groups exist, with
        // error true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Groups");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK,
                new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle updateLabels(final List<Label> labels, final JsonHttpResponseHandler callback, final Context context) {
        // The labels list is not read. Unlike updateLabel, no lastUpdated value comes back.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle authenticateUser(final User user, final String deviceId, final String regId, final JsonHttpResponseHandler callback, final Context context) {
        // None of user, deviceId or regId is read, and the empty body holds no token or user data.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle logoutUser(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // Sends the user's email as a parameter, with the user's server id appended to the path.
        // For a server id of 42 the path is /users/42. A null user throws NullPointerException
        // before any request starts.
        RequestParams params = new RequestParams();
        params.put("email", user.getEmail());
        // The handle comes from ApiClient, so cancelAllRequests and cancelRequests can stop this
        // call.
        return ApiClient.getWithParams("/users/" + user.getServerId(), params, callback, context);
    }

    @Override
    public RequestHandle addGroupMember(final User group, final User user, final JsonHttpResponseHandler callback, final Context context) {
        // Neither argument is read. The message Added Successfully is paired with error true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle removeGroupMember(final User group, final User user, final JsonHttpResponseHandler callback, final Context context) {
        // Neither argument is read. The message Removed Successfully is paired with error true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Removed Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle addPermission(final Rule rule, final JsonHttpResponseHandler callback, final Context context) {
        // The rule is not read. The answer is the shared permission body.
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle getSubscriptionForm(final Subscription subscription, final JsonHttpResponseHandler callback, final Context context) {
        // The subscription is not read, and no form data is returned, only an error body.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No offline access allowed");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle saveLabel(final Label label, final JsonHttpResponseHandler callback, final Context context) {
        // Echoes the label's own id back, so the caller can match the answer to the label it sent.
        JSONObject result = new JSONObject();
        try {
            result.put("id", label.getId());
            // The timestamp is taken at answer time, so two saves of the same label yield
            // different lastUpdated values.
            result.put("lastUpdated", System.currentTimeMillis());
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateRules(final List<Rule> rules, final JsonHttpResponseHandler callback, final Context context) {
        // The data array gets one entry per rule, in list order. A null list throws
        // NullPointerException in the loop and no callback is made; an empty list yields an empty
        // data array.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            JSONArray data = new JSONArray();
            for (Rule rule : rules) {
                // Each entry holds only lastUpdated and no id, so the only link between an entry
                // and its rule is its position in the array.
                JSONObject obj = new JSONObject();
                // A new Calendar is read on each pass, so entries for a long list can differ by a
                // few milliseconds.
                obj.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
                data.put(obj);
            }
            result.put("data", data);
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchRuleDetails(final Long id, final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateRule(final Rule rule, final boolean share, final boolean force, final JsonHttpResponseHandler callback, final Context context) {
        // The rule's getters are called before any answer is built. A rule whose getEvent or
        // getTask returns null throws NullPointerException here, and the callback is never
        // reached.
        RequestParams params = new RequestParams();
        params.put("id", rule.getServerId());
        params.put("name", rule.getName());
        params.put("user_by", rule.getUserBy());
        params.put("user_for", rule.getUserFor());

        //Put event
        params.put("event_id", rule.getEvent().getServerId());
        params.put("event_name", rule.getEvent().getName());
        params.put("event_type", rule.getEvent().getType());
        params.put("event_value", rule.getEvent().getValue());
        // Custom attributes are turned into JSON text with Gson only when present, so a rule
        // without them adds no event_attrs key.
        if (rule.getEvent().getCustomAttributes() != null) {
            params.put("event_attrs", new Gson().toJson(rule.getEvent().getCustomAttributes()));
        }

        //Put task
        params.put("task_id", rule.getTask().getServerId());
        params.put("task_name", rule.getTask().getName());
        params.put("task_type", rule.getTask().getType());
        params.put("task_value", rule.getTask().getValue());

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder updated successfully");
            result.put("error", false);
            // Echoes the rule's stored lastUpdated rather than a fresh time. For a rule stored
            // with 1000, the body reports 1000 and the caller's timestamp stays as it was.
            result.put("lastUpdated", rule.getLastUpdated());
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchRule(final Long ruleId, final int synced, final boolean forceUpdate, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    /**
     * The code, device id and registration id are not read or echoed back, so the caller keeps its own values.
     */
    @Override
    public RequestHandle loginWithOtp(final User user, final String code, final String deviceId, final String regId, final JsonHttpResponseHandler callback, final Context context) {
        // The body is empty, so no token, user data or error key reaches the handler.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    /**
     * The arguments are not read. The body is the same plain success object used by
     * fetchNewComments.
     */
    @Override
    public RequestHandle fetchPreviousComments(final long entityId, final String entityType, final long before, final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle saveRules(final List<Rule> rules, final JsonHttpResponseHandler callback, final Context context) {
        // Builds one data entry per rule, in list order, echoing the local ids. Two rules with ids
        // 5 and 6 give data [{rule_id:5,...},{rule_id:6,...}].
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            JSONArray data = new JSONArray();
            for (Rule rule : rules) {
                JSONObject obj = new JSONObject();
                // event_id and task_id use the local getId values, not server ids, so the answer
                // maps each saved rule to its own local records.
                obj.put("event_id", rule.getEvent().getId());
                obj.put("task_id", rule.getTask().getId());
                obj.put("rule_id", rule.getId());
                // The time is read afresh on each pass, so entries in one answer can carry
                // slightly different lastUpdated values.
                obj.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
                data.put(obj);
            }
            // The data array is attached before error is set. An empty rule list still yields a
            // data key holding an empty array.
            result.put("data", data);
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle getRules(final long lastUpdated, final boolean sync, final long subsLastUpdated, final JsonHttpResponseHandler callback, final Context context) {
        // None of the three sync arguments is read. The shared permission body carries no rules,
        // so a sync driven by this answer receives nothing new.
        sendSuccessResponse(callback);
        return null;
    }

    public RequestHandle revokeUserPermission(final User user, final String cpp, final JsonHttpResponseHandler callback, final Context context) {
        // Not marked @Override. It ignores both the user and the second string and answers with
        // the shared permission body.
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle saveRule(final Rule rule, final JsonHttpResponseHandler callback, final Context context) {
        // As in updateRule, a null event or task on the rule throws NullPointerException before
        // the callback. No id or server id fields are put here.
        RequestParams params = new RequestParams();
        params.put("name", rule.getName());
        params.put("user_by", rule.getUserBy());
        params.put("user_for", rule.getUserFor());

        //Put event
        params.put("event_name", rule.getEvent().getName());
        params.put("event_type", rule.getEvent().getType());
        params.put("event_value", rule.getEvent().getValue());
        if (rule.getEvent().getCustomAttributes() != null) {
            params.put("event_attrs", new Gson().toJson(rule.getEvent().getCustomAttributes()));
        }

        //Put task
        params.put("task_name", rule.getTask().getName());
        params.put("task_type", rule.getTask().getType());
        params.put("task_value", rule.getTask().getValue());

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder added successfully");
            // The rule, event and task ids are echoed from the local objects, so the answer refers
            // back to records the caller already holds.
            result.put("id", rule.getId());
            result.put("event_id", rule.getEvent().getId());
            result.put("task_id", rule.getTask().getId());
            // A fresh timestamp is used here, unlike updateRule, which echoes the rule's
            // stored value.
            result.put("lastUpdated", System.currentTimeMillis());
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle logout(final JsonHttpResponseHandler callback, final Context context) {
        // The empty body carries no message or error key.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateLabel(final Label label, final JsonHttpResponseHandler callback, final Context context) {
        // Echoes the label's stored lastUpdated, unlike saveLabel, which stamps the current time.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
            result.put("lastUpdated", label.getLastUpdated());
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    /**
     * The body is empty whatever email is given. Callers find no match and no error key.
     */
    @Override
    public RequestHandle requestLoginCode(final String email, final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle uploadRuleFile(final Long ruleId, final File file, final JsonHttpResponseHandler callback, final Context context) {
        // The file is not read or uploaded, and the empty body holds no address for it.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchRuleMessages(final long ruleId, final int pageNo, final JsonHttpResponseHandler callback, final Context context) {
        // The rule id and page number are not read, and every page answers the same error body.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Error occurred!!!");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle fetchComment(final Long uniqueKey, final JsonHttpResponseHandler callback, final Context context) {
        // Builds the same three keys as sendSuccessResponse, then adds data taken from the local
        // rule store by server id.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Success");
            result.put("error", true);
            result.put("permission", true);
            // The stored object is turned into JSON text with Gson and parsed back into a
            // JSONObject. Any JSONException here is swallowed, so the body can go out with only
            // the three keys set before it.
            result.put("data", new JSONObject(new Gson().toJson(PiReminderApp.ruleDao.findByServerId(uniqueKey), Rule.class)));
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updateSubscription(final Long subscriptionId, final int status, final JsonHttpResponseHandler callback, final Context context) {
        // The id and status are not read. The body reports that no offline subscription exists.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle getSubscribedRules(final JsonHttpResponseHandler callback, final Context context) {
        // Answers plain success with no data key, so there are no subscribed rules to add.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle registerDevice(final String deviceId, final String token, final JsonHttpResponseHandler callback, final Context context) {
        // The device id and token are not read or stored.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle saveComments(final Long ruleId, final List comments, final JsonHttpResponseHandler callback, final Context context) {
        // The rule id and comments are not read, and the answer is an empty object.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK,
                new Header[]{}, result);
        return null;
    }

    /**
     * The entityType argument is not read. Only the fixed success body is returned.
     */
    @Override
    public RequestHandle postComment(final Comment comment, final String entityType, final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    public RequestHandle fetchUserPermissions(final User user, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    public RequestHandle requestRulePermission(final Long ruleId, final JsonHttpResponseHandler callback, final Context context) {
        sendSuccessResponse(callback);
        return null;
    }

    @Override
    public RequestHandle deleteComment(final Long commentId, final JsonHttpResponseHandler callback, final Context context) {
        // The comment id is not read. The body reports success with error false.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle exchangeAuthCode(final String authCode, final String clientId, final String clientSecret, final JsonHttpResponseHandler callback, final Context context) {
        // None of the auth code, client id or client secret is read, and the empty body holds no
        // token.
        JSONObject result = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    /**
     * The body is the same as getSubscribedRules, again with no data key.
     */
    @Override
    public RequestHandle fetchSubscriptionList(final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle updatePermissionStatus(final long permissionId, final int status, final JsonHttpResponseHandler callback, final Context context) {
        // The permission id and status are not read, and the answer is an error body.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Permission");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchPublicRules(final int start, final int limit, final Map filters, final JsonHttpResponseHandler callback, final Context context) {
        // Sends start, limit and the filter map as request parameters. For start 20 and limit 10,
        // the server is asked for rows 20 through 29 of the public list.
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("limit", limit);
        params.put("filters", filters);
        // Returns the ApiClient handle, so this request can be cancelled through cancelAllRequests
        // or cancelRequests.
        return ApiClient.getWithParams("/rules/social", params, callback, context);
    }

    @Override
    public RequestHandle fetchLinkPreview(final String url, final TextHttpResponseHandler callback, final Context context) {
        RequestParams params = new RequestParams();
        // The url argument goes in as the encoded src parameter.
        params.put("src", url);
        // This is the one call here that takes a TextHttpResponseHandler, so its handler receives
        // the preview as text, not as a JSON object.
        return ApiClient.getWithParams("/preview", params, callback, context);
    }

    @Override
    public RequestHandle subscribe(final Subscription subscription, final JsonHttpResponseHandler callback, final Context context) {
        // The subscription is not read. The message Added Successfully is paired with error true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle fetchSettings(final JsonHttpResponseHandler callback, final Context context) {
        // Sends no parameters, and the handle comes from ApiClient, so it can be cancelled.
        RequestParams params = new RequestParams();
        return ApiClient.getWithParams("/payment/plans", params, callback, context);
    }

    @Override
    public RequestHandle saveOnlineSettings(final Map<String, String> params, final JsonHttpResponseHandler callback, final Context context) {
        // The settings map is not read or stored.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle deleteRules(final long[] ruleIds, final boolean deleteGlobal, final JsonHttpResponseHandler callback, final Context context) {
        // Copies the ids in order into a JSON array. For ids {3, 7}, rules_deleted holds [3,7]. An
        // empty array gives an empty list, and a null array throws NullPointerException before the
        // callback.
        JSONArray array = new JSONArray();
        for (int i = 0; i < ruleIds.length; i++) {
            array.put(ruleIds[i]);
        }

        JSONObject result = new JSONObject();
        try {
            result.put("message", "Reminder deleted successfully");
            result.put("error", false);
            // deleteGlobal is not read, so the same ids come back whether or not a global delete
            // was asked for.
            result.put("rules_deleted", array);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle createSubscription(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // The user is not read. The message Added Successfully is paired with error true.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "Added Successfully");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle parseSpokenReminder(final String text, final String time, final Rule rule, final JsonHttpResponseHandler callback, final Context context) {
        // The spoken text is sent as speech in every case. When rule is null, speech is the only
        // parameter.
        RequestParams params = new RequestParams();
        params.put("speech", text);
        if (rule != null) {
            // The reminder name is added only when non-empty, so a rule with a blank name sends no
            // reminder parameter.
            if (StringUtils.isNotEmpty(rule.getName())) {
                params.put("reminder", rule.getName());
            }
            // The time source is picked by priority. A non-empty time wins. Otherwise the event
            // value is used if it is non-null and its string form is non-empty. Otherwise time is
            // left out. For example, with time empty and an event value of 10, time is sent as 10.
            if (StringUtils.isNotEmpty(time)) {
                params.put("time", time);
            } else if (rule.getEvent() != null && rule.getEvent().getValue() != null && !rule.getEvent().getValue().toString().isEmpty()) {
                params.put("time", rule.getEvent().getValue());
            }
            // The person is added only when userFor is non-empty.
            if (StringUtils.isNotEmpty(rule.getUserFor())) {
                params.put("person", rule.getUserFor());
            }
        }
        // Unlike the other ApiClient calls, this passes a full address rather than a path. The
        // returned handle can still be cancelled.
        return ApiClient.getWithParams("https://service.example/nlp/", params, callback, context);
    }

    @Override
    public RequestHandle fetchUser(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // The user is not read. The error body repeats the no offline subscription message.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    @Override
    public RequestHandle getSubscriptions(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // The user is not read, and no subscription list is returned.
        JSONObject result = new JSONObject();
        try {
            result.put("message", "No Offline Subscription");
            result.put("error", true);
        } catch (JSONException ex) {
        }

        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{},
                result);
        return null;
    }

    /**
     * Sends the offline answer of the methods below: a body with just the message and error keys.
     */
    private void sendOfflineAnswer(JsonHttpResponseHandler callback, String message, boolean error) {
        // Unlike sendSuccessResponse, no permission key is added, so a handler checking for
        // permission finds none.
        JSONObject result = new JSONObject();
        try {
            result.put("message", message);
            result.put("error", error);
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
    }

    /**
     * Resetting the password needs the server, so the offline answer is an error.
     */
    @Override
    public RequestHandle resetPassword(final User user, final String code, final JsonHttpResponseHandler callback, final Context context) {
        // Neither the user nor the code is read.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    /**
     * Signing up needs the server, so the offline answer is an error.
     */
    @Override
    public RequestHandle registerUser(final User user, final String deviceId, final String regId, final JsonHttpResponseHandler callback, final Context context) {
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    @Override
    public RequestHandle verifyLoginCode(final User user, final String code, final JsonHttpResponseHandler callback, final Context context) {
        // The code is not checked, so any code gets the same error answer.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    @Override
    public RequestHandle requestPasswordResetCode(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // The user is not read, and no code is sent anywhere.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    /**
     * The caller keeps its local copy of the rule whatever the answer.
     */
    @Override
    public RequestHandle copyRule(final Long ruleId, final JsonHttpResponseHandler callback, final Context context) {
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    /**
     * No other device shares the rule offline, so there is no one to tell.
     */
    @Override
    public RequestHandle notifyDismissed(final Long ruleId, final JsonHttpResponseHandler callback, final Context context) {
        // The rule id is not read, and the answer is success with error false.
        sendOfflineAnswer(callback, "success", false);
        return null;
    }

    /**
     * Labels live only in the local database offline, so the delete always succeeds.
     */
    @Override
    public RequestHandle deleteLabel(final Long id, final JsonHttpResponseHandler callback, final Context context) {
        // The id is not read here, and the success answer does not depend on it.
        sendOfflineAnswer(callback, "success", false);
        return null;
    }

    /**
     * The local labels are the only ones, so the list of server labels is empty.
     */
    @Override
    public RequestHandle getLabels(final JsonHttpResponseHandler callback, final Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", "success");
            result.put("error", false);
            // The labels key holds an empty array rather than being left out, so a handler reading
            // it gets zero entries instead of a missing key.
            result.put("labels", new JSONArray());
        } catch (JSONException ex) {
        }
        callback.onSuccess(HttpURLConnection.HTTP_OK, new Header[]{}, result);
        return null;
    }

    @Override
    public RequestHandle getOnlineSettings(final JsonHttpResponseHandler callback, final Context context) {
        // The error body holds no settings.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    @Override
    public RequestHandle getSubscribers(final User user, final JsonHttpResponseHandler callback, final Context context) {
        // The user is not read, and no subscriber list is returned.
        sendOfflineAnswer(callback, "No Offline Subscription", true);
        return null;
    }

    @Override
    public RequestHandle inviteUsers(final User user, final List<String> emails, final JsonHttpResponseHandler callback, final Context context) {
        // Neither the user nor the emails are read, and no invitation goes out.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    @Override
    public RequestHandle sendInvites(final Long userId, final List<String> emails, final JsonHttpResponseHandler callback, final Context context) {
        // The user id and emails are not read. The answer is the same error as inviteUsers.
        sendOfflineAnswer(callback, "No offline access allowed", true);
        return null;
    }

    @Override
    public RequestHandle setFollow(final Long entityId, final String entityType, final int follow, final JsonHttpResponseHandler callback, final Context context) {
        // The entity id, type and follow value are not read. The error message speaks of
        // permission rather than access.
        sendOfflineAnswer(callback, "No Offline Permission", true);
        return null;
    }
}
