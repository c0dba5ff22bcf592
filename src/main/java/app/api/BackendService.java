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

import r8.c_2;
import r8.l_2;
import r8.s_2;

/**
 * One method per backend call. Every request method takes the caller's Context and returns an s_2.
 * All but uploadAttachment take an l_2 handler; uploadAttachment takes a c_2 instead. initialize
 * and clearCache return nothing.
 */
public interface BackendService
{
	s_2 sendFeedback(Map<String, String> feedback, l_2 apiHandler, Context context);
	
	s_2 fetchProfile(l_2 apiHandler, Context context);
	
	s_2 deleteLabel(Label label, l_2 apiHandler, Context context);
	
	s_2 syncLabels(List<Label> labels, l_2 apiHandler, Context context);
	
	s_2 linkAccount(String provider, String identifier, String uniqueId,
	                l_2 apiHandler, Context context);
	
	s_2 changeUserEmail(User current, String email, l_2 apiHandler, Context context);
	
	/**
	 * The list is raw, so the compiler does not check its element type. The same holds for
	 * saveRules, updateUserRules and saveComments.
	 */
	s_2 saveUserLabels(User user, List labels, l_2 apiHandler, Context context);
	
	s_2 fetchUserLabels(User user, l_2 apiHandler, Context context);
	
	s_2 update(Label label, l_2 apiHandler, Context context);
	
	s_2 uploadAttachment(String uri, c_2 callback, Context context);
	
	s_2 logoutUser(User user, l_2 apiHandler, Context context);
	
	/**
	 * Ids typed Long are boxed, so they accept null. The primitive long ids in markMessagesRead,
	 * setLabelEnabled and the notification methods cannot be null.
	 */
	s_2 fetchRule(Long id, l_2 apiHandler, Context context);
	
	s_2 fetchRules(l_2 apiHandler, Context context);
	
	s_2 updateRule(Rule rule, l_2 apiHandler, Context context);
	
	s_2 createRule(Rule rule, l_2 apiHandler, Context context);
	
	s_2 fetchSubscriptions(l_2 apiHandler, Context context);
	
	s_2 deleteRules(List<Rule> rules, l_2 apiHandler, Context context);
	
	s_2 updateRules(List<Rule> rules, l_2 apiHandler, Context context);
	
	s_2 findLabel(String label, String source, l_2 apiHandler, Context context);
	
	s_2 fetchAccount(l_2 apiHandler, Context context);
	
	s_2 fetchRuleDetails(Long ruleId, l_2 apiHandler, Context context);
	
	s_2 saveRules(Long ruleId, List rules, l_2 apiHandler, Context context);
	
	s_2 updateComment(Long commentId, Map<String, String> params, l_2 apiHandler, Context context);
	
	s_2 updateSubscription(Subscription subscription, l_2 apiHandler, Context context);
	
	s_2 setUserToken(User user, String token, l_2 apiHandler, Context context);
	
	s_2 deleteComment(Long commentId, l_2 apiHandler, Context context);
	
	s_2 fetchComment(Long commentId, l_2 apiHandler, Context context);
	
	/**
	 * Takes a primitive array, so callers holding a List<Long> must unbox it first.
	 */
	s_2 markMessagesRead(long[] ruleIds, boolean enable, l_2 apiHandler, Context context);
	
	s_2 updateProfile(User user, String name, String service, String pic, l_2 apiHandler, Context context);
	
	s_2 fetchSettings(l_2 apiHandler, Context context);
	
	s_2 fetchUser(User user, l_2 apiHandler, Context context);
	
	s_2 shareRule(String email, String ruleName, Rule rule, l_2 apiHandler, Context context);
	
	s_2 saveSettings(Map<String, String> params, l_2 apiHandler, Context context);
	
	/**
	 * Both id and ruleId are long, so swapping them still compiles.
	 */
	s_2 setLabelEnabled(long id, boolean enable, long ruleId, l_2 apiHandler, Context context);
	
	s_2 deleteUser(User user, l_2 apiHandler, Context context);
	
	s_2 fetchUserByEmail(String email, l_2 apiHandler, Context context);
	
	s_2 setCommentsRead(Long ruleId, boolean enable, l_2 apiHandler, Context context);
	
	/**
	 * Both flags are boolean, so enable and noTest must be passed in this order.
	 */
	s_2 setRuleEnabled(Rule rule, boolean enable, boolean noTest, l_2 apiHandler, Context context);
	
	s_2 fetchUserSettings(User user, l_2 apiHandler, Context context);
	
	s_2 registerUser(String username, String email, String password, l_2 apiHandler, Context context);
	
	s_2 fetchSubscription(Long ruleId, l_2 apiHandler, Context context);
	
	/**
	 * fromUser and toUser share a type, so reversed sender and recipient still compile.
	 * scheduleNotification has the same order.
	 */
	s_2 sendNotification(long fromUser, String message, long toUser, l_2 apiHandler, Context context);
	
	s_2 cancelSubscription(Subscription subscription, l_2 apiHandler, Context context);
	
	/**
	 * params is a raw Map, so its key and value types are not checked.
	 */
	s_2 fetchStatistics(int year, int period, Map params, l_2 apiHandler, Context context);
	
	s_2 uploadRuleFile(Long ruleId, File file, l_2 apiHandler, Context context);
	
	s_2 updateUserPreferences(User user, String name, String value, l_2 apiHandler, Context context);
	
	s_2 fetchSubscriptionList(l_2 apiHandler, Context context);
	
	s_2 registerDevice(String deviceToken, String version, l_2 apiHandler, Context context);
	
	s_2 fetchComments(Long ruleId, int startingFrom, l_2 apiHandler, Context context);
	
	s_2 fetchItemsPage(Long ruleId, int startingFrom, l_2 apiHandler, Context context);
	
	s_2 fetchLabels(l_2 apiHandler, Context context);
	
	s_2 fetchRuleMessages(long ruleId, int startingFrom, l_2 apiHandler, Context context);
	
	s_2 authenticateUser(User user, String username, String password, l_2 apiHandler, Context context);
	
	/**
	 * user1 and user2 are both User, so their order is not checked by the compiler. The same holds
	 * for transferUser.
	 */
	s_2 mergeUsers(User user1, User user2, l_2 apiHandler, Context context);
	
	s_2 scheduleNotification(long fromUser, String message, long toUser, l_2 apiHandler, Context context);
	
	s_2 updateUserRules(User user, List rules, l_2 apiHandler, Context context);
	
	s_2 saveComments(Long ruleId, List comments, l_2 apiHandler, Context context);
	
	s_2 fetchLabelsFor(String email, l_2 apiHandler, Context context);
	
	/**
	 * fileNames is one String, not a list.
	 */
	s_2 postComment(Comment comment, String fileNames, l_2 apiResponseHandler, Context context);
	
	s_2 fetchRuleStatistics(Long ruleId, l_2 apiHandler, Context context);
	
	s_2 deleteLabelByName(String name, l_2 apiHandler, Context context);
	
	void initialize(Context context);
	
	s_2 fetchRuleByName(String name, l_2 apiHandler, Context context);
	
	s_2 transferUser(User current, User use2, l_2 apiHandler, Context context);
	
	s_2 sendEvent(String event, HashMap<String, Object> properties, String user, l_2 apiHandler, Context context);
	
	s_2 setItemState(Long id, int page, boolean readOnly, l_2 apiHandler, Context context);
	
	s_2 setUserPassword(User current, String password, l_2 apiHandler, Context context);
	
	/**
	 * Takes no Context or handler and returns nothing.
	 */
	void clearCache();
}
