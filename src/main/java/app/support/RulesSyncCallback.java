/*
 * Receives the response to a rules request and starts merging the returned rules on a new thread
 * that runs RulesSyncRunnable. The same response also goes to the app's sync-response handler on
 * the calling thread. The shared SyncManager.rulesSyncing flag is cleared on every failure path
 * and on any success path that never reaches the merge. Once the merge thread has started, only
 * that thread clears the flag, and mergeStarted tells onFinish which case applies.
 */
package app.support;

import android.content.Context;

import com.quavotec.pireminder.PiReminderApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Passed to the session while syncing rules from server. Hands the received rules to
 * {@link RulesSyncRunnable} on a background thread.
 *
 */
final class RulesSyncCallback extends ApiResponseHandler {
    /**
     * True makes the runnable compare against every local rule instead of a filtered set of
     * recently changed ones.
     */
    final boolean fullSync;
    /**
     * True when subscribed rules are part of this sync. The runnable then widens its query and
     * records subscription sync times.
     */
    final boolean sync;
    /**
     * Last sync time in milliseconds, which the runnable uses as the cutoff for locally changed
     * rules.
     */
    final long lastUpdated;
    final Context context;
    /**
     * Time the request was issued. It is stored as the new last sync time only after the merge
     * returns.
     */
    final long syncStart;
    /**
     * Set just before the merge thread starts, so that onFinish leaves the flag for that thread to
     * clear.
     */
    private boolean mergeStarted = false;

    RulesSyncCallback(boolean fullSync, boolean sync, long lastUpdated, Context context, long syncStart) {
        this.fullSync = fullSync;
        this.sync = sync;
        this.lastUpdated = lastUpdated;
        this.context = context;
        this.syncStart = syncStart;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        SyncManager.rulesSyncing = false;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable,
                          JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        SyncManager.rulesSyncing = false;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable,
                          JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        SyncManager.rulesSyncing = false;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          JSONObject serverResponse) {
        // A logout or a switch to offline mode while the request was running discards the
        // response.
        if (!PiReminderApp.isLoggedIn()
                || PiReminderApp.isOfflineMode()) {
            SyncManager.rulesSyncing = false;;
            return;
        }
        try {
            boolean error = serverResponse.getBoolean("error");
            // On a server-reported error the flag is not cleared here. onFinish clears it because
            // no merge was started.
            if (error) {
                AppLog.error("syncWithServer", "" + serverResponse.getString("message"));
                return;
            }
            final JSONArray rules = serverResponse.getJSONArray("rules");
            Thread thread = new Thread(new RulesSyncRunnable(this, rules));
            mergeStarted = true;
            thread.start();
            try {
                // Runs on this thread while the merge runs on its own. Its exceptions are only
                // logged and do not stop the merge.
                PiReminderApp.applySyncResponse(context,
                        serverResponse);
            } catch (org.json.JSONException e) {

                AppLog.error("syncWithServer", e.getMessage());

            } catch (Exception e) {
                AppLog.error("syncWithServer", e.getMessage());
            }
        } catch (JSONException je) {
            // Reached when a key such as "error" or "rules" is missing, before the merge thread
            // starts, so the flag must be cleared here.
            SyncManager.rulesSyncing = false;
        } catch (Exception e) {
            SyncManager.rulesSyncing = false;
        }
    }

    @Override
    public void onFinish() {
        // Once the merge thread has started, it clears the flag itself when it ends.
        if (!mergeStarted) {
            SyncManager.rulesSyncing = false;
        }
        super.onFinish();
    }

}
