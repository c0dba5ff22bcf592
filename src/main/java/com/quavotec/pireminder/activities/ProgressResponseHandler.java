package com.quavotec.pireminder.activities;

import app.api.ApiResponseHandler;
import app.dialog.ProgressDialogHelper;
import app.support.LinkUtils;

import android.app.Activity;
import android.widget.Toast;

import com.quavotec.pireminder.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The handler of a request made under a progress dialog: a failure closes the dialog and shows the
 * server's message (LinkUtils.handleServerError) or "try again". Success is the subclass's,
 * which closes the dialog itself.
 */
abstract class ProgressResponseHandler extends ApiResponseHandler {

    private final Activity activity;
    private final ProgressDialogHelper progressDialog;

    ProgressResponseHandler(Activity activity, ProgressDialogHelper progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        progressDialog.dismiss();
        if (!LinkUtils.handleServerError(activity, statusCode, errorResponse)) {
            Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        progressDialog.dismiss();
        Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
    }
}
