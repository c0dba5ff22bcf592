/*
 * Adds people as device contacts under a given account and builds recipient lists from stored
 * emails and known users. addContact filters out internal addresses and calls made without
 * permission, fills in a name from the user store, then applies the operations from
 * buildContactOperations in one content-provider batch. collectRecipients merges the current user,
 * common emails and stored users into name/email/photo maps, skipping users whose address is
 * already present.
 */
package app.support;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsSyncHelper
{

    private static final String TAG = "ContactsSyncHelper";

    public static void addContact(Context ctx, final Account account, String name, String email)
    {
        // Internal addresses never become contacts; email must be non-null, since this check runs
        // first.
        if (isInternalAddress(email))
        {
            return;
        }

        if (!LinkUtils.hasPermissions(ctx, new String[]{Manifest.permission.WRITE_CONTACTS}))
        {
            return;
        }

        // A blank name, or a name equal to the email, is replaced by the stored user's first name
        // when one is found; otherwise it is kept as it is.
        if (StringUtils.isBlank(name) || email.equals(name))
        {
            User user = PiReminderApp.userDao.findByEmail(email);
            if (user != null)
            {
                name = user.getFirstName();
            }
        }

        // Create a list of attributes to add to the contact database
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        //Add contact
        buildContactOperations(operationList, account, name, email);

        // Asking the Contact provider to create a new contact
        if (operationList.size() > 0)
        {
            try
            {
                // All the inserts run in one applyBatch call; any failure is logged and swallowed,
                // so callers get no result either way.
                ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Something went wrong during creation! " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends four inserts: a raw contact under the account with the email in SYNC1, then a name
     * row, an email row and a custom-MIME row. Each data row's raw contact id is a back reference
     * to result index 0 of the batch, so the list must be empty on entry for these rows to attach
     * to the raw contact inserted here, as it is in addContact.
     */
    public static void buildContactOperations(
            ArrayList<ContentProviderOperation> operationList,
            final Account account,
            String name,
            String email)
    {

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI);

        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                account.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                account.type);
        builder.withValue(ContactsContract.RawContacts.SYNC1, email);
        operationList.add(builder.build());

        // Create a name for the contact
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                0);
        builder.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                name);
        // Assign the contact a name
        operationList.add(builder.build());

        // Contact's email address
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(
                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                0);
        builder.withValue(
                android.provider.ContactsContract.Data.MIMETYPE,
                android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        builder.withValue(android.provider.ContactsContract.CommonDataKinds.Email.DATA, email);
        operationList.add(builder.build());

        // Creating a Data record for custom action
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(
                ContactsContract.Data.RAW_CONTACT_ID,
                0);
        // A custom-MIME data row with the email in DATA1 and DATA4, a fixed label in DATA2, and
        // "Add Reminder " followed by the email in DATA3.
        builder.withValue(
                ContactsContract.Data.MIMETYPE,
                "vnd.android.cursor.item/com.example.app.addreminder");
        builder.withValue(
                ContactsContract.Data.DATA1,
                email);
        builder.withValue(
                ContactsContract.Data.DATA2,
                "Pi Reminder");
        builder.withValue(
                ContactsContract.Data.DATA3,
                "Add Reminder " + email);
        builder.withValue(
                ContactsContract.Data.DATA4,
                email);
        operationList.add(builder.build());
    }

    public static boolean isInternalAddress(String email)
    {
        return email.endsWith("@users.app.example") || email.endsWith("@groups.app.example");
    }

    /**
     * Builds entries in a fixed order: the self entry (only when addSelf is true and not offline),
     * then the common emails, then stored users not already present.
     */
    public static List<Map<String, String>> collectRecipients(Context ctx, boolean addSelf)
    {
        List<Map<String, String>> recipients = new ArrayList<Map<String, String>>();

        if (addSelf && !PiReminderApp.isOfflineMode())
        {
            Map<String, String> selfDict = PiReminderApp.lookupEmailContact(ctx, PiReminderApp.currentUser.getEmail());
            // When the lookup returns the email itself as the name, the current user's first name
            // is used instead.
            if (selfDict.get("name").equals(PiReminderApp.currentUser.getEmail()))
                selfDict.put("name", PiReminderApp.currentUser.getFirstName());
            recipients.add(selfDict);
        }

        // The current user's address is skipped here whatever addSelf is, because the self entry
        // is handled above.
        for (String email : AppPrefs.getCommonEmails(ctx))
            if (!email.equals(PiReminderApp.currentUser.getEmail()))
                recipients.add(PiReminderApp.lookupEmailContact(ctx, email));

        List<User> users = PiReminderApp.userDao.getUsers();

        // Users from getOtherUsers are appended to the list that getUsers returned, and both are
        // checked in the loop below.
        users.addAll(PiReminderApp.userDao.getOtherUsers());

        for (User user : users)
        {
            // && binds before ||. A user is skipped when addSelf is false and it is the current
            // user, or when the email already equals a value of one of the collected entries.
            if (!addSelf && PiReminderApp.currentUser.getEmail().equals(user.getEmail())
                    || anyEntryHasValue(recipients, user.getEmail()))
            {
                continue;
            }

            Map<String, String> contactDict = new HashMap<>();
            contactDict.put("name", user.getFirstName());
            contactDict.put("email", user.getEmail());
            contactDict.put("photo", user.getPhotoUri());
            recipients.add(contactDict);
        }

        return recipients;
    }

    /**
     * Compares against every value of each map, not only "email", so a name or photo value equal
     * to the address also counts as a match.
     */
    private static boolean anyEntryHasValue(List<Map<String, String>> entries, String value)
    {
        for (Map<String, String> entry : entries)
        {
            if (entry.containsValue(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as collectRecipients with the current user included.
     */
    public static List<Map<String, String>> getRecipients(Context ctx)
    {
        return collectRecipients(ctx, true);
    }

}
