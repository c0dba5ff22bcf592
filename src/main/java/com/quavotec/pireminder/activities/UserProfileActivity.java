/*
 * Shows one user's profile and runs the actions offered on it. onCreate takes the user from the
 * intent and falls back to the signed-in user, wires the buttons to onClick and binds the views.
 * On a fresh start it also adds the reminders fragment, and then fetchUser refreshes the user from
 * the backend. bindUser is the one place that maps the user field onto the views and button
 * visibility, so every path that replaces user calls it afterwards. onActivityResult answers two
 * callers: the edit screen under REQUEST_EDIT, and the subscription form under any other request
 * code.
 */
package com.quavotec.pireminder.activities;

import app.api.ApiResponseHandler;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.ui.BaseActivity;
import app.ui.CircleTransform;
import app.ui.RuleListFragment3;
import app.ui.SubscriptionListFragment;
import share.ShareHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A user's profile (the "user" extra; the signed-in user without one): photo, name, link and
 * status, subscribing, their subscriptions and subscribers (a group's members and conversation),
 * sharing, editing one's own profile, and the user's reminders (RuleListFragment3). A
 * "comment_id" extra opens a group's conversation at once.
 */
public class UserProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult treats every request code other than this one as the subscription form's
     * answer.
     */
    private static final int REQUEST_EDIT = 1010;

    private User user;
    /**
     * -1 means no conversation is pending; it is set back to -1 as soon as the conversation opens,
     * so a later fetch cannot open it a second time.
     */
    private long commentId;

    private ImageView photoImage;
    private TextView nameText;
    private TextView linkText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here, before setContentView, means a logged-out start touches no views and
        // fetches nothing.
        if (openLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_user_profile);
        showHomeUp();

        user = (User) getIntent().getSerializableExtra("user");
        if (user == null) {
            // With no "user" extra, the screen shows the signed-in user's own profile.
            user = PiReminderApp.currentUser;
        }
        commentId = getIntent().getLongExtra("comment_id", -1);

        photoImage = (ImageView) findViewById(R.id.profile_image);
        nameText = (TextView) findViewById(R.id.profile_name);
        linkText = (TextView) findViewById(R.id.profile_link);
        statusText = (TextView) findViewById(R.id.profile_status);
        // All of these buttons route to onClick, which tells them apart by view id.
        int[] buttons = {R.id.btn_subscribe, R.id.btn_edit, R.id.btn_subscriptions, R.id.btn_subscribers,
                R.id.btn_conversation, R.id.btn_share};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        bindUser();

        // Only a fresh start adds the fragment; after recreation the fragment manager brings back
        // the existing one, and replacing it would throw that state away.
        if (savedInstanceState == null) {
            showRules();
        }
        // The fetch runs on every creation, recreation included, so the binding from the intent's
        // user is soon replaced by the server's copy.
        fetchUser();
    }

    private void showRules() {
        Bundle args = new Bundle();
        // The fragment receives the user as it is at this moment; fetchUser calls this again only
        // when the server id was unknown.
        args.putSerializable("user", user);
        RuleListFragment3 rulesFragment = new RuleListFragment3();
        rulesFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.rules_container, rulesFragment).commit();
    }

    private boolean isSelf() {
        return PiReminderApp.currentUser != null && (user == PiReminderApp.currentUser
                || (user.getServerId() > 0 && user.getServerId() == PiReminderApp.currentUser.getServerId())
                || (StringUtils.hasText(user.getEmail()) && user.getEmail().equalsIgnoreCase(PiReminderApp.currentUser.getEmail())));
    }

    private void bindUser() {
        // The display name falls back from first name to username to email, and can still be null,
        // so the title gets "" in that case.
        String name = StringUtils.hasText(user.getFirstName()) ? user.getFirstName()
                : StringUtils.hasText(user.getUsername()) ? user.getUsername() : user.getEmail();
        setTitle(name != null ? name : "");
        nameText.setText(name);
        // The profile link shows only when it can be built from a username, or from a known server
        // id together with a first name; otherwise the field is emptied.
        linkText.setText(user.hasUsername() || (user.getServerId() > 0 && user.getFirstName() != null) ? LinkUtils.getUserProfileUrl(user) : "");
        statusText.setText(user.getStatus());
        statusText.setVisibility(StringUtils.hasText(user.getStatus()) ? View.VISIBLE : View.GONE);
        String photoUri = user.getPhotoUri();
        if (StringUtils.hasText(photoUri)) {
            Picasso.get().load(photoUri).transform(new CircleTransform()).into(photoImage);
        }

        // Offline mode hides every button that needs the server. One's own profile shows edit in
        // place of subscribe, and a group gets a conversation button, no subscriptions button, and
        // a subscribers button labelled as members.
        boolean offline = PiReminderApp.isOfflineMode();
        boolean self = isSelf();
        findViewById(R.id.btn_subscribe).setVisibility(!self && !offline ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_edit).setVisibility(self && !offline ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_subscriptions).setVisibility(!offline && !user.isGroup() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_subscribers).setVisibility(!offline ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.btn_subscribers)).setText(user.isGroup()
                ? getString(R.string.text_members_title) : getString(R.string.text_subscribers));
        findViewById(R.id.btn_conversation).setVisibility(!offline && user.isGroup() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_share).setVisibility(!offline ? View.VISIBLE : View.GONE);
    }

    /**
     * The whole profile from the backend; a group's conversation opens once it is known for a
     * "comment_id" link.
     */
    private void fetchUser() {
        // Offline, or on one's own profile, the user already held is used as it is, but a pending
        // comment_id link still gets the chance to open.
        if (PiReminderApp.isOfflineMode() || isSelf()) {
            openConversationOfLink();
            return;
        }
        PiReminderApp.session.fetchUser(user, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The activity may have closed while the request was running.
                if (isFinishing() || response == null) {
                    return;
                }
                // A reply with no "error" key defaults to true, so it counts as a failure and its
                // message is shown.
                if (response.optBoolean("error", true)) {
                    Toast.makeText(UserProfileActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                JSONObject userJson = data != null ? data.optJSONObject("user") : null;
                if (userJson != null) {
                    boolean known = user.getServerId() > 0; // a username link knows only the name
                    // The whole user object is replaced by the server's copy, so every field comes
                    // from the reply.
                    user = new Gson().fromJson(userJson.toString(), User.class);
                    bindUser();
                    // The fragment built in onCreate held only a name, so it is rebuilt with the
                    // full user.
                    if (!known) showRules();
                    openConversationOfLink();
                }
            }
        }, this);
    }

    private void openConversationOfLink() {
        // This opens only for a positive comment id on a group, and clearing the id first makes it
        // happen once.
        if (commentId > 0 && user.isGroup()) {
            commentId = -1;
            openConversation();
        }
    }

    private void openConversation() {
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("EXTRA_GROUP", user);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_subscribe:
                // The subscription is built before the request so the callback can give it the new
                // id.
                final Subscription subscription = new Subscription();
                subscription.setUserTo(user);
                // as the list's Subscribe: the server creates the subscription, then its form is asked for
                PiReminderApp.session.createSubscription(user, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optBoolean("error", true)) {
                            Toast.makeText(UserProfileActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The server's id is copied onto the local subscription before it is
                        // handed on to the prompt.
                        subscription.setId(response.optLong("id"));
                        SubscriptionListFragment.subscribeWithPrompt(UserProfileActivity.this, null, subscription);
                    }
                }, this);
                break;
            case R.id.btn_edit:
                startActivityForResult(new Intent(this, EditUserProfileActivity.class), REQUEST_EDIT);
                break;
            case R.id.btn_subscriptions:
            case R.id.btn_subscribers:
                Intent users = new Intent(this, UserListActivity.class);
                users.putExtra("user", user);
                // The subscriptions button sends mode 0; the subscribers button sends 4 for a
                // group and 1 otherwise.
                users.putExtra("EXTRA_MODE", v.getId() == R.id.btn_subscriptions ? 0 : (user.isGroup() ? 4 : 1));
                startActivity(users);
                break;
            case R.id.btn_conversation:
                openConversation();
                break;
            case R.id.btn_share:
                ShareHelper.showShareOptions(this, user);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT) {
            if (resultCode == RESULT_OK) {
                // Edit is offered only on one's own profile, so the refreshed signed-in user is
                // shown.
                user = PiReminderApp.currentUser;
                bindUser();
            }
            return;
        }
        // The subscription form (SubscriptionListFragment.showCustomForm) answers here.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // ITEMS holds the form's custom answers; RETURN_DATA is the subscription being completed.
        HashMap<String, String> items = (HashMap<String, String>) data.getSerializableExtra("ITEMS");
        Subscription returnData = (Subscription) data.getSerializableExtra("RETURN_DATA");
        if (returnData == null) {
            return;
        }
        // With answers present, they are attached and the call goes through subscribeOrLogin;
        // without them, it goes through a plain subscribe.
        if (items != null) {
            returnData.setCustomAttributes(items);
            SubscriptionListFragment.subscribeOrLogin(this, returnData);
        } else {
            SubscriptionListFragment.subscribe(this, returnData);
        }
    }
}
