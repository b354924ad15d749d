/*
 * Plain holder of a name and a phone string; toJsonObject turns them into a JSON object with keys
 * name and phone.
 */
package com.soltenor.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact read from the device, with its phone number in E164 form where it could be parsed.
 */
public class Contact {
    private String name;
    private String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    /**
     * JSONObject.put with a null value removes the key, so a contact with a null name or phone
     * produces JSON without that key.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", this.name);
        obj.put("phone", this.phone);
        return obj;
    }
}
