/*
 * Links a User to a Drop, with its own objectId, and converts the link to and from JSON. One
 * getFromJson overload reads only the user and objectId; the other can also attach a Drop that
 * holds nothing but the objectId taken from the nested "Drop" object. toJsonObj writes the drop
 * back in that same objectId-only form, so the full drop is never embedded.
 */
package com.soltenor.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a DropLike in the SolteNor database.
 */
public class DropLike {
    private User user;
    private Drop drop;
    private String objectId;

    public DropLike(Drop drop, User user) {
        this.drop = drop;
        this.user = user;
    }

    public DropLike() {

    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Drop getDrop() {
        return drop;
    }

    public void setDrop(Drop drop) {
        this.drop = drop;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public static DropLike getFromJson(JSONObject obj) throws JSONException {
        DropLike d = new DropLike();
        // "User" is required; a missing key throws JSONException.
        d.setUser(User.getFromJson(obj.getJSONObject("User")));

        if (obj.has("objectId")) {
            d.setObjectId(obj.getString("objectId"));
        }
        return d;
    }

    public static DropLike getFromJson(JSONObject obj, boolean setDrop) throws JSONException {
        DropLike d = new DropLike();
        d.setUser(User.getFromJson(obj.getJSONObject("User")));

        if (obj.has("objectId")) {
            d.setObjectId(obj.getString("objectId"));
        }

        // The Drop is attached only when setDrop is true and the key exists, and the nested object
        // must then have an objectId. This avoids parsing the whole drop a second time.
        if (setDrop && obj.has("Drop")) {
            Drop drop = new Drop();
            drop.setObjectId(obj.getJSONObject("Drop").getString("objectId"));
            d.setDrop(drop);
        }
        return d;
    }

    public JSONObject toJsonObj() throws JSONException {
        JSONObject obj = new JSONObject();
        if (this.drop != null) {
            JSONObject dropObj = new JSONObject();
            dropObj.put("objectId", drop.getObjectId());
            obj.put("Drop", dropObj);
        }
        // user must be non-null. A null objectId leaves the key out, because org.json removes a
        // key whose value is null.
        obj.put("User", this.user.toJsonObj());

        obj.put("objectId", this.objectId);

        return obj;
    }

    public String toJsonString() throws JSONException {
        JSONObject obj = this.toJsonObj();
        return obj.toString();
    }
}
