/*
 * Shows one row per Permission with the other user's name, an email or status line, an avatar and
 * an on/off switch. getView fills a ViewHolder and attaches it as the tag of the row and of each
 * clickable child, so the single onClick can find the row's Permission from whichever view was
 * tapped. Tapping the name, email or avatar opens that user's profile. Tapping the switch or the
 * rest of the row flips the status, stores it on the Permission at once and sends it through
 * sendStatus, which undoes the change and shows a toast if the request fails.
 */
package app.rules.adapter;

import app.support.StringUtils;
import app.support.ThemeUtils;

import app.ui.PermissionListFragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Permission;
import com.quavotec.pireminder.model.User;

import com.squareup.picasso.Picasso;

import app.ui.CircleTransform;

import app.api.ApiResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class PermissionAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Holds a row's child views and the Permission it currently shows. The permission field is set
     * again on every getView, so a recycled row points at its new item.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView email;
        public ImageView image;
        public Switch toggle;
        public Permission permission;
    }

    private Context context;
    private List<Permission> permissions;
    PermissionListFragment listener;

    public PermissionAdapter(Context context, PermissionListFragment parent, List<Permission> permissions) {
        this.context = context;
        this.permissions = permissions;
        this.listener = parent;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(int position) {
        return permissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sends 1 for checked and 0 for unchecked. On either failure overload, the switch and the
     * stored status go back to the opposite of checked; for example, a failed switch-on leaves
     * status 0 and the switch off. setChecked does not fire the click listener, so the revert
     * sends no new request. Success needs no work because the new state was applied before the
     * call.
     */
    private void sendStatus(Switch toggle, Permission permission, boolean checked) {
        PiReminderApp.session.updatePermissionStatus(permission.getId(), checked ? 1 : 0, new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                toggle.setChecked(!checked);
                permission.setStatus(!checked ? 1 : 0);
                Toast.makeText(context, context.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                super.onFailure(statusCode, headers, t, json);
                toggle.setChecked(!checked);
                permission.setStatus(!checked ? 1 : 0);
                Toast.makeText(context, context.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {}
        }, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a fresh holder. A recycled row reuses the holder stored in its tag, which
        // is set near the end of every getView.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.permission_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.user_for_text);
            holder.email = (TextView) convertView.findViewById(R.id.user_for_email_text);
            holder.image = (ImageView) convertView.findViewById(R.id.user_for_image);
            holder.toggle = (Switch) convertView.findViewById(R.id.toggle_status);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // color the background of each second item
        if (position % 2 == 1)
            convertView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItemInverse, context, R.color.white));
        else
            convertView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItem, context, R.color.white));

        Permission permission = permissions.get(position);

        // The email comes from a local lookup of the user by email. A contact id above -1 counts
        // as a match, and then the contact id and any photo are copied onto the permission's user,
        // so later binds and the profile intent see them.
        String email = "";
        if(StringUtils.hasText(permission.getUserFor().getEmail())) {
            User user = PiReminderApp.getUserByEmail(context, permission.getUserFor().getEmail());
            if (user.getContactId() > -1) {
                email = user.getEmail();
                permission.getUserFor().setContactId(user.getContactId());
                if(user.getPhotoUri() != null) {
                    permission.getUserFor().setPhotoUri(user.getPhotoUri());
                }
            }
        }
        holder.title.setText(permission.getUserFor().getFirstName());
        // Without a matched contact, the user's status text is shown instead; if both the email
        // and the status are blank, the line stays empty.
        email = StringUtils.isBlank(email) && StringUtils.hasText(permission.getUserFor().getStatus())?permission.getUserFor().getStatus():email;
        holder.email.setText(email);
        if(permission.getUserFor().getPhotoUri()!=null){
            Picasso.get()
                    .load(permission.getUserFor().getPhotoUri())
                    .transform(new CircleTransform())
                    .into(holder.image);
        } else {
            Picasso.get()
                    .load(R.drawable.ic_profile_primary)
                    .transform(new CircleTransform())
                    .into(holder.image);
        }

        // Any status of 1 or more shows the switch as on.
        holder.toggle.setChecked(permission.getStatus() >= 1);

        holder.permission = permission;
        convertView.setTag(holder);
        // Tags and listeners are set on every bind, so a click on a recycled row reaches this
        // adapter with the current holder.
        convertView.setOnClickListener(this);
        holder.toggle.setTag(holder);
        holder.toggle.setOnClickListener(this);
        holder.image.setTag(holder);
        holder.image.setOnClickListener(this);
        holder.title.setTag(holder);
        holder.title.setOnClickListener(this);
        holder.email.setTag(holder);
        holder.email.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Views without a holder tag are ignored.
        if (v.getTag() == null)
            return;

        ViewHolder holder;
        Permission permission;
        boolean checked;
        switch (v.getId()) {
            case R.id.user_for_email_text:
            case R.id.user_for_image:
            case R.id.user_for_text:
                // The extra is the same user object getView filled in, including any contact id
                // and photo copied there.
                permission = ((ViewHolder) v.getTag()).permission;
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("user", permission.getUserFor());
                context.startActivity(intent);
                break;

            case R.id.toggle_status:
                Switch toggle = (Switch) v;
                permission = ((ViewHolder) v.getTag()).permission;
                // By the time onClick runs, the Switch has already flipped itself, so isChecked
                // returns the new state.
                checked = toggle.isChecked();

                permission.setStatus(checked ? 1 : 0);
                sendStatus(toggle, permission, checked);
                break;

            default:
                holder = (ViewHolder) v.getTag();
                permission = holder.permission;

                // A tap elsewhere on the row does not flip the switch by itself, so the switch is
                // toggled here before the new state is stored and sent.
                holder.toggle.toggle();
                checked = holder.toggle.isChecked();

                permission.setStatus(checked ? 1 : 0);
                sendStatus(holder.toggle, permission, checked);
                break;
        }
    }
}
