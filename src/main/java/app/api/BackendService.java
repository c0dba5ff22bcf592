/*
 * Declares every backend call the client makes. Each request method packs its arguments into one
 * server request and hands the outcome to the supplied handler, so callers react in the handler's
 * callbacks and keep the returned RequestHandle only to track or cancel that request. Several
 * calls are overloads told apart by argument count or by the first argument's type, such as
 * fetchRule, registerUser and deleteRule. The default methods at the end add no logic of their
 * own: each forwards its arguments unchanged, or with one fixed flag, to an abstract method, so an
 * implementation only has to supply the abstract ones.
 */
package app.api;

import android.content.Context;

import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * One method per backend call. Every request method takes the caller's Context and returns a
 * RequestHandle. All but fetchLinkPreview take a JSON handler; fetchLinkPreview takes a text
 * handler instead. cancelRequests and cancelAllRequests return nothing.
 */
public interface BackendService
{
	RequestHandle sendFeedback(Map<String, String> feedback, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle logout(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle updateLabel(Label label, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Takes a typed List<Label>, while saveUserLabels takes a raw List.
	 */
	RequestHandle updateLabels(List<Label> labels, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * authCode, clientId and clientSecret are all String, so the compiler does not check their
	 * order.
	 */
	RequestHandle exchangeAuthCode(String authCode, String clientId, String clientSecret,
	                JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle resetPassword(User current, String code, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * labels is a raw List, so its element type is not checked.
	 */
	RequestHandle saveUserLabels(User user, List labels, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getSubscribers(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle saveLabel(Label label, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchLinkPreview(String uri, TextHttpResponseHandler callback, Context context);
	
	RequestHandle logoutUser(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Ids typed Long are boxed, so they accept null. The primitive long ids in deleteRules,
	 * getRules and the comment methods cannot be null.
	 */
	RequestHandle fetchRule(Long id, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchRules(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle addPermission(Rule rule, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle saveRule(Rule rule, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getSubscribedRules(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle saveRules(List<Rule> rules, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle updateRules(List<Rule> rules, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * label and source are both String, so their order is not checked.
	 */
	RequestHandle findLabel(String label, String source, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchAccount(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchRuleDetails(Long ruleId, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * emails is a raw List, while inviteUsers and sendInvites take List<String>.
	 */
	RequestHandle shareRule(Long ruleId, List emails, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle updateComment(Long commentId, Map<String, String> params, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getSubscriptionForm(Subscription subscription, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle verifyLoginCode(User user, String code, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle deleteComment(Long commentId, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchComment(Long commentId, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle deleteRules(long[] ruleIds, boolean deleteGlobal, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * code, deviceId and regId are all String, so a swapped pair still compiles; authenticateUser
	 * takes the same deviceId and regId pair.
	 */
	RequestHandle loginWithOtp(User user, String code, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchSettings(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchUser(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * text and time are both String, and time is passed as text rather than as a number.
	 */
	RequestHandle parseSpokenReminder(String text, String time, Rule rule, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle saveOnlineSettings(Map<String, String> params, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Both lastUpdated and subsLastUpdated are long, so swapping them still compiles.
	 */
	RequestHandle getRules(long lastUpdated, boolean sync, long subsLastUpdated, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Takes a User, while subscribe and getSubscriptionForm take a Subscription.
	 */
	RequestHandle createSubscription(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getSubscriptionsFromUrl(String url, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle deleteRule(Long ruleId, boolean notify, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Both flags are boolean, so share and force must be passed in this order.
	 */
	RequestHandle updateRule(Rule rule, boolean share, boolean force, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle requestPasswordResetCode(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * An overload of registerUser(User, String, String, ...); a String first argument selects this
	 * form with username, email and password.
	 */
	RequestHandle registerUser(String username, String email, String password, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle copyRule(Long ruleId, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * entityId and after share a type, so swapping them still compiles.
	 * fetchPreviousComments has the same order.
	 */
	RequestHandle fetchNewComments(long entityId, String entityType, long after, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle subscribe(Subscription subscription, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * params is a raw Map, so neither its keys nor its values are type-checked. start and limit
	 * are both int, so their order is not checked either.
	 */
	RequestHandle fetchPublicRules(int start, int limit, Map params, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle uploadRuleFile(Long ruleId, File file, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * name and value are both String, so their order is not checked.
	 */
	RequestHandle updateUserPreferences(User user, String name, String value, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchSubscriptionList(JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * deviceId and token are both String, so their order is not checked.
	 */
	RequestHandle registerDevice(String deviceId, String token, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * permissionId is a primitive long and cannot be null, while updateSubscription takes a boxed
	 * Long.
	 */
	RequestHandle updatePermissionStatus(long permissionId, int status, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle updateSubscription(Long subscriptionId, int status, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getLabels(JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchRuleMessages(long ruleId, int startingFrom, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle authenticateUser(User user, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * group and user are both User, so their order is not checked by the compiler. The same holds
	 * for removeGroupMember.
	 */
	RequestHandle addGroupMember(User group, User user, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle fetchPreviousComments(long entityId, String entityType, long before, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle addGroupMembers(User group, List emails, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle saveComments(Long ruleId, List comments, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle searchUsers(String query, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * The entity type is passed beside the Comment rather than read from it, just as
	 * fetchNewComments and fetchPreviousComments take it.
	 */
	RequestHandle postComment(Comment comment, String entityType, JsonHttpResponseHandler apiResponseHandler, Context context);
	
	RequestHandle notifyDismissed(Long ruleId, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle deleteLabel(Long id, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Takes only a Context, the same argument every request method receives; a single request can
	 * instead be cancelled through its own RequestHandle.
	 */
	void cancelRequests(Context context);
	
	RequestHandle requestLoginCode(String email, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle removeGroupMember(User group, User user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * properties must be a HashMap, not any Map, and user is a String rather than a User as in
	 * most other methods.
	 */
	RequestHandle sendEvent(String event, HashMap<String, Object> properties, String user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * An overload of fetchRule(Long, ...) told apart by its extra synced and forceUpdate
	 * arguments; updateRuleSyncStatus forwards here.
	 */
	RequestHandle fetchRule(Long id, int synced, boolean forceUpdate, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getGroups(User user, String query, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Takes no Context, unlike cancelRequests, so a caller cannot narrow it to one Context's
	 * requests.
	 */
	void cancelAllRequests();

	RequestHandle fetchPermissions(JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Sign-up of a new user on this device.
	 */
	RequestHandle registerUser(User user, String deviceId, String regId, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getSubscriptions(User user, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Takes a User, while sendInvites takes only a Long id for the same kind of list.
	 */
	RequestHandle inviteUsers(User user, List<String> emails, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle sendInvites(Long userId, List<String> emails, JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * follow is an int, not a boolean, so any int value compiles.
	 */
	RequestHandle setFollow(Long entityId, String entityType, int follow, JsonHttpResponseHandler apiHandler, Context context);
	
	RequestHandle getOnlineSettings(JsonHttpResponseHandler apiHandler, Context context);
	
	/**
	 * Deletes a rule on the server without notifying its other users.
	 */
	default RequestHandle deleteRule(Long ruleId, JsonHttpResponseHandler apiHandler, Context context)
	{
		// The boolean argument makes this resolve to the four-argument deleteRule, so an
		// implementation that overrides that one also changes this wrapper.
		return deleteRule(ruleId, false, apiHandler, context);
	}
	
	/**
	 * The same call as notifyDismissed.
	 */
	default RequestHandle dismissRule(Long ruleId, JsonHttpResponseHandler apiHandler, Context context)
	{
		// Adds nothing to notifyDismissed, so overriding notifyDismissed also changes dismissRule.
		return notifyDismissed(ruleId, apiHandler, context);
	}
	
	/**
	 * The same call as fetchRule(Long, int, boolean): reports the rule's sync state to the server.
	 */
	default RequestHandle updateRuleSyncStatus(Long id, int synced, boolean forceUpdate, JsonHttpResponseHandler apiHandler, Context context)
	{
		// Forwards to the fetchRule overload with synced and forceUpdate, not the one taking only
		// an id, and keeps the argument order.
		return fetchRule(id, synced, forceUpdate, apiHandler, context);
	}
	
	/**
	 * The same call as fetchPublicRules(int, int, Map).
	 */
	default RequestHandle requestRules(int start, int limit, Map params, JsonHttpResponseHandler apiHandler, Context context)
	{
		// Keeps start, limit and params in the same order, so the unchecked int order of
		// fetchPublicRules applies here as well.
		return fetchPublicRules(start, limit, params, apiHandler, context);
	}
}
