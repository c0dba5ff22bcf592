/*
 * Subscription records one subscription: id, online or offline type, status code, a permission
 * flag, a count, an attribute map, the target user and role names. isOffline and isAdmin derive
 * flags from these fields, and the remaining members only store and return values.
 */
package com.quavotec.pireminder.model;

import app.ui.SubscriptionListFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Subscription implements Serializable {

    public final static int TYPE_ONLINE = 0;
    public final static int TYPE_OFFLINE = 1;

    /**
     * Negative codes cover states before activation (invited, requested, payment pending); 1 is
     * active and 0 is inactive.
     */
    public final static int STATUS_REQUESTED = -2;
    public final static int STATUS_PAYMENT_PENDING = -1;
    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_INACTIVE = 0;
    public final static int STATUS_INVITED = -3;

    private long id;
    private int type;
    private int status;
    /**
     * Starts as true and stays so unless setPermission clears it.
     */
    private boolean permission = true;
    private int count;
    protected Map<String, String> customAttributes;
    private User userTo;
    private ArrayList<String> roles;

    public long getId() {
        return id;
    }
    public int getType() {
        return type;
    }
    public int getStatus() {
        return status;
    }

    public boolean hasPermission() {
        return permission;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    public int getCount() {
        return count;
    }

    public User getUserTo() {
        return userTo;
    }

    public void setCount(int count) {
        this.count = count;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }
    public void setCustomAttributes(Map<String, String> attributes) {
        this.customAttributes = attributes;
    }

    public void setUserTo(User userTo) {
        this.userTo = userTo;
    }


    public boolean isOffline() {
        // Offline type alone is enough. Otherwise the target user's email must be in
        // SubscriptionListFragment.OFFLINE_EMAILS, and userTo must then be non-null.
        return type == TYPE_OFFLINE || SubscriptionListFragment.OFFLINE_EMAILS.contains(getUserTo().getEmail());
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> roleNames) {
        this.roles = roleNames;
    }

    public boolean isAdmin() {
        // Needs the exact, case-sensitive role name "admin"; null roles give false.
        return roles != null && roles.contains("admin");
    }


}
