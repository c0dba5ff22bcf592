package com.quavotec.pireminder.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Label for grouping rules. Colour, pin state, order and image live in customAttributes, which
 * the label_attrs table stores; a server id of null or -1 means the label is not uploaded yet.
 */
public class Label implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private Long serverId;
    private String name;
    private String uuid;
    private int social;
    private int deleted;
    private long lastUpdated;
    private Map<String, String> customAttributes;

    public Long getId() {
        return id;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getUUId() {
        return uuid;
    }

    public int getSocial() {
        return social;
    }

    public int getDeleted() {
        return deleted;
    }

    /**
     * Only 1 counts as deleted.
     */
    public boolean isDeleted() {
        return deleted == 1;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * A missing map or key gives null.
     */
    public String getAttr(String name) {
        return customAttributes != null ? customAttributes.get(name) : null;
    }

    public String getColor() {
        return getAttr("color");
    }

    public String getImage() {
        return getAttr("image");
    }

    public boolean isPinned() {
        return "1".equals(getAttr("pinned"));
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUUId(String uuid) {
        this.uuid = uuid;
    }

    public void setSocial(int social) {
        this.social = social;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCustomAttributes(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    private void setAttr(String name, String value) {
        if (customAttributes == null) {
            customAttributes = new HashMap<String, String>();
        }
        customAttributes.put(name, value);
    }

    /**
     * Colour as "#RRGGBB".
     */
    public void setColor(String color) {
        setAttr("color", color);
    }

    public void setOrder(int order) {
        setAttr("order", String.valueOf(order));
    }

    public void setPinned() {
        setAttr("pinned", "1");
    }

    public void unPinned() {
        setAttr("pinned", "0");
    }

    /**
     * Every synced field in one line, attributes in key order, so two copies of a label can be
     * compared as text.
     */
    public String toDebugString() {
        return "Label [name=" + name + ", uuid=" + uuid + ", social=" + social + ", deleted=" + deleted
                + ", customAttributes=" + (customAttributes != null ? new TreeMap<String, String>(customAttributes) : null) + "]";
    }

    /**
     * Equal when both ids are set and the same, so a label read again from the store matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Label) || id == null) {
            return false;
        }
        return id.equals(((Label) obj).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
