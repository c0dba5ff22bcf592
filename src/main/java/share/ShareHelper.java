/*
 * Builds and launches Android share and invite flows for the app itself, for a user's profile and
 * for a rule. App invitations are built from string resources around a Play Store URL for the
 * running package, then handed to a system chooser, either as plain text or as a mailto intent.
 * Profile and rule sharing first ask, through a two-item list dialog, whether to invite contacts
 * or to share a link. The link path shows a cancelable progress dialog while a short dynamic link
 * is built, and falls back to the long URL if that task fails. The invite paths gather contacts,
 * let the user pick recipients, and pass the resolved email addresses to a server call.
 */
package share;

import app.support.ContactsSyncHelper;
import app.support.ThemeUtils;
import app.support.LinkUtils;
import app.support.RuleActions;
import app.support.StringUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.dialog.ProgressDialogHelper;

import org.json.JSONObject;

import app.api.ApiResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.rules.adapter.RecipientAdapter;

import app.callback.ActionCallback;

public class ShareHelper {

    /**
     * Builds the store URL from the application's package name, so the link always matches the
     * installed package; the ACTION_SEND text intent lets the user choose any app that accepts
     * plain text.
     */
    public static void shareApp(Context context){
        String message=context.getResources().getString(R.string.text_invite_body,"https://play" +
                ".google.com/store/apps/details?id="+context.getApplicationContext().getPackageName());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.text_share_using)));
    }

    /**
     * The contact lookup only supplies the display name for the chooser title. The address goes
     * both into the mailto URI and into EXTRA_EMAIL, so mail apps that read either one get the
     * recipient.
     */
    public static void inviteByEmail(Context context,String email){
        Map<String,String> contact=PiReminderApp.lookupEmailContact(context, email);
        String message=context.getResources().getString(R.string.text_invite_body,"https://play" +
                ".google.com/store/apps/details?id="+context.getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string
                .text_share_email_subject,context.getResources().getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R
                .string.text_share_email_title,contact.get("name"))));
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is added to both the mail intent and the chooser wrapping it, because
     * context may be a plain Context rather than an Activity, and starting an activity from one
     * needs a new task.
     */
    public static void sendEmailIntent(final Context context, final String
            chooserTitle,final String email,
                                        final String subject,final String
                                                initialMessage){
        Intent emailIntent= new android.content.Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(
                "mailto",email, null));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, initialMessage);
        String[] recipients=new String[1];
        recipients[0]=email;
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent dest = Intent.createChooser(emailIntent, chooserTitle);
        dest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dest);
    }

    /**
     * Unlike inviteByEmail, this uses the text_share_email_body resource and goes through
     * sendEmailIntent, so it also works when the caller has no Activity.
     */
    public static void shareAppByEmail(Context context,String email){
        Map<String,String> contact=PiReminderApp.lookupEmailContact(context, email);
        String message=context.getResources().getString(R.string.text_share_email_body,"https:" +
                "//play" +
                ".google.com/store/apps/details?id="+context.getApplicationContext().getPackageName());
        sendEmailIntent(context,
                context.getResources().getString(R.string.text_share_email_title,contact.get("name")),
                email,
                context.getResources().getString(R.string.text_share_email_subject,context
                        .getResources
                        ().getString(R.string.app_name)),
                message);
    }

    /**
     * Items come from R.array.share_options. Position 0 starts the invite flow and position 1
     * shares the profile link; any other index does nothing.
     */
    public static void showShareOptions(final Activity activity, final User user){
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setItems(R.array.share_options, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: //Invite others
                        inviteUsers(activity,user);
                        break;
                    case 1://Share link
                        shareUserProfile(activity,user);
                        break;
                }
            }
        });
        AlertDialog alertDialog =alertDialogBuilder.create();
        // Requested after create() but before show(), since window features must be requested
        // before the dialog's content is set up.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    /**
     * The progress dialog is shown before the asynchronous link request and is dismissed only
     * inside the completion callback.
     */
    public static void shareUserProfile(Activity context,User user){
        final String url= LinkUtils.getUserProfileUrl(user);
        final ProgressDialogHelper progressDialog=new ProgressDialogHelper(context);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getResources().getString(R.string.text_please_wait));
        progressDialog.show();

        LinkUtils.createDynamicLink(context,Uri.parse(url),
                user.getWebPhotoUri(),
                user.getFirstName(),
                user.getStatus()
                ,new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {


                    // If the user cancels the progress dialog before the link task completes, it
                    // is no longer showing and the share is dropped, so a late result does not
                    // open a chooser.
                    if(!progressDialog.isShowing()){
                        return;
                    }
                    progressDialog.dismiss();
                    // Starting from the long profile URL means a failed short-link task still
                    // shares a working link.
                    String shareLink=url;
                    if(task.isSuccessful()){
                        shareLink= task.getResult().getShortLink().toString();
                    }
                    // A non-empty status is used as the message; otherwise the text_subscribed_to
                    // resource is filled with the first name. The link is appended after a single
                    // space.
                    String message= StringUtils.hasText(user.getStatus())?user
                            .getStatus():context.getResources().getString(R
                                    .string.text_subscribed_to,user.getFirstName());
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, user.getFirstName());
                    intent.putExtra(Intent.EXTRA_TEXT, message + " " + shareLink);
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.text_share_using)));

            }
        });

    }


    /**
     * The adapter and the picker are given the same list of contact maps, so a picker choice maps
     * to the adapter's selected entries.
     */
    public static void inviteUsers(final Activity activity, final User user){
        ArrayList<Map<String,String>> emails=new ArrayList<>();
        emails.addAll(ContactsSyncHelper.collectRecipients(activity, false));
        final RecipientAdapter adapter = new RecipientAdapter(activity, R.layout
                .autocomplete_username, emails);

        AddRuleActivity.showRecipientPicker(activity, adapter, emails,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final List<String> ids = new ArrayList<String>();
                        // Each selected entry is resolved back to a contact, and only contacts
                        // with a non-empty "email" are kept. For example, three selections where
                        // one contact has no email give two addresses.
                        for (int i = 0; i < adapter.selected.size(); i++) {
                            Map<String, String> en = PiReminderApp.lookupEmailContact(activity, adapter.selected.get(i));
                            String eMail = en.get("email");
                            if (StringUtils.hasText(eMail)) {
                                ids.add(eMail);
                            }
                        }
                        // No request is made when nothing resolvable was selected.
                        if (ids.isEmpty()) {
                            return;
                        }
                        PiReminderApp.session.sendInvites(user.getServerId(), ids, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                // Only the success path is overridden here, so only success shows
                                // the toast; other responses get whatever the base handler does.
                                Toast.makeText(activity, activity.getString(R.string.text_invite_sent), Toast.LENGTH_SHORT).show();
                            }
                        }, activity);

                    }
                });

    }

    /**
     * A rule that is not social must be made shareable before the share options appear.
     */
    public static void shareRule(final Activity activity, final Rule rule){
        if(!rule.isSocial()){
            ThemeUtils.showConfirmDialog(activity, "Private Reminder", "Enabling sharing for this Reminder",
                    "Update & Share", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The social value is set and the rule is saved with "UPDATE_BOTH"
                            // before re-entering shareRule, so the second pass checks the updated
                            // flag and goes on to the options dialog.
                            rule.setSocial(3);
                            PiReminderApp.saveRuleWithAction(activity,rule,"UPDATE_BOTH");
                            shareRule(activity,rule);
                        }
                    }, null);
            // Returning here keeps the options dialog from appearing until the user confirms the
            // change.
            return;
        }
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);

        // Uses the same two options as showShareOptions, but position 0 sends rule invites and
        // position 1 shares the rule link.
        alertDialogBuilder.setItems(R.array.share_options, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: //Invite others
                        inviteUsersToRule(activity,rule);
                        break;
                    case 1://Share link
                        shareRuleLink(activity,rule);
                        break;
                }
            }
        });
        AlertDialog alertDialog =alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    public static void shareRuleLink(final Activity activity, final Rule rule){
        // getRawOffset is in milliseconds and ignores daylight saving. At UTC+1 it is 3600000, so
        // a URL without a query gets "?tz=3600000", and one that already has a query gets
        // "&tz=3600000".
        final String url= LinkUtils.getRuleWebUrl(rule);
        // append the device's raw UTC offset as the tz query parameter
        final String tziedUrl=url.contains("?")?url+"&tz="+ TimeZone.getDefault().getRawOffset():
                url+"?tz="+TimeZone
                        .getDefault().getRawOffset();
        final ProgressDialogHelper progressDialog=new ProgressDialogHelper(activity);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getResources().getString(R.string.text_please_wait));
        progressDialog.show();
        // The tokenized name and the task's value string become the dynamic link's title and
        // description.
        LinkUtils.createDynamicLink(activity,Uri.parse(tziedUrl),
                rule.getImage(),rule.getTokenizedName(activity),rule.getTask().getValueString()
        ,new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                // Same cancellation guard as the profile share: a dismissed progress dialog means
                // the user abandoned the share.
                if(!progressDialog.isShowing()){
                    return;
                }
                progressDialog.dismiss();
                // The fallback keeps the tz parameter, so an unshortened link still carries the
                // offset.
                String shareLink=tziedUrl;
                if(task.isSuccessful()){
                    shareLink= task.getResult().getShortLink().toString();
                }
                // Custom share text is followed by the link after one space. Only the default
                // body embeds the event's max value string and shareLink.
                String message= StringUtils.hasText(rule.getShareText())?rule
                        .getShareText() + " " + shareLink:activity.getResources().getString(R
                        .string.text_share_rule_body,rule.getEvent().getMaxValueString(activity),
                        shareLink);
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject reuses the tokenized name given to the dynamic link, so the message
                // header and the link preview match.
                intent.putExtra(Intent.EXTRA_SUBJECT, rule.getTokenizedName(activity));
                intent.putExtra(Intent.EXTRA_TEXT, message);
                activity.startActivity(Intent.createChooser(intent,activity.getResources().getString(R.string.text_share_remidner)));
            }
        });

    }

    /**
     * Uses the same recipient-picking steps as inviteUsers, but the resolved addresses are passed
     * to RuleActions.shareRule instead of a session invite.
     */
    public static void inviteUsersToRule(final Activity activity, final Rule rule){
        ArrayList<Map<String,String>> emails=new ArrayList<>();
        emails.addAll(ContactsSyncHelper.collectRecipients(activity, false));
        final RecipientAdapter adapter = new RecipientAdapter(activity, R.layout
                .autocomplete_username, emails);

        AddRuleActivity.showRecipientPicker(activity, adapter, emails, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections whose contact has no email are skipped, and an empty result returns
                // before any share request is made.
                final List<String> ids = new ArrayList<String>();
                for (int i = 0; i < adapter.selected.size(); i++) {
                    Map<String, String> en = PiReminderApp.lookupEmailContact(activity, adapter.selected.get(i));
                    String eMail = en.get("email");
                    if (StringUtils.hasText(eMail)) {
                        ids.add(eMail);
                    }
                }
                if (ids.isEmpty()) {
                    return;
                }
                // Both callbacks are empty, so this screen shows no feedback on either outcome.
                RuleActions.shareRule(activity, rule, ids, new ActionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });

    }

    /**
     * The rule's getUserFor value is used as the recipient address, and the message is the generic
     * app email, so no rule details are included.
     */
    public static void shareRuleByEmail(Context context,Rule rule){
        shareAppByEmail(context,rule.getUserFor());
    }

}
