/*
 * Registers this device's FCM token with the app server. A token refresh calls sendRegistration,
 * which sends the device's Android id and the token through the session. The token is stored
 * locally only when the server's JSON reply says there was no error. Both steps act only for a
 * logged-in user not in offline mode.
 */
package com.quavotec.pireminder.services;

import android.content.Context;

import app.support.AppLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quavotec.pireminder.PiReminderApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;

import cz.msebera.android.httpclient.Header;

public class FcmInstanceIDListenerService extends FirebaseMessagingService {

    private String logTag = FcmInstanceIDListenerService.class.getName();

    /**
     * Sends the FCM registration token to the server and stores it locally on success.
     *
     * @param ctx   the context to use.
     * @param token The new token.
     */

    public static void sendRegistration(final Context ctx, final String token) {
        // Outside these conditions nothing is sent and nothing is stored.
        if (PiReminderApp.isLoggedIn() && !PiReminderApp.isOfflineMode()) {
            PiReminderApp.session.registerDevice(PiReminderApp.getAndroidId(ctx), token, new ApiResponseHandler() {


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Both failure forms only log; the token is not stored, so a later call will
                    // send it again.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    AppLog.error("sendRegistration", responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppLog.error("sendRegistration", errorResponse != null ? errorResponse.toString() : "Error");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A reply without a boolean "error" field throws JSONException, which is
                        // logged, and the token is not stored.
                        if (!response.getBoolean("error")) {
                            PiReminderApp.storeRegistrationId(ctx, token);
                        }
                    } catch (JSONException e) {
                        AppLog.error("sendRegistration", e.getMessage());
                    }
                }
            }, ctx);
        }
    }

    /**
     * The same login and offline checks are repeated here before the call.
     */
    @Override
    public void onNewToken(final String token) {
        AppLog.debug(logTag, "Refreshed token");
        // Send the FCM registration token to the app server.
        if (PiReminderApp.isLoggedIn() && !PiReminderApp.isOfflineMode()) {
            sendRegistration(this, token);
        }
    }
}
