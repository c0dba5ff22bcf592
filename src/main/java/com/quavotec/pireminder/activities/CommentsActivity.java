/*
 * Shows the comment thread of one server-side entity, either a rule or a group, and lets the user
 * post to it, follow it and page back through it. onCreate resolves entityId and entityType from
 * the launching intent, builds the views and requests the first page of older comments. onStart
 * and onStop bracket a 15-second polling loop and a local broadcast receiver, and both fetch newer
 * comments through loadNewComments. The comments list is shared with CommentsAdapter, so each
 * change to it is followed by an adapter notification, and an ad placeholder comment may be
 * spliced into it at a position set by remote config. Server replies also carry the total count
 * and the follow state, which feed updateCommentsCount and the follow menu item.
 */
package com.quavotec.pireminder.activities;

import adapter.CommentsAdapter;
import app.support.AnalyticsHelper;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.RuleUpdater;
import app.support.RuleActions;
import app.support.StringUtils;
import app.support.ThemeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import app.ui.BaseActivity;

public class CommentsActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = CommentsActivity.class.getName();
    /**
     * Keys of conversations currently open, built as entityType + "_" + entityId, such as
     * "rule_42". Because the set is public and static, one set is shared by every instance and by
     * any other code in the process.
     */
    public static Set<String> openConversations = new HashSet<>();
    CommentReceiver commentReceiver;
    Long entityId;
    String entityType;
    Rule rule;
    User group;
    /**
     * Total reported in the server's "count" field; the scroll listener compares it with
     * countRealComments to decide whether older comments remain to load.
     */
    int totalCommentsCount;
    /**
     * Cursor for loadNewComments: the createdOn of the newest listed item, starting at the time
     * the screen was created.
     */
    long lastFetchTime;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView commentList;
    LinearLayoutManager layoutManager;
    TextView emptyText, loadPreviousText, loadNewText, commentInput;
    ProgressBar loadingBar;
    View scrollToNew;
    ImageView sendButton;
    // AD integration
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Drawn once per activity by initRemoteConfig in the range 0 to 100; an inline ad is allowed
     * only when it is at least the remote "ad_freq_comment_inline" value.
     */
    long adRoll;
    // Data
    List<Comment> comments = new ArrayList<>();
    /**
     * Index where the last ad placeholder was put, or 0 while none has been placed;
     * loadPreviousComments shifts it by the number of prepended comments so it keeps pointing at
     * that placeholder.
     */
    long adGapOffset = 0;
    // Polling
    Handler handler = new Handler();
    /**
     * Re-posts itself after each run, so once startPolling schedules it, loadNewComments runs
     * every 15 seconds until stopPolling removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadNewComments();
            handler.postDelayed(this, 15000);
        }
    };
    // Follow
    MenuItem followItem;
    /**
     * Set when the first page gave no follow state from the server and the thread is not followed;
     * the next successful post then follows the thread on the user's behalf.
     */
    boolean followPending;
    CommentsAdapter adapter;
    /**
     * Handle of the last new-comments request, kept so the next poll can cancel it before issuing
     * another.
     */
    RequestHandle pendingRequest;

    /**
     * Records the server total and mirrors it into the locally stored copy of the rule, then
     * broadcasts RULE_CHANGED_CLIENT to the app's own package with the local row id. For a group
     * conversation rule is null, so only totalCommentsCount changes.
     */
    private void updateCommentsCount(int count) {
        totalCommentsCount = count;
        if (rule == null) return;
        Rule matchedRule = PiReminderApp.ruleDao.findByServerId(rule.getServerId());
        if (matchedRule != null) {
            matchedRule.setCommentsCount(count);
            PiReminderApp.ruleDao.updateRule(matchedRule);
            Intent intent = new Intent();
            intent.setPackage(PiReminderApp.getAppPackage());
            intent.setAction("RULE_CHANGED_CLIENT");
            intent.putExtra("error", false);
            intent.putExtra("id", matchedRule.getId());
            intent.putExtra("message", "Reminder Updated");
            sendBroadcast(intent);
        }
        // Sends the new count to the other screens.
        RuleActions.sendCommentsCount(this, rule.getServerId(), count);
    }

    /**
     * Gives one 200 ms pulse when new comments arrive by polling or broadcast; the branch uses
     * VibrationEffect from API 26 onward and the older duration-only call below it.
     */
    private void vibrateDevice() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 200 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(200);
        }
    }

    /**
     * Insert a ad view among the comments
     */
    private void insertAdComment(List<Comment> comments) {
        // Any exception, a missing remoteConfig included, is caught and logged, so an ad problem
        // never stops the comment list from updating.
        try {
            // No ad is placed for users with an active plan, without a network, when the remote
            // switch is off, or when the roll is below the frequency; for example, a frequency of
            // 70 and a roll of 40 returns at the frequency check.
            if (UpgradeActivity.hasActivePlan(this, false)) return;
            if (!PiReminderApp.isNetworkAvailable(this)) {
                return;
            }
            if (!remoteConfig.getBoolean("ad_enabled_comment_inline")) {
                return;
            }
            if (remoteConfig.getLong("ad_freq_comment_inline") > adRoll) {
                return;
            }

            long adGap = remoteConfig.getLong("ad_gap_comment_inline");

            // The placeholder is marked by id -11 and the text "AD_VIEW_COMMENT";
            // countRealComments skips id -11, so it never counts as a real comment.
            Comment comment = new Comment();
            comment.setId(-11L);
            comment.setCreatedOn(System.currentTimeMillis());
            comment.setUser(PiReminderApp.currentUser);
            comment.setComment("AD_VIEW_COMMENT");
            // With a gap of 15: the first call appends the ad after, say, 20 comments and stores
            // 20. After 10 older comments are prepended the offset becomes 30, and the next
            // position, 45, exceeds the list size of 31, so nothing is added. Once the list
            // reaches exactly 45 items, a second ad is appended there. Positions past the end are
            // ignored.
            int adPos = (int) (adGap + adGapOffset);
            if (adGapOffset == 0) {
                adPos = comments.size();
            }
            if (adPos < comments.size()) {
                adGapOffset = adPos;
                comments.add(adPos, comment);
            } else if (adPos == comments.size()) {
                adGapOffset = adPos;
                comments.add(comment);
            }
        } catch (Exception e) {
            AppLog.error(logTag, "exception: " + e.getMessage());
        }
    }

    /**
     * Stops the refresh spinner and switches between the list and the empty text. With comments
     * listed, error calls also force a full adapter refresh; with none, emptyMsg is shown in place
     * of the list. Returns early when called before onCreate has found the views.
     */
    private void showEmptyState(String emptyMsg, boolean error) {
        if (emptyText == null) return;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        // Empty state handling for the screen
        if (comments != null && comments.size() > 0) {
            if (error) {
                adapter.notifyDataSetChanged();
            }
            commentList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setText(emptyMsg);
            emptyText.setVisibility(View.VISIBLE);
            commentList.setVisibility(View.GONE);
        }
    }

    /**
     * Installs the bundled defaults, fetches remote values with a 3600-second cache expiry and
     * activates them only on success, so ad settings use the defaults until a fetch succeeds.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetch(3600).addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activate();
                        }
                    }
                });
        adRoll = LinkUtils.randomInt(0, 100);
    }

    /**
     * Logs an ad-view analytics event for users without a plan who have a network, when the rule
     * is ad supported or the app is in offline mode, then binds the adapter to the shared comments
     * list. Without a network it shows the no-connection message and skips loading. Otherwise it
     * loads the first page of older comments, scrolling to the end and setting lastFetchTime.
     */
    private void initComments() {
        if (PiReminderApp.isNetworkAvailable(this)) {
            if (!UpgradeActivity.hasActivePlan(this, false)) {
                if ((rule != null && rule.isAdSupported()) || PiReminderApp.isOfflineMode()) {
                    if (rule != null) {
                        AnalyticsHelper.logViewItemAd(this, rule.getServerId() + "#" + rule.getUserBy());
                    }
                }
            }
        }
        adapter = new CommentsAdapter(this, comments);
        commentList.setAdapter(adapter);

        if (!PiReminderApp.isNetworkAvailable(this)) {
            showError(getString(R.string.text_no_network_connection));
            return;
        }

        loadPreviousComments(true, true);
    }

    /**
     * Fetches comments newer than lastFetchTime and appends those not already listed. Returns
     * without a request for a null entityId, and shows the no-network message when offline.
     */
    private void loadNewComments() {
        if (!PiReminderApp.isNetworkAvailable(this)) {
            showError(getString(R.string.text_no_network_connection));
            return;
        }
        if (entityId == null) {
            return;
        }

        // Only one new-comments request is kept in flight; a poll, resume or broadcast arriving
        // while one is pending cancels it.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        pendingRequest = PiReminderApp.session.fetchNewComments(entityId, entityType, lastFetchTime, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.getBoolean("error")) {
                        // Holds the number of laid-out children, not a position. With 8 children
                        // from first position 12 in 20 items, 8 + 12 >= 20, so the user is at the
                        // end and is auto-scrolled to the new rows.
                        int firstVisible = layoutManager.getChildCount();
                        int totalItems = layoutManager.getItemCount();

                        boolean atEndOfList = firstVisible + layoutManager.findFirstVisibleItemPosition() >= totalItems;

                        int previousCount = comments.size();

                        List<Comment> newComments = new Gson().fromJson(response.getJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        newComments = filterNewComments(newComments);

                        if (newComments.size() > 0) {
                            comments.addAll(newComments);
                            // The new rows are announced as a range after the old end, so the
                            // adapter redraws only the appended items.
                            adapter.notifyItemRangeInserted(previousCount, newComments.size());
                            vibrateDevice();

                            // A user reading older comments is not moved; a banner with the number
                            // of new comments appears instead, and the scroll listener hides it
                            // once the end is reached.
                            if (atEndOfList) {
                                commentList.scrollToPosition(comments.size() - 1);
                            } else {
                                scrollToNew.setVisibility(View.VISIBLE);
                                loadNewText.setText(getString(R.string.text_n_new_comments, newComments.size()));
                            }

                            // The cursor moves to the createdOn of the last list item, which can
                            // be an ad placeholder stamped with its insertion time.
                            lastFetchTime = comments.size() > 0 ? comments.get(comments.size() - 1).getCreatedOn() : System.currentTimeMillis();

                        }

                        showEmptyState(getEmptyMessage(), false);
                        if (response.has("count")) {
                            int count = response.getInt("count");
                            updateCommentsCount(count);
                        }
                    } else {
                        String message = response.getString("message");
                        Toast.makeText(CommentsActivity.this, message, Toast.LENGTH_SHORT).show();
                        showError(getEmptyMessage());
                    }
                } catch (JSONException e) {
                    showError(getString(R.string.error_try_again));
                }
            }
        }, this);
        // Runs right after the request is issued, before any reply, so the empty or list state
        // reflects the current contents while the fetch is pending.
        showError(getEmptyMessage());
    }

    /**
     * Fetches comments older than the first listed one and prepends them. scrollToEnd jumps to the
     * newest item, as on the first page, while false nudges the list up 150 px after a manual
     * load. getNew also moves lastFetchTime to the last listed item.
     */
    private void loadPreviousComments(boolean scrollToEnd, boolean getNew) {
        int previousCount = comments.size();

        // Posted to the view's message queue, so the spinner is switched on after the current
        // layout pass rather than inline.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        findViewById(R.id.load_previous).setVisibility(View.GONE);

        // Paging cursor: the oldest item's createdOn, or the current time when the list is empty.
        long createdAt = comments.size() > 0 ? comments.get(0).getCreatedOn() : System.currentTimeMillis();
        PiReminderApp.session.fetchPreviousComments(entityId, entityType, createdAt, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    swipeRefresh.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    if (!response.getBoolean("error")) {
                        List<Comment> newComments = new Gson().fromJson(response.getJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        newComments = filterNewComments(newComments);

                        if (newComments.size() > 0) {
                            // Comments prepended ahead of an existing ad push it down by the same
                            // count, so the offset is shifted before insertAdComment computes the
                            // next ad position from it.
                            if (adGapOffset > 0) {
                                adGapOffset += newComments.size();
                            }
                            int sizeBefore = comments.size();
                            comments.addAll(0, newComments);
                            insertAdComment(comments);

                            adapter.notifyItemRangeInserted(0, newComments.size());
                            // The list grows past the prepended count only when insertAdComment
                            // added a placeholder, which then sits at adGapOffset and is announced
                            // on its own.
                            if (comments.size() > sizeBefore + newComments.size()) {
                                adapter.notifyItemInserted((int) adGapOffset);
                            }
                            if (scrollToEnd) {
                                commentList.scrollToPosition(comments.size() - 1);
                            } else {
                                commentList.smoothScrollBy(0, -150);
                            }
                            if (getNew) {
                                lastFetchTime = comments.size() > 0 ? comments.get(comments.size() - 1).getCreatedOn() : System.currentTimeMillis();
                            }
                        }
                        findViewById(R.id.load_previous).setVisibility(View.GONE);
                        showEmptyState(getEmptyMessage(), false);
                        if (response.has("count")) {
                            int count = response.getInt("count");
                            updateCommentsCount(count);
                        }

                        // A server "follow" value wins. Otherwise the thread counts as followed
                        // when the rule is not subscribed or not public, is not a copy, and
                        // RuleActions.canShareRule allows it; for groups without the field, follow
                        // stays false.
                        boolean follow = false;
                        if (response.has("follow")) {
                            follow = response.getBoolean("follow");
                        } else if (rule != null && (!rule.isSubscribed() || !rule.isPublic()) && !rule.isCopied()) {
                            follow = RuleActions.canShareRule(rule, CommentsActivity.this);
                        }
                        if (followItem != null) {
                            followItem.setChecked(follow);
                        }
                        // With no "follow" field and follow false this becomes true, so the next
                        // successful post calls setFollow(1); a server "follow": false leaves it
                        // false.
                        followPending = !follow && !response.has("follow");
                    } else {
                        String message = response.getString("message");
                        Toast.makeText(CommentsActivity.this, message, Toast.LENGTH_SHORT).show();
                        showError(getEmptyMessage());
                    }
                } catch (JSONException e) {
                    showError(getString(R.string.error_try_again));
                }
            }

            // Failures only stop the spinner and loader and log the reply; the list and the empty
            // state are left as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                swipeRefresh.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                AppLog.error(logTag, "JSONError onFailure " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                swipeRefresh.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                AppLog.error(logTag, "JSONError onFailure " + errorResponse);
            }
        }, this);
        showError(getEmptyMessage());
    }

    /**
     * filter the comments list of all the comments which are already added
     */
    private List<Comment> filterNewComments(List<Comment> comments) {
        // Membership is tested with List.contains, so which comments count as duplicates is
        // decided by Comment.equals; the cost grows with the product of both list sizes.
        List<Comment> newComments = new ArrayList<>();
        for (Comment comment : comments) {
            if (!this.comments.contains(comment)) {
                newComments.add(comment);
            }
        }
        return newComments;
    }

    /**
     * Rejects a null comment or blank text with a validation toast before anything is added to the
     * list or sent.
     */
    public void postComment(Comment mComment) {
        if (mComment == null || StringUtils.isBlank(mComment.getComment())) {
            Toast.makeText(this, getString(R.string.validation_add_comment), Toast.LENGTH_SHORT).show();
            return;
        }

        addComment(mComment, false);
    }

    /**
     * Shows the comment at once with sync state 0, then posts it; the reply sets 1 on success or
     * -1 on any failure, and the row is redrawn each time. Passing alreadyAdded as true means the
     * same object is already in the list, so it is not appended twice.
     */
    public void addComment(final Comment comment, boolean alreadyAdded) {
        comment.setSynced(0);
        if (!alreadyAdded) {
            comments.add(comment);
        }
        // Each post may also place an ad placeholder after it, once the list size reaches the next
        // gap position.
        if (!UpgradeActivity.hasActivePlan(this, false)) {
            insertAdComment(comments);
        }
        // A full refresh is used because both the appended comment and a possible ad may have been
        // inserted.
        adapter.notifyDataSetChanged();
        commentList.scrollToPosition(comments.size() - 1);
        showError(getEmptyMessage());

        PiReminderApp.session.postComment(comment, entityType, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (!response.getBoolean("error")) {
                                // The server-assigned id and, when present, its createdOn replace
                                // the local values set in onClick.
                                comment.setId(response.getLong("id"));
                                if (response.has("createdOn")) {
                                    comment.setCreatedOn(response.getLong("createdOn"));
                                }
                                comment.setSynced(1);
                                adapter.notifyItemChanged(comments.indexOf(comment));

                                // Only rule conversations track a count: the in-memory rule is
                                // incremented, then stored and broadcast through
                                // updateCommentsCount.
                                if (rule != null) {
                                    rule.incrCommentCount();
                                    updateCommentsCount(rule.getCommentsCount());
                                }

                                // A "follow" field in the reply means the server followed the
                                // thread along with this post; otherwise a follow left pending by
                                // the first page is sent now, only once.
                                if (response.has("follow")) {
                                    Toast.makeText(CommentsActivity.this, "Following this thread...", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (followPending) {
                                        followPending = false;
                                        setFollow(1);
                                    }
                                }

                            } else {
                                comment.setSynced(-1);
                                adapter.notifyItemChanged(comments.indexOf(comment));
                                Toast.makeText(CommentsActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            comment.setSynced(-1);
                            adapter.notifyItemChanged(comments.indexOf(comment));
                        }
                    }

                    // Each failure overload marks the comment as failed (-1), redraws its row and
                    // shows the retry message, so the user can see which post did not go through.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        AppLog.error(logTag, "onFailure with status " + (errorResponse));
                        comment.setSynced(-1);
                        adapter.notifyItemChanged(comments.indexOf(comment));
                        Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        AppLog.error(logTag, "onFailure with status " + (statusCode));
                        comment.setSynced(-1);
                        adapter.notifyItemChanged(comments.indexOf(comment));
                        Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        AppLog.error(logTag, responseString);
                        comment.setSynced(-1);
                        adapter.notifyItemChanged(comments.indexOf(comment));
                        Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                },

                this);
    }

    @Override
    public void onClick(View view) {
        // Only the send button is handled. The comment is built from the input with the current
        // user and local time, and the input is cleared right after postComment, whether or not
        // the text passed validation.
        switch (view.getId()) {
            case R.id.send:
                Comment comment = new Comment();
                comment.setComment(commentInput.getText().toString());
                comment.setEntityId(entityId);
                comment.setUser(PiReminderApp.currentUser);
                comment.setCreatedOn(System.currentTimeMillis());
                postComment(comment);
                commentInput.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // In offline mode the login-required dialog is shown and setup stops here, leaving the
        // screen without data or listeners.
        if (PiReminderApp.isOfflineMode()) {
            LinkUtils.showLoginRequiredDialog(this, null, true, true);
            return;
        }

        boolean showKeyboard = false;
        if (getIntent().getExtras() != null) {
            // Bundle.getLong returns 0 when the key is absent, so the key is checked first and
            // entityId stays null without it.
            entityId = getIntent().getExtras().containsKey("EXTRA_RULE_ID") ? Long.valueOf(getIntent().getExtras().getLong("EXTRA_RULE_ID")) : null;
            rule = (Rule) getIntent().getExtras().getSerializable("EXTRA_RULE");
            group = (User) getIntent().getExtras().getSerializable("EXTRA_GROUP");
            showKeyboard = getIntent().getExtras().getBoolean("EXTRA_SHOW_KEYBOARD", false);
        }

        String title = getString(R.string.text_conversation);
        // A rule id or rule object in the extras selects a rule conversation: a missing rule is
        // looked up locally by server id, and a missing id is taken from the rule. Otherwise a
        // group gives a group conversation, and with neither the screen closes.
        if (rule != null || (entityId != null && entityId > 0)) {
            if (rule == null) {
                rule = PiReminderApp.ruleDao.findByServerId(entityId);
            }
            if (rule != null && entityId == null) {
                entityId = rule.getServerId();
            }
            entityType = "rule";
            if (rule != null) {
                title = rule.getTokenizedName(this);
            }
        } else if (group != null) {
            entityId = group.getServerId();
            entityType = "group";
            title = group.getFirstName();
        } else {
            finish();
            return;
        }

        // The key is added here and again in onStart. Both onStop and onDestroy remove it.
        openConversations.add(entityType + "_" + entityId);

        // Polling for new comments starts from the moment the screen opens, until the first page
        // moves the cursor to the last listed comment.
        lastFetchTime = System.currentTimeMillis();
        // edit header title and icon before initialising views
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        emptyText = findViewById(R.id.no_data_text);
        emptyText.setText(getEmptyMessage());
        commentInput = findViewById(R.id.commenttext);
        // Rule threads and group chats use different hints here and different empty messages in
        // getEmptyMessage.
        commentInput.setHint(getString(entityType.equals("rule") ? R.string.text_add_comment_here : R.string.text_add_message_here));

        sendButton = findViewById(R.id.send);
        loadPreviousText = findViewById(R.id.load_previous_text);
        loadNewText = findViewById(R.id.load_new_text);
        loadingBar = findViewById(R.id.loading);
        scrollToNew = findViewById(R.id.scroll_to_new);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        commentList = findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(layoutManager);
        commentList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, for example as the soft keyboard opens, it
                // scrolls back to the newest item after 100 ms so the last comment stays in view.
                if (bottom < oldBottom) {
                    commentList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            commentList.scrollToPosition(comments.size() - 1);
                        }
                    }, 100);
                }
            }
        });
        if (comments.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        // Pull to refresh loads older comments, not newer ones, keeping the current position apart
        // from a small upward nudge.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPreviousComments(false, false);
            }
        });

        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // For example, with the top row visible and 20 comments listed out of a server
                // total of 35, the control is shown.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    // Ad placeholders are left out of the count, while the total comes from the
                    // server count.
                    if (countRealComments() < totalCommentsCount) {
                        findViewById(R.id.load_previous).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.load_previous).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.load_previous).setVisibility(View.GONE);
                }

                int firstVisible = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();

                // The same end-of-list test as in loadNewComments; reaching the end hides the
                // new-comments banner.
                boolean atEndOfList = firstVisible + layoutManager.findFirstVisibleItemPosition() >= totalItems;

                if (atEndOfList) {
                    scrollToNew.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.load_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPreviousComments(false, false);
            }
        });
        scrollToNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToNew.setVisibility(View.GONE);
                commentList.scrollToPosition(comments.size() - 1);
            }
        });

        sendButton.setOnClickListener(this);

        // Called once all views and listeners exist, since the load callbacks use swipeRefresh,
        // loadingBar and the list.
        initComments();

        if (showKeyboard) {
            // The window is resized for the keyboard only when the caller asked for it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Notifications for this conversation are cleared, as it is now on screen.
        if (entityId > -1) {
            RuleUpdater.clearCommentNotifications(this, entityType, entityId);
        }

        // Remote ad settings and the ad roll are prepared here, after the first request is sent;
        // insertAdComment is reached only from later callbacks and user actions.
        initRemoteConfig();
        int secondary = ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, this, R.color.colorPrimaryDark);
        sendButton.setColorFilter(secondary);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comment, menu);
        // followItem stays null until the menu is built; the first-page callback checks for that
        // before setting the check mark.
        followItem = menu.findItem(R.id.action_follow);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        openConversations.remove(entityType + "_" + entityId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_follow:
                // The check mark is not flipped here: a checked item requests unfollow (0), an
                // unchecked one follow (1), and setFollow updates the mark from the server's
                // reply.
                setFollow(item.isChecked() ? 0 : 1);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Fetches newer comments at once instead of waiting for the first 15-second poll.
        super.onResume();
        if (entityId != null) {
            loadNewComments();
        }
    }

    @Override
    public void onStart() {
        // A new receiver is registered with LocalBroadcastManager on each start and unregistered
        // in onStop, so only in-process local broadcasts for refresh, add and delete reach it.
        commentReceiver = new CommentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1);
        intentFilter.addAction("COMMENT_ACTION_REFRESH");
        intentFilter.addAction("COMMENT_ADDED_CLIENT");
        intentFilter.addAction("COMMENT_DELETED_CLIENT");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(commentReceiver, intentFilter);

        startPolling();
        openConversations.add(entityType + "_" + entityId);
        super.onStart();
    }

    @Override
    public void onStop() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(commentReceiver);
        PiReminderApp.doNothing();

        stopPolling();

        openConversations.remove(entityType + "_" + entityId);

        super.onStop();
    }

    /**
     * Adjusts only the in-memory rule and broadcasts the new count; unlike updateCommentsCount, it
     * leaves totalCommentsCount and the stored rule unchanged.
     */
    public void decrementCommentCount() {
        if (rule != null) {
            rule.decrCommentCount();
            RuleActions.sendCommentsCount(this, rule.getServerId(), rule.getCommentsCount());
        }
    }

    /**
     * Counts list entries other than ad placeholders (id -11); for example, 21 items with one ad
     * give 20.
     */
    private int countRealComments() {
        int count = 0;
        for (Comment c : comments) {
            if (!Long.valueOf(-11L).equals(c.getId())) count++;
        }
        return count;
    }

    private void stopPolling() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Error variant of showEmptyState, which forces a full adapter refresh when comments are
     * listed.
     */
    private void showError(String msg) {
        showEmptyState(msg, true);
    }

    private String getEmptyMessage() {
        return getString(entityType != null && entityType.equals("rule") ? R.string.text_no_comments_msg : R.string.text_add_a_msg);
    }

    private void startPolling() {
        handler.postDelayed(refreshTask, 15000L);
    }

    /**
     * Sends 1 to follow or 0 to unfollow. The menu check mark changes only when a successful reply
     * carries "follow", with a toast when it is true; failures leave the mark as it was and show
     * the retry message.
     */
    public void setFollow(int follow) {
        PiReminderApp.session.setFollow(entityId, entityType, follow, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.getBoolean("error")) {
                        if (response.has("follow")) {
                            followItem.setChecked(response.getBoolean("follow"));
                            if (response.getBoolean("follow")) {
                                Toast.makeText(CommentsActivity.this, "Following this thread...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(CommentsActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppLog.error(logTag, "onFailure with status " + (errorResponse));
                Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppLog.error(logTag, "onFailure with status " + (statusCode));
                Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                AppLog.error(logTag, responseString);
                Toast.makeText(CommentsActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();

            }
        }, this);
    }

    /**
     * Receives comment broadcasts for the open conversation and updates the list of comments
     */
    private class CommentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Comments are matched by equals and by comparing their entity id with this screen's
            // entityId, so broadcasts for other conversations do not change the list.
            String action = intent.getAction();
            Comment comment = (Comment) intent.getSerializableExtra("comment");
            if (action == null) return;

            // A delete for a comment that is not listed or belongs to another thread falls through
            // to loadNewComments below.
            if (action.equals("COMMENT_DELETED_CLIENT")) {
                // The deleted flag is set in place and the row is refreshed.
                if (comment != null && comment.getEntityId().longValue() == entityId.longValue() && comments.contains(comment)) {
                    Comment listedComment = comments.get(comments.indexOf(comment));
                    listedComment.setDeleted(1);
                    adapter.notifyItemChanged(comments.indexOf(comment));
                    return;
                }
            } else if (action.equals("COMMENT_ADDED_CLIENT")) {
                // A new comment for this conversation that is not yet listed is appended like a
                // posted one, with a possible ad, a scroll to the end, a vibration and cleared
                // notifications; this branch never falls through to a fetch.
                if (comment != null && comment.getEntityId().longValue() == entityId.longValue()) {
                    if (!comments.contains(comment)) {
                        comments.add(comment);
                        insertAdComment(comments);
                        adapter.notifyDataSetChanged();
                        commentList.scrollToPosition(comments.size() - 1);
                        vibrateDevice();
                        RuleUpdater.clearCommentNotifications(CommentsActivity.this, entityType, entityId);
                    }
                }
                return;
            }
            // Reached for COMMENT_ACTION_REFRESH and for deletes that matched no listed comment.
            loadNewComments();

        }
    }
}
