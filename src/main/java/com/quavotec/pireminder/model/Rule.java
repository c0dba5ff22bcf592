/*
 * Rule holds one reminder or task: ownership by email, integer codes for type, mute, social and
 * sync state, an event, a task, and a string map of custom attributes. Most display properties,
 * such as color, priority, thumb, image, labels and button texts, are read from that map through
 * getAttr. getAttr falls back to the rule's last label when the rule lacks the key, and callers
 * then fall back to computed defaults. Writes go through setAttr, which installs a new map when
 * none exists before storing the value. User objects are looked up by email on first use and
 * cached. Equality and hashing depend only on the local id.
 */
package com.quavotec.pireminder.model;

import app.support.DimensionConstants;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Rule implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Long serverId;
    private String userFor;
    private String userBy;
    private int type;     //0 - reminder, 1-Task
    private int mute;     //0 - not, 1-muted - execution prevented, 2-deleted
    /**
     * Deletion is signalled either by this flag being 1 or by a mute code of 2; isDeleted checks
     * both.
     */
    private int delete;
    private int social;     //0 - not, 1-public, 2-secret, 3-sharable
    private long copyFrom; //id of the rule this one was copied from

    private int synced; //1 - synced, 4 - executed in browser, 6 - executed, 8 - task done, -2 - draft
    private int subscribed; //0 - not ,1-subscribed (followed)

    /**
     * Also serves as the stamp that validates the cached preview HTML; changing it invalidates
     * that cache.
     */
    private Long lastUpdated;
    /**
     * Filled on the first getUserByObj call and reused afterwards.
     */
    private User userByObj;
    private User userForObj;

    private EventBase event;
    private TaskBase task;
    /**
     * Stays null until the first attribute setter runs; every reader checks for null before use.
     */
    private Map<String, String> customAttributes;

    private boolean isSelected;

    public Rule() {
        super();
    }

    public Rule(Long id) {
        super();
        this.id = id;
    }

    /**
     * The id stays null, so this rule equals only itself until an id is assigned.
     */
    public Rule(String name, String userForEmail, String userByEmail) {
        this.name = name;
        this.userFor = userForEmail;
        this.userBy = userByEmail;
    }

    public void setUserBy(String userBy) {
        this.userBy = userBy;
    }

    public void setUserFor(String userFor) {
        this.userFor = userFor;
    }

    /**
     * The lookup reruns on every call while it keeps returning null. Unlike getUserForObj, it does
     * not check for a null author email before the lookup.
     */
    public User getUserByObj(Context context) {
        if (userByObj == null) {
            setUserByObj(PiReminderApp.getUserByEmail(context, getUserBy()));
        }

        return userByObj;
    }

    public void setUserByObj(User userByObj) {
        this.userByObj = userByObj;
    }

    /**
     * Skips the lookup when no recipient email is set, and then returns null.
     */
    public User getUserForObj(Context context) {
        if (userForObj == null && getUserFor() != null) {
            setUserForObj(PiReminderApp.getUserByEmail(context, getUserFor()));
        }

        return userForObj;
    }

    public void setUserForObj(User userToObj) {
        this.userForObj = userToObj;
    }

    public String getName() {
        return name;
    }

    /**
     * Percent tokens are replaced using the event's long value, and template expressions are
     * evaluated afterwards. The event must be non-null here.
     */
    public String getTokenizedName(Context context) {
        return LinkUtils.evaluateTemplateExpressions(LinkUtils.replacePercentTokens(context, name, event.getLongValue()));
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventBase getEvent() {
        return event;
    }

    public void setEvent(EventBase event) {
        this.event = event;
    }

    public String getUserFor() {
        return userFor;
    }

    public String getUserBy() {
        return userBy;
    }

    /**
     * Any positive code counts, so a deleted rule (code 2) also reports as muted.
     */
    public boolean isMute() {
        return (mute > 0);
    }

    public boolean isDeleted() {
        return (delete == 1 || mute == 2);
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getMute() {
        return mute;
    }

    /**
     * The backing field is declared further down and defaults to false.
     */
    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public boolean hasPermission() {
        return permission;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public int getDelete() {
        return delete;
    }

    private boolean permission;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public TaskBase getTask() {
        return task;
    }

    public void setTask(TaskBase task) {
        this.task = task;
    }

    public int getSocial() {
        return social;
    }

    /**
     * True for public (1), secret (2) and sharable (3) alike.
     */
    public boolean isSocial() {
        return (social > 0);
    }

    public boolean isSecret() {
        return (social == 2);
    }

    public boolean isPublic() {
        return (social == 1);
    }

    public boolean isSharable() {
        return (social == 3);
    }

    public void setSocial(int social) {
        this.social = social;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public int getSynced() {
        return synced;
    }

    /**
     * Compares the current user's email with the recipient, ignoring case. It is false when the
     * current user has no email, and it requires PiReminderApp.currentUser to be set.
     */
    public boolean isIncoming() {
        return PiReminderApp.currentUser.getEmail() != null && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(getUserFor());
    }

    public boolean isOutgoing() {
        return PiReminderApp.currentUser.getEmail() != null && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(getUserBy());
    }

    /**
     * True only when the current user is both author and recipient, which implies isIncoming and
     * isOutgoing.
     */
    public boolean isPersonal() {
        return PiReminderApp.currentUser.getEmail() != null && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(getUserBy()) && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(getUserFor());
    }

    public boolean isSynced() {
        return (synced == 1);
    }

    public boolean isExecuted() {
        return (synced == 6);
    }

    /**
     * A reminder with synced code 8 is not reported as done; the type must also be task.
     */
    public boolean isTaskDone() {
        return (isTask() && synced == 8);
    }

    public boolean isDraft() {
        return (synced == -2);
    }

    public boolean isExecutedInBrowser() {
        return (synced == 4);
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    /**
     * A rule with a null or zero id equals only itself. Two different objects are equal when both
     * carry the same nonzero id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        if (id == null || id.longValue() == 0L) {
            return false;
        }
        Rule other = (Rule) obj;
        return other.getId() != null && other.getId().longValue() == id.longValue();
    }

    /**
     * Hashes only the id, matching equals. For example, id 5 gives 31 * (31 + 5) = 1116, and a
     * null id gives 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return prime * result;
    }

    /**
     * Codes below 6 (draft -2, 0, synced 1, executed in browser 4) may still run. Executed (6) and
     * task done (8) may not.
     */
    public boolean canExecute() {
        return (synced < 6);
    }

    public int getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * True when the author email exactly matches one of two fixed service addresses; the match is
     * case-sensitive. The author email must be non-null.
     */
    public boolean isOfflineRule() {
        return getUserBy().equals("calendar_sync@pireminder.com") || getUserBy().equals("birthday_reminders@pireminder.com");
    }

    /**
     * The number is stored as a decimal string; isAdView only recognises the value "1".
     */
    public void setAdView(int adView) {
        setAttr(customAttributes, "ad_view", "" + adView);
    }

    /**
     * True only for the exact string "1", which may come from the last label.
     */
    public boolean isCalView() {
        return "1".equals(getAttr("cal_view"));
    }

    public void setCalView(int calView) {
        setAttr(customAttributes, "cal_view", "" + calView);
    }

    /**
     * Callers pass the customAttributes field itself. When it is null, a new map is created and
     * installed through setCustomAttributes so the write lands on this rule; otherwise the same
     * map is simply reassigned.
     */
    private void setAttr(Map<String, String> attributes, String name, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        setCustomAttributes(attributes);

        LinkUtils.putAttr(attributes, name, value);
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCustomAttributes(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    // Falls back to the attribute of the last label when the rule has none of its own
    private String getAttr(String attrName) {
        // A key that is present wins even if its value is null or blank. The label fallback is
        // reached only when the key is absent.
        try {
            if (customAttributes != null && customAttributes.containsKey(attrName)) {
                return customAttributes.get(attrName);
            }
        } catch (Exception e) {
            AppLog.error("Rule.getAttr", attrName + ": " + e.getMessage());
        }

        // getLabels rebuilds the list from labelDao on every call, so this block performs several
        // lookups. Only the final label in stored order is consulted, and a blank label value
        // yields null.
        if (getLabels() != null && getLabels().size() > 0) {
            Label label = getLabels().get(getLabels().size() - 1);
            String labelAttr = label.getAttr(attrName);
            if (StringUtils.hasText(labelAttr)) {
                return label.getAttr(attrName);
            }
        }

        return null;
    }

    /**
     * An attribute that Color.parseColor rejects is logged and discarded. A blank result then
     * falls back to a name-based or priority-based default, so the returned string always parses.
     */
    public String getColor() {
        String color = getAttr("color");

        try {
            if (StringUtils.hasText(color)) {
                Color.parseColor(color);
            }
        } catch (Exception e) {
            AppLog.error("Rule.getColor", e.getMessage());
            color = null;
        }

        if (StringUtils.isBlank(color)) {
            // The whole name must match with word boundaries, case-sensitively, so "my birthday
            // party" matches but "Birthday" does not.
            if (getName().matches("^.*\\b(birthday)\\b.*$") || getName().matches("^.*\\b(b'day)\\b.*$")
                    ) {
                color = "#E91E63";
            } else {
                // The index is priority minus one, so priorities 1 to 5 map to the five entries.
                // For example, a rule that is neither public nor subscribed and has no priority
                // attribute gets priority 5 and the fifth entry.
                String[] colors = {"9E6FA9", "4FA052", "4F73B5", "9E6FA9", "009688"};
                color = "#" + colors[getPriority() - 1];
            }
        }

        return color;
    }

    /**
     * An explicit speech_text attribute, possibly from a label, is returned as is. Otherwise the
     * text is the tokenized name, then ". ", then the task's tokenized value.
     */
    public String getSpeechText(Context context) {
        String speechText = getAttr("speech_text");

        try {
            if (StringUtils.hasText(speechText)) {
                return speechText;
            }
        } catch (Exception e) {
            AppLog.error("Rule.getSpeechText", e.getMessage());
        }

        if (StringUtils.isBlank(speechText)) {
            // Without an event, -1 is passed as the time value for both name and task tokens.
            // Without a task, the text ends with ". ".
            speechText = (getEvent() != null ? getTokenizedName(context) : LinkUtils.evaluateTemplateExpressions(LinkUtils.replacePercentTokens(context, name, -1))) + ". " + (getTask() != null ? getTask().getTokenizedValue(context, (getEvent() != null ? getEvent().getLongValue() : -1)) : "");
        }

        return speechText;
    }

    /**
     * Returns the share_text attribute, possibly from the last label, or null when there is none.
     */
    public String getShareText() {
        String shareText = getAttr("share_text");

        try {
            if (StringUtils.hasText(shareText)) {
                return shareText;
            }
        } catch (Exception e) {
            AppLog.error("Rule.getShareText", e.getMessage());
        }
        return shareText;
    }

    public void setCommentsCount(int commentsCount) {
        setAttr(customAttributes, "comments_count", commentsCount + "");
    }

    /**
     * Reads only the rule's own map, with no label fallback. An absent or non-numeric value gives
     * 0, and a parse failure is logged.
     */
    public int getCommentsCount() {
        try {
            if (customAttributes != null && customAttributes.containsKey("comments_count")) {
                return Integer.parseInt(LinkUtils.getAttrOrNull(customAttributes, "comments_count"));
            }
        } catch (Exception e) {
            AppLog.error("Rule.getCommentsCount", e.getMessage());
        }
        return 0;
    }

    /**
     * This is a read, add and write. From an absent count the stored value becomes "1";
     * decrCommentCount from an absent count stores "-1".
     */
    public void incrCommentCount() {
        setAttr(customAttributes, "comments_count", (getCommentsCount() + 1) + "");
    }

    public void decrCommentCount() {
        setAttr(customAttributes, "comments_count", (getCommentsCount() - 1) + "");
    }

    public void setSocialCount(int count) {
        setAttr(customAttributes, "social_count", count + "");
    }

    public int getSocialCount() {
        try {
            if (customAttributes != null && customAttributes.containsKey("social_count")) {
                return Integer.parseInt(LinkUtils.getAttrOrNull(customAttributes, "social_count"));
            }
        } catch (Exception e) {
            AppLog.error("Rule.getSocialCount", e.getMessage());
        }
        return 0;
    }

    /**
     * Reads only the rule's own map and returns a fixed default string when the key is missing.
     */
    public String getAdUnitId() {
        try {
            if (customAttributes != null && customAttributes.containsKey("ad_unit_id")) {
                return customAttributes.get("ad_unit_id");
            }
        } catch (Exception e) {
            AppLog.error("Rule.getAdUnitId", e.getMessage());
        }

        return "YOUR_AD_UNIT_ID";
    }


    public int[] getAdUnitSize() {
        // Works on a copy so that writing the parsed width and height never changes the shared
        // default array.
        int[] adSize = DimensionConstants.PROMO_SIZES.clone();
        try {
            if (customAttributes != null && customAttributes.containsKey("ad_unit_size")) {
                String adSizeStr = customAttributes.get("ad_unit_size");
                // Expects "WIDTHxHEIGHT", so "320x50" gives [320, 50]. A value without "x" keeps
                // the defaults. If parsing fails partway, elements already written stay.
                if (adSizeStr.contains("x")) {
                    String[] adSizeStrArr = adSizeStr.split("x");
                    adSize[0] = Integer.parseInt(adSizeStrArr[0]);
                    adSize[1] = Integer.parseInt(adSizeStrArr[1]);
                }
            }
        } catch (Exception e) {
            AppLog.error("Rule.getAdUnitSize", e.getMessage());
        }

        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        setAttr(customAttributes, "ad_unit_id", adUnitId);
    }

    /**
     * Unlike getAdUnitId, this reads through getAttr, so a label can switch ad view on.
     */
    public boolean isAdView() {
        return "1".equals(getAttr("ad_view"));
    }

    /**
     * Requires a numeric ad_status above zero. A non-numeric value is logged and treated as false.
     */
    public boolean isAdSupported() {
        try {
            if (customAttributes != null
                    && customAttributes.containsKey("ad_status")
                    && Integer.parseInt(LinkUtils.getAttrOrNull(customAttributes, "ad_status")) > 0) {
                return true;
            }
        } catch (Exception e) {
            AppLog.error("Rule.isAdSupported", e.getMessage());
        }

        return false;
    }

    /**
     * Only the presence of the key matters; its value is ignored.
     */
    public boolean isCopied() {
        try {
            if (customAttributes != null && customAttributes.containsKey("copied")) {
                return true;
            }
        } catch (Exception e) {
            AppLog.error("Rule.isCopied", e.getMessage());
        }

        return false;
    }

    public boolean isSubscribed() {
        try {
            // The field is checked first, so when it is 1 the attribute is never parsed. Otherwise
            // the attribute must be numeric and above zero.
            if (subscribed == 1 || (customAttributes != null && customAttributes.containsKey("subscribed")
                    && Integer.parseInt(LinkUtils.getAttrOrNull(customAttributes, "subscribed")) > 0)) {
                return true;
            }
        } catch (Exception e) {
            AppLog.error("Rule.isSubscribed", e.getMessage());
        }

        return false;
    }

    public void setThumb(String thumb) {
        setAttr(customAttributes, "thumb", thumb);
    }

    /**
     * A blank thumb from the rule or its last label is reported as null.
     */
    public String getThumb() {
        try {
            String thumbAttr = getAttr("thumb");
            if (StringUtils.hasText(thumbAttr)) {
                return thumbAttr;
            }
        } catch (Exception e) {
            AppLog.error("Rule.getThumb", e.getMessage());
        }

        return null;
    }

    public void setImage(String image) {
        setAttr(customAttributes, "image", image);
    }

    public String getImage() {
        try {
            String imageAttr = getAttr("image");
            if (StringUtils.hasText(imageAttr)) {
                return imageAttr;
            }
        } catch (Exception e) {
            AppLog.error("Rule.getImage", e.getMessage());
        }
        return null;
    }

    public String getVideo() {
        try {
            String videoAttr = getAttr("video");
            if (StringUtils.hasText(videoAttr)) {
                return videoAttr;
            }
        } catch (Exception e) {
            AppLog.error("Rule.getImage", e.getMessage());
        }
        return null;
    }

    /**
     * The label attribute is read as a JSON array of UUIDs, and each UUID is resolved through
     * labelDao. Unknown UUIDs and unreadable entries are skipped. Stored order is kept, which
     * getAttr relies on when it picks the last label. The result is never null.
     */
    public ArrayList<Label> getLabels() {
        ArrayList<Label> labels = new ArrayList<>();
        JSONArray names = LinkUtils.getAttrsJson(customAttributes, "label");
        if (names != null) {
            for (int j = 0; j < names.length(); j++) {

                try {

                    Label label = PiReminderApp.labelDao.getLabelByUuid(names.getString(j));
                    if (label != null) {
                        labels.add(label);
                    }
                } catch (JSONException e) {
                    AppLog.error("getLabels1", e.getMessage());
                }
            }
        }
        return labels;
    }


    public void setLabels(ArrayList<Label> labels) {
        ArrayList<String> labelIds = new ArrayList<>();
        for (Label label : labels) {
            labelIds.add(label.getUUId());
        }

        // One label is stored as its bare UUID, several as a Gson JSON array, and none as a null
        // value.
        setAttr(customAttributes, "label", labelIds.size() > 0 ? (labelIds.size() == 1 ? labelIds.get(0) : new Gson().toJson(labelIds)) : null);
    }

    /**
     * Uses the same encoding as labels, but returns the stored strings without any lookup.
     */
    public ArrayList<String> getGDriveAttachments() {
        ArrayList<String> attachments = new ArrayList<>();
        JSONArray names = LinkUtils.getAttrsJson(customAttributes, "gdrive");
        if (names != null) {
            for (int j = 0; j < names.length(); j++) {

                try {
                    attachments.add(names.getString(j));
                } catch (JSONException e) {
                    AppLog.error("getDriveAttachments", e.getMessage());
                }
            }
        }
        return attachments;
    }

    public void setGDriveAttachments(List<String> attachments) {
        // Uses the same one, many or none encoding as setLabels.
        setAttr(customAttributes, "gdrive", attachments.size() > 0 ? (attachments.size() == 1 ? attachments.get(0) : new Gson().toJson(attachments)) : null);
    }

    public String getPreviewHtml() {
        String previewTime = getAttr("preview_html_time");
        String previewHtml = null;
        // Cached HTML is returned only while the stored stamp equals the current lastUpdated as
        // text. For example, HTML cached at 100 is returned as null after setLastUpdated(200).
        if (StringUtils.hasText(previewTime) && previewTime.equals(getLastUpdated() + "")) {
            previewHtml = getAttr("preview_html");
            try {
                StringUtils.hasText(previewHtml);
            } catch (Exception e) {
                AppLog.error("Rule.getPreviewHtml", e.getMessage());
            }
        }

        return previewHtml;
    }

    public void setPreviewHtml(String previewHtml) {
        // The stamp is taken from lastUpdated at call time, so lastUpdated must already hold its
        // final value. A null value is stored as the text "null" and matches only while
        // lastUpdated stays null.
        setAttr(customAttributes, "preview_html_time", getLastUpdated() + "");
        setAttr(customAttributes, "preview_html", previewHtml);
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Both combined checks rely on isSubscribed, so an attribute-only subscription also counts.
     */
    public boolean isPublicSubscribed() {
        return isSubscribed() && isPublic();
    }

    public boolean isSocialSubscribed() {
        return isSubscribed() && isSocial();
    }

    /**
     * -1 marks "no explicit priority", so an attribute of "-1" is treated as missing. The defaults
     * are 2 for subscribed and public, 3 for subscribed only, 4 for public only, and 5 otherwise.
     * getColor uses the result as a table index.
     */
    public int getPriority() {
        int priority = -1;

        try {

            String priAttr = getAttr("priority");
            if (StringUtils.hasText(priAttr)) {
                priority = Integer.parseInt(priAttr);
            }
        } catch (Exception e) {
            AppLog.error("Rule.getPriority", e.getMessage());
        }

        if (priority == -1) {
            if (isSubscribed()) {
                if (isPublic()) {
                    priority = 2;
                } else {
                    priority = 3;
                }
            } else {
                if (isPublic()) {
                    priority = 4;
                } else {
                    priority = 5;
                }
            }
        }

        return priority;
    }

    public boolean isTask() {
        return (type == 1);
    }

    public boolean isReminder() {
        return (type == 0);
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the event, task, attribute map and
     * cached users with the original. An attribute write on the copy therefore shows in the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toDebugString() {
        return "Id=" + getId() + " :: Name=" + getName() + " :: serverId=" + getServerId() + " :: SYNCED=" + getSynced();
    }

    /**
     * A completed task shows the mark-undone text instead. Otherwise a done_btn attribute on the
     * rule wins. Failing that, a repeating reminder in compact view offers skipping this
     * occurrence, and every other case offers mark done. Reminders must have an event.
     */
    public CharSequence getDoneButtonText(Context context, boolean fullSize) {
        if (isTask() && isTaskDone()) {
            return getPendingButtonText(context, fullSize);
        }
        try {
            if (customAttributes != null && customAttributes.containsKey("done_btn")) {
                return customAttributes.get("done_btn");
            }
        } catch (Exception e) {
            AppLog.error("Rule.getDoneBtnText", e.getMessage());
        }
        return context.getResources().getText(isReminder()
                && getEvent().canRepeat() && !fullSize ? R.string.text_skip_this_occurrence : R.string.text_mark_done);
    }

    public CharSequence getPendingButtonText(Context context, boolean fullSize) {
        try {
            if (customAttributes != null && customAttributes.containsKey("pending_btn")) {
                return customAttributes.get("pending_btn");
            }
        } catch (Exception e) {
            AppLog.error("Rule.getPendingBtnText", e.getMessage());
        }
        return context.getResources().getText(R.string.text_mark_undone);
    }

    /**
     * Returns the same icon whatever the arguments.
     */
    public int getPendingButtonIcon(Context context, boolean fullSize) {
        return R.drawable.ic_replay_black_24dp;
    }

    public int getDoneButtonIcon(Context context, boolean fullSize) {
        if (isTask() && isTaskDone()) {
            return getPendingButtonIcon(context, fullSize);
        }
        // Follows the same cases as getDoneButtonText, so the icon matches the chosen text.
        return isReminder() && getEvent().canRepeat() && !fullSize ? R.drawable.ic_event_black_24dp
                : R.drawable.ic_done_black_24dp;
    }

    public CharSequence getSnoozeButtonText(Context context, boolean fullSize) {
        try {
            if (customAttributes != null && customAttributes.containsKey("snooze_btn")) {
                return customAttributes.get("snooze_btn");
            }
        } catch (Exception e) {
            AppLog.error("Rule.getSnoozeBtnText", e.getMessage());
        }
        return context.getResources().getText(isTask() ? R.string.text_postpone : R.string.text_snooze);
    }

    public CharSequence getQuickSnoozeButtonText(Context context, boolean fullSize, int minutes) {
        try {
            if (customAttributes != null && customAttributes.containsKey("qsnooze_btn")) {
                // Every "%d" in the custom text is replaced with the minutes, so "Snooze %d min"
                // with 10 gives "Snooze 10 min". The resource default is formatted with the same
                // number.
                return customAttributes.get("qsnooze_btn").replaceAll("\\%d", String.valueOf(minutes));
            }
        } catch (Exception e) {
            AppLog.error("Rule.getSnoozeBtnText", e.getMessage());
        }
        return context.getResources().getString(isTask() ? R.string.text_quick_postpone : R.string.text_quick_snooze, minutes);
    }

    public CharSequence getDismissButtonText(Context context, boolean fullSize) {
        // A non-repeating task in full-size view turns dismiss into mark undone. Tasks must have
        // an event for this check.
        if (isTask() && !getEvent().canRepeat() && fullSize) {
            return getPendingButtonText(context, fullSize);
        }
        try {
            if (customAttributes != null && customAttributes.containsKey("dismiss_btn")) {
                return customAttributes.get("dismiss_btn");
            }
        } catch (Exception e) {
            AppLog.error("Rule.getDismissBtnText", e.getMessage());
        }
        return context.getResources().getText(fullSize ? R.string.text_dismiss : R.string.text_close);
    }

    public int getDismissButtonIcon(Context context, boolean fullSize) {
        if (isTask() && !getEvent().canRepeat() && fullSize) {
            return getPendingButtonIcon(context, fullSize);
        }
        return R.drawable.ic_clear_black_24dp;
    }

    public void markTaskDone() {
        // Code 8 is what isTaskDone reports, and only for tasks.
        setSynced(8);
    }

    public void markTaskUnDone() {
        // The event's long value is compared with System.currentTimeMillis. A time already passed
        // restores executed (6), and a time still ahead restores synced (1), so canExecute is true
        // again only in the second case.
        setSynced(getEvent().getLongValue() < System.currentTimeMillis() ? 6 : 1);
    }

    /**
     * When no color attribute exists on the rule or its last label, the theme's primary color is
     * used. Otherwise getColor is parsed; an unparsable attribute still gets its computed fallback
     * color.
     */
    public int getColor(Context context) {
        return StringUtils.isBlank(getAttr("color")) ? ThemeUtils.resolveThemeColor(android.R.attr.colorPrimary, context, R.color.colorPrimary) : Color.parseColor(getColor());
    }
}
