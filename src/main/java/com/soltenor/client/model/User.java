/*
 * Holds a user's account data and converts it to and from JSON. The no-arg constructor sets status
 * to INACTIVE and the default privacy to ONLY_ME, so toJsonObj can call name() on both fields.
 * getFromJson reads only some fields and requires only objectId. Email, name, address, HasSignedUp
 * and Status are not read, so they keep their defaults. toJsonObj writes every field, including
 * the session token.
 */
package com.soltenor.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a User in the SolteNor database.
 */
public class User {
    private String phone;
    private String objectId;
    private String email;
    private String name;
    private boolean hasSignedUp;
    private String regionCode;
    private String address;
    private boolean isActive;
    private String username;
    private String sessionToken;
    private UserStatus status;
    private SharingPermission defaultPrivacySetting;

    /**
     * objectId is not a parameter here and stays null until setObjectId is called.
     */
    public User(String phone, String email, String name, boolean hasSignedUp, String regionCode, String address, boolean isActive, String username, UserStatus status, SharingPermission defaultPrivacySetting, String sessionToken) {
        this.phone = phone;
        this.email = email;
        this.name = name;
        this.hasSignedUp = hasSignedUp;
        this.regionCode = regionCode;
        this.address = address;
        this.isActive = isActive;
        this.username = username;
        this.status = status;
        this.sessionToken = sessionToken;
        this.defaultPrivacySetting = defaultPrivacySetting;
    }

    public User() {
        this.status = UserStatus.INACTIVE;
        this.defaultPrivacySetting = SharingPermission.ONLY_ME;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasSignedUp() {
        return hasSignedUp;
    }

    public void setHasSignedUp(boolean hasSignedUp) {
        this.hasSignedUp = hasSignedUp;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    public SharingPermission getDefaultPrivacySetting() {
        return defaultPrivacySetting;
    }

    public void setDefaultPrivacySetting(SharingPermission defaultPrivacySetting) {
        this.defaultPrivacySetting = defaultPrivacySetting;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public static User getFromJson(JSONObject obj) throws JSONException {
        User user = new User();
        // optString returns an empty string for an absent key, so a missing username, session
        // token, phone or region code becomes "" rather than null.
        user.setUsername(obj.optString("username"));
        // objectId is the only required key; it throws JSONException when missing.
        user.setObjectId(obj.getString("objectId"));
        user.setSessionToken(obj.optString("sessionToken"));
        user.setPhone(obj.optString("phone"));
        user.setRegionCode(obj.optString("RegionCode"));
        if (obj.has("DefaultPrivacySetting")) {
            // valueOf needs an exact constant name such as "FRIENDS". Any other text throws
            // IllegalArgumentException, unlike SharingPermission.getEnumString, which falls back
            // to ONLY_ME.
            user.setDefaultPrivacySetting(SharingPermission.valueOf(obj.getString("DefaultPrivacySetting")));
        }
        // optBoolean gives false when IsActive is absent.
        user.setActive(obj.optBoolean("IsActive"));
        return user;
    }

    /**
     * status and defaultPrivacySetting must be non-null because name() is called on them. Null
     * string fields are left out of the object.
     */
    public JSONObject toJsonObj() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("phone", this.phone);
        obj.put("email", this.email);
        obj.put("name", this.name);
        obj.put("HasSignedUp", this.hasSignedUp);
        obj.put("RegionCode", this.regionCode);
        obj.put("Address", this.address);
        obj.put("IsActive", this.isActive);
        obj.put("username", this.username);
        obj.put("objectId", this.objectId);
        obj.put("sessionToken", this.sessionToken);
        obj.put("Status", this.status.name());
        obj.put("DefaultPrivacySetting", this.defaultPrivacySetting.name());

        return obj;
    }

    public String toJsonString() throws JSONException {
        JSONObject obj = this.toJsonObj();
        return obj.toString();
    }
}
