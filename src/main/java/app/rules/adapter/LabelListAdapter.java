/*
 * Shows labels in a RecyclerView, mixing section header rows with editable label rows, and lets
 * the user delete, pin, edit and drag to reorder them. Header rows are the entries whose UUId is
 * empty; all other entries bind to LabelViewHolder. Each change is saved through PiReminderApp.
 * When a drag ends, the order and pinned state of the whole list are saved from the positions the
 * entries then hold. The adapter edits the list passed to it in place.
 */
package app.rules.adapter;

import app.holder.SectionHeaderViewHolder;
import app.support.RuleActions;
import app.support.StringUtils;
import app.support.ThemeUtils;
import app.touch.LabelTouchCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, LabelTouchCallback.Listener {

    private Activity activity;
    /**
     * The caller's list, holding header and label entries together; removals and drag swaps change
     * it directly.
     */
    private List<Label> labels;

	/**
	 * Creates an LabelAdapter for rendering Labels
	 * @param activity The current activity.
	 * @param labels list of labels to display.
	 */
	public LabelListAdapter(Activity activity, List<Label> labels) {
		this.activity = activity;
		this.labels = labels;
	}

	/**
	 * Asks for confirmation before deleting, using a dialog on the adapter's activity.
	 */
	private void confirmDeleteLabel(final Label label) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// The index is looked up at confirm time because the list may have changed
						// while the dialog was open; a label no longer in the list is left alone.
						int index = labels.indexOf(label);
						if (index < 0 || index >= labels.size()) return;
						// The label is flagged deleted in the local store and the delete action is
						// saved before it leaves the list, so only that one row's removal is
						// animated.
						label.setDeleted(1);
						PiReminderApp.labelDao.updateDeleted(label.getId(), label.getDeleted());
						PiReminderApp.saveLabelAction(activity, label, "DELETE_BOTH");
						labels.remove(index);
						notifyItemRemoved(index);
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.text_ask_delete_rule))
				.setPositiveButton(activity.getResources().getString(R.string.text_delete), dialogClickListener)
				.setNegativeButton(activity.getResources().getString(R.string.text_no), dialogClickListener)
				.setTitle(activity.getResources().getString(R.string.text_delete)).show();
	}

	/**
	 * Flips the pin state, saves it, redraws only that row and broadcasts LABEL_ACTION_REFRESH
	 * carrying the label id.
	 */
	private void togglePin(Label label) {

		if (label.isPinned()) {
				label.unPinned();
		} else {
			label.setPinned();
		}

		PiReminderApp.saveLabelAction(activity, label, "UPDATE_BOTH");
		notifyItemChanged(labels.indexOf(label));

		Intent intent = new Intent();
		intent.setAction("LABEL_ACTION_REFRESH");
		intent.putExtra("error", false);
		intent.putExtra("id", label.getId());
		intent.putExtra("message", "Updated");
		activity.sendBroadcast(intent);
	}

	/**
	 * Derives pin state and order from list position after a drag: entries before the one named
	 * "Others" become pinned, and that entry and all after it become unpinned. Entries with an id
	 * of -1 or lower are skipped and get no order. E.g. ids A=4, B=7, "Others"=-1, C=9 give A
	 * pinned with order 0, B pinned with order 1, and C unpinned with order 2.
	 */
	private void saveLabelOrder() {
    	boolean pinnedLabelsList = true;
    	ArrayList<Label> updatedLabels = new ArrayList<>();
    	int order = 0;
    	for (Label label : labels) {
            // The flag is cleared on reaching "Others" even when that entry is then skipped by the
            // id check, so everything after it is unpinned.
            if (label.getName().equals("Others")) pinnedLabelsList = false;
            if (label.getId() <= -1) continue;
            if (pinnedLabelsList) {
               	label.setPinned();
            } else {
                label.unPinned();
            }
            // The counter advances only for saved labels, so orders stay consecutive with no gaps
            // for skipped entries.
            label.setOrder(order++);
    		updatedLabels.add(label);
	   	}

		PiReminderApp.saveLabels(activity, updatedLabels, "UPDATE_MULTI_BOTH", true);
	}

    /**
     * Gray marks the row being dragged; onItemClear sets it back to white when the drag ends.
     */
    @Override
    public void onItemSelected(final LabelListAdapter.LabelViewHolder labelViewHolder) {
        labelViewHolder.itemView.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onItemClear(LabelListAdapter.LabelViewHolder labelViewHolder) {
        labelViewHolder.itemView.setBackgroundColor(Color.WHITE);
        // The order is saved once per drag, when it ends, not on every move.
        saveLabelOrder();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

		// Moves the entry one step at a time so the rows in between shift by one; e.g. a move from
		// 1 to 3 swaps 1 with 2, then 2 with 3, leaving the moved entry at 3 and the old entries 2
		// and 3 at 1 and 2.
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				Collections.swap(labels, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(labels, i, i - 1);
			}
		}
		notifyItemMoved(fromPosition, toPosition);
    }

	/**
	 * Binding stores the label on the holder and tags the holder onto each clickable view, which
	 * is how onClick finds the label.
	 */
	public static class LabelViewHolder extends RecyclerView.ViewHolder {
		public TextView titleText;
		public TextView descriptionText;
		public ImageView colorImage;
		public ImageView deleteButton;
		public ImageView pinButton;
		public View itemView;
		public Label label;
		public LabelViewHolder(View v, Context mContext) {
			super(v);

			titleText = (TextView) v.findViewById(R.id.title);
			descriptionText = (TextView) v.findViewById(R.id.description);
			colorImage = (ImageView) v.findViewById(R.id.image);
			deleteButton = (ImageView) v.findViewById(R.id.delete);
			pinButton = (ImageView)v.findViewById(R.id.pin);
			itemView = v;
		}
	}

	@Override
	public void onClick(View view) {

		// A view without a holder tag is ignored.
		if (view.getTag() == null) return;

		LabelViewHolder holder = (LabelViewHolder) view.getTag();
		final Label label = holder.label;

		// The delete and pin buttons act on their label; a click on the row, title, description or
		// color image opens the edit dialog.
		switch (view.getId()) {
            case R.id.delete:
                confirmDeleteLabel(label);
                break;
            case R.id.pin:
                togglePin(label);
                break;
            default:
                RuleActions.showAddLabelDialog(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        label.setLastUpdated(System.currentTimeMillis());
                        // The action is SAVE_BOTH when the label has no id and UPDATE_BOTH
                        // otherwise; every row is redrawn afterwards.
                        PiReminderApp.saveLabelAction(activity, label, (label.getId() != null? "UPDATE_BOTH" : "SAVE_BOTH"));
                        notifyDataSetChanged();
                    }
                }, activity);
                break;
        }
	}

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks a section header (null or empty UUId) and type 1 a label row;
        // onCreateViewHolder and onBindViewHolder rely on these same numbers.
        if (TextUtils.isEmpty(labels.get(position).getUUId())) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == 2) {
            ((SectionHeaderViewHolder) holder).title.setText(labels.get(position).getName());
            return;
        }

		LabelViewHolder labelViewHolder = (LabelViewHolder) holder;

		// Shading alternates by adapter position, so header rows count toward the parity.
		if (position % 2 == 1) {
			labelViewHolder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItemInverse, activity, R.color.white));
		} else {
			labelViewHolder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItem, activity, R.color.white));
		}

		Label label = labels.get(position);

        labelViewHolder.titleText.setText(label.getName());

        // The color string goes to Color.parseColor, which accepts forms such as "#RRGGBB"; with
        // no color, any tint left on a recycled row is cleared.
        if (StringUtils.hasText(label.getColor())) {
            labelViewHolder.colorImage.setColorFilter(Color.parseColor(label.getColor()));
        } else {
            labelViewHolder.colorImage.clearColorFilter();
        }

		if (label.isPinned()) {
			labelViewHolder.pinButton.setImageResource(R.drawable.ic_pin);
		} else {
			labelViewHolder.pinButton.setImageResource(R.drawable.ic_pin_outline);
		}

		labelViewHolder.deleteButton.setOnClickListener(this);
		labelViewHolder.pinButton.setOnClickListener(this);

		// Each clickable view is tagged with this holder so onClick can read the bound label.
		labelViewHolder.label = label;
		labelViewHolder.itemView.setTag(labelViewHolder);
		labelViewHolder.itemView.setOnClickListener(this);
		labelViewHolder.deleteButton.setTag(labelViewHolder);
		labelViewHolder.deleteButton.setOnClickListener(this);

		labelViewHolder.pinButton.setTag(labelViewHolder);
		labelViewHolder.pinButton.setOnClickListener(this);

		labelViewHolder.titleText.setTag(labelViewHolder);
		labelViewHolder.titleText.setOnClickListener(this);
		labelViewHolder.descriptionText.setTag(labelViewHolder);
		labelViewHolder.descriptionText.setOnClickListener(this);

		labelViewHolder.colorImage.setTag(labelViewHolder);
		labelViewHolder.colorImage.setOnClickListener(this);
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_list_section_header, parent, false);
            return new SectionHeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.label_list_item, parent, false);
        return new LabelViewHolder(view, activity);
	}

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows move or are removed.
        return position;
    }

}
