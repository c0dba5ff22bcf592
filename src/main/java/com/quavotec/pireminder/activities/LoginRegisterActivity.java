/*
 * Runs the sign-in and sign-up screen. An integer mode from -1 to 5 picks which inputs are visible
 * and which request the submit button sends: a one-time login code, password sign-up, a password
 * reset code, an email verification code, Google sign-in, or an offline guest account. Every
 * successful server login goes through handleLoginResponse. It saves the user on a background
 * task, then either returns a result to the caller or opens MainActivity, and finishes. One shared
 * progress dialog is shown before each request and hidden or cancelled in every callback. onCreate
 * must finish first, because it builds the dialog, the session and every view that setMode and the
 * request methods use.
 */
package com.quavotec.pireminder.activities;

import app.api.ApiHandler;
import app.api.ServerApi;
import app.support.AnalyticsHelper;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.SyncManager;
import app.support.ThemeUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.User;

import java.util.HashMap;
import java.util.Map;

import app.dialog.ProgressDialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.ui.BaseActivity;

/**
 * Implements the connection-failure listener so the auto-managed Google client built in onCreate
 * can report failures back to this activity.
 */
public class LoginRegisterActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LoginRegisterActivity.class.getName();
    /**
     * Input fields read by the submit handler. Their TextInputLayout wrappers below are what
     * setMode shows and hides.
     */
    EditText nameField, emailField, passwordField, newPasswordField, resetCodeField;
    TextInputLayout nameLayout, emailLayout, passwordLayout, newPasswordLayout, resetCodeLayout;
    Button submitButton, changeModeButton, backButton, offlineButton;
    SignInButton signInButton;
    LinearLayout loginFormLayout, forgotButtonsLayout;
    View orContainer;
    ProgressDialogHelper progressDialog;
    /**
     * Only initialMode is read, by changeModeButton. setMode keeps the three flags in step with
     * the mode it applies.
     */
    boolean initialMode = true;
    boolean forgotMode = false;
    boolean codeMode = false;
    private GoogleApiClient googleApiClient;
    /**
     * Stays at -1 until setMode first runs. The submit handler switches on this value, so -1 makes
     * the first tap only apply mode 0.
     */
    private int mode = -1;
    /**
     * Android id read in onCreate and sent with password login, sign-up and one-time-code login.
     */
    private String deviceId;
    /**
     * Read from the "requestCode" extra, defaulting to -1. Any value above -1 means the caller
     * wants a result: after login the activity sets a result and finishes instead of starting
     * MainActivity.
     */
    private int requestCode;
    /**
     * Optional URI from the launching intent, passed on as the data of the MainActivity intent
     * after a login.
     */
    private Uri returnUri;

    /**
     * Shows the blocking dialog before leaving the screen. Every failure path (null result data,
     * unsuccessful result, connection failure) cancels it. On success it stays up until the
     * exchangeAuthCode callback.
     */
    private void startGoogleSignIn() {
        // The dialog is not cancelable (set in onCreate), so it blocks input until a callback
        // cancels it.
        progressDialog.setMessage(getResources().getString(R.string.text_please_wait));
        progressDialog.show();

        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 0 is the only one that onActivityResult handles.
        startActivityForResult(signInIntent, 0);
    }

    /**
     * Adds the stored registration id and passes the login type tag through to analytics in
     * handleLoginResponse.
     */
    private void loginWithGoogle(User user, String from) {
        loginUser(user, PiReminderApp.getRegId(this), from);
    }

    /**
     * Sends the credentials with deviceId and registrationId. The success callback passes the JSON
     * to handleLoginResponse, which still checks the body's own "error" flag. The three failure
     * overloads cover a plain-text body, a JSON object body and a JSON array body. Only the object
     * form tries to show the server's "message".
     */
    private void loginUser(User user, String registrationId, final String loginType) {
        progressDialog.setMessage(getResources().getString(R.string.text_logging_in));
        progressDialog.show();
        PiReminderApp.session.authenticateUser(user, deviceId, registrationId, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hidden here because handleLoginResponse shows it again with the account-setup
                // message when the login is accepted.
                progressDialog.hide();
                handleLoginResponse(response, loginType);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.hide();
                Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.hide();
                // The broad catch covers a missing "message" key (JSONException) and a null
                // errorResponse, so either way a generic login-failed toast appears.
                try {
                    Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.hide();
                Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            }
        }, this);
    }

    /**
     * Applies one form layout. 0 is the start form (email, Google button, offline button), 1
     * sign-up, 2 forgot-password email, 3 reset code plus new password, 4 email verification code,
     * and 5 one-time login code. Any other value changes no visibility but is still stored, and
     * the fields are still cleared.
     */
    private void setMode(int mode) {
        switch (mode) {
            case 0:
                initialMode = true;
                codeMode = false;
                forgotMode = false;
                nameLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.GONE);
                resetCodeLayout.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                orContainer.setVisibility(View.VISIBLE);
                offlineButton.setVisibility(View.VISIBLE);

                emailLayout.setVisibility(View.VISIBLE);
                // The start form has no password field, because submitting in mode 0 requests a
                // one-time code by email.
                passwordLayout.setVisibility(View.GONE);
                forgotButtonsLayout.setVisibility(View.VISIBLE);
                changeModeButton.setVisibility(View.GONE);
                emailField.requestFocus();
                submitButton.setText(getResources().getString(R.string.text_get_started));

                break;
            case 1:
                // Only sign-up clears the email. In every other mode the email typed earlier
                // carries into the next step.
                emailField.setText("");
                initialMode = false;
                codeMode = false;
                forgotMode = false;
                nameLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                forgotButtonsLayout.setVisibility(View.VISIBLE);

                newPasswordLayout.setVisibility(View.GONE);
                resetCodeLayout.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                orContainer.setVisibility(View.VISIBLE);
                offlineButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                nameField.requestFocus();
                // Labels the toggle for going back. With initialMode false, its click handler
                // calls setMode(0).
                changeModeButton.setText(getResources().getString(R.string.text_login));
                submitButton.setText(getResources().getString(R.string.text_submit));
                break;
            case 2:
                initialMode = false;
                codeMode = false;
                // Hides every sign-in option, so the only way back from here is the back button,
                // which applies mode 0.
                forgotMode = true;
                forgotButtonsLayout.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.GONE);
                resetCodeLayout.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);
                orContainer.setVisibility(View.GONE);
                offlineButton.setVisibility(View.GONE);

                emailLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);

                submitButton.setText(getResources().getString(R.string.text_submit));
                break;
            case 3:
                initialMode = false;
                codeMode = true;
                forgotMode = false;
                forgotButtonsLayout.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);
                orContainer.setVisibility(View.GONE);
                // Reset needs both the code and the new password. The submit handler copies the
                // new password into the User's password before calling resetPassword.
                newPasswordLayout.setVisibility(View.VISIBLE);
                resetCodeLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                offlineButton.setVisibility(View.GONE);

                backButton.setVisibility(View.VISIBLE);

                // Modes 3, 4 and 5 share one code field. Only the hint and button text tell the
                // three kinds of code apart.
                resetCodeLayout.setHint(getString(R.string.text_reset_code));
                submitButton.setText(getResources().getString(R.string.text_submit));
                break;

            case 4:
                initialMode = false;
                codeMode = true;
                forgotMode = false;
                forgotButtonsLayout.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.GONE);
                resetCodeLayout.setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.GONE);
                orContainer.setVisibility(View.GONE);
                offlineButton.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);

                backButton.setVisibility(View.VISIBLE);

                resetCodeLayout.setHint(getString(R.string.text_verify_code));
                submitButton.setText(getResources().getString(R.string.text_submit));
                break;
            case 5:
                initialMode = false;
                codeMode = true;
                forgotMode = false;
                forgotButtonsLayout.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                // The name field is hidden here. requestOtp shows it again after calling
                // setMode(5) when the server reports a new registration.
                newPasswordLayout.setVisibility(View.GONE);
                resetCodeLayout.setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.GONE);
                orContainer.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                offlineButton.setVisibility(View.GONE);

                backButton.setVisibility(View.VISIBLE);

                // Focus goes to the layout wrapper, not to resetCodeField itself.
                resetCodeLayout.requestFocus();
                resetCodeLayout.setHint(getString(R.string.text_otp_code));
                submitButton.setText(getResources().getString(R.string.text_validate_otp));
                break;
        }

        // Stored after the switch so the submit handler's next dispatch matches the visible form.
        this.mode = mode;
        // Cleared on every switch, so leftover passwords and codes never reach another request.
        // Callers that fill a field (handleDeepLink, the errorType 6 path) must do so after
        // setMode.
        nameField.setText("");
        newPasswordField.setText("");
        resetCodeField.setText("");
        passwordField.setText("");
    }

    /**
     * Checks in order: first name, email and password all non-blank, then the email format, then a
     * password of at least 6 characters. It shows one toast for the first failure found. For
     * example, "abc12" has length 5, so the user sees the password-count message and false is
     * returned.
     */
    private boolean validateSignUp(User user) {
        if (!StringUtils.isBlank(user.getFirstName()) && !StringUtils.isBlank(user.getEmail()) && !StringUtils.isBlank(user.getPassword())) {
            if (!StringUtils.isValidEmail(user.getEmail())) {
                Toast.makeText(this, getResources().getString(R.string.validation_email), Toast.LENGTH_SHORT).show();
            } else if (user.getPassword().length() < 6) {
                Toast.makeText(this, getResources().getString(R.string.validation_password_count), Toast.LENGTH_SHORT).show();
            } else {
                return true;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.validation_fill_fields), Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Checks the email first, then that the code is exactly 6 characters. For example, "12345" or
     * "1234567" is rejected before any request. An accepted code is handled like a login, so a
     * verified account is signed in at once.
     */
    private void verifyEmailCode(User user, String code) {
        if (!StringUtils.isValidEmail(user.getEmail())) {
            Toast.makeText(this, getResources().getString(R.string.validation_email), Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(code) || code.length() != 6) {
            Toast.makeText(this, getResources().getString(R.string.validation_code), Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage(getResources().getString(R.string.text_verifying));
            progressDialog.show();
            // The "pireminder" tag passed to handleLoginResponse is only used as the analytics
            // source for the login event.
            PiReminderApp.session.verifyLoginCode(user, code, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    handleLoginResponse(response, "pireminder");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.hide();
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_verify_email), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressDialog.hide();
                    try {
                        Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_verify_email), Toast.LENGTH_LONG).show();
                    }
                }
            }, this);
        }
    }

    /**
     * Asks the server to send a reset code. A body with "error" false switches to mode 3 and shows
     * a snackbar. A body with "error" true shows the server message. A body without an "error" key
     * throws JSONException and shows the generic retry toast.
     */
    private void sendResetCode(User user) {
        if (!StringUtils.isValidEmail(user.getEmail())) {
            Toast.makeText(this, getResources().getString(R.string.validation_email), Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage(getResources().getString(R.string.text_loading));
            progressDialog.show();
            PiReminderApp.session.requestPasswordResetCode(user, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    try {
                        if (!response.getBoolean("error")) {
                            setMode(3);
                            // The snackbar is indefinite and stays until its OK action dismisses
                            // it. The local is final so the click listener can reach it.
                            final Snackbar snackbar = ThemeUtils.makeSnackbar(findViewById(R.id.login_content), getResources().getString(R.string.message_reset_code), Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(getResources().getString(R.string.text_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.show();
                        } else {
                            Toast.makeText(LoginRegisterActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.hide();
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressDialog.hide();
                    try {
                        Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                    }
                }
            }, this);
        }
    }

    /**
     * Reads a code from an incoming link and, for verify or reset links, opens the matching form.
     * For ".../verify.php?code=123456", the last segment is "verify.php?code=123456". It contains
     * '?', so the text after the last "code=" gives "123456", and mode 4 is applied.
     */
    private void handleDeepLink(Intent intent) {
        if (StringUtils.hasText(intent.getDataString())) {
            String url = intent.getDataString();

            // The code is the last path segment, or the value after "code=" when a query is present
            String code = "";
            try {
                code = url.substring(url.lastIndexOf('/') + 1);
                if (code.contains("?"))
                    code = code.substring(code.lastIndexOf("code=") + 5);
            } catch (Exception e) {
            }

            // Links matching neither path keep the current mode, but their extracted code is still
            // written to the code field.
            if (url.contains("/verify.php"))
                setMode(4);
            else if (url.contains("/reset.php"))
                setMode(3);

            // Must run after setMode, because setMode clears resetCodeField.
            resetCodeField.setText(code);
        }
    }

    /**
     * On success the progress dialog stays up, and the account details are read into a User inside
     * exchangeGoogleToken before the client is signed out. On failure the dialog is cancelled
     * here, since no further callback will close it.
     */
    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        AppLog.debug(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            exchangeGoogleToken(acct);

            // The client may be disconnected, because onStop disconnects it. The sign-out is only
            // attempted while it is connected.
            if (googleApiClient != null && googleApiClient.isConnected()) {
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
            progressDialog.cancel();
        }
    }

    /**
     * Shared end point for password, code and Google logins. An accepted body is saved on a
     * background task and then leaves the screen. A rejected body can change the form by
     * "errorType" and always shows the server message. A body without "error" or a required key
     * shows the generic retry toast.
     */
    private void handleLoginResponse(JSONObject response, final String from) {
        try {
            if (!response.getBoolean("error")) {
                progressDialog.setMessage(getResources().getString(R.string.text_setup_account));
                // Avoids showing the dialog on an activity that is already finishing.
                if (!isFinishing()) {
                    progressDialog.show();
                }
                // doInBackground does the storage and sync work off the main thread. onPostExecute
                // runs on the main thread, so all dialog, toast and navigation work stays there.
                new AsyncTask<JSONObject, String, String>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected String doInBackground(JSONObject... params) {
                        User savedUser;
                        JSONObject userObject = params[0];
                        // Any missing required key throws here and is logged. onPostExecute then
                        // shows an error and the screen stays open.
                        try {
                            // Looks up the stored user for the returned email, then overwrites its
                            // identity, API key and server id from the response before
                            // doAfterLogin uses it.
                            savedUser = PiReminderApp.getUserByEmail(LoginRegisterActivity.this, userObject.getString("email"));

                            savedUser.setUsername(userObject.getString("username"));
                            savedUser.setFirstName(userObject.getString("name"));
                            savedUser.setEmail(userObject.getString("email"));
                            // "photoUri" is optional in the response. Without it the stored user's
                            // existing photo value is kept.
                            if (userObject.has("photoUri"))
                                savedUser.setPhotoUri(userObject.getString("photoUri"));
                            savedUser.setApiKey(userObject.getString("apiKey"));
                            savedUser.setServerId(userObject.getLong("serverId"));

                            PiReminderApp.doAfterLogin(LoginRegisterActivity.this, savedUser, null, null);
                            // The presence of "firstTime", whatever its value, marks the event as
                            // a sign-up rather than a login.
                            if (userObject.has("firstTime")) {
                                AnalyticsHelper.logEvent(LoginRegisterActivity.this, "sign_up", from);
                            } else {
                                AnalyticsHelper.logEvent(LoginRegisterActivity.this, "login", from);
                            }

                            // Sync data in the same response is applied before sync is turned on,
                            // so the first sync starts from the server's state.
                            PiReminderApp.handleSyncResponse(LoginRegisterActivity.this, userObject);
                            SyncManager.enableSync(LoginRegisterActivity.this);

                        } catch (JSONException e) {
                            AppLog.error(TAG, "error:" + e.getMessage());
                            // A non-null return value tells onPostExecute the save failed and
                            // gives the text to show. null means success.
                            return getResources().getString(R.string.error_try_again);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String message) {
                        if (message != null) {
                            progressDialog.hide();
                            Toast.makeText(LoginRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The incoming request code is passed back as the result code. For
                        // example, a launch with requestCode 7 gives the caller result code 7.
                        if (requestCode > -1) {
                            setResult(requestCode);
                        } else {
                            Intent i = new Intent(LoginRegisterActivity.this, MainActivity.class);
                            i.putExtra("FROM_LOGIN", true);
                            // Passes the pending link on so MainActivity can open it after login.
                            if (returnUri != null)
                                i.setData(returnUri);
                            startActivity(i);
                        }

                        progressDialog.hide();
                        // The dialog is hidden before finish, so it is not left attached to a
                        // finishing window.
                        finish();
                    }
                }.execute(response, null, null);

            } else {
                // "errorType" is optional. Value 4 switches to the verification-code form, and
                // value 6 clears the password. Other values only show the message.
                if (response.has("errorType")) {
                    int errorType = response.getInt("errorType");
                    switch (errorType) {
                        case 4:
                            setMode(4);
                            break;
                        case 6:
                            passwordField.setText("");
                            break;
                    }
                }
                // Shown for every rejected body, including after a mode switch, so the user sees
                // why the form changed.
                Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            progressDialog.hide();
            Toast.makeText(this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a Google account into a server login. The account's server auth code is exchanged,
     * with the client id and secret, for an access token. That token is set on a User built from
     * the account's email, name and photo, and the User is sent through loginWithGoogle with the
     * "google" tag. The User's password is set to a fixed value.
     */
    private void exchangeGoogleToken(GoogleSignInAccount acct) {
        final User user = new User();
        user.setPassword("temppass");
        user.setEmail(acct.getEmail());
        user.setFirstName(acct.getDisplayName());
        // The photo URL can be null, so it is converted only when present.
        user.setPhotoUri(acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null);

        PiReminderApp.session.exchangeAuthCode(acct.getServerAuthCode(), getString(R.string.server_client_id), getString(R.string.client_secret), new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure paths close the dialog left open by startGoogleSignIn and use the
                // application context for the toast.
                progressDialog.cancelQuietly();
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.cancelQuietly();
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Closed here, and loginUser then shows it again with the logging-in message.
                progressDialog.cancelQuietly();
                String gToken = "";
                try {
                    // If "access_token" is missing, gToken stays an empty string and the login
                    // request is still sent.
                    gToken = response.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                user.setGoogleToken(gToken);
                loginWithGoogle(user, "google");
            }
        }, this);
    }

    /**
     * Asks the server to email a one-time login code. On success it applies mode 5. If the body
     * has "register" true, it shows the name field again, because setMode(5) hides it. The name
     * typed there is sent as the first name when the code is submitted. A missing "register" key
     * is treated as an existing account.
     */
    private void requestOtp(String email) {
        if (!StringUtils.isValidEmail(email))
            Toast.makeText(this, getResources().getString(R.string.validation_email), Toast.LENGTH_SHORT).show();
        else {
            progressDialog.setMessage(getResources().getString(R.string.text_loading));
            progressDialog.show();
            PiReminderApp.session.requestLoginCode(email, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    try {
                        if (!response.getBoolean("error")) {
                            setMode(5);
                            if (response.has("register") && response.getBoolean("register")) {
                                nameLayout.setVisibility(View.VISIBLE);
                                nameLayout.requestFocus();
                            }
                            final Snackbar snackbar = ThemeUtils.makeSnackbar(findViewById(R.id.login_content), getResources().getString(R.string.message_otp_code), Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(getResources().getString(R.string.text_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.show();
                        } else {
                            Toast.makeText(LoginRegisterActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.hide();
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressDialog.hide();
                    try {
                        Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                    }
                }
            }, this);
        }
    }

    /**
     * Checks the email first, then that the code is exactly 6 non-blank characters. The User's
     * password already holds the new password set by the submit handler. On success the form goes
     * back to mode 0, and since the password is never shown again, the user logs in through the
     * code flow.
     */
    private void resetPassword(User user, String code) {
        if (!StringUtils.isValidEmail(user.getEmail()))
            Toast.makeText(this, getResources().getString(R.string.validation_email), Toast.LENGTH_SHORT).show();
        else if (!StringUtils.isBlank(code) && code.length() == 6) {
            progressDialog.setMessage(getResources().getString(R.string.text_loading));
            progressDialog.show();
            PiReminderApp.session.resetPassword(user, code, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    try {
                        if (!response.getBoolean("error")) {
                            setMode(0);
                            Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.text_reset_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginRegisterActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.hide();
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_reset_password), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressDialog.hide();
                    try {
                        // Both catch blocks show the same reset error. The JSONException one
                        // handles a missing "message", and the general one handles a null
                        // errorResponse.
                        Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_reset_password), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_reset_password), Toast.LENGTH_LONG).show();
                    }
                }
            }, this);
        } else {
            Toast.makeText(this, getResources().getString(R.string.validation_code), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Signs in as a local guest. It swaps the session to ApiHandler and stores a user whose API
     * key is "offline", which onCreate checks on later launches to pick ApiHandler again. A caller
     * that asked for a result gets the fixed result code 125, not its own request code. This path
     * passes no returnUri to MainActivity.
     */
    private void useOffline() {
        PiReminderApp.session = new ApiHandler();
        User user = new User();
        user.setUsername("me@me.com");
        user.setFirstName("Guest");
        user.setEmail("me@me.com");
        user.setApiKey("offline");
        PiReminderApp.setCurrentUser(this, user);
        AnalyticsHelper.logEvent(this, "sign_up", "USE_OFFLINE");

        if (requestCode > -1) {
            setResult(125);
        } else {
            Intent i = new Intent(LoginRegisterActivity.this, MainActivity.class);
            i.putExtra("FROM_LOGIN", true);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        Toast.makeText(this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
        progressDialog.cancel();
        AppLog.debug(TAG, "onConnectionFailed:" + result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (data != null) {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
                AppLog.debug(TAG, "null intent");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean forceLogin = getIntent().getBooleanExtra("EXTRA_FORCE_LOGIN", false);
        requestCode = getIntent().getIntExtra("requestCode", -1);
        if (getIntent().getExtras() != null) {
            returnUri = (Uri) getIntent().getExtras().get("EXTRA_RETURN_URI");
        }

        if (PiReminderApp.isLoggedIn() && !forceLogin) {
            // The session type follows the stored API key, so guest accounts keep using ApiHandler
            // and others use ServerApi.
            if (PiReminderApp.currentUser.getApiKey().equals("offline"))
                PiReminderApp.session = new ApiHandler();
            else
                PiReminderApp.session = new ServerApi();

            Intent i = new Intent(this, MainActivity.class);
            if (returnUri != null) {
                i.setData(returnUri);
            }

            startActivity(i);
            finish();
            return;
        }

        progressDialog = new ProgressDialogHelper(this);
        // Not cancelable by back press or an outside touch, so only the request callbacks close
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.text_please_wait));

        // Every request made from this screen goes through this session. useOffline replaces it.
        PiReminderApp.session = new ServerApi();

        final Typeface thin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        final Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        deviceId = PiReminderApp.getAndroidId(this);

        // Must come before setContentView. The platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_login_register);

        loginFormLayout = (LinearLayout) findViewById(R.id.login_form);
        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        newPasswordField = (EditText) findViewById(R.id.newpassword);
        resetCodeField = (EditText) findViewById(R.id.resetcode);

        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.input_layout_newpassword);
        resetCodeLayout = (TextInputLayout) findViewById(R.id.input_layout_resetcode);

        submitButton = (Button) findViewById(R.id.submit);
        backButton = (Button) findViewById(R.id.backfromfp);
        offlineButton = (Button) findViewById(R.id.useOffline);
        forgotButtonsLayout = (LinearLayout) findViewById(R.id.ll_mode_fp_buttons);
        signInButton = (SignInButton) findViewById(R.id.btn_sign_in);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        orContainer = (View) findViewById(R.id.rl_or_container);

        TextView privacyText = (TextView) findViewById(R.id.privacy_agree_text);
        privacyText.setText(Html.fromHtml("By signing up you agree to our <BR><a href='https://app.example/policy/privacy.html' >Privacy Policy</a> and <a href='https://app.example/policy/data-usage.html' >Data Usage Policy</a>"));
        // Makes the anchor tags in the HTML text clickable.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        changeModeButton = (Button) findViewById(R.id.changemode);
        Button forgotButton = (Button) findViewById(R.id.forgotpassword);

        ImageView helpButton = (ImageView) findViewById(R.id.help);
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkUtils.openSupportPage(LoginRegisterActivity.this);
            }
        });

        TextView title1 = (TextView) findViewById(R.id.app_title1);
        title1.setTypeface(regular);

        TextView title2 = (TextView) findViewById(R.id.app_title2);
        title2.setTypeface(thin);

        nameField.setTypeface(regular);
        emailField.setTypeface(regular);
        passwordField.setTypeface(regular);
        newPasswordField.setTypeface(regular);
        resetCodeField.setTypeface(regular);
        submitButton.setTypeface(regular);
        backButton.setTypeface(regular);

        int screenWidth = LinkUtils.getScreenWidth(this);
        // Converts 530dp to pixels. For example, at density 2 this is 1060, and a screen narrower
        // than that makes the form fill the width with no padding.
        float formWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, getResources().getDisplayMetrics());

        if (screenWidth < formWidth) {
            loginFormLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            loginFormLayout.setPadding(0, 0, 0, 0);
        }

        // Toggles between the start form and sign-up. Any mode other than 0 counts as not initial,
        // so from mode 1 it returns to mode 0.
        changeModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initialMode)
                    setMode(1);
                else
                    setMode(0);
            }
        });

        forgotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(2);
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });

        // Reads every field on each tap and builds a User with the email and password, then
        // dispatches on the current mode. Mode 3 replaces the password with the new-password
        // field, and mode 5 adds the name for new accounts. Modes 2, 1, 3 and 4 set the email
        // again to the value it already holds.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String code = resetCodeField.getText().toString();

                User user = new User();
                user.setEmail(email);
                user.setPassword(password);

                switch (mode) {
                    // The first tap, before any mode is applied, only shows the start form.
                    case -1:
                        setMode(0);
                        break;
                    case 0:
                        requestOtp(email);
                        break;
                    case 2:
                        user.setEmail(email);
                        sendResetCode(user);
                        break;
                    case 1:
                        user.setEmail(email);
                        user.setFirstName(name);
                        signUp(user);
                        break;
                    case 3:
                        user.setPassword(newPasswordField.getText().toString());
                        user.setEmail(email);
                        resetPassword(user, code);
                        break;
                    case 4:
                        user.setEmail(email);
                        verifyEmailCode(user, code);
                        break;
                    case 5:
                        user.setFirstName(name);
                        loginWithOtp(user, code);
                        break;
                }
            }
        });

        offlineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                useOffline();
            }
        });

        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });

        // Requests an ID token, a server auth code and the email for the server client id. The
        // server auth code is what exchangeGoogleToken sends to the session.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        
        // Runs last because handleDeepLink calls setMode and writes to resetCodeField, both of
        // which need the views found above.
        handleDeepLink(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        requestCode = intent.getIntExtra("requestCode", -1);
        if (intent.getExtras() != null) {
            returnUri = (Uri) intent.getExtras().get("EXTRA_RETURN_URI");
        }
        handleDeepLink(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123:
                Map<String, Integer> map = new HashMap<String, Integer>();
                map.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                map.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                map.put(Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);
                map.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    map.put(permissions[i], grantResults[i]);

                if (map.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                        && map.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    startGoogleSignIn();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only if connected, so a client that never connected is left as it is.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        PiReminderApp.doNothing();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Adds the stored registration id before sending the one-time code login.
     */
    protected void loginWithOtp(User user, String code) {
        loginWithCode(user, code, PiReminderApp.getRegId(this));
    }

    /**
     * Sends the email, the typed code, deviceId and the registration id. An accepted response goes
     * through handleLoginResponse like a password login. A plain-text failure shows both a
     * snackbar and a toast, while a JSON failure shows the server's message when present.
     */
    protected void loginWithCode(User user, String code, String regId) {
        progressDialog.setMessage(getResources().getString(R.string.text_logging_in));
        progressDialog.show();
        PiReminderApp.session.loginWithOtp(user, code, deviceId, regId, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                handleLoginResponse(response, "pireminder");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.hide();
                ThemeUtils.makeSnackbar(loginFormLayout, getResources().getString(R.string.error_login_failed), Snackbar.LENGTH_SHORT).show();
                Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.hide();
                try {
                    Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }

    /**
     * Sends nothing unless validateSignUp passes. That method has already shown the reason for any
     * rejection.
     */
    protected void signUp(User user) {
        if (validateSignUp(user)) {
            submitSignUp(user, PiReminderApp.getRegId(this));
        }
    }

    /**
     * Registers the account but does not log in. An accepted response switches to mode 4 and tells
     * the user to enter the emailed code. setMode keeps the email, so the verification request
     * reuses it. A body with "error" true shows the server message.
     */
    protected void submitSignUp(User user, final String registrationId) {
        progressDialog.setMessage(getResources().getString(R.string.text_signing_up));
        progressDialog.show();

        PiReminderApp.session.registerUser(user, deviceId, registrationId, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                try {
                    if (!response.getBoolean("error")) {
                        setMode(4);
                        final Snackbar snackbar = ThemeUtils.makeSnackbar(findViewById(R.id.login_content), getResources().getString(R.string.message_verification_code), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getResources().getString(R.string.text_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                    } else {
                        Toast.makeText(LoginRegisterActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.hide();
                Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.hide();
                try {
                    Toast.makeText(LoginRegisterActivity.this, errorResponse.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(LoginRegisterActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }
}
