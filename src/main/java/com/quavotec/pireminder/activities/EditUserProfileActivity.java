/*
 * The screen is filled from PiReminderApp.currentUser, which must already be set because it is
 * read at once. Save trims all three fields and requires a name. Offline, only the name is set on
 * the user. Online, the username is checked, all three values go to session.saveOnlineSettings,
 * and currentUser is changed only in the success callback. Both paths end in done(), which hands
 * the changed user to PiReminderApp.setCurrentUser and finishes with RESULT_OK.
 */
package com.quavotec.pireminder.activities;

import app.dialog.ProgressDialogHelper;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.ui.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Edits the signed-in user's name, username (the profile link) and status. The backend stores
 * them (first_name, username, status) before the user is saved here; offline only the name is
 * kept, on the device. Ends with RESULT_OK once saved.
 */
public class EditUserProfileActivity extends BaseActivity {

    private EditText nameText;
    private EditText usernameText;
    private EditText statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile);
        setTitle(R.string.text_edit);
        showHomeUp();

        User user = PiReminderApp.currentUser;
        nameText = (EditText) findViewById(R.id.profile_name);
        usernameText = (EditText) findViewById(R.id.profile_username);
        statusText = (EditText) findViewById(R.id.profile_status);
        nameText.setText(user.getFirstName());
        // A username equal to the email is no username (LinkUtils.getUserProfileUrl).
        if (user.hasUsername()) {
            usernameText.setText(user.getUsername());
        }
        statusText.setText(user.getStatus());
        // The hidden fields keep their prefilled text, but save() ignores them offline.
        if (PiReminderApp.isOfflineMode()) {
            usernameText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // These are final so the anonymous success callback below can read them.
        final String name = nameText.getText().toString().trim();
        final String username = usernameText.getText().toString().trim();
        final String status = statusText.getText().toString().trim();
        if (StringUtils.isBlank(name)) {
            nameText.setError(getString(R.string.validation_fill_fields));
            return;
        }
        // Offline returns before the username check, so a hidden username is never validated or
        // sent.
        if (PiReminderApp.isOfflineMode()) {
            PiReminderApp.currentUser.setFirstName(name);
            done();
            return;
        }
        // An empty username passes and is sent as "". For example, "ann.lee_2" matches, while "ann
        // lee" fails on the space.
        if (StringUtils.hasText(username) && !username.matches("[A-Za-z0-9_.-]+")) {
            usernameText.setError(getString(R.string.validation_username));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("first_name", name);
        params.put("username", username);
        params.put("status", status);
        final ProgressDialogHelper progressDialog = new ProgressDialogHelper(this);
        progressDialog.setMessage(getString(R.string.text_please_wait));
        progressDialog.show();
        PiReminderApp.session.saveOnlineSettings(params, new ProgressResponseHandler(this, progressDialog) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                // A null body counts as success here, unlike in CreateGroupActivity. Only an
                // explicit "error": true stops the save.
                if (response != null && response.optBoolean("error", false)) {
                    Toast.makeText(EditUserProfileActivity.this, response.optString("message",
                            getString(R.string.error_try_again)), Toast.LENGTH_SHORT).show();
                    return;
                }
                PiReminderApp.currentUser.setFirstName(name);
                // A cleared username is stored as the email, which hasUsername treats as having no
                // username, so the field shows empty next time.
                PiReminderApp.currentUser.setUsername(StringUtils.hasText(username) ? username : PiReminderApp.currentUser.getEmail());
                PiReminderApp.currentUser.setStatus(status);
                done();
            }
        }, this);
    }

    private void done() {
        // currentUser was changed in place and is passed back to setCurrentUser. Both the offline
        // and online paths go through here.
        PiReminderApp.setCurrentUser(this, PiReminderApp.currentUser);
        setResult(RESULT_OK);
        finish();
    }
}
