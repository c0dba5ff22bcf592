/*
 * Loads the permission list from the server session and shows it in a ListView, or shows a message
 * over a primary-colored background when there is nothing to list. onCreateView either enters
 * offline mode, showing a fixed message and a dialog offering to log in, or builds the adapter
 * over the shared permissions list and calls loadPermissions. The network callbacks refill that
 * list, hide the progress bar and go through showMessage to showPermissionsOrMessage, which
 * chooses list or message by whether the list has entries. Tapping the message text clears the
 * list and loads again.
 */
package app.ui;

import app.support.AnalyticsHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.rules.adapter.PermissionAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Shows the list of permissions loaded from the server.
 */
public class PermissionListFragment extends BaseListFragment {
    /**
     * Shared with the adapter; the success callback clears and refills it in place so the adapter
     * sees the new entries.
     */
    List<Permission> permissions = new ArrayList<>();
    View root, progressBar;
    ListView permissionList;
    TextView emptyText;
    PermissionAdapter permissionAdapter;

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onTabSelected() {
    }

    /**
     * Chooses by list contents, not by the message: a non-empty list wins even when the caller
     * passes an error text, so entries already loaded keep showing.
     */
    private void showPermissionsOrMessage(String message) {
        if (permissions != null && permissions.size() > 0) {

            // The adapter is created only outside offline mode.
            if (permissionAdapter != null)
                permissionAdapter.notifyDataSetChanged();

            permissionList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.windowBackground));
        } else {
            emptyText.setText(message);
            emptyText.setVisibility(View.VISIBLE);
            permissionList.setVisibility(View.GONE);
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        }
    }

    private void loadPermissions() {
        // Without a network, no request is made and the progress bar is left unchanged.
        if (!PiReminderApp.isNetworkAvailable(getActivity())) {
            showPermissionsOrMessage(getString(R.string.text_no_network_connection));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            PiReminderApp.session.fetchPermissions(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Each callback returns before touching any view when isAdded() is false.
                    if (!isAdded()) return;

                    try {
                        progressBar.setVisibility(View.GONE);

                        // Both keys are read before the branch, so a response missing either one
                        // goes to the JSONException handler and shows the retry text.
                        String message = response.getString("message");
                        boolean error = response.getBoolean("error");

                        if (!error) {
                            permissions.clear();
                            // Gson parses the data array into Permission objects using the generic
                            // list type captured by the TypeToken.
                            permissions.addAll((ArrayList<Permission>) new Gson().fromJson(response.getJSONArray("data").toString(), new TypeToken<List<Permission>>() {
                            }.getType()));
                            permissionAdapter.notifyDataSetChanged();
                            // The no-permissions text only appears if the parsed array was empty;
                            // otherwise showPermissionsOrMessage shows the list.
                            showMessage(PermissionListFragment.this, getString(R.string.text_no_permissions));

                        } else {
                            // A server-side error shows its message as a toast, then the list if
                            // it has entries, otherwise the retry text.
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            showMessage(PermissionListFragment.this, getString(R.string.error_try_again));
                        }
                    } catch (JSONException jsonException) {
                        // The progress bar is already hidden here, because hiding it is the first
                        // statement in the try block.
                        showMessage(PermissionListFragment.this, getString(R.string.error_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // One onFailure overload receives the error body parsed as JSON and the other
                    // receives it as a string; each one hides the progress bar and shows the retry
                    // text before the default handling runs.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    showMessage(PermissionListFragment.this, getString(R.string.error_try_again));
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    showMessage(PermissionListFragment.this, getString(R.string.error_try_again));
                    super.onFailure(statusCode, headers, errorResponse, throwable);
                }
            }, getActivity());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_permission_list, container, false);
        emptyText = (TextView) root.findViewById(R.id.no_permissions_text);
        progressBar = root.findViewById(R.id.progressBarLoadingPerms);
        permissionList = (ListView) root.findViewById(R.id.permission_list);

        // Offline mode creates no adapter, makes no server call and attaches no click listener to
        // the message text, so this path has no retry.
        if (PiReminderApp.isOfflineMode()) {
            progressBar.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.text_no_permissions));
            emptyText.setVisibility(View.VISIBLE);
            permissionList.setVisibility(View.GONE);
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts, logging out and closing the host activity;
                    // the negative button just closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            PiReminderApp.logout(getActivity(), true);
                            getActivity().finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.text_ask_friends_go_online))
                    .setPositiveButton(getResources().getString(R.string.text_login), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.text_no), dialogClickListener)
                    .setTitle(getResources().getString(R.string.title_goOnline))
                    .show();


        } else {
            permissionAdapter = new PermissionAdapter(getActivity(), this, permissions);
            permissionList.setAdapter(permissionAdapter);

            // Tapping the message is the retry path: old entries are cleared first, so if the
            // reload brings nothing the message is shown again.
            emptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissions.clear();
                    emptyText.setVisibility(View.GONE);
                    permissionList.setVisibility(View.GONE);
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.windowBackground));
                    reloadPermissions(PermissionListFragment.this);
                }
            });

            loadPermissions();
        }


        return root;
    }

    @Override
    public void onStart() {
        AnalyticsHelper.logScreenView(getActivity(), PermissionListFragment.class.getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }

    /**
     * Static helpers that forward to the instance methods of the given fragment.
     */
    static void showMessage(PermissionListFragment fragment, String message) {
        fragment.showPermissionsOrMessage(message);
    }

    static void reloadPermissions(PermissionListFragment fragment) {
        fragment.loadPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void scrollToTop() {
        // Depends on onCreateView having run, since permissionList is assigned there.
        permissionList.smoothScrollToPosition(0);
    }
}
