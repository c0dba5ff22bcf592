/*
 * Starts the app and routes an incoming link to the right screen. When the launch intent carries a
 * data URI, handleIntent picks a target activity from the link's page slug, forwards the whole
 * link as that activity's data, and finishes this one. Without a link, onCreate picks a screen
 * from PiReminderApp.currentUser: login when there is no usable API key, otherwise main. Before
 * opening main, it assigns PiReminderApp.session to an offline or server implementation.
 */
package com.quavotec.pireminder.activities;

import app.api.ApiHandler;
import app.api.ServerApi;
import app.ui.BaseActivity;
import app.support.AppConstants;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.ui.RuleListFragment2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.User;

import java.util.HashMap;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getName();

    /**
     * Returns false only when the intent has no data URI. Every slug branch returns true, so any
     * link ends routing here, even if the target screen could not be opened.
     */
    private boolean handleIntent(Intent intent) {
        Uri intentData = intent.getData();
        if (intentData == null) {
            return false;
        }

        String link = intentData.toString();
        String pageName = LinkUtils.getPageSlug(link);
        // Where a branch uses paramArray, its first element is read as a numeric id.
        String[] paramArray = LinkUtils.getPathSegments(link);

        switch (pageName) {
            case "login":
                Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
                loginIntent.setData(Uri.parse(link));
                startActivity(loginIntent);
                finish();
                return true;

            case "pricing":
                Intent pricingIntent = new Intent(this, UpgradeActivity.class);
                pricingIntent.setData(Uri.parse(link));
                startActivity(pricingIntent);
                finish();
                return true;

            case "profile":
                // For example, a first segment of "42" sets server id 42. A non-numeric segment or
                // query value throws NumberFormatException. It is caught and logged, and no
                // profile screen starts.
                try {
                    User user = new User();
                    if (paramArray.length > 0) {
                        user.setServerId(Long.parseLong(paramArray[0]));
                    }
                    HashMap<String, String> params = LinkUtils.parseQueryParams(link);

                    Intent profileIntent = new Intent(this, UserProfileActivity.class);
                    profileIntent.setData(Uri.parse(link));
                    profileIntent.putExtra("user", user);
                    // The value stored under AppConstants.CATEGORY_KEY is parsed as a long and
                    // sent as the "comment_id" extra.
                    if (params != null && params.containsKey(AppConstants.CATEGORY_KEY) && params.get(AppConstants.CATEGORY_KEY) != null) {
                        profileIntent.putExtra("comment_id", Long.parseLong(params.get(AppConstants.CATEGORY_KEY)));
                    }
                    startActivity(profileIntent);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error in applink profile: " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Error in applink profile: " + e);
                }
                // The activity finishes whether or not the profile screen was started.
                finish();
                return true;

            case "addreminder":
                Intent addIntent = new Intent(this, AddRuleActivity.class);
                addIntent.setData(Uri.parse(link));
                startActivity(addIntent);
                finish();
                return true;

            case "reminders":
            case "public":
                // With an id segment, the dialog is opened from this activity and this activity is
                // not finished unless the id fails to parse. Without one, MainActivity receives the
                // whole link.
                if (paramArray.length > 0) {
                    try {
                        RuleListFragment2.openAlarmDialog(this, Long.parseLong(paramArray[0]), link, true);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error in applink reminders: " + e);
                        finish();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in applink reminders: " + e);
                    }
                } else {
                    Intent remindIntent = new Intent(this, MainActivity.class);
                    remindIntent.setData(Uri.parse(link));
                    startActivity(remindIntent);
                    finish();
                }
                return true;

            case "tasks":
            case "today":
            case "history":
            case "settings":
            case "support":
            case "help":
            case "subscriptions":
            case "subscribed":
            case "groups":
            case "missed":
            case "labels":
            case "contacts":
            case "permissions":
            case "home":
            // An empty slug, such as a link with no path, is handled like the named main-screen
            // pages.
            case "":
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setData(Uri.parse(link));
                startActivity(mainIntent);
                finish();
                return true;

            default:
                // Redirect links are handed to the browser, and this activity is then finished.
                if (link.contains("://reminders.example/redirect/")) {
                    LinkUtils.openInBrowser(this, link);
                    finish();
                    return true;
                }
                // Any other single path segment is treated as a username
                User user;
                user = new User();
                // The slug itself becomes the username, for example a slug of "alice" gives
                // username "alice".
                user.setUsername(pageName);

                Intent userIntent = new Intent(this, UserProfileActivity.class);
                userIntent.setData(Uri.parse(link));
                userIntent.putExtra("user", user);
                startActivity(userIntent);
                finish();
                return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a link was routed, another screen has already started and this one is finishing.
        // Returning here keeps the code below from starting a second screen.
        boolean handledUri = handleIntent(getIntent());
        if (handledUri) {
            return;
        }

        // A missing user or a blank API key means nobody is signed in, so the login screen opens
        // with no link data.
        if (PiReminderApp.currentUser == null || StringUtils.isBlank(PiReminderApp.currentUser.getApiKey())) {
            Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
            startActivity(loginIntent);
            finish();
        } else {
            // The literal key "offline" selects ApiHandler, and any other key selects ServerApi.
            // The session is assigned before MainActivity is started.
            if (PiReminderApp.currentUser.getApiKey().equals("offline")) {
                PiReminderApp.session = new ApiHandler();
            } else {
                PiReminderApp.session = new ServerApi();
            }
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }
}
