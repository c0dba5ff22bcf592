/*
 * Shows a title-less dialog asking the signed-in user to approve one or more rules from another
 * user, then records the answer through PiReminderApp. The rules come from the launching Intent as
 * either a single "rule" extra or a "rules" list. The single form is wrapped in a one-element
 * list, so the rest of the code only handles the list. The sender is looked up by the email on the
 * first rule and supplies the avatar and profile link. Discard passes the rules' server ids with
 * "BLOCK_MULTI_SERVER", Allow passes the rules themselves with "SAVE_MULTI_CLIENT", and both then
 * close the dialog.
 */
package com.quavotec.pireminder.activities;

import app.support.AvatarLoader;
import app.support.AppPrefs;
import app.support.StringUtils;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import java.util.ArrayList;

import app.api.ApiResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.ui.BaseActivity;

public class PermissionDialogActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the Intent extra or by a fresh list; the button handlers read it and
     * index its first element, so it holds at least one rule once the buttons exist.
     */
    ArrayList<Rule> rules = new ArrayList<Rule>() ;
    User            user;
    private CheckBox addPermissionBox;

    protected void onCreate(Bundle savedInstanceState) {
        Rule r;
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without an API key the user is logged out and the dialog closes before any extras are
        // read.
        if(StringUtils.isBlank(PiReminderApp.currentUser.getApiKey())) {
            PiReminderApp.logout(this, true);
            finish();
            return;
        }
        r = (Rule)getIntent().getSerializableExtra("rule");
        rules = (ArrayList<Rule>)getIntent().getSerializableExtra("rules");

        // The "rules" list wins over "rule" when both are present and non-empty; with neither, the
        // activity finishes with no layout set.
        if(rules != null && rules.size()>0) {
            user = PiReminderApp.getUserByEmail(this,rules.get(0).getUserBy());
        } else if(r != null) {
            rules = new ArrayList<Rule>();
            rules.add(r);
            user = PiReminderApp.getUserByEmail(this,r.getUserBy());
        } else {
            finish();
            return;
        }

        Window window = getWindow();
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_permissiondialog);
        TextView prompt = (TextView)findViewById(R.id.tv_permission);
        addPermissionBox = (CheckBox)findViewById(R.id.add_permission);
        ImageView user_image = (ImageView)findViewById(R.id.rule_user);
        new AvatarLoader(this,user_image).execute(user,R.drawable.rule_incoming_green);
        user_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PermissionDialogActivity.this, UserProfileActivity.class);
                i.putExtra("user", user);
                startActivity(i);

            }
        });

        // One rule gets a sentence naming the user and the event; several get a numbered list, so
        // two rules yield "\n\n1. A on X\n\n2. B on Y" inside the multi-rule string.
        if(rules != null && rules.size() == 1) {
            Rule rule = rules.get(0);
            String userName = rule.getTokenizedName(this);
            String actionName = rule.getEvent().getMaxValueString(this);
            prompt.setText(getResources().getString(R.string.text_ask_permission,userName,actionName));
        } else if(rules != null && rules.size()> 1) {

            String ruleList = "";
            int i = 1;
            for(Rule a:rules) {
                ruleList += "\n\n" + i + ". "+a.getTokenizedName(this) + " on " + a.getEvent().getMaxValueString(this);
                i++;
            }
            prompt.setText(getResources().getString(R.string.text_ask_permission_multi,ruleList));
        }
        findViewById(R.id.btn_permission_discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Long> serverIds = new ArrayList<Long>();
                for(Rule rule:rules) {
                    serverIds.add(rule.getServerId());
                }
                PiReminderApp.saveRules(PermissionDialogActivity.this,serverIds,"BLOCK_MULTI_SERVER",true);
                finish();
            }
        });


        findViewById(R.id.btn_permission_allow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(addPermissionBox.isChecked()) {
                    // Only the first rule is sent to addPermission, even when several are listed;
                    // the handler just forwards failures to its base class.
                    PiReminderApp.session.addPermission(rules.get(0), new ApiResponseHandler() {
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                        }
                    }, PermissionDialogActivity.this);
                }
                // Runs right after addPermission is started and does not wait for its response.
                PiReminderApp.saveRules(PermissionDialogActivity.this,rules,"SAVE_MULTI_CLIENT",true);
                finish();
            }
        });

        // Show the dialog over the lock screen and wake the device
        window.addFlags(
                  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        window.addFlags(
                  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Sound and vibration happen only when new-message notifications are on and do-not-disturb
        // is off. A null ringtone preference skips the sound, and any exception from parsing or
        // playing it is swallowed so the dialog still shows.
        if(AppPrefs.isNewMessageNotificationEnabled(this) && !AppPrefs.isDndActive(this)) {
            try {
                String soundUri = AppPrefs.getNewMessageRingtone(this);
                if(soundUri !=null) {
                    RingtoneManager.getRingtone(this,Uri.parse(soundUri)).play();
                }
            } catch (Exception n){
            }

            // The 500 ms vibration depends on its own preference and happens whether or not a
            // sound played.
            if(AppPrefs.isNewMessageVibrateEnabled(this)) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500L);
            }
        }
    }

    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
    }
}
