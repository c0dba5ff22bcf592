package com.quavotec.pireminder.model;

import java.io.Serializable;

/**
 * A comment on a rule or a message in a group; entityId is the rule's or group's server id.
 * synced is 0 while sending, 1 when stored on the server and -1 when sending failed.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String comment;
    private Long entityId;
    private User user;
    private Long createdOn;
    private int synced;
    private int deleted;

    public Long getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public Long getEntityId() {
        return entityId;
    }

    public User getUser() {
        return user;
    }

    /**
     * Creation time in milliseconds.
     */
    public Long getCreatedOn() {
        return createdOn;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public int getSynced() {
        return synced;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    /**
     * Equal when both ids are set and the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Comment) || id == null) {
            return false;
        }
        return id.equals(((Comment) obj).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
