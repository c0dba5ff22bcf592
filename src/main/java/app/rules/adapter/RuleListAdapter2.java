/*
 * Binds a list of rules to RecyclerView rows and turns row taps, swipes and overflow-menu picks
 * into rule actions such as edit, copy, delete, mark done, snooze, share and volume changes.
 * getItemViewType classifies each rule as an ad slot (-1), a calendar placeholder (-2), one of
 * four name-themed rows (1 to 4) or a plain row (0), and both onCreateViewHolder and
 * onBindViewHolder branch on that type. The tappable views of a bound row carry their Rule as view
 * tag and this adapter as click listener, so onClick recovers the rule from the tag and dispatches
 * on the view id. Actions that persist go through the app class's save helpers and DAOs, then
 * notify the changed position so the row rebinds. Type headers and repeated time values depend on
 * the previous row, which is why removeAt may also rebind the row that slides into a removed
 * position.
 */
package app.rules.adapter;

import app.support.AppLog;
import app.support.LinkUtils;
import app.support.RuleActions;
import app.support.StringUtils;
import app.support.ThemeUtils;

import share.ShareHelper;

import app.ui.CircleTransform;
import transforms.RoundedCornerTransform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.snackbar.Snackbar;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.activities.CommentsActivity;
import com.quavotec.pireminder.activities.UserListActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RuleListAdapter2 extends RecyclerView.Adapter<RuleListAdapter2.RuleViewHolder> implements View.OnClickListener {
    private static final String TAG = "RuleListAdapter2";
    protected LayoutInflater inflater = null;
    public static HashMap<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Host activity taken from the fragment at construction; it doubles as the context and is read
     * by RuleMenuListener to show the label picker.
     */
    Activity activity;
    /**
     * The caller's list itself, held by reference; removeAt mutates it and every position used
     * here is an index into it, so outside changes need a matching notify call.
     */
    protected List<Rule> rules;
    protected Context context;
    /**
     * Bold font loaded once per adapter from assets, applied to type headers and to
     * birthday-themed titles.
     */
    private Typeface typeface;
    /**
     * Optional colour string from setColorOverride; when non-blank it replaces the rule's own
     * colour for every plain row and is parsed again on each bind.
     */
    private String color;
    /**
     * Passed on when a header's add button opens the add screen for a date; stays null until
     * setLabel is called.
     */
    private Label label;
    /**
     * View the done and undo snackbars attach to.
     */
    private View anchorView;
    /**
     * Only the five-argument constructor can set this to false, which turns off all row swiping
     * and skips attaching the swipe listener.
     */
    private boolean swipeEnabled = true;
    /**
     * -1 means no highlight. Only values above -1 are passed to RuleListFragment.isDescendingMode when
     * colouring past rows.
     */
    private int highlightIndex = -1;
    private int layoutMode;
    /**
     * Of these callbacks only onOpen acts. A row dragged from its left edge is marked done, with undo
     * offered.
     */
    private SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // The layout's tag is the row's Rule, set in onBindViewHolder only while swiping is
            // enabled; the drag edge enum name is compared case-insensitively against "left".
            if ("left".equalsIgnoreCase(layout.getDragEdge().name())) {
                handleDone((Rule) layout.getTag(), true);
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }
    };

    /**
     * The fragment must be attached, because getActivity supplies the context for the inflater,
     * the font asset and every later dialog, toast and intent.
     */
    public RuleListAdapter2(List<Rule> rules, int layoutMode, Fragment fragment, View anchorView) {
        this.rules = rules;
        this.layoutMode = layoutMode;
        this.activity = fragment.getActivity();
        this.context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Roboto-Bold.ttf");
        this.anchorView = anchorView;
    }

    /**
     * Same setup as the four-argument constructor, plus the swipe switch.
     */
    public RuleListAdapter2(List<Rule> rules, int layoutMode, Fragment fragment, boolean swipeEnabled, View anchorView) {
        this.rules = rules;
        this.layoutMode = layoutMode;
        this.activity = fragment.getActivity();
        this.context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Roboto-Bold.ttf");
        this.swipeEnabled = swipeEnabled;
        this.anchorView = anchorView;
    }

    /**
     * Rules the user may share open the add screen with the whole rule as the "rule" extra; any
     * other rule is copied directly through RuleActions.copyRule and its row is redrawn.
     */
    void copyRule(Rule rule) {
        if (RuleActions.canShareRule(rule, context)) {
            Intent intent = new Intent(activity, AddRuleActivity.class);
            intent.putExtra("rule", rule);
            activity.startActivity(intent);
        } else {
            RuleActions.copyRule(activity, rule, null);
            notifyItemChanged(rules.indexOf(rule));
        }
    }

    /**
     * The row is removed first, then the rule gets mute value 2, which is written to the DAO and
     * saved with action DELETE_BOTH. A rule not found in the list (indexOf gives -1) returns
     * early, so nothing is muted or saved for it.
     */
    private void deleteRule(Rule rule) {
        int index = rules.indexOf(rule);
        if (index < 0 || index >= this.rules.size()) {
            return;
        }
        removeAt(index);
        rule.setMute(2);
        PiReminderApp.ruleDao.setMute(rule.getId(), rule.getMute());
        PiReminderApp.saveRuleFlags(context, rule, "DELETE_BOTH", true, false, true);
    }

    /**
     * Deletion runs only from the positive button; the negative button does nothing, and closing
     * the dialog any other way leaves the rule untouched.
     */
    void confirmDelete(Rule rule) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteRule(rule);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(activity).
                setMessage(context.getResources().getString(R.string.text_ask_delete_rule)).
                setPositiveButton(
                        context.getResources().getString(R.string.text_delete),
                        dialogClickListener
                ).
                setNegativeButton(
                        context.getResources().getString(R.string.text_no),
                        dialogClickListener
                ).setTitle(context.getResources().getString(R.string.text_delete))
                .show();
    }

    /**
     * Both recipient fields are cleared before the rule is handed to the add screen with
     * contactChooser set, so the rule arrives there without a recipient.
     */
    void forwardRule(Rule rule) {
        rule.setUserFor(null);
        rule.setUserForObj(null);
        Intent intent = new Intent(activity, AddRuleActivity.class);
        intent.putExtra("rule", rule);
        intent.putExtra("contactChooser", true);
        activity.startActivity(intent);
    }

    void shareRule(Rule rule) {
        ShareHelper.shareRule(activity, rule);
    }

    /**
     * The snooze dialog's click callback rebinds the whole list rather than only this rule's row.
     */
    void snoozeRule(Rule rule) {
        RuleActions.showSnoozeDialog(rule, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyDataSetChanged();
            }
        }, context);
    }

    /**
     * Only the id is sent, unlike copy and forward, which send the whole rule object.
     */
    void editRule(Rule rule) {
        Intent intent = new Intent(activity, AddRuleActivity.class);
        intent.putExtra("id", rule.getId());
        activity.startActivity(intent);
    }

    /**
     * mute is a volume value from showVolumeMenu. -1 selects the silent alarm type, stored as
     * alarm_type 2 with volume 0 and the rule's mute flag untouched; any other value removes
     * alarm_type, resets mute to 0 and is stored as volume, so 25 ends with volume "25" and no
     * alarm_type. Work starts from the event's existing attributes, or an empty map if it has
     * none. The attributes and the last-updated time go to the DAOs before the broadcast is sent.
     */
    public static void setAlarmVolume(Rule rule, int mute, Context context) {
        Map<String, String> map = null;
        if (rule.getEvent().getCustomAttributes() != null) {
            map = rule.getEvent().getCustomAttributes();
        } else {
            map = new HashMap<>();
        }
        if (mute == -1) {
            map.put("alarm_type", String.valueOf(2));
            mute = 0;
        } else {
            map.remove("alarm_type");
            rule.setMute(0);
            PiReminderApp.ruleDao.setMute(rule.getId(), rule.getMute());
        }
        map.put("volume", "" + mute);
        rule.getEvent().setCustomAttributes(map);
        PiReminderApp.eventDao.updateAttributes(rule.getEvent());
        PiReminderApp.ruleDao.setLastUpdated(rule.getId(), Calendar.getInstance().getTimeInMillis());
        context.sendBroadcast(PiReminderApp.newAppIntent().setAction("RULE_CHANGED_CLIENT").putExtra("id", rule.getId())); // lists holding a copy replace it
    }

    /**
     * Shows a modal popup of five volume icons anchored to anchorView. A pick is turned into a
     * volume value, saved through setAlarmVolume, then reported to the optional listener, and the
     * popup closes.
     */
    public static void showVolumeMenu(View anchorView, Rule rule, AdapterView.OnItemClickListener itemClickListener, Context context) {
        ListPopupWindow listPopupWindow = new ListPopupWindow(context);
        listPopupWindow.setAnchorView(anchorView);

        // Position i in this array must line up with case i in the click switch below, from silent
        // through high.
        int[] volumeIcons = {R.drawable.ic_alarm_silent, R.drawable.ic_volume_off, R.drawable.ic_volume_low, R.drawable.ic_volume_medium, R.drawable.ic_volume_high};
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return volumeIcons.length;
            }

            @Override
            public Object getItem(int position) {
                return volumeIcons[position];//get item at the specified position
            }

            @Override
            public long getItemId(int position) {
                return position;//get the row ID for the item the specified position
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //get a view that displays the specified position in the data set
                if (convertView == null) {
                    // if it's not recycled, inflate it from xml file
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image, parent, false);
                }

                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                imageView.setImageResource(volumeIcons[position]);
                return convertView;
            }
        };

        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 becomes -1, the silent marker that setAlarmVolume stores as
                // alarm_type 2; positions 1 to 4 become 0, 25, 70 and 100. With only five rows the
                // initial 70 is always overwritten.
                int volume = 70;
                switch (position) {
                    case 0:
                        volume = -1;
                        break;
                    case 1:
                        volume = 0;
                        break;
                    case 2:
                        volume = 25;
                        break;
                    case 3:
                        volume = 70;
                        break;
                    case 4:
                        volume = 100;
                        break;
                }
                RuleListAdapter2.setAlarmVolume(rule, volume, context);
                // Called after the save, so a caller that rebinds the row, as onClick does, reads
                // the new volume.
                if (itemClickListener != null) itemClickListener.onItemClick(parent, view, position, id);
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.setModal(true);
        // The content width is fixed at 32 dp, converted to pixels, since each row holds only an
        // icon.
        listPopupWindow.setContentWidth((int) LinkUtils.dpToPx(32, context));
        listPopupWindow.show();
    }

    /**
     * Sets the server id to -1, redraws the row, then saves with action SAVE_SERVER. The overflow
     * menu makes its sync item visible only for rules whose server id is null or 0.
     */
    void resetSync(Rule rule) {
        rule.setServerId(-1l);
        notifyItemChanged(rules.indexOf(rule));
        PiReminderApp.saveRuleWithAction(context, rule, "SAVE_SERVER");
    }

    /**
     * Only tasks get a message, and its text comes from the task's current done state, so this
     * must run after the state has changed. With allowUndo the snackbar stays longer, and its Undo
     * toggles the task back, redraws the row and shows a second, short snackbar that has no undo,
     * so undo is offered once.
     */
    private void showMovedSnackbar(Rule rule, boolean allowUndo) {
        if (rule.isTask()) {
            Snackbar snackbar = ThemeUtils.makeSnackbar(
                    anchorView,
                    rule.isTaskDone() ? context.getResources().getString(R.string.text_moved_to_completed) : context.getResources().getString(R.string.text_moved_to_pending),
                    allowUndo ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT
            );
            if (allowUndo) {
                // Captured when the snackbar is built; the undo handler redraws this position.
                final int index = rules.indexOf(rule);
                snackbar.setAction(context.getResources().getString(R.string.text_undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RuleActions.toggleTaskDone(rule, context);
                        notifyItemChanged(index);
                        showMovedSnackbar(rule, false);
                    }
                });
                // Only the undo path redraws here; the no-undo call made from the undo handler
                // relies on that handler's own notifyItemChanged.
                notifyItemChanged(rules.indexOf(rule));
            }
            snackbar.show();
        }
    }

    /**
     * Repeating tasks that are not until-done and still pending go through the mark-done dialog,
     * whose listener receives R.id.mark_done_one or R.id.mark_done_all and only decides whether to
     * show the snackbar, toggling nothing itself. Any other task toggles at once, which covers
     * marking both done and undone. Reminders complete their current occurrence, and a rule that
     * is neither does nothing.
     */
    void handleDone(Rule rule, boolean showUndo) {
        if (rule.isTask()) {
            if (rule.getEvent().isRepeat() && !rule.getEvent().isUntilDone() && !rule.isTaskDone()) {
                // recurring task, ask whether to mark one or all occurrences done
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mark_done_one:
                                // For a single occurrence the snackbar appears only when canRepeat
                                // now returns false.
                                if (!rule.getEvent().canRepeat()) {
                                    // last occurrence
                                    showMovedSnackbar(rule, showUndo);
                                }
                                break;
                            case R.id.mark_done_all:
                                showMovedSnackbar(rule, showUndo);
                                break;
                        }
                    }
                };
                RuleActions.showMarkDoneDialog(rule, onClickListener, context);
            } else {
                RuleActions.toggleTaskDone(rule, context);
                showMovedSnackbar(rule, showUndo);
            }
        } else if (rule.isReminder()) {
            RuleActions.completeRuleOccurrence(rule, context);
        }
    }

    /**
     * Opens the alarm screen with EXTRA_IS_ALARM set to false; taps on the right bubble, the rule
     * name and the task value all land here.
     */
    private void openAlarmDialog(Rule rule) {
        Intent intent = new Intent(activity, AlarmDialogActivity.class);
        intent.putExtra("rule", rule);
        intent.putExtra("EXTRA_IS_ALARM", false);
        activity.startActivity(intent);
    }

    /**
     * Binds every visible part of a row from its rule. Recycled views keep their earlier state, so
     * each view is set both when shown and when hidden.
     */
    @Override
    public void onBindViewHolder(RuleViewHolder holder, final int position) {

        // Rows stay unbound while no user is logged in, because later steps read the current
        // user's email.
        if (!PiReminderApp.isLoggedIn()) return;

        int viewType = getItemViewType(position);
        final Rule rule = rules.get(position);
        // Ad rows (-1) get no binding from this method.
        if (viewType == -1) {
            if (holder.adContainer != null && holder.adContainer.getChildCount() >0) {
                return;
            }
            return;
        } else if (viewType == -2) {
            EventBase event = rule.getEvent();
            holder.eventTypeContainer.setVisibility(View.VISIBLE);
            holder.eventTypeText.setText(event.getTypeString(context).toUpperCase());
            holder.eventTypeText.setTypeface(typeface);
            if (event.getLongValue() > System.currentTimeMillis() || DateUtils.isToday(event.getLongValue())) {
                holder.addRuleEventView.setVisibility(View.VISIBLE);
                holder.addRuleEventView.setTag(rule);
                holder.addRuleEventView.setOnClickListener(this);
            } else {
                holder.addRuleEventView.setVisibility(View.GONE);
            }
            if (position == rules.size() - 1) {
                holder.heightFiller.setVisibility(View.VISIBLE);
            } else {
                holder.heightFiller.setVisibility(View.GONE);
            }
            return;
        }
        EventBase event = rule.getEvent();
        TaskBase task = rule.getTask();
        final String type = event.getTypeString(context);
        // Future means at or after now. It controls the edit swipe, the red colouring of past
        // values, the volume icon and the status icon.
        boolean isFuture = event.getLongValue() >= Calendar.getInstance().getTimeInMillis();
        // Both checks compare the signed-in email case-insensitively, and a rule can be both by
        // and for the user.
        boolean isUserFor = (PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserFor()));
        boolean isUserBy = (PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserBy()));

        if (rule.isSocial()) {
            holder.socialCountText.setVisibility(View.VISIBLE);
            holder.socialCountText.setText(String.valueOf(rule.getSocialCount()));
            holder.socialIcon.setVisibility(View.VISIBLE);
            holder.swipeShareView.setVisibility(View.VISIBLE);
            holder.swipeShareView.setTag(rule);
            holder.swipeShareView.setOnClickListener(this);
            // Social levels 0 to 3 select the private, public, secret and sharable icons.
            switch (rule.getSocial()) {
                case 0:
                    holder.socialIcon.setImageResource(R.drawable.ic_social_private);
                    break;
                case 1:
                    holder.socialIcon.setImageResource(R.drawable.ic_social_public);
                    break;
                case 2:
                    holder.socialIcon.setImageResource(R.drawable.ic_social_secret);
                    break;
                case 3:
                    holder.socialIcon.setImageResource(R.drawable.ic_social_sharable);
                    break;
            }
        } else {
            holder.socialCountText.setVisibility(View.GONE);
            holder.socialIcon.setVisibility(View.GONE);
            holder.swipeShareView.setVisibility(View.GONE);
        }

        // canShare gates delete, edit and done actions on the row; edit also needs a future event
        // or a pending task, so a past reminder gets no edit swipe.
        boolean canShare = RuleActions.canShareRule(rule, context);
        if (canShare) {
            holder.swipeDeleteView.setVisibility(View.VISIBLE);
            holder.swipeDeleteView.setTag(rule);
            holder.swipeDeleteView.setOnClickListener(this);

            if (isFuture || (rule.isTask() && !rule.isTaskDone())) {
                holder.swipeEditView.setVisibility(View.VISIBLE);
                holder.swipeEditView.setTag(rule);
                holder.swipeEditView.setOnClickListener(this);
            } else {
                holder.swipeEditView.setVisibility(View.GONE);
            }

        } else {
            holder.swipeDeleteView.setVisibility(View.GONE);
            holder.swipeEditView.setVisibility(View.GONE);
        }

        // Types 1 to 4 load a themed image. The default tints the row background, which must be a
        // GradientDrawable or the cast fails. A colour set through setColorOverride overrides the rule's
        // colour and must be parseable by Color.parseColor.
        switch (viewType) {
            case 1:
                // Birthday rows get corner radii of 4 and the bold font, with a fixed accent
                // colour on the title and task text.
                Picasso.get().load(R.drawable.bg_birthday).transform(new RoundedCornerTransform(4, 4)).into(holder.backgroundImage);
                holder.ruleNameText.setTypeface(typeface);
                holder.ruleNameText.setTextColor(Color.parseColor("#FF4081"));
                holder.taskValueText.setTextColor(Color.parseColor("#FF4081"));
                break;
            case 2:
                Picasso.get().load(R.drawable.bg_morning).into(holder.backgroundImage);
                break;
            case 3:
                Picasso.get().load(R.drawable.bg_valentine).into(holder.backgroundImage);
                holder.ruleNameText.setTextColor(Color.parseColor("#FF3D00"));
                holder.taskValueText.setTextColor(Color.parseColor("#FF3D00"));
                break;
            case 4:
                Picasso.get().load(R.drawable.bg_pills).into(holder.backgroundImage);
                break;
            default:
                int color = StringUtils.isNonBlankObject(this.color) ? Color.parseColor(this.color) : rule.getColor(context);
                GradientDrawable drawable = (GradientDrawable) (holder.backgroundImage.getBackground());
                drawable.setColor(color);
                break;
        }

        // Drafts get a literal "[DRAFT] " prefix in front of the tokenized name.
        holder.ruleNameText.setText(((rule.isDraft()) ? "[DRAFT] " : "") + rule.getTokenizedName(context));

        // Done controls appear only for pending tasks the user may act on; both the icon and the
        // swipe action call handleDone with undo.
        if (canShare && rule.isTask() && !rule.isTaskDone()) {
            holder.markDoneIcon.setTag(rule);
            holder.markDoneIcon.setOnClickListener(this);
            holder.markDoneIcon.setVisibility(View.VISIBLE);

            holder.swipeMarkDoneView.setVisibility(View.VISIBLE);
            holder.swipeMarkDoneView.setTag(rule);
            holder.swipeMarkDoneView.setOnClickListener(this);
        } else {
            holder.swipeMarkDoneView.setVisibility(View.GONE);
            holder.markDoneIcon.setVisibility(View.GONE);
        }

        // The strike-through flag is set and cleared explicitly so a recycled view never keeps it
        // from another rule; the swipe-done panel switches its label, icon and background colour
        // to match the state.
        if (rule.isTaskDone()) {
            holder.ruleNameText.setPaintFlags(holder.ruleNameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.swipeDoneText.setText(context.getResources().getString(R.string.text_mark_undone));
            holder.swipeDoneIcon.setImageResource(R.drawable.ic_swipe_undone);
            holder.swipeDoneContainer.setBackgroundColor(Color.parseColor("#FF9800"));
        } else {
            holder.ruleNameText.setPaintFlags(holder.ruleNameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.swipeDoneText.setText(context.getResources().getString(R.string.text_mark_done));
            holder.swipeDoneIcon.setImageResource(R.drawable.ic_swipe_done);
            holder.swipeDoneContainer.setBackgroundColor(Color.parseColor("#26972b"));
        }

        // The mini value is split at its first space only, since the split limit is 2: a value "x
        // y z" shows "x" in the main field and "y z" in the second, and a value with no space
        // hides the second field.
        String value = event.getMiniValueString(context);
        if (value.contains(" ")) {
            String[] parts = value.split(" ", 2);
            holder.eventValueText.setText(parts[0]);
            holder.eventValue1Text.setText(parts[1]);
            holder.eventValue1Text.setVisibility(View.VISIBLE);
        } else {
            holder.eventValueText.setText(value);
            holder.eventValue1Text.setVisibility(View.GONE);
        }
        // Measured with the new value, and without the width fixed for the row's earlier value.
        holder.eventValueText.setMaxWidth(Integer.MAX_VALUE);
        // A measure spec of 0 means UNSPECIFIED, so the measured width is the text's natural
        // width, which is then fixed as the view's width.
        holder.eventValueText.measure(0, 0);
        int width = holder.eventValueText.getMeasuredWidth();
        holder.eventValueText.setWidth(width);
        // Past values are red unless the task is done, or a highlight index is set and
        // isDescendingMode returns true for it; future values use the theme's secondary text
        // colour.
        if (!isFuture) {
            if (highlightIndex > -1 && RuleListFragment.isDescendingMode(highlightIndex) || rule.isTaskDone()) {
                int color = ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimary);
                holder.eventValueText.setTextColor(color);
                holder.eventValue1Text.setTextColor(color);
            } else {
                holder.eventValueText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryRed));
                holder.eventValue1Text.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryRed));
            }
        } else {
            int color = ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimary);
            holder.eventValueText.setTextColor(color);
            holder.eventValue1Text.setTextColor(color);
        }

        // Task text is shown only when it is non-empty and differs from the rule name, ignoring
        // case, so a task that just repeats the name stays hidden.
        if (!task.getTokenizedValue(context, event.getLongValue()).toString().isEmpty()
                && !rule.getName().equalsIgnoreCase(task.getTokenizedValue(context, event.getLongValue()).toString())) {
            holder.taskValueText.setVisibility(View.VISIBLE);
            holder.taskValueText.setText(task.getTokenizedValue(context, event.getLongValue()).toString());
            holder.taskValueText.setTag(rule);
            holder.taskValueText.setOnClickListener(this);
        } else {
            holder.taskValueText.setVisibility(View.GONE);
        }

        // A type header opens each group: it appears on the first row and wherever the type string
        // differs from the previous row's, so the list must already be grouped by type to get one
        // header per group.
        if (position == 0 ||
                (!(rules.get(position - 1)).getEvent().
                        getTypeString(context).equals(type))) {
            holder.eventTypeContainer.setVisibility(View.VISIBLE);
            holder.eventTypeText.setText(type.toUpperCase());
            holder.eventTypeText.setTypeface(typeface);
            if (event.getLongValue() > System.currentTimeMillis() || DateUtils.isToday(event.getLongValue())) {
                holder.addRuleEventView.setVisibility(View.VISIBLE);
            } else {
                holder.addRuleEventView.setVisibility(View.GONE);
            }
        } else {
            holder.eventTypeContainer.setVisibility(View.GONE);
        }

        // Rows whose max value string equals the previous row's hide their time with INVISIBLE,
        // which keeps its space in the layout; the comparison uses the max string while the
        // display uses the mini one.
        if (position > 0 &&
                rules.get(position - 1).getEvent().getMaxValueString(context).equals(event.getMaxValueString(context))) {
            // same value as previous row
            holder.eventValueText.setVisibility(View.INVISIBLE);
            holder.eventValue1Text.setVisibility(View.INVISIBLE);
        } else {
            holder.eventValueText.setVisibility(View.VISIBLE);
            holder.eventValue1Text.setVisibility(value.contains(" ") ? View.VISIBLE : View.GONE);
        }

        int iconColor = ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark);

        if (event.isRepeat()) {
            holder.repeatIcon.setVisibility(View.VISIBLE);
        } else {
            holder.repeatIcon.setVisibility(View.GONE);
        }

        // The volume icon shows only to the recipient of a future rule. Alarm type 2 shows the
        // silent icon first, mute 1 or 2 shows volume off, and otherwise the stored volume picks a
        // level icon; if the volume fails to parse, the error is logged and the icon from the last
        // bind stays.
        if (isUserFor && isFuture) {
            holder.muteIcon.setVisibility(View.VISIBLE);
            if (event.getAlarmType() == 2) {
                holder.muteIcon.setImageResource(R.drawable.ic_alarm_silent);
            } else if (rule.getMute() == 1 || rule.getMute() == 2) {
                holder.muteIcon.setImageResource(R.drawable.ic_volume_off);
            } else {
                try {
                    int volume = event.getVolume();
                    holder.muteIcon.setImageResource(LinkUtils.getLevelIconRes(volume));
                } catch (NumberFormatException nfe) {
                    AppLog.error(TAG, nfe.getMessage());
                }
            }
            holder.muteIcon.setTag(rule);
            holder.muteIcon.setOnClickListener(this);
        } else {
            holder.muteIcon.setVisibility(View.GONE);
        }

        // The condition reduces to !isUserFor || !isFuture, so the status icon is hidden only on
        // future rules the user receives.
        if ((isUserBy && !isUserFor) || (!isUserBy && !isUserFor) || !isFuture) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(RuleActions.getRuleIcon(rule, false))
                    .transform(new CircleTransform())
                    .into(holder.statusIcon);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }

        // For a rule between two different people the avatar shows the other side: the sender when
        // the user is the recipient or is not the sender, otherwise the recipient. A missing user
        // becomes an empty User so its photo can still be read.
        if (!rule.getUserBy().equals(rule.getUserFor())) {
            User user = null;
            if (isUserFor || !isUserBy) {
                user = rule.getUserByObj(context);
            } else {
                user = rule.getUserForObj(context);
            }
            if (user == null) {
                user = new User();
            }
            holder.userImage.setVisibility(View.VISIBLE);

            // The image falls back from the rule's thumb to the rule's image to the user's photo;
            // if none has text, the default profile icon is drawn.
            String thumb = rule.getThumb();
            if (!StringUtils.hasText(thumb)) {
                thumb = rule.getImage();
                if (!StringUtils.hasText(thumb)) thumb = user.getPhotoUri();
            }
            // draw user image
            if (StringUtils.hasText(thumb)) {
                Picasso.get()
                        .load(thumb)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(holder.userImage);
            } else {
                Picasso.get()
                        .load(R.drawable.ic_profile)
                        .transform(new CircleTransform())
                        .into(holder.userImage);
            }
        } else {
            holder.userImage.setVisibility(View.GONE);
        }

        // Left swipe, which marks done, needs a task the user may act on, and swipeEnabled then
        // switches all swiping on or off.
        holder.swipeLayout.setLeftSwipeEnabled(rule.isTask() && canShare);
        holder.swipeLayout.setSwipeEnabled(swipeEnabled);
        if (swipeEnabled) {
            holder.swipeLayout.setTag(rule);
            // The listener is removed before it is added so a row bound many times never holds it
            // twice.
            holder.swipeLayout.removeSwipeListener(swipeListener);
            holder.swipeLayout.addSwipeListener(swipeListener);
        }

        holder.commentsText.setText(String.valueOf(rule.getCommentsCount()));
        // The attachment count is hidden when the list is null or empty.
        if (rule.getGDriveAttachments() != null && rule.getGDriveAttachments().size() > 0) {
            holder.attachmentsText.setVisibility(View.VISIBLE);
            holder.attachmentsText.setText(String.valueOf(rule.getGDriveAttachments().size()));
        } else {
            holder.attachmentsText.setVisibility(View.GONE);
        }
        // Tags are set again on every bind so that a recycled view never reports the rule it
        // showed before.
        holder.swipeCopyView.setTag(rule);
        holder.swipeCopyView.setOnClickListener(this);
        holder.userImage.setTag(rule);
        holder.userImage.setOnClickListener(this);
        holder.statusIcon.setTag(rule);
        holder.statusIcon.setOnClickListener(this);
        holder.socialIcon.setTag(rule);
        holder.socialIcon.setOnClickListener(this);
        holder.rightBubbleView.setTag(rule);
        holder.rightBubbleView.setOnClickListener(this);
        holder.ruleNameText.setTag(rule);
        holder.ruleNameText.setOnClickListener(this);
        holder.overflowButton.setTag(rule);
        holder.overflowButton.setOnClickListener(this);
        holder.addRuleEventView.setTag(rule);
        holder.addRuleEventView.setOnClickListener(this);
        holder.repeatIcon.setTag(rule);
        holder.repeatIcon.setOnClickListener(this);
        holder.commentsText.setTag(rule);
        holder.commentsText.setOnClickListener(this);
        holder.socialCountText.setTag(rule);
        holder.socialCountText.setOnClickListener(this);

        // The three icons are tinted with the colour resolved from the theme's secondary text
        // attribute.
        holder.muteIcon.setColorFilter(iconColor);
        holder.repeatIcon.setColorFilter(iconColor);
        holder.socialIcon.setColorFilter(iconColor);
    }

    /**
     * Inflates the ad, calendar or standard row layout according to the view type. The holder
     * looks up every id whatever the layout, so any id a layout lacks leaves that field null.
     */
    @Override
    public RuleListAdapter2.RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == -1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_adview, parent, false);
        } else if (viewType == -2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rule_list_row_cal_dummy, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rule_list_row, parent, false);
        }
        return new RuleViewHolder(v, context);
    }

    @Override
    public int getItemCount() {
        return rules == null ? 0 : rules.size();
    }

    /**
     * The row that moves into this position may need its type header or time value changed, because
     * both depend on the row before it.
     */
    public void removeAt(int position) {
        rules.remove(position);
        notifyItemRemoved(position);
        // Worked case: after index 3 is removed, the rule now at 3 is compared with the one at 2
        // and rebound if their type or max value strings differ. Position 0 always rebinds, and
        // removing the last row skips the check because position then equals size.
        if (position == 0 || (position < rules.size() && (!rules.get(position - 1).getEvent().getTypeString(context)
                .equals(rules.get(position).getEvent().getTypeString(context))
                || !rules.get(position - 1).getEvent().getMaxValueString(context)
                .equals(rules.get(position).getEvent().getMaxValueString(context))))) {
            notifyItemChanged(position);
        }
    }

    /**
     * Takes effect only when rows are next bound, so the caller must notify the adapter after
     * setting it.
     */
    public void setColorOverride(String color) {
        this.color = color;
    }

    /**
     * Read only when a header's add button opens the add screen.
     */
    public void setLabel(Label label) {
        this.label = label;
    }

    /**
     * Like the colour override, this needs a rebind before rows show the change.
     */
    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    /**
     * Social rules the user cannot share get the reduced social menu. All others get the full rule
     * menu, where the sync, snooze and done items are made visible case by case.
     */
    public void showOverflowMenu(View anchorView, Rule rule) {
        PopupMenu popup = new PopupMenu(activity, anchorView);
        //Inflating the Popup using xml file
        MenuInflater inflater = popup.getMenuInflater();

        if (rule.isSocial() && !RuleActions.canShareRule(rule, context)) {
            inflater.inflate(R.menu.rule_social_item_menu, popup.getMenu());
        } else {
            inflater.inflate(R.menu.rule_item_menu, popup.getMenu());

            // Sync is offered for rules without a server id, whether null or 0.
            if (rule.getServerId() == null || rule.getServerId() == 0) {
                popup.getMenu().findItem(R.id.menu_sync).setVisible(true);
            }
            // Snooze is offered for anything not done, titled postpone for tasks; the done item
            // flips its title for tasks, and for repeating reminders it becomes
            // skip-this-occurrence, which handleDone turns into completing the occurrence.
            if (!rule.isTaskDone()) {
                popup.getMenu().findItem(R.id.menu_snooze).setVisible(true);
                if (rule.isTask()) {
                    popup.getMenu().findItem(R.id.menu_snooze).setTitle(context.getResources().getString(R.string.text_postpone));
                } else {
                    popup.getMenu().findItem(R.id.menu_snooze).setTitle(context.getResources().getString(R.string.text_snooze));
                }
            }
            if (rule.isTask()) {
                popup.getMenu().findItem(R.id.menu_task_done).setVisible(true);
                if (rule.isTaskDone()) {
                    popup.getMenu().findItem(R.id.menu_task_done).setTitle(context.getResources().getString(R.string.text_mark_undone));
                } else {
                    popup.getMenu().findItem(R.id.menu_task_done).setTitle(context.getResources().getString(R.string.text_mark_done));
                }
            } else if (rule.isReminder() && rule.getEvent().canRepeat()) {
                // skip this occurrence option
                popup.getMenu().findItem(R.id.menu_task_done).setVisible(true);
                popup.getMenu().findItem(R.id.menu_task_done).setTitle(context.getResources().getString(R.string.text_skip_this_occurrence));
            }
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new RuleMenuListener(this, rule));
        popup.show();
    }

    /**
     * Order matters: the ad and calendar flags win, then keywords are checked on the lower-cased
     * name as birthday, morning, love, then medicine. So "Birthday pills" gives 1, "take pills"
     * gives 4, and "pillow" gives 0 because the word boundary after "pill" fails.
     */
    @Override
    public int getItemViewType(int position) {
        Rule rule = rules.get(position);
        String name = rule.getName().toLowerCase();
        if (rule.isAdView()) {
            return -1;
        } else if (rule.isCalView()) {
            return -2;
        } else if (name.matches("^.*\\b(birthday)\\b.*$") || name.matches("^.*\\b(b'day)\\b.*$")) {
            return 1;
        } else if (name.matches("^.*\\b(wakeup|wake up|morning|breakfast)\\b.*$")) {
            return 2;
        } else if (name.matches("^.*\\b(valentine|love|anniversary)\\b.*$")) {
            return 3;
        } else if (name.matches("^.*\\b(pill|pills|medicine|medicines|doctor|hospital)\\b.*$")) {
            return 4;
        }
        return 0;
    }

    /**
     * A view without a Rule tag is ignored; otherwise the click is routed by view id.
     */
    public void onClick(View v) {
        final Rule rule = (Rule) v.getTag();
        if (rule == null) return;
        final int index = rules.indexOf(rule);
        switch (v.getId()) {
            // The add screen is opened for the rule's event time, passing the label set through
            // setLabel.
            case R.id.add_rule_event:
                RuleListFragment.openAddRuleForDate(activity, rule.getEvent().getLongValue(), label);
                break;
            case R.id.rule_repeat:
                if (rule.getEvent().isRepeat()) {
                    Toast.makeText(context, rule.getEvent().getRepeatString(context), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.overflowRuleBtn:
                showOverflowMenu(v, rule);
                break;
            case R.id.rule_mark_done:
            case R.id.rule_swipe_mark_done:
                handleDone(rule, true);
                break;
            case R.id.rule_swipe_edit:
                editRule(rule);
                break;
            case R.id.rule_swipe_delete:
                confirmDelete(rule);
                break;
            case R.id.rule_swipe_copy:
                copyRule(rule);
                break;
            case R.id.rule_swipe_share:
                shareRule(rule);
                break;
            case R.id.right_bubble_layout:
            case R.id.rule_name:
            case R.id.task_value:
                openAlarmDialog(rule);
                break;
            // Shows the rule's visibility as a toast; sharable rules also open the share flow.
            case R.id.rule_social:
                String status = context.getResources().getString(R.string.text_private);
                if (rule.isPublic()) {
                    status = context.getResources().getString(R.string.text_visible_to_everyone);
                } else if (rule.isSecret()) {
                    status = context.getResources().getString(R.string.text_visible_to_some);
                } else if (rule.isSharable()) {
                    status = context.getResources().getString(R.string.text_sharable);
                    ShareHelper.shareRule(activity, rule);
                }
                Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
                break;
            case R.id.rule_social_count:
                // The user list and comments screens need a server id of at least 1; otherwise the
                // tap does nothing.
                if (rule.getServerId() != null && rule.getServerId() >= 1) {
                    Intent intent = new Intent(activity, UserListActivity.class);
                    intent.putExtra("rule", rule);
                    intent.putExtra("title", rule.getName());
                    activity.startActivity(intent);
                }
                break;
            case R.id.rule_comments:
                if (rule.getServerId() != null && rule.getServerId() >= 1) {
                    Intent intent = new Intent(activity, CommentsActivity.class);
                    intent.putExtra("EXTRA_RULE_ID", rule.getServerId());
                    intent.putExtra("EXTRA_RULE", rule);
                    activity.startActivity(intent);
                }
                break;
            case R.id.rule_mute:
                // The row is rebound once the new volume has been saved.
                showVolumeMenu(v, rule, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        notifyItemChanged(rules.indexOf(rule));
                    }
                }, context);
                break;
            // Draft comes first. For a positive server id, synced below 1 means not set, then
            // isSynced, task done, or synced 4 and above are checked in turn; with no server id
            // the rule counts as not synced. A server rule matching none of these shows no toast.
            case R.id.rule_status:
                String statusString = "";
                if (rule.isDraft()) {
                    statusString = context.getResources().getString(R.string.text_rule_in_draft);
                } else if (rule.getServerId() != null && rule.getServerId() > 0) {
                    if (rule.getSynced() < 1) {
                        statusString = context.getResources().getString(R.string.text_rule_not_set_msg);
                    } else if (rule.isSynced()) {
                        statusString = context.getResources().getString(R.string.text_rule_synced_msg);
                    } else if (rule.isTaskDone()) {
                        statusString = context.getResources().getString(R.string.text_rule_task_done_msg);
                    } else if (rule.getSynced() >= 4) {
                        statusString = context.getResources().getString(R.string.text_rule_execute_msg);
                    }
                } else {
                    statusString = context.getResources().getString(R.string.text_rule_not_synced_msg);
                }
                if (StringUtils.hasText(statusString)) {
                    Toast.makeText(context, statusString, Toast.LENGTH_SHORT).show();
                }
                break;
            // Shows the sender when the user cannot share the rule or it is incoming, otherwise
            // the recipient. When that user has an email, a matching contact with an id above -1
            // lends its contact id and any photo first.
            case R.id.rule_user:
            case R.id.rule_user_image:
                User user = null;
                if (!RuleActions.canShareRule(rule, context) || rule.isIncoming()) {
                    user = rule.getUserByObj(context);
                } else {
                    user = rule.getUserForObj(context);
                }
                if (user != null && StringUtils.hasText(user.getEmail())) {
                    User contactUser = PiReminderApp.getUserByEmail(context, user.getEmail());
                    if (contactUser.getContactId() > -1) {
                        user.setContactId(contactUser.getContactId());
                        if (contactUser.getPhotoUri() != null) {
                            user.setPhotoUri(contactUser.getPhotoUri());
                        }
                    }
                }
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("user", user);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Holds every row view, looked up once by id; fields stay null when the inflated layout lacks
     * an id, which is why the ad branch checks adContainer for null.
     */
    public static class RuleViewHolder extends RecyclerView.ViewHolder {
        ImageButton overflowButton;
        TextView eventTypeText;
        TextView socialCountText;
        ImageView muteIcon;
        ImageView markDoneIcon;
        ImageView repeatIcon;
        ImageView socialIcon;
        ImageView statusIcon;
        ImageView userImage;
        ImageView backgroundImage;
        TextView commentsText;
        TextView attachmentsText;
        TextView ruleNameText;
        TextView eventValueText;
        TextView eventValue1Text;
        TextView taskValueText;
        TextView swipeDoneText;
        ImageView swipeDoneIcon;
        View swipeDoneContainer;
        View eventValueBlock;
        View rowRightLayout;
        View eventTypeContainer;
        View addRuleEventView;
        View rightBubbleView;
        public View rowView;
        View checkboxDivider;
        LinearLayout adContainer;
        public View heightFiller;

        SwipeLayout swipeLayout;
        View swipeEditView;
        View swipeMarkDoneView;
        View swipeShareView;
        View swipeCopyView;
        View swipeDeleteView;
        public Rule rule;

        public RuleViewHolder(View itemView, Context context) {
            super(itemView);

            this.overflowButton = (ImageButton) itemView.findViewById(R.id.overflowRuleBtn);
            this.eventTypeText = (TextView) itemView.findViewById(R.id.event_type_string);
            this.socialCountText = (TextView) itemView.findViewById(R.id.rule_social_count);
            this.muteIcon = (ImageView) itemView.findViewById(R.id.rule_mute);
            this.markDoneIcon = (ImageView) itemView.findViewById(R.id.rule_mark_done);
            this.repeatIcon = (ImageView) itemView.findViewById(R.id.rule_repeat);
            this.socialIcon = (ImageView) itemView.findViewById(R.id.rule_social);
            this.statusIcon = (ImageView) itemView.findViewById(R.id.rule_status);
            this.userImage = (ImageView) itemView.findViewById(R.id.rule_user_image);
            this.backgroundImage = (ImageView) itemView.findViewById(R.id.rule_bg_image);
            this.commentsText = (TextView) itemView.findViewById(R.id.rule_comments);
            this.attachmentsText = (TextView) itemView.findViewById(R.id.rule_attachments);
            this.ruleNameText = (TextView) itemView.findViewById(R.id.rule_name);
            this.eventValueText = (TextView) itemView.findViewById(R.id.event_value);
            this.eventValue1Text = (TextView) itemView.findViewById(R.id.event_value_1);
            this.taskValueText = (TextView) itemView.findViewById(R.id.task_value);
            this.swipeDoneText = (TextView) itemView.findViewById(R.id.swipeRuleDone);
            this.swipeDoneIcon = (ImageView) itemView.findViewById(R.id.swipeRuleDoneIV);
            this.swipeDoneContainer = itemView.findViewById(R.id.swipeRuleDoneContainer);
            this.addRuleEventView = itemView.findViewById(R.id.add_rule_event);
            this.eventValueBlock = itemView.findViewById(R.id.event_value_block);
            this.rowRightLayout = itemView.findViewById(R.id.rule_row_right_layout);
            this.eventTypeContainer = itemView.findViewById(R.id.event_type_container);
            this.rightBubbleView = itemView.findViewById(R.id.right_bubble_layout);
            this.checkboxDivider = itemView.findViewById(R.id.rule_checkbox_divider);

            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            this.swipeEditView = itemView.findViewById(R.id.rule_swipe_edit);
            this.swipeMarkDoneView = itemView.findViewById(R.id.rule_swipe_mark_done);
            this.swipeShareView = itemView.findViewById(R.id.rule_swipe_share);
            this.swipeCopyView = itemView.findViewById(R.id.rule_swipe_copy);
            this.swipeDeleteView = itemView.findViewById(R.id.rule_swipe_delete);
            this.rowView = itemView.findViewById(R.id.rule_row);
            this.heightFiller = itemView.findViewById(R.id.height_filler);
            this.adContainer = (LinearLayout) itemView.findViewById(R.id.adView);
        }
    }
}
