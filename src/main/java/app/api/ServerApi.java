/*
 * Turns each backend operation into a single HTTP request. It builds a path from server ids and a
 * body as JSON text, form fields or query params, then passes them with the caller's handler and
 * context to the matching ApiClient helper. The static helpers json, array, ruleJson, ruleParams
 * and rulesJson turn model objects into those bodies, and rule bodies share one field layout
 * whether sent alone as form fields or in bulk as JSON arrays. No fields are kept between calls,
 * so results reach callers only through their handlers.
 */
package app.api;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online backend: every call goes to the service through {@link ApiClient}, which picks the
 * blocking client on threads without a Looper, so these methods also work from background
 * threads. Each passes the caller's handler through and returns the request's handle.
 * Paths are relative to {@link ApiClient#baseUrl()}.
 */
public class ServerApi implements BackendService {

    // A JSON object from alternating keys and values
    private static String json(Object... keyValues) {
        // Keys and values are read two at a time, so an odd trailing key has no value and is
        // dropped: json("a", 1, "b") gives {"a":1}.
        JSONObject body = new JSONObject();
        // JSONObject.put throws for non-finite numbers. The exception is swallowed, and the body
        // keeps the pairs added before it.
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // Each even-indexed argument must be a String or the cast fails. A null value
                // becomes JSONObject.NULL because putting a plain null would remove the key, so
                // {"code":null} is still sent.
                body.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException ignore) {
        }
        return body.toString();
    }

    /**
     * A null list gives an empty array, so callers like shareRule send "emails":[] instead of
     * failing.
     */
    private static JSONArray array(List<?> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (Object value : values) {
                array.put(value);
            }
        }
        return array;
    }

    // The rule's fields as the service takes them (ruleJson's, as form fields); ids are sent only for updates
    private static RequestParams ruleParams(Rule rule, boolean withIds) {
        // Copies ruleJson's fields one by one, so the form and bulk bodies always carry the same
        // keys.
        RequestParams params = new RequestParams();
        JSONObject fields = ruleJson(rule, withIds);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt returns the stored value as is, so ids stay numbers and texts stay strings in
            // the form.
            params.put(key, fields.opt(key));
        }
        return params;
    }

    // The rule's fields for the bulk calls' JSON bodies and, as form fields, for ruleParams
    private static JSONObject ruleJson(Rule rule, boolean withIds) {
        JSONObject obj = new JSONObject();
        try {
            // Only updateRule and updateRules ask for ids; on create, the server assigns them.
            if (withIds) {
                // org.json's put removes the key when the value is null, so a missing id or name
                // is left out of the body rather than sent as null, unlike in json().
                obj.put("id", rule.getServerId());
                obj.put("event_id", rule.getEvent().getServerId());
                obj.put("task_id", rule.getTask().getServerId());
            }
            obj.put("name", rule.getName());
            obj.put("user_by", rule.getUserBy());
            obj.put("user_for", rule.getUserFor());
            obj.put("social", rule.getSocial());
            obj.put("event_name", rule.getEvent().getName());
            obj.put("event_type", rule.getEvent().getType());
            // Any event value is sent as its text form; a null value is left out, as above.
            obj.put("event_value", rule.getEvent().getValue() == null ? null : rule.getEvent().getValue().toString());
            if (rule.getEvent().getCustomAttributes() != null) {
                // Gson makes a JSON string, so event_attrs travels as a string holding JSON, not
                // as a nested object.
                obj.put("event_attrs", new Gson().toJson(rule.getEvent().getCustomAttributes()));
            }
            obj.put("task_name", rule.getTask().getName());
            obj.put("task_type", rule.getTask().getType());
            // The task value is sent as text, the same way as the event value.
            obj.put("task_value", rule.getTask().getValue() == null ? null : rule.getTask().getValue().toString());
        } catch (JSONException ignore) {
        }
        return obj;
    }

    private static JSONArray rulesJson(List<Rule> rules, boolean withIds) {
        // Keeps the input order, which the bulk answer's data array follows.
        JSONArray array = new JSONArray();
        for (Rule rule : rules) {
            array.put(ruleJson(rule, withIds));
        }
        return array;
    }

    @Override
    public RequestHandle sendFeedback(Map<String, String> feedback, JsonHttpResponseHandler apiHandler, Context context) {
        // Each map entry becomes a string field of the posted object.
        return ApiClient.postJson("/feedback", new JSONObject(feedback).toString(), apiHandler, context);
    }

    /**
     * The server side of logging out (PiReminderApp.clearSession): the service forgets the key the
     * request carries.
     */
    @Override
    public RequestHandle logout(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/users/logout", "{}", apiHandler, context);
    }

    @Override
    public RequestHandle updateLabel(Label label, JsonHttpResponseHandler apiHandler, Context context) {
        // The whole label is serialized by Gson, and its server id picks the path.
        return ApiClient.putJson("/labels/" + label.getServerId(), new Gson().toJson(label), apiHandler, context);
    }

    @Override
    public RequestHandle updateLabels(List<Label> labels, JsonHttpResponseHandler apiHandler, Context context) {
        // Wraps the Gson array, as in {"labels":[...]}.
        return ApiClient.putJson("/labels", "{\"labels\":" + new Gson().toJson(labels) + "}", apiHandler, context);
    }

    /**
     * The Google sign-in code exchange; the answer carries access_token.
     */
    @Override
    public RequestHandle exchangeAuthCode(String authCode, String clientId, String clientSecret,
                                     JsonHttpResponseHandler apiHandler, Context context) {
        // Goes through DriveFiles instead of ApiClient, with the same handler and context.
        return new DriveFiles().requestAccessToken(authCode, clientId, clientSecret, apiHandler, context);
    }

    /**
     * Resets the password with the code mailed by requestPasswordResetCode.
     */
    @Override
    public RequestHandle resetPassword(User current, String code, JsonHttpResponseHandler apiHandler, Context context) {
        // The new password is read from the user object, so the caller sets it before the call.
        return ApiClient.postJson("/users/password/reset", json("email", current.getEmail(), "code", code,
                "password", current.getPassword()), apiHandler, context);
    }

    @Override
    public RequestHandle saveUserLabels(User user, List labels, JsonHttpResponseHandler apiHandler, Context context) {
        // Same wrapping as updateLabels, under the user's path.
        return ApiClient.putJson("/users/" + user.getServerId() + "/labels", "{\"labels\":" + new Gson().toJson(labels) + "}",
                apiHandler, context);
    }

    @Override
    public RequestHandle getSubscribers(User user, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/users/" + user.getServerId() + "/subscribers", apiHandler, context);
    }

    @Override
    public RequestHandle saveLabel(Label label, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/labels", new Gson().toJson(label), apiHandler, context);
    }

    @Override
    public RequestHandle fetchLinkPreview(String uri, TextHttpResponseHandler callback, Context context) {
        RequestParams params = new RequestParams();
        params.put("src", uri);
        // The page address goes in the src query param.
        return ApiClient.getWithParams("/preview", params, callback, context);
    }

    @Override
    public RequestHandle logoutUser(User user, JsonHttpResponseHandler apiHandler, Context context) {
        // Unlike logout's empty body, this call names the account by email.
        return ApiClient.postJson("/users/logout", json("email", user.getEmail()), apiHandler, context);
    }

    @Override
    public RequestHandle fetchRule(Long id, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/rules/" + id, apiHandler, context);
    }

    @Override
    public RequestHandle fetchRules(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/rules", apiHandler, context);
    }

    @Override
    public RequestHandle addPermission(Rule rule, JsonHttpResponseHandler apiHandler, Context context) {
        // Only user_by is sent; the rule's server id picks the path.
        return ApiClient.postJson("/rules/" + rule.getServerId() + "/permissions", json("user_by", rule.getUserBy()),
                apiHandler, context);
    }

    @Override
    public RequestHandle saveRule(Rule rule, JsonHttpResponseHandler apiHandler, Context context) {
        // Sent as form fields without ids, since the server creates the rule.
        return ApiClient.postForm("/rules", ruleParams(rule, false), apiHandler, context);
    }

    @Override
    public RequestHandle getSubscribedRules(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/subscriptions/rules", apiHandler, context);
    }

    /**
     * The answer's data array has one entry per rule, in input order.
     */
    @Override
    public RequestHandle saveRules(List<Rule> rules, JsonHttpResponseHandler apiHandler, Context context) {
        // Sent without ids, since these rules are new.
        return ApiClient.postJson("/rules/bulk", "{\"rules\":" + rulesJson(rules, false) + "}", apiHandler, context);
    }

    @Override
    public RequestHandle updateRules(List<Rule> rules, JsonHttpResponseHandler apiHandler, Context context) {
        // Carries ids, since each entry updates an existing rule.
        return ApiClient.putJson("/rules/bulk", "{\"rules\":" + rulesJson(rules, true) + "}", apiHandler, context);
    }

    @Override
    public RequestHandle findLabel(String label, String source, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        // Name and source both go in the query.
        params.put("name", label);
        params.put("source", source);
        return ApiClient.getWithParams("/labels/find", params, apiHandler, context);
    }

    @Override
    public RequestHandle fetchAccount(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/account", apiHandler, context);
    }

    @Override
    public RequestHandle fetchRuleDetails(Long ruleId, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/rules/" + ruleId + "/details", apiHandler, context);
    }

    @Override
    public RequestHandle shareRule(Long ruleId, List emails, JsonHttpResponseHandler apiHandler, Context context) {
        // A null email list becomes [].
        return ApiClient.postJson("/rules/" + ruleId + "/share", json("emails", array(emails)), apiHandler, context);
    }

    @Override
    public RequestHandle updateComment(Long commentId, Map<String, String> params, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.putJson("/comments/" + commentId, new JSONObject(params).toString(), apiHandler, context);
    }

    @Override
    public RequestHandle getSubscriptionForm(Subscription subscription, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/subscriptions/" + subscription.getId() + "/form", apiHandler, context);
    }

    /**
     * Logs in with the code mailed by requestLoginCode or sent at sign-up.
     */
    @Override
    public RequestHandle verifyLoginCode(User user, String code, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/users/verify", json("email", user.getEmail(), "code", code), apiHandler, context);
    }

    @Override
    public RequestHandle deleteComment(Long commentId, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.delete("/comments/" + commentId, apiHandler, context);
    }

    @Override
    public RequestHandle fetchComment(Long commentId, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/comments/" + commentId, apiHandler, context);
    }

    /**
     * The answer's rules_deleted lists the server ids that were deleted.
     */
    @Override
    public RequestHandle deleteRules(long[] ruleIds, boolean deleteGlobal, JsonHttpResponseHandler apiHandler, Context context) {
        // Copies the primitive ids into a JSON array, so an empty input sends "ids":[].
        JSONArray ids = new JSONArray();
        for (long id : ruleIds) {
            ids.put(id);
        }
        // The global flag is sent as a JSON boolean.
        return ApiClient.postJson("/rules/delete", json("ids", ids, "global", deleteGlobal), apiHandler, context);
    }

    /**
     * Logs in with a one-time code.
     */
    @Override
    public RequestHandle loginWithOtp(User user, String code, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context) {
        // The device id and registration id are sent with the login, and a null one is sent as
        // JSON null.
        return ApiClient.postJson("/users/login/otp", json("email", user.getEmail(), "code", code,
                "first_name", user.getFirstName(), "device_id", deviceId, "reg_id", regId), apiHandler, context);
    }

    @Override
    public RequestHandle fetchSettings(JsonHttpResponseHandler apiHandler, Context context) {
        // An empty params object is passed, so no query is added.
        return ApiClient.getWithParams("/payment/plans", new RequestParams(), apiHandler, context);
    }

    @Override
    public RequestHandle fetchUser(User user, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        params.put("email", user.getEmail());
        params.put("username", user.getUsername());
        // Email and username go along as query params, besides the server id in the path.
        return ApiClient.getWithParams("/users/" + user.getServerId(), params, apiHandler, context);
    }

    /**
     * Reads a reminder out of spoken text.
     */
    @Override
    public RequestHandle parseSpokenReminder(String text, String time, Rule rule, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        params.put("speech", text);
        // With no rule, only the spoken text is sent.
        if (rule != null) {
            params.put("reminder", rule.getName());
            // An explicit time wins. Otherwise the event's value is sent as text, and with
            // neither, no time param is added.
            if (time != null && !time.isEmpty()) {
                params.put("time", time);
            } else if (rule.getEvent() != null && rule.getEvent().getValue() != null) {
                params.put("time", rule.getEvent().getValue().toString());
            }
            params.put("person", rule.getUserFor());
        }
        return ApiClient.getWithParams("https://service.example/nlp/", params, apiHandler, context);
    }

    @Override
    public RequestHandle saveOnlineSettings(Map<String, String> params, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.putJson("/users/settings", new JSONObject(params).toString(), apiHandler, context);
    }

    /**
     * Rules changed since lastUpdated (-1: all), with the subscribed rules changed since
     * subsLastUpdated.
     */
    @Override
    public RequestHandle getRules(long lastUpdated, boolean sync, long subsLastUpdated, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        // Example: getRules(-1, true, 0) queries since=-1&sync=true&subs_since=0.
        params.put("since", lastUpdated);
        // The flag travels as the text "true" or "false".
        params.put("sync", String.valueOf(sync));
        params.put("subs_since", subsLastUpdated);
        return ApiClient.getWithParams("/rules/sync", params, apiHandler, context);
    }

    @Override
    public RequestHandle createSubscription(User user, JsonHttpResponseHandler apiHandler, Context context) {
        // The subscribed user is named by email.
        return ApiClient.postJson("/subscriptions", json("user_to", user.getEmail()), apiHandler, context);
    }

    @Override
    public RequestHandle getSubscriptionsFromUrl(String url, JsonHttpResponseHandler apiHandler, Context context) {
        // The address is passed through unchanged.
        return ApiClient.get(url, apiHandler, context);
    }

    @Override
    public RequestHandle deleteRule(Long ruleId, boolean notify, JsonHttpResponseHandler apiHandler, Context context) {
        // The flag goes in the query string: deleteRule(42L, true) deletes
        // "/rules/42?notify=true".
        return ApiClient.delete("/rules/" + ruleId + "?notify=" + notify, apiHandler, context);
    }

    @Override
    public RequestHandle updateRule(Rule rule, boolean share, boolean force, JsonHttpResponseHandler apiHandler, Context context) {
        // Update form: ruleParams with ids, plus the share and force flags as text.
        RequestParams params = ruleParams(rule, true);
        params.put("share", String.valueOf(share));
        params.put("force", String.valueOf(force));
        // Sent as a PATCH to the rule's own path.
        return ApiClient.patchForm("/rules/" + rule.getServerId(), params, apiHandler, context);
    }

    /**
     * Asks the service to mail a password reset code.
     */
    @Override
    public RequestHandle requestPasswordResetCode(User user, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/users/password/code", json("email", user.getEmail()), apiHandler, context);
    }

    /**
     * Purchase check: the service verifies the purchase with the store and answers the plan.
     */
    @Override
    public RequestHandle registerUser(String productId, String orderId, String purchaseToken, JsonHttpResponseHandler apiHandler, Context context) {
        // Sends the store's purchase details as JSON.
        return ApiClient.postJson("/payment/verify", json("product_id", productId, "order_id", orderId,
                "purchase_token", purchaseToken), apiHandler, context);
    }

    @Override
    public RequestHandle copyRule(Long ruleId, JsonHttpResponseHandler apiHandler, Context context) {
        // The empty object is the whole body; the rule's id picks the path.
        return ApiClient.postJson("/rules/" + ruleId + "/copy", "{}", apiHandler, context);
    }

    @Override
    public RequestHandle fetchNewComments(long entityId, String entityType, long after, JsonHttpResponseHandler apiHandler, Context context) {
        // Asks for comments newer than the given time.
        return fetchComments(entityId, entityType, "after", after, apiHandler, context);
    }

    // The entity's comments after or before (bound) the given time
    private static RequestHandle fetchComments(long entityId, String entityType, String bound, long time,
                                               JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        params.put("entity_id", entityId);
        params.put("entity_type", entityType);
        // The bound names the query key, so the same request serves "after" and "before".
        params.put(bound, time);
        return ApiClient.getWithParams("/comments", params, apiHandler, context);
    }

    @Override
    public RequestHandle subscribe(Subscription subscription, JsonHttpResponseHandler apiHandler, Context context) {
        // Null answers are sent as "customAttributes":null; otherwise the map becomes a nested
        // object.
        Map<String, String> answers = subscription.getCustomAttributes();
        return ApiClient.postJson("/subscriptions/" + subscription.getId() + "/subscribe",
                json("customAttributes", answers == null ? null : new JSONObject(answers)), apiHandler, context);
    }

    @Override
    public RequestHandle fetchPublicRules(int start, int limit, Map params, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams query = new RequestParams();
        query.put("start", start);
        query.put("limit", limit);
        // The filter map is put as a single param named filters.
        query.put("filters", params);
        return ApiClient.getWithParams("/rules/social", query, apiHandler, context);
    }

    @Override
    public RequestHandle uploadRuleFile(Long ruleId, File file, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        try {
            // RequestParams opens the file at this point, so a missing file is caught before any
            // request is made.
            params.put("file", file);
        } catch (FileNotFoundException e) {
            // The caller's failure callback runs at once, with status 0 and no headers, and null
            // is returned, so callers of this method must accept a null handle.
            apiHandler.onFailure(0, null, e.getMessage(), e);
            return null;
        }
        // No content type is given for the multipart form.
        return ApiClient.postFormWithType("/rules/" + ruleId + "/files", params, null, apiHandler, context);
    }

    /**
     * Sign-up.
     */
    @Override
    public RequestHandle registerUser(User user, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context) {
        // Every sign-up field is sent, and nulls go as JSON null.
        return ApiClient.postJson("/users", json("email", user.getEmail(), "username", user.getUsername(),
                "first_name", user.getFirstName(), "last_name", user.getLastName(), "password", user.getPassword(),
                "device_id", deviceId, "reg_id", regId), apiHandler, context);
    }

    @Override
    public RequestHandle updateUserPreferences(User user, String name, String value, JsonHttpResponseHandler apiHandler, Context context) {
        // Sends one setting as {name: value}.
        return ApiClient.putJson("/users/settings", json(name, value), apiHandler, context);
    }

    @Override
    public RequestHandle fetchSubscriptionList(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/subscriptions", apiHandler, context);
    }

    @Override
    public RequestHandle registerDevice(String deviceId, String token, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/devices", json("device_id", deviceId, "token", token), apiHandler, context);
    }

    @Override
    public RequestHandle updatePermissionStatus(long permissionId, int status, JsonHttpResponseHandler apiHandler, Context context) {
        // Sends only the new status.
        return ApiClient.putJson("/permissions/" + permissionId, json("status", status), apiHandler, context);
    }

    @Override
    public RequestHandle updateSubscription(Long subscriptionId, int status, JsonHttpResponseHandler apiHandler, Context context) {
        // Same shape as updatePermissionStatus, under the subscription's path.
        return ApiClient.putJson("/subscriptions/" + subscriptionId, json("status", status), apiHandler, context);
    }

    @Override
    public RequestHandle getLabels(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/labels", apiHandler, context);
    }

    @Override
    public RequestHandle fetchRuleMessages(long ruleId, int startingFrom, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        params.put("start", startingFrom);
        return ApiClient.getWithParams("/rules/" + ruleId + "/messages", params, apiHandler, context);
    }

    /**
     * Login with Google: the user carries the access token from exchangeAuthCode.
     */
    @Override
    public RequestHandle authenticateUser(User user, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/users/login", json("email", user.getEmail(), "first_name", user.getFirstName(),
                "photo", user.getPhotoUri(), "google_token", user.getGoogleToken(),
                "device_id", deviceId, "reg_id", regId), apiHandler, context);
    }

    @Override
    public RequestHandle addGroupMember(User group, User user, JsonHttpResponseHandler apiHandler, Context context) {
        // One member is sent as a one-email list through addGroupMembers.
        return addGroupMembers(group, Collections.singletonList(user.getEmail()), apiHandler, context);
    }

    @Override
    public RequestHandle fetchPreviousComments(long entityId, String entityType, long before, JsonHttpResponseHandler apiHandler, Context context) {
        return fetchComments(entityId, entityType, "before", before, apiHandler, context);
    }

    @Override
    public RequestHandle addGroupMembers(User group, List emails, JsonHttpResponseHandler apiHandler, Context context) {
        // A null email list sends "emails":[].
        return ApiClient.postJson("/groups/" + group.getServerId() + "/members", json("emails", array(emails)),
                apiHandler, context);
    }

    @Override
    public RequestHandle saveComments(Long ruleId, List comments, JsonHttpResponseHandler apiHandler, Context context) {
        // Wraps the Gson array under "comments".
        return ApiClient.postJson("/rules/" + ruleId + "/comments", "{\"comments\":" + new Gson().toJson(comments) + "}",
                apiHandler, context);
    }

    @Override
    public RequestHandle searchUsers(String query, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        // The search text goes in the q param.
        params.put("q", query);
        return ApiClient.getWithParams("/users", params, apiHandler, context);
    }

    @Override
    public RequestHandle postComment(Comment comment, String entityType, JsonHttpResponseHandler apiResponseHandler, Context context) {
        String body;
        try {
            // Gson's text is parsed back into a JSONObject so entity_type can be added next to the
            // comment's own fields.
            JSONObject obj = new JSONObject(new Gson().toJson(comment));
            obj.put("entity_type", entityType);
            body = obj.toString();
        } catch (JSONException e) {
            // If the reparse fails, the plain Gson text is posted without entity_type.
            body = new Gson().toJson(comment);
        }
        return ApiClient.postJson("/comments", body, apiResponseHandler, context);
    }

    @Override
    public RequestHandle notifyDismissed(Long ruleId, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/rules/" + ruleId + "/dismiss", "{}", apiHandler, context);
    }

    @Override
    public RequestHandle deleteLabel(Long id, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.delete("/labels/" + id, apiHandler, context);
    }

    @Override
    public void cancelRequests(Context context) {
        // Only the requests made with this context are cancelled.
        ApiClient.cancelRequests(context);
    }

    /**
     * Asks the service to mail a one-time login code; the answer tells whether the address is
     * registered.
     */
    @Override
    public RequestHandle requestLoginCode(String email, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.postJson("/users/otp", json("email", email), apiHandler, context);
    }

    @Override
    public RequestHandle removeGroupMember(User group, User user, JsonHttpResponseHandler apiHandler, Context context) {
        // Both server ids go in the path, and no body is sent.
        return ApiClient.delete("/groups/" + group.getServerId() + "/members/" + user.getServerId(), apiHandler, context);
    }

    @Override
    public RequestHandle sendEvent(String event, HashMap<String, Object> properties, String user, JsonHttpResponseHandler apiHandler, Context context) {
        // The properties map becomes a nested JSON object in the body.
        return ApiClient.postJson("/events", json("event", event, "properties", new JSONObject(properties), "user", user),
                apiHandler, context);
    }

    /**
     * Reports the rule's sync state; the answer carries the rule's lastUpdated.
     */
    @Override
    public RequestHandle fetchRule(Long id, int synced, boolean forceUpdate, JsonHttpResponseHandler apiHandler, Context context) {
        // A PUT despite the name: it reports the sync state and force flag for the rule id.
        return ApiClient.putJson("/rules/" + id + "/synced", json("synced", synced, "force", forceUpdate), apiHandler, context);
    }

    @Override
    public RequestHandle getGroups(User user, String query, JsonHttpResponseHandler apiHandler, Context context) {
        RequestParams params = new RequestParams();
        // Without a query, the user's groups are asked for with no filter.
        if (query != null) {
            params.put("q", query);
        }
        return ApiClient.getWithParams("/users/" + user.getServerId() + "/groups", params, apiHandler, context);
    }

    // Cancels every pending request (on logout)
    @Override
    public void cancelAllRequests() {
        // Passes straight to ApiClient, with no context filter.
        ApiClient.cancelAllRequests();
    }

    @Override
    public RequestHandle fetchPermissions(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/permissions", apiHandler, context);
    }

    @Override
    public RequestHandle getSubscriptions(User user, JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/users/" + user.getServerId() + "/subscriptions", apiHandler, context);
    }

    @Override
    public RequestHandle inviteUsers(User user, List<String> emails, JsonHttpResponseHandler apiHandler, Context context) {
        // Uses the user's server id for the invite path.
        return sendInvites(user.getServerId(), emails, apiHandler, context);
    }

    @Override
    public RequestHandle sendInvites(Long userId, List<String> emails, JsonHttpResponseHandler apiHandler, Context context) {
        // A null email list sends "emails":[].
        return ApiClient.postJson("/users/" + userId + "/invites", json("emails", array(emails)), apiHandler, context);
    }

    // The thread of a rule (entityType "rule") or a group ("group")
    @Override
    public RequestHandle setFollow(Long entityId, String entityType, int follow, JsonHttpResponseHandler apiHandler, Context context) {
        // An s is appended to the entity type to make the path: ("rule", 5) gives
        // "/rules/5/follow".
        return ApiClient.putJson("/" + entityType + "s/" + entityId + "/follow", json("follow", follow), apiHandler, context);
    }

    @Override
    public RequestHandle getOnlineSettings(JsonHttpResponseHandler apiHandler, Context context) {
        return ApiClient.get("/users/settings", apiHandler, context);
    }
}
