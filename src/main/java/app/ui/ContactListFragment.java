/*
 * Shows the device's recipient contacts in a RecyclerView, laid out vertically or horizontally
 * depending on a fragment argument. onCreateView reads that argument, wires the views, loads
 * contacts through reloadContacts and, on Android M and later in vertical mode, requests the
 * contacts permission. When that permission is granted, onRequestPermissionsResult reloads the
 * list. The search box passes lowercase text to the adapter's filter through filterContacts.
 * contacts is the list the adapter is built on, while allContacts holds a second list refilled
 * with the same entries at each reload.
 */
package app.ui;

import app.rules.adapter.ContactListAdapter;
import app.support.AnalyticsHelper;
import app.support.ContactsSyncHelper;
import app.support.LinkUtils;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactListFragment extends BaseListFragment {

    /**
     * Argument values stored under ORIENTATION_EXTRA; onCreateView treats only VERTICAL_CODE as
     * vertical, so any other int, such as 1 or 7, gives the horizontal layout.
     */
    public static int VERTICAL_CODE = 0;
    public static int HORIZONTAL_CODE = 1;
    public static String ORIENTATION_EXTRA = "EXTRA_ORIENTATION";


    RecyclerView contactsList;
    TextView emptyText;
    ContactListAdapter contactAdapter;
    /**
     * Backing list handed to ContactListAdapter; reloadContacts clears and refills this same
     * instance rather than replacing it.
     */
    List<Map<String, String>> contacts = new ArrayList<>();
    List<Map<String, String>> allContacts = new ArrayList<>();
    EditText searchInput;
    View searchLayout;

    /**
     * Stays vertical when the fragment has no arguments.
     */
    boolean isVertical = true;

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onTabSelected() {
    }

    /**
     * Builds a new adapter on each call, picking the item layout from isVertical, and replaces
     * whatever adapter the RecyclerView had.
     */
    private void setupAdapter() {
        contactAdapter = new ContactListAdapter(getActivity(), contacts, isVertical ? R.layout.contact_list_item : R.layout.contact_list_item_horz);
        contactsList.setAdapter(contactAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_contact_list, container, false);

        Bundle argumnets = getArguments();
        if (argumnets != null) {
            // getInt falls back to VERTICAL_CODE when the key is missing, so a bundle without the
            // orientation entry keeps the vertical layout.
            isVertical = argumnets.getInt(ORIENTATION_EXTRA, VERTICAL_CODE) == VERTICAL_CODE;
        }

        emptyText = (TextView) root.findViewById(R.id.no_contacts_text);
        searchLayout = root.findViewById(R.id.search_layout_name);
        searchInput = (EditText) root.findViewById(R.id.search);


        // Horizontal mode hides the search bar, but the text watcher below is still attached to
        // the hidden input.
        if (!isVertical) {
            searchLayout.setVisibility(View.GONE);
        }

        contactsList = (RecyclerView) root.findViewById(R.id.contacts_list);

        contactsList.setLayoutManager(new LinearLayoutManager(getActivity(), isVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));

        // Must run after contactsList is assigned, since setupAdapter sets the adapter on it; if
        // no contacts come back, no adapter is created and filtering does nothing until a later
        // reload finds some.
        reloadContacts();


        if (contacts.size() == 0) {
            emptyText.setText(getString(R.string.text_no_contacts));
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercases with the default locale before handing the query to the adapter
                // filter.
                String query = searchInput.getText().toString().toLowerCase(Locale.getDefault());
                filterContacts(query);
            }
        });

        // Runtime permission prompts exist from Android M onward; only the vertical layout asks,
        // using request code 123.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isVertical)
                LinkUtils.requestPermissions(getActivity(), 123, new String[]{Manifest.permission.READ_CONTACTS});
        }
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each requested permission name to its grant result so the check below does not
        // depend on array order.
        Map<String, Integer> permissionResults = new HashMap<>();

        for (int i = 0; i < permissions.length; i++) {
            permissionResults.put(permissions[i], grantResults[i]);
        }
        // A result of 0 is PackageManager.PERMISSION_GRANTED; the request code is not checked,
        // only the READ_CONTACTS entry.
        if (permissionResults.get(Manifest.permission.READ_CONTACTS) != null && permissionResults.get(Manifest.permission.READ_CONTACTS) == 0) {
            reloadContacts();
            // Unlike onCreateView, this only toggles visibility and leaves the empty-state text as
            // it is.
            emptyText.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        AnalyticsHelper.logScreenView(getActivity(), ContactListFragment.class.getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }

    /**
     * The null check covers the case where reloadContacts has never found contacts, so no adapter
     * exists yet.
     */
    public void filterContacts(String query) {
        if (contactAdapter != null)
            contactAdapter.getFilter().filter(query);
    }

    /**
     * allContacts is refilled from contacts, so both hold the same entries after each call; the
     * adapter is rebuilt only when at least one contact was returned.
     */
    public void reloadContacts() {
        contacts.clear();
        allContacts.clear();
        contacts.addAll(ContactsSyncHelper.getRecipients(getActivity()));
        allContacts.addAll(contacts);

        if (contacts.size() > 0) {
            setupAdapter();
        }
    }

    @Override
    public void scrollToTop() {
        // Depends on onCreateView having run, since contactsList is assigned only there.
        contactsList.smoothScrollToPosition(0);
    }

}
