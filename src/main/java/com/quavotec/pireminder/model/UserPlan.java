/*
 * Holds a plan name, an int status and an expiry. The expiry is a boxed Long, so it stays null
 * until set, unlike status, which defaults to 0.
 */
package com.quavotec.pireminder.model;

public class UserPlan {
    private static final long serialVersionUID = 1L;

    private Long expiry;
    private String plan;
    private int status;

    public Long getExpiry() {
        return expiry;
    }

    public String getPlan() {
        return plan;
    }

    public int getStatus() {
        return status;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
