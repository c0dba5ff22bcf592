/*
 * Offline, onCreate shows the login-required dialog and returns before the layout or click
 * listener exist, so createGroup can only run online. Create trims the typed name, rejects a blank
 * one on the field, and posts {"name": name} as JSON to /groups under a progress dialog. Failures
 * go to ProgressResponseHandler. Success first checks the body's "error" flag before toasting and
 * finishing.
 */
package com.quavotec.pireminder.activities;

import app.api.ApiClient;
import app.dialog.ProgressDialogHelper;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.ui.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group under the name typed in (the backend's POST /groups); its creator is its admin
 * and first member. Ends with RESULT_OK once created. Groups need an online account.
 */
public class CreateGroupActivity extends BaseActivity {

    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PiReminderApp.isOfflineMode()) {
            LinkUtils.showLoginRequiredDialog(this, null, true, true);
            return;
        }
        setContentView(R.layout.activity_create_group);
        setTitle(R.string.text_create_group);
        showHomeUp();
        nameText = (EditText) findViewById(R.id.group_name);
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
    }

    private void createGroup() {
        // Trimming makes a name of only spaces blank, and "  Team " is sent as "Team".
        String name = nameText.getText().toString().trim();
        if (StringUtils.isBlank(name)) {
            nameText.setError(getString(R.string.validation_fill_fields));
            return;
        }
        JSONObject body = new JSONObject();
        // A non-null key with a String value does not make put throw, so this empty catch is not
        // reached.
        try {
            body.put("name", name);
        } catch (JSONException ignored) {
        }
        final ProgressDialogHelper progressDialog = new ProgressDialogHelper(this);
        progressDialog.setMessage(getString(R.string.text_please_wait));
        progressDialog.show();
        // Any failure is handled by ProgressResponseHandler, which dismisses the dialog and shows
        // the error, so this callback handles success alone.
        ApiClient.postJson("/groups", body.toString(), new ProgressResponseHandler(this, progressDialog) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                // A successful HTTP reply can still carry "error": true, and its "message" is
                // shown, or the try-again text without one. A null body is treated the same way.
                if (response == null || response.optBoolean("error", false)) {
                    Toast.makeText(CreateGroupActivity.this, response != null ? response.optString("message",
                            getString(R.string.error_try_again)) : getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a "message" this shows an empty toast.
                Toast.makeText(CreateGroupActivity.this, response.optString("message", ""), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }, this);
    }
}
