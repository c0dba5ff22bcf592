package com.quavotec.pireminder.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One drawer row. The title is a string resource when title is positive, otherwise titleStr;
 * count holds the last loaded rule count, -1 until one is loaded.
 */
public class NavDrawerItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int title;
    private String titleStr;
    private String color;
    private int icon;
    private String iconLink;
    private int count = -1;
    private int overdueCount;
    private Label label;
    private String link;
    private String locked;
    private List<NavDrawerItem> children;
    private NavDrawerItem parent;

    public NavDrawerItem(int id, int title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public NavDrawerItem(int id, int title, int icon, int count) {
        this(id, title, icon);
        this.count = count;
    }

    public NavDrawerItem(int id, String titleStr, String color, int icon) {
        this.id = id;
        this.titleStr = titleStr;
        this.color = color;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public String getTitleStr() {
        return titleStr;
    }

    public String getColor() {
        return color;
    }

    public int getIcon() {
        return icon;
    }

    public String getIconLink() {
        return iconLink;
    }

    public int getCount() {
        return count;
    }

    public Label getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    /**
     * The unlock date as MM/dd/yyyy, or null when the item is not locked.
     */
    public String getLocked() {
        return locked;
    }

    /**
     * Whole days left until the unlock date; 0 or less once it has passed, and 0 when there is no
     * date or it does not parse.
     */
    public int getLockedDays() {
        if (locked == null) {
            return 0;
        }
        try {
            Date unlock = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(locked);
            return (int) TimeUnit.MILLISECONDS.toDays(unlock.getTime() - System.currentTimeMillis());
        } catch (Exception e) {
            return 0;
        }
    }

    public List<NavDrawerItem> getChildren() {
        return children;
    }

    public NavDrawerItem getParent() {
        return parent;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOverdueCount(int overdueCount) {
        this.overdueCount = overdueCount;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    /**
     * Appends the child and makes this item its parent.
     */
    public void addChild(NavDrawerItem child) {
        addChild(child, children == null ? 0 : children.size());
    }

    public void addChild(NavDrawerItem child, int index) {
        if (children == null) {
            children = new ArrayList<NavDrawerItem>();
        }
        child.parent = this;
        children.add(index, child);
    }
}
