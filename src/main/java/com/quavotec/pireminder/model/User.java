/*
 * Serializable account record holding ids, name, email, username, password, social login tokens,
 * API key, status, a numeric type and monetize options. The photo getters depend on each other:
 * getPhotoUri builds and caches a server photo address from serverId when none is set, and
 * getPhotoUriThumb falls back to that cached value.
 */
package com.quavotec.pireminder.model;

import app.support.StringUtils;

import java.io.Serializable;

public class User implements Serializable {
	/**
	 * Possible values of type; only the group value is tested here, by isGroup.
	 */
	public static long USER_TYPE_PROFILE = 0;
	public static long USER_TYPE_SUBSCRIPTION = 1;
	public static long USER_TYPE_GROUP = 2;

	private static final long serialVersionUID = 1L;
	private String apiKey;
	private long contactId;
	private String email;
	private String fbToken;
	private String firstName;
	private String googleToken;
	private long id;
	private String lastName;
	private String password;
	private String photoUri;
	private String photoUriThumb;
	private long serverId;
	private String status;
	private long type;
	private String username;
	private MonetizeOptions monetizeOptions;

	public String getPhotoUri() {
		// Builds the address only when serverId is positive and stores it in photoUri, so later
		// calls and getPhotoUriThumb return the same value. With serverId 0 and no stored photo,
		// it returns null.
		if ((photoUri == null) && (getServerId() > 0)) {
			photoUri = "https://reminders.example/v1/index.php/users/" + getServerId()
					+ "/photo";
		}
		return photoUri;
	}

	public String getPhotoUriThumb() {
		// Reads the photoUri field rather than calling getPhotoUri. With no thumbnail set, the
		// built server address shows up here only after getPhotoUri has run once.
		if (photoUriThumb != null)
			return photoUriThumb;
		else
			return photoUri;
	}

	public String getApiKey() {
		return apiKey;
	}

	public long getContactId() {
		return contactId;
	}

	public String getEmail() {
		// Never returns null, which lets hasUsername compare against it without a null check.
		if (email == null)
			return "";
		else
			return email;
	}

	public String getFbToken() {
		return fbToken;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGoogleToken() {
		return googleToken;
	}

	public long getId() {
		return id;
	}

	public String getLastName() {
		return lastName;
	}

	public MonetizeOptions getMonetizeOptions() {
		return monetizeOptions;
	}

	public String getPassword() {
		return password;
	}

	public long getServerId() {
		return this.serverId;
	}

	public String getStatus() {
		return this.status;
	}

	public long getType() {
		return this.type;
	}

	public String getUsername() {
		return username;
	}

	public String getWebPhotoUri() {
		// Unlike getPhotoUri, builds the address every time from serverId, even when it is 0, and
		// ignores any stored photoUri.
		return "https://reminders.example/v1/index.php/users/" + getServerId()
				+ "/photo";
	}

	public boolean hasUsername() {
		// True only when the username has text and differs from the email ignoring case. For
		// example, username "ABC" with email "abc" gives false.
		return (StringUtils.hasText(getUsername()) && (!getUsername()
				.equalsIgnoreCase(getEmail())));
	}

	public boolean isGroup() {
		return (this.type == USER_TYPE_GROUP);
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFbToken(String fbToken) {
		this.fbToken = fbToken;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGoogleToken(String googleToken) {
		this.googleToken = googleToken;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMonetizeOptions(MonetizeOptions monetizeOptions) {
		this.monetizeOptions = monetizeOptions;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public void setPhotoUriThumb(String photoUriThumb) {
		this.photoUriThumb = photoUriThumb;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(long type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
