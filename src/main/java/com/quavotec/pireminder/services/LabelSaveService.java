/*
 * Applies create, update and delete actions for labels to the local store through
 * PiReminderApp.labelDao, to the server through PiReminderApp.session, or to both, and reports
 * each outcome as an app broadcast. Work arrives as an Intent whose action is checked against
 * actionFilter and whose "LABEL" extra holds either one Label or a List of them. onHandleWork
 * passes a List to dispatchMulti on a new thread and a single Label to dispatchSingle on the main
 * thread. The server callbacks write the returned server id or lastUpdated back into the DAO, and
 * most of them send "LABEL_ACTION_REFRESH". Every server call stores its handle in pendingRequest,
 * which onStopCurrentWork reads.
 */
package com.quavotec.pireminder.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Label;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiResponseHandler;
import com.loopj.android.http.RequestHandle;
import cz.msebera.android.httpclient.Header;

public class LabelSaveService extends JobIntentService {

    private static final String TAG = LabelSaveService.class.getName();

    /**
     * Each server call overwrites this handle, so after a loop over many labels it refers only to
     * the last request started. It stays null until a server call is made.
     */
    RequestHandle pendingRequest;
    /**
     * Holds the set of accepted actions. Only matchAction is used on it, and onHandleWork drops
     * any intent whose action is not listed.
     */
    private static IntentFilter actionFilter = new IntentFilter();

    static {
        // Local-only actions, which touch just the DAO.
        actionFilter.addAction("SAVE_CLIENT");
        actionFilter.addAction("SAVE_MULTI_CLIENT");
        actionFilter.addAction("UPDATE_CLIENT");
        actionFilter.addAction("UPDATE_MULTI_CLIENT");
        actionFilter.addAction("DELETE_CLIENT");
        actionFilter.addAction("DELETE_MULTI_CLIENT");

        // Server-only actions, which touch just the remote API.
        actionFilter.addAction("SAVE_SERVER");
        actionFilter.addAction("SAVE_MULTI_SERVER");
        actionFilter.addAction("UPDATE_SERVER");
        actionFilter.addAction("DELETE_SERVER");

        // Actions that apply to both the local store and the server.
        actionFilter.addAction("SAVE_BOTH");
        actionFilter.addAction("SAVE_MULTI_BOTH");
        actionFilter.addAction("UPDATE_BOTH");
        actionFilter.addAction("UPDATE_MULTI_BOTH");
        actionFilter.addAction("DELETE_BOTH");
        actionFilter.addAction("DELETE_MULTI_BOTH");
        // Grouped with the BOTH actions, but dispatchMulti treats it as server-only.
        actionFilter.addAction("DELETE_MULTI_SERVER");
    }

    /**
     * The return value tells JobIntentService whether the stopped work should be rescheduled.
     * Because of how pendingRequest is kept, that decision rests on the most recent server request
     * only.
     */
    @Override
    public boolean onStopCurrentWork() {
        // With no request recorded, the work is always asked to be rescheduled; otherwise it is
        // rescheduled only when pendingRequest.isFinished() is false.
        if (pendingRequest != null) {
            return !pendingRequest.isFinished();
        } else {
            return true;
        }
    }

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 94;


    /**
     * Callers put the action and a "LABEL" extra on the Intent. All work for this class goes under
     * the one JOB_ID.
     */
    public static void enqueueWork(Context context, Intent work){
        JobIntentService.enqueueWork(context, LabelSaveService.class, JOB_ID, work);
    }


