/*
 * Shows a user's subscriptions, subscribers or group members, or the users of a rule, by hosting a
 * SubscriptionListFragment configured from intent extras. onCreate reads user, rule, mode and
 * title, falls back to the current user when neither user nor rule arrives, and picks a toolbar
 * title. It then hands the fragment its arguments. The add button and the add-member menu item
 * both open the same dialog, which refreshes the fragment on success. onPrepareOptionsMenu shows
 * the add button only for groups the fragment reports as administered.
 */
package com.quavotec.pireminder.activities;

import app.support.RuleUpdater;
import app.support.StringUtils;
import app.ui.SubscriptionListFragment;
import app.callback.ActionCallback;
import app.ui.BaseActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

public class UserListActivity extends BaseActivity {
    private User user;
    private Rule rule;
    private String title;
    private SubscriptionListFragment subscriptionFragment;
    private View addButton;

    /**
     * Stays 1 when the intent has no extras; 0 selects subscription titles, and any other value
     * selects subscriber or member titles.
     */
    private int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        addButton = findViewById(R.id.add);

        if(getIntent().getExtras() != null) {
            user = (User) getIntent().getExtras().getSerializable("user");
            rule = (Rule) getIntent().getExtras().getSerializable("rule");
            // Read with a default of 1, so a missing EXTRA_MODE behaves like the field's initial
            // value.
            mode = getIntent().getIntExtra("EXTRA_MODE", 1);
            title = getIntent().getExtras().getString("title");
        }

        // With neither a user nor a rule supplied, the screen shows the signed-in user's own list.
        if(rule == null && user == null) {
            user = PiReminderApp.currentUser;
        }

        //get and setup toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if(StringUtils.hasText(title)) {
                getSupportActionBar().setTitle(title);
            } else if(user != null){
                // Emails are compared case-insensitively to decide whether the list belongs to the
                // signed-in user.
                if(PiReminderApp.currentUser.getEmail().equalsIgnoreCase(user.getEmail())) {
                    getSupportActionBar().setTitle(getResources().getString(mode == 0 ? R.string.text_my_subscriptions : R.string.text_my_subscribers));
                } else {
                    int menuStr;
                    if(mode == 0) {
                        menuStr = R.string.text_user_subscriptions;
                    } else if(user.isGroup()) {
                        menuStr = R.string.text_group_members;
                    } else {
                        menuStr = R.string.text_user_subscribers;
                    }

                    getSupportActionBar().setTitle(getResources().getString(menuStr, user.getFirstName()));
                }

                // Subscriber notifications are cleared only when the signed-in user opens their
                // own non-subscription list, such as mode 1 with a matching email.
                if (mode != 0 && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(user.getEmail())) {
                    RuleUpdater.clearSubscriberNotifications(this);
                }
            }
        }

        //add fragments
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        subscriptionFragment = new SubscriptionListFragment();
        Bundle b = new Bundle();
        // A user takes precedence over a rule. For a rule, the fragment gets the URL
        // "/rules/<serverId>/users" and mode 2 instead of a user.
        if(user != null) {
            b.putSerializable("user", user);
            b.putInt("EXTRA_MODE", mode);
        } else if(rule != null){
            b.putString("url", "/rules/" + rule.getServerId() + "/users");
            b.putInt("EXTRA_MODE", 2);
        }
        b.putBoolean("EXTRA_SHOW_FOOTER", false);

        subscriptionFragment.setArguments(b);
        trans.add(R.id.fragment_layout, subscriptionFragment, "SubscriptionListFragment");
        trans.commit();
        // Result 1919 is set before any change, so the caller receives it however the screen is
        // left.
        setResult(1919);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMemberDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add_member:
                showAddMemberDialog();
                break;
        }
        // The super call still runs after the home and add cases, and its value is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showAddMemberDialog(){
        // On success the result is set again and the list reloads. Cancelling leaves the list
        // unchanged.
        SubscriptionListFragment.addMembers(UserListActivity.this, user, new ActionCallback() {
            @Override
            public void onSuccess() {
                setResult(1919);
                subscriptionFragment.refresh();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the fragment created in onCreate, and isAdmin is re-checked each time the menu is
        // prepared.
        addButton.setVisibility(user != null && user.isGroup() && subscriptionFragment.isAdmin() ? View.VISIBLE : View.GONE);
        return true;
    }
}
