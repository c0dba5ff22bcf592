/*
 * Shows contact maps (keys "name", "email" and "photo") in a RecyclerView and lets the user filter
 * them by name or email, open a contact's profile, or start a new rule for that contact. Rows are
 * drawn from the list given to the constructor, and filtering clears and refills that same list in
 * place. A copy taken at construction is the source the filter searches and the list it restores.
 * Clicks from every row go through the adapter's single onClick, which tells the add-rule button
 * apart by view id and reads the tag set during binding.
 */
package app.rules.adapter;

import app.support.StringUtils;
import app.support.ThemeUtils;
import app.ui.CircleTransform;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Rule;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> implements View.OnClickListener, Filterable {

    /**
     * The caller's own list, used directly as the displayed rows; publishResults clears and
     * refills it, so the caller sees each filter's result.
     */
    private List<Map<String, String>> contacts;
    /**
     * Snapshot of the contacts taken only in the constructor; the filter always searches this copy
     * and restores from it, so later changes to the caller's list never reach filtering.
     */
    private List<Map<String, String>> filteredContacts;
    private Context context;
    /**
     * Layout inflated for every row; comparing it with contact_list_item_horz switches binding
     * between the horizontal and vertical forms.
     */
    private int layoutResId;

	/**
	 * Creates an adapter for rendering contacts.
	 * @param context The current context.
	 * @param contacts list of contacts to display.
	 * @param layoutResId layout used for each item.
	 */
	public ContactListAdapter(Context context, List<Map<String, String>> contacts, int layoutResId) {

        this.context = context;
		this.contacts = contacts;
		this.filteredContacts = new ArrayList<>();
		this.filteredContacts.addAll(contacts);
        this.layoutResId = layoutResId;
	}

	/**
	 * Starts rule creation for the contact, except in offline mode, where it asks the user to go
	 * online instead. The context must be an Activity, because the positive button logs out
	 * through it and then finishes it.
	 */
	private void openAddRule(HashMap<String, String> contact) {
		if (PiReminderApp.isOfflineMode()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; the negative button just closes the dialog.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							PiReminderApp.logout((Activity) context, true);
							((Activity) context).finish();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.text_ask_contact_go_online, contact.get("name"))).setPositiveButton(context.getString(R.string.title_goOnline), dialogClickListener)
					.setNegativeButton(context.getString(R.string.text_no), dialogClickListener).setTitle(context.getString(R.string.title_goOnline)).show();
			// Returning here means no rule screen opens while offline.
			return;
		}


		// The new rule is preset to target the contact's email and is handed to AddRuleActivity as
		// the "rule" extra.
		Rule rule = new Rule();
		rule.setUserFor(contact.get("email"));

		Intent addTaskIntent = new Intent(context, AddRuleActivity.class);
		addTaskIntent.putExtra("rule", rule);
		context.startActivity(addTaskIntent);
	}

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // Reads from the displayed list, so positions follow the current filter.
        Map<String, String> item =  contacts.get(position);

        // Only the vertical layout gets alternating shading: odd positions use the inverse
        // list-item theme color and even ones the normal one, both falling back to white.
        if (layoutResId != R.layout.contact_list_item_horz) {
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItemInverse, context, R.color.white));
            } else {
                holder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItem, context, R.color.white));
            }
        }

        // A missing name becomes an empty string, so the split below never sees null.
        String name = "";
        if (item.get("name") != null) {
            name = item.get("name");
        }

        if (layoutResId == R.layout.contact_list_item_horz) {
            // The horizontal layout shows only the first word, e.g. "Ann Lee" becomes "Ann"; an
            // empty name gives an empty title.
            holder.titleText.setText(name.split(" ")[0]);
        } else {
            holder.titleText.setText(name);
        }

        // Not every row layout has an email view, so findViewById may have left this null.
        if (holder.emailText != null) {
            holder.emailText.setText(item.get("email"));
        }

        // A photo URL is loaded and cropped to a circle; without one, the default profile drawable
        // gets the same circle crop.
        if (StringUtils.hasText(item.get("photo"))) {
            Picasso.get().load(item.get("photo")).transform(new CircleTransform()).into(holder.profileImage);
        } else {
            Picasso.get().load(R.drawable.ic_profile_primary).transform(new CircleTransform()).into(holder.profileImage);
        }

        // The photo and the row carry the email as their tag, which onClick uses to look up the
        // user; the add-rule button instead carries the whole contact map for openAddRule.
        holder.profileImage.setOnClickListener(this);
        holder.profileImage.setTag(item.get("email"));
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(item.get("email"));
        if (holder.addRuleButton != null) {
            holder.addRuleButton.setOnClickListener(this);
            holder.addRuleButton.setTag(item);
            ThemeUtils.applyIconTint(holder.addRuleButton, context);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new ContactViewHolder(view, context);
    }

    /**
     * Dispatches on view id: the add-rule button starts rule creation with its contact map, and
     * any other bound view opens UserProfileActivity with the user found by the email in its tag.
     */
    @Override
    public void onClick(View view) {

		if (view.getId() == R.id.add_rule_btn) {
			openAddRule((HashMap<String, String>) view.getTag());
		} else {
			Intent displayFriend = new Intent(context, UserProfileActivity.class);
			displayFriend.putExtra("user", PiReminderApp.getUserByEmail(context, (String) view.getTag()));
			context.startActivity(displayFriend);
		}
    }

    @Override
    public int getItemCount() {
        // Counts the displayed rows, so the count follows the current filter.
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	/**
	 * Holds one row's views; emailText and addRuleButton stay null when the inflated layout lacks
	 * those ids.
	 */
	public static class ContactViewHolder extends RecyclerView.ViewHolder {
		public TextView titleText;
		public TextView emailText;
        public View itemView;
		public ImageView profileImage;
		public ImageView addRuleButton;
		public ContactViewHolder(View v, Context mContext) {
			super(v);

            titleText = (TextView) v.findViewById(R.id.user_for_text);
            emailText = (TextView) v.findViewById(R.id.user_for_email_text);
            profileImage = (ImageView) v.findViewById(R.id.user_for_image);
			addRuleButton = (ImageView) v.findViewById(R.id.add_rule_btn);
            itemView = v;
		}
	}

    private Filter filter = new Filter() {
        // Keeps contacts whose name or email contains the constraint, ignoring case; e.g. "ann"
        // matches the name "Joanna". A null constraint returns results with null values, which
        // publishResults treats as a reset.
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Map<String, String>> filteredList = new ArrayList<>();
            // Assign the data to the FilterResults
            if (constraint != null) {
                filteredList.clear();
                for (Map<String, String> o: filteredContacts) {
                    String name = o.get("name");
                    // A contact without a name can still match on its email.
                    if ((name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
                            || o.get("email").toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(o);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Map<String, String>> filteredList = (ArrayList<Map<String, String>>) results.values;
            ArrayList<Map<String, String>> filteredListTmp = new ArrayList<>();

            // A null result, a null constraint or an empty query restores the full snapshot
            // instead of applying a filter.
            if (filteredList == null || constraint == null || constraint.toString().isEmpty()) {
                contacts.clear();
                contacts.addAll(filteredContacts);
                notifyDataSetChanged();
                return;
            }

            // The displayed list is refilled in place and every row is redrawn, since individual
            // insertions and removals are not reported.
            contacts.clear();
            for (Map<String, String> o : filteredList) {
                filteredListTmp.add(o);
            }

            for (Map<String, String> o : filteredListTmp) {
                contacts.add(o);
            }
            notifyDataSetChanged();
        }

        // Results are contact maps, so this returns the map's own string form.
        @Override
        public String convertResultToString(Object resultValue) {
            return resultValue.toString();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