    public LabelSaveService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
    }

    /**
     * Runs on the JobIntentService worker thread. It hands the label work to another thread or to
     * the main looper and returns without waiting for it.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Work that arrives while no user is logged in is dropped without any broadcast.
        if (!PiReminderApp.isLoggedIn()) {
            return;
        }

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // The extra may be a single Label or a List of labels. Both are read through the
        // Serializable extra.
        final Object extra = intent.getSerializableExtra("LABEL");

        if (!actionFilter.matchAction(action) || extra == null) {
            return;
        }

        // A List goes to a fresh thread. Any other extra is cast to Label inside the posted
        // runnable, so an extra of another type fails there with ClassCastException.
        if (extra instanceof List) {
            new Thread() {
                @Override
                public void run() {
                    dispatchMulti(action, extra);
                }

            }.start();
        } else {
            // Single-label work, including its DAO calls, runs on the main thread.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatchSingle(action, (Label) extra);
                }
            });
        }
    }

    /**
     * Each branch casts the extra to List<Label> without checking and handles the labels in list
     * order. Actions that have no branch here, such as single-label actions sent with a list, do
     * nothing.
     */
    private void dispatchMulti(String action, Object extra) {

        //multiples
        if ("DELETE_MULTI_BOTH".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                // Passing true means each label is also removed locally, either after the server
                // confirms or at once when the label has no server id.
                deleteFromServer(labelList.get(i), true);
            }
        } else if ("DELETE_MULTI_SERVER".equals(action)) {
            //Delete all labels from server
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                // Server-only: labels without a server id of 1 or more are skipped, with no
                // broadcast.
                deleteFromServer(labelList.get(i), false);
            }
        } else if ("DELETE_MULTI_CLIENT".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                deleteFromClient(labelList.get(i));
            }
        } else if ("SAVE_MULTI_SERVER".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                saveToServer(labelList.get(i));
            }
        } else if ("SAVE_MULTI_BOTH".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                // For each label, the local insert runs before the server request is started.
                saveToClient(labelList.get(i), true);
                saveToServer(labelList.get(i));
            }
        } else if ("SAVE_MULTI_CLIENT".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                saveToClient(labelList.get(i), true);
            }
        } else if ("UPDATE_MULTI_CLIENT".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            for (int i = 0; i < labelList.size(); i++) {
                updateToClient(labelList.get(i));
            }
        } else if ("UPDATE_MULTI_BOTH".equals(action)) {
            List<Label> labelList = (List<Label>) extra;
            //local
            for (int i = 0; i < labelList.size(); i++) {
                // These local updates must run before bulkUpdateServer, because that method
                // overwrites each label's id with its server id and updateToClient falls back to
                // updating by local id.
                updateToClient(labelList.get(i));
            }
            //server
            bulkUpdateServer(labelList, true);
        }

    }

    /**
     * Runs on the main thread. Combined deletes go through deleteFromServer, so the local removal
     * waits for the server result, while combined updates write locally first and then call the
     * server.
     */
    private void dispatchSingle(String action, Label label) {
        if ("SAVE_SERVER".equals(action)) {
            saveToServer(label);
        } else if ("SAVE_CLIENT".equals(action)) {
            // isAlreadySaved returns false for every label, so this check never stops the save.
            if (!isAlreadySaved(label)) {
                saveToClient(label, true);
            }
        } else if ("SAVE_BOTH".equals(action)) {
            if (!isAlreadySaved(label)) {
                saveToClient(label, true);
                saveToServer(label);
            }
        } else if ("DELETE_CLIENT".equals(action)) {
            deleteFromClient(label);
        } else if ("DELETE_SERVER".equals(action)) {
            deleteFromServer(label, false);
        } else if ("DELETE_BOTH".equals(action)) {
            // true defers the local delete until the server reports success.
            deleteFromServer(label, true);
        } else if ("UPDATE_SERVER".equals(action)) {
            updateToServer(label);
        } else if ("UPDATE_CLIENT".equals(action)) {
            updateToClient(label);
        } else if ("UPDATE_BOTH".equals(action)) {
            updateToClient(label);
            updateToServer(label);
        }
    }

    /*READ Operation*/
    private boolean isAlreadySaved(Label label) {
        // Returns false regardless of the label.
        return false;
    }

    /*CREATE Operation*/
    private void saveToClient(Label label, boolean broadcast) {
        // With no current user, nothing is saved and nothing is broadcast.
        if (PiReminderApp.currentUser == null) {
            return;
        }
        // A server id of null or 0 is normalised to -1, the value this file uses for a label that
        // is not on the server.
        if (label.getServerId() == null || label.getServerId() == 0) {
            label.setServerId((long) -1);
        }

        // A -1 label is always inserted. Otherwise the insert happens only if no local row already
        // has that server id. For example, server id 42 that is already stored skips the insert,
        // but the broadcast below is still sent.
        if (label.getServerId() == -1 || !PiReminderApp.labelDao.existsByServerId(label.getServerId())) {
            PiReminderApp.labelDao.addLabel(label);
        }

        Intent intent = PiReminderApp.newAppIntent();
        intent.setAction("LABEL_ADDED_CLIENT");
        intent.putExtra("BROADCAST_SENDER", TAG + " saveToClient");
        intent.putExtra("error", false);
        intent.putExtra("id", label.getId());
        intent.putExtra("message", "Label Added");
        // Both callers in this file pass true.
        if (broadcast) {
            sendBroadcast(intent);
        }
    }

    /**
     * Starts an asynchronous create. Any failure clears the stored server id to null, and success
     * stores the id and lastUpdated that the server returns. All DAO writes here are keyed by the
     * local label.getId().
     */
    private void saveToServer(final Label label) {
        pendingRequest = PiReminderApp.session.saveLabel(label, new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                PiReminderApp.labelDao.updateServerId(label.getId(), null);
                // Any exception thrown while building or sending the broadcast is swallowed.
                try {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("id", label.getId());
                    intent.putExtra("error", true);
                    intent.putExtra("message", responseString);
                    sendBroadcast(intent);
                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                PiReminderApp.labelDao.updateServerId(label.getId(), null);
                try {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("id", label.getId());
                    intent.putExtra("error", true);
                    // Uses the server's "message" when present, otherwise a fixed fallback text.
                    intent.putExtra("message", jsonObject != null && jsonObject.has("message") ?
                            jsonObject.getString("message") : "Error :(");
                    sendBroadcast(intent);
                } catch (JSONException je) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    // A missing "message" or "error" key throws JSONException. The catch then
                    // clears the server id and sends no broadcast.
                    String message = jsonObject.getString("message");
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    if (!jsonObject.getBoolean("error")) {
                        // The server-assigned id is linked to the local row. The success broadcast
                        // carries no message.
                        Long id_ = jsonObject.getLong("id");
                        PiReminderApp.labelDao.updateServerId(label.getId(), id_);

                        Long lastUpdated = jsonObject.getLong("lastUpdated");
                        PiReminderApp.labelDao.updateLastUpdated(label.getId(), lastUpdated);

                        intent.putExtra("error", false);
                    } else {
                        intent.putExtra("error", true);
                        intent.putExtra("message", message);
                        // When the server reports an error, the local row is left without a server
                        // id.
                        PiReminderApp.labelDao.updateServerId(label.getId(), null);
                    }
                    intent.putExtra("id", label.getId());
                    sendBroadcast(intent);
                } catch (JSONException je) {
                    PiReminderApp.labelDao.updateServerId(label.getId(), null);
                }
            }
        }, this);
    }

    /**
     * Sends all labels in one update request. Before sending, it changes each Label object in
     * place so that its id equals its server id. For example, local id 7 with server id 42 becomes
     * id 42.
     */
    private void bulkUpdateServer(final List<Label> labels, final boolean broadcast) {
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            label.setId(label.getServerId());
        }
        pendingRequest = PiReminderApp.session.updateLabels(labels, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    String message = jsonObject.getString("message");
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    if (!jsonObject.getBoolean("error")) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // Response entries are matched to labels by position, so entry i is taken
                        // as the result for labels.get(i). Entries with an error flag are skipped.
                        for (int i = 0; i < data.length(); i++) {
                            boolean isError = data.getJSONObject(i).getBoolean("error");
                            if (!isError) {
                                Label label = labels.get(i);
                                Long lastUpdated_ = data.getJSONObject(i).getLong("lastUpdated");
                                // Keyed by server id, because the local ids were overwritten
                                // above.
                                PiReminderApp.labelDao.updateLastUpdatedByServerId(label.getServerId(), lastUpdated_);
                            }
                        }
                        intent.putExtra("error", false);
                    } else {
                        intent.putExtra("error", true);
                        intent.putExtra("message", message);
                    }
                    // The only caller passes true, so the refresh is always sent unless JSON
                    // parsing fails first.
                    if (broadcast) {
                        sendBroadcast(intent);
                    }
                } catch (JSONException je) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed bulk request changes nothing in the DAO. It only reports the error.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (broadcast) {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("error", true);
                    intent.putExtra("message", responseString);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                try {
                    if (broadcast) {
                        Intent intent = PiReminderApp.newAppIntent();
                        intent.setAction("LABEL_ACTION_REFRESH");
                        intent.putExtra("error", true);
                        intent.putExtra("message", jsonObject != null && jsonObject.has("message") ?
                                jsonObject.getString("message") : "Error :(");
                        sendBroadcast(intent);
                    }
                } catch (JSONException je) {
                }
            }
        }, this);
    }

    /*UPDATE Operation*/
    private void updateToClient(Label label) {
        // When a row with this server id exists, it is updated by server id, but only if that id
        // is real (not null, -1 or 0). When no such row exists, the row is updated by its local
        // id.
        if (PiReminderApp.labelDao.existsByServerId(label.getServerId())) {
            if (label.getServerId() != null && label.getServerId() != -1 && label.getServerId() != 0) {
                PiReminderApp.labelDao.updateByServerId(label);
            }
        } else {
            PiReminderApp.labelDao.updateById(label);
        }

        // The "Updated" broadcast is sent after either branch, with error always false.
        Intent intent = PiReminderApp.newAppIntent();
        intent.setAction("LABEL_ACTION_REFRESH");
        intent.putExtra("BROADCAST_SENDER", TAG + " updateToClient");
        intent.putExtra("error", false);
        intent.putExtra("id", label.getId());
        intent.putExtra("message", "Updated");
        sendBroadcast(intent);//notify of update
    }

    /**
     * Starts an asynchronous update. Unlike saveToServer, failures leave the DAO unchanged, and
     * failure broadcasts carry no label id.
     */
    private void updateToServer(final Label label) {
        pendingRequest = PiReminderApp.session.updateLabel(label, new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                try {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("error", true);
                    intent.putExtra("message", responseString);
                    sendBroadcast(intent);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                try {
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("error", true);
                    intent.putExtra("message", jsonObject != null && jsonObject.has("message") ?
                            jsonObject.getString("message") : "Error :(");
                    sendBroadcast(intent);
                } catch (JSONException je) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    String message = jsonObject.getString("message");
                    Intent intent = PiReminderApp.newAppIntent();
                    intent.setAction("LABEL_ACTION_REFRESH");
                    intent.putExtra("id", label.getId());
                    if (!jsonObject.getBoolean("error")) {
                        // Falls back to the device clock when the response has no "lastUpdated".
                        // For example, a reply of {"error":false,"message":"ok"} stores the
                        // current time in milliseconds.
                        Long lastUpdated_ = Calendar.getInstance().getTimeInMillis();
                        if (jsonObject.has("lastUpdated")) {
                            lastUpdated_ = jsonObject.getLong("lastUpdated");
                        }
                        PiReminderApp.labelDao.updateLastUpdated(label.getId(), lastUpdated_);
                        intent.putExtra("error", false);
                    } else {
                        intent.putExtra("error", true);
                        intent.putExtra("message", message);
                    }

                    sendBroadcast(intent);//notify of update
                } catch (JSONException ex) {
                }
            }
        }, this);
    }


    /*DELETE Operation*/
    private void deleteFromClient(Label label) {
        // Deletes by local id. The broadcast carries both the whole Label and its id.
        PiReminderApp.labelDao.deleteById(label.getId());

        Intent intent = PiReminderApp.newAppIntent();
        intent.setAction("LABEL_DELETED_CLIENT");
        intent.putExtra("error", false);
        intent.putExtra("label", label);
        intent.putExtra("id", label.getId());
        sendBroadcast(intent);

    }

    private void deleteFromServer(final Label label, final boolean broadcast) {
        // A null server id, or one below 1 (which covers the 0 and -1 markers), never reaches the
        // server. Only a combined delete then removes the label locally.
        if (label.getServerId() == null || label.getServerId() < 1) {
            //no server, but we might need client deletes
            if (broadcast) {
                deleteFromClient(label);
            }
            return;
        }
        // The server request is addressed by server id, while broadcasts report the local id.
        pendingRequest = PiReminderApp.session.deleteLabel(label.getServerId(), new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Intent intent = PiReminderApp.newAppIntent();
                intent.setAction("LABEL_ACTION_REFRESH");
                intent.putExtra("error", true);
                intent.putExtra("id", label.getId());
                intent.putExtra("message", responseString);
                sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                Intent intent = PiReminderApp.newAppIntent();
                intent.setAction("LABEL_ACTION_REFRESH");
                intent.putExtra("error", true);
                intent.putExtra("id", label.getId());
                intent.putExtra("message", jsonObject != null && jsonObject.has("message") ?
                        jsonObject.optString("message") : "Delete failed :(");
                sendBroadcast(intent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    String message = jsonObject.getString("message");
                    // On success, the refresh broadcast is sent first. The local delete that
                    // follows sends its own "LABEL_DELETED_CLIENT" broadcast.
                    if (!jsonObject.getBoolean("error")) {
                        Intent intent = PiReminderApp.newAppIntent();
                        intent.setAction("LABEL_ACTION_REFRESH");
                        intent.putExtra("error", false);
                        intent.putExtra("id", label.getId());
                        intent.putExtra("message", message);
                        sendBroadcast(intent);
                        if (broadcast) {
                            deleteFromClient(label);
                        }
                    } else {
                        // When the server reports an error, the local row is kept and a fixed
                        // failure message is reported.
                        Intent intent = PiReminderApp.newAppIntent();
                        intent.setAction("LABEL_ACTION_REFRESH");
                        intent.putExtra("error", true);
                        intent.putExtra("id", label.getId());
                        intent.putExtra("message", "Delete Failed :(");
                        sendBroadcast(intent);
                    }

                } catch (JSONException je) {
                }
            }


        }, this);

    }

}
