package com.quavotec.pireminder.model;

import java.io.Serializable;

/**
 * A user's permission on the current user's rules; status 1 or more means granted.
 */
public class Permission implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private int status;
    private User userFor;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public User getUserFor() {
        return userFor;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
