/*
 * Holds a place: a name, a list of type tags, an address, a GoogPlaceId, a location and server
 * timestamps, with conversion to and from JSON. equals and hashCode rest on GoogPlaceId alone.
 * getFromJson needs GoogPlaceId and Name and reads the other fields only when present. toJsonObj
 * writes everything except the two dates. getTokenizedName shortens the name to its leading part.
 */
package com.soltenor.client.model;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Place in the SolteNor database.
 */
public class Place {
    private List<String> type;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    private String address;
    private String googPlaceId;
    private String name;
    private Location location;
    /**
     * The server's dates are UTC, so this formatter uses GMT, as Drop's does.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    static {
        DF.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * The type list is stored as given, not copied.
     */
    public Place(String name, List<String> type, String address, String googPlaceId, Location location, String objectId, Date createdAt, Date updatedAt) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.googPlaceId = googPlaceId;
        this.location = location;
        this.objectId = objectId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public Place() {
        // The empty type list lets toJsonObj iterate even when no Type was read.
        type = new ArrayList<String>();
    }

    @Override
    public boolean equals(Object o) {
        // Places with the same GoogPlaceId are equal even when their names or addresses differ.
        return (o instanceof Place) && ((Place)o).getGoogPlaceId().equals(this.getGoogPlaceId());
    }

    @Override
    public int hashCode() {
        return googPlaceId.hashCode();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getType() {
        return type;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    /**
     * Copies each array element in index order into a new list that replaces the current one.
     */
    public void setType(JSONArray type) throws JSONException {
        List<String> typeData = new ArrayList<String>();
        for (int i = 0; i < type.length(); i++) {
            typeData.add(type.getString(i));
        }
        this.type = typeData;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGoogPlaceId() {
        return googPlaceId;
    }

    public void setGoogPlaceId(String googPlaceId) {
        this.googPlaceId = googPlaceId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Takes the text before the first comma. If that text is over 15 characters, it keeps the
     * first three space-separated words, or only the first word when there are fewer than three.
     * For example, "Central Station Main Hall, Town" gives "Central Station Main", and "Greenwood
     * Park, Town" (14 characters before the comma) is kept as "Greenwood Park". An empty name
     * returns an empty string. name must be non-null.
     */
    public String getTokenizedName() {
        String[] tokens = name.split(",");
        String s;
        if (tokens[0].length() > 0) {
            String curToken = tokens[0];
            if (curToken.length() > 15) {
                String spacedTokens[] = curToken.split(" ");
                if (spacedTokens.length >= 3) s = spacedTokens[0] + " " + spacedTokens[1] + " " + spacedTokens[2];
                else s = spacedTokens[0];
            } else {
                s = tokens[0];
            }

        } else {
            // Reached when name starts with a comma. A shorter name is kept whole.
            s = name.substring(0, Math.min(15, name.length()));
        }
        return s;
    }

    /**
     * JSONException is caught inside, so callers such as Drop.toJsonObj need no handler. Location
     * is always written, as an empty object when location is null. Null strings are left out.
     */
    public JSONObject toJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Address", this.address);
            obj.put("GoogPlaceId", this.googPlaceId);
            obj.put("objectId", this.objectId);
            obj.put("Name", this.name);

            JSONArray typeArr = new JSONArray();
            for (int i = 0; i < this.type.size(); i++) {
                typeArr.put(this.type.get(i));
            }
            obj.put("Type", typeArr);

            JSONObject location = new JSONObject();
            if (this.location != null) {
                location.put("latitude", this.location.getLatitude());
                location.put("longitude", this.location.getLongitude());
            }

            obj.put("Location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String toJsonString() {
        JSONObject obj = this.toJsonObj();
        return obj.toString();
    }

    /**
     * GoogPlaceId and Name are required and throw JSONException when missing. Address, objectId,
     * Type and Location are read only if present.
     */
    public static Place getFromJson(JSONObject obj) throws JSONException {
        Place place = new Place();
        place.setGoogPlaceId(obj.getString("GoogPlaceId"));
        place.setName(obj.getString("Name"));
        if (obj.has("Address")) {
            place.setAddress(obj.getString("Address"));
        }
        if (obj.has("objectId")) {
            place.setObjectId(obj.getString("objectId"));
        }
        if (obj.has("Type")) {
            place.setType(obj.getJSONArray("Type"));
        }

        if (obj.has("Location")) {
            JSONObject location = obj.getJSONObject("Location");
            Location l = new Location("English");
            l.setLatitude(location.getDouble("latitude"));
            l.setLongitude(location.getDouble("longitude"));
            place.setLocation(l);
        }

        try {
            // The dates are read only when both keys exist. A parse failure is swallowed: if
            // createdAt parses but updatedAt does not, createdAt stays set and updatedAt stays
            // null.
            if (obj.has("createdAt") && obj.has("updatedAt")) {
                place.setCreatedAt(DF.parse(obj.getString("createdAt")));
                place.setUpdatedAt(DF.parse(obj.getString("updatedAt")));
            }
        } catch (ParseException ex) {
        }


        return place;
    }
}
