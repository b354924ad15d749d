/*
 * Holds one drop (a captioned photo with owner, location, privacy, place and likes) and converts
 * it to and from the server's JSON. getFromJson fills a new Drop through the tracked setters, so
 * every field it parses is also recorded in modifiedFields. The nested User, Place and DropLike
 * objects are read and written by their own getFromJson and toJsonObj methods. Identity rests on
 * objectId when it is set and on localPath otherwise. The URL helpers rewrite links on the photo
 * storage host to the image host and add size parameters.
 */
package com.soltenor.client.model;

import android.graphics.drawable.GradientDrawable;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Drop in the SolteNor database.
 */
public class Drop {

    /**
     * The pattern writes Z as a literal, so the offset comes only from this instance's zone. It is
     * set to GMT when the class loads, and toJsonObj formats with the same shared instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private User user;
    private String caption;
    private String dropId;
    private boolean isActive;
    private Location location;
    private String misc;
    private String photoLink;
    private String localPath;
    private String privacy;
    private String parseUserId;
    /**
     * Names of fields changed through tracked setters. The no-arg constructor, which the full one
     * calls first, creates this set and dropLikes.
     */
    private Set<String> modifiedFields;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    private String orientation;
    private Place place;
    private List<DropLike> dropLikes;
    private boolean userHasUpvoted;
    private DropLike userLike;

    /**
     * Calls this() first so modifiedFields and dropLikes exist, then assigns fields directly
     * rather than through setters, so a Drop built here starts with an empty modifiedFields set.
     */
    public Drop(User user, String caption, String dropId, boolean isActive, Location location, String misc, String photoLink, String privacy, String parseUserId, Place place, String objectId, Date createdAt, Date updatedAt) {
        this();
        this.user = user;
        this.caption = caption;
        this.dropId = dropId;
        this.isActive = isActive;
        this.location = location;
        this.misc = misc;
        this.photoLink = photoLink;
        this.privacy = privacy;
        this.parseUserId = parseUserId;
        this.place = place;
        this.objectId = objectId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public Drop() {
        modifiedFields = new HashSet<String>();
        dropLikes = new ArrayList<DropLike>();
    }

    @Override
    public boolean equals(Object o) {
        // With an objectId, two drops are equal when their objectIds match; a drop without one is
        // matched by localPath instead.
        boolean result = false;
        if (objectId != null) {
            result = ((o instanceof Drop) && this.getObjectId().equals(((Drop)o).getObjectId()));
        } else {
            result = ((o instanceof Drop) && this.getLocalPath().equals(((Drop)o).getLocalPath()));
        }
        return result;

    }

    @Override
    public int hashCode() {
        // Uses the same key as equals (objectId, else localPath), so drops that compare equal land
        // in the same hash bucket.
        return objectId != null ? objectId.hashCode() : localPath.hashCode();
    }

    public boolean userHasUpvoted() {
        return userHasUpvoted;
    }

    public void setUserHasUpvoted(boolean userHasUpvoted) {
        this.userHasUpvoted = userHasUpvoted;
    }

    /**
     * Reads only the current dropLikes, so the likes must be loaded first. The first like whose
     * user's username equals the argument sets the flag and is kept as userLike; if nothing
     * matches, the flag is cleared.
     */
    public void setUserHasUpvoted(String username) {
        for (DropLike dropLike : this.dropLikes) {
            if (dropLike.getUser().getUsername().equals(username)) {
                this.userHasUpvoted = true;
                this.userLike = dropLike;
                return;
            }
        }
        this.userHasUpvoted = false;
    }

    public DropLike getUserLike() {
        return userLike;
    }

    public void setUserLike(DropLike userLike) {
        this.userLike = userLike;
    }

    public Set<String> getModifiedFields() {
        return modifiedFields;
    }

    /**
     * Later tracked setters add their keys to the set passed in here.
     */
    public void setModifiedFields(Set<String> modifiedFields) {
        this.modifiedFields = modifiedFields;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Each tracked setter adds a fixed key, for example setCaption adds "caption". The setters
        // for localPath, orientation and dropLikes record nothing.
        modifiedFields.add("user");
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        modifiedFields.add("caption");
    }

    public String getDropId() {
        return dropId;
    }

    public void setDropId(String dropId) {
        this.dropId = dropId;
        modifiedFields.add("dropId");
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
        modifiedFields.add("isActive");
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        modifiedFields.add("location");
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
        modifiedFields.add("misc");
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
        modifiedFields.add("photoLink");
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
        modifiedFields.add("privacy");
    }

    public String getParseUserId() {
        return parseUserId;
    }

    public void setParseUserId(String parseUserId) {
        this.parseUserId = parseUserId;
        modifiedFields.add("parseUserId");
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
        modifiedFields.add("objectId");
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        modifiedFields.add("createdAt");
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        modifiedFields.add("updatedAt");
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
        modifiedFields.add("place");
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * A Place that fails to parse, for example one lacking GoogPlaceId or Name, is replaced by an
     * empty Place instead of failing the whole drop. Either way "place" is marked modified.
     */
    public void setPlace( JSONObject obj) {
        Place place = new Place();
        try {
            place = Place.getFromJson(obj);
            this.place = place;
        } catch (JSONException e) {
            this.place = new Place();
        }
        modifiedFields.add("place");
    }

    public List<DropLike> getDropLikes() {
        return dropLikes;
    }

    /**
     * Stores the given list itself and is not tracked in modifiedFields.
     */
    public void setDropLikes(List<DropLike> dropLikes) {
        this.dropLikes = dropLikes;
    }

    /**
     * Needs a non-null privacy. Matching is exact and case-sensitive, so "FRIENDS" gives FRIENDS,
     * while "friends" or any unknown value falls through to ONLY_ME.
     */
    public SharingPermission getSharingPermission() {
        return this.privacy.equals("WORLD") ? SharingPermission.WORLD : this.privacy.equals("FRIENDS") ? SharingPermission.FRIENDS :
                this.privacy.equals("ONLY_ME") ? SharingPermission.ONLY_ME : SharingPermission.ONLY_ME;
    }

    /**
     * Uses the same mapping but returns the constant's name, so "WORLD" gives "WORLD" and anything
     * unrecognised gives "ONLY_ME".
     */
    public String getSharingPermissionString() {
        return this.privacy.equals("WORLD") ? SharingPermission.WORLD.toString() : this.privacy.equals("FRIENDS") ? SharingPermission.FRIENDS.toString() :
                this.privacy.equals("ONLY_ME")? SharingPermission.ONLY_ME.toString() : SharingPermission.ONLY_ME.toString();
    }

    /**
     * These are the stored privacy strings that getSharingPermission recognises, not the display
     * labels from SharingPermission.permissionList.
     */
    public static List<String> getSharingPermissionList() {
        List<String> sharingPermissionList = new ArrayList<String>();
        sharingPermissionList.add("WORLD");
        sharingPermissionList.add("FRIENDS");
        sharingPermissionList.add("ONLY_ME");
        return sharingPermissionList;
    }

    /**
     * For a link on the storage host, the host prefix is swapped for the image host and a 150 by
     * 150 crop is requested, so a photo "a.jpg" becomes "a.jpg?w=150&h=150&fit=crop" on the image
     * host. Other links are returned unchanged. photoLink must be non-null.
     */
    public String getThumbnailUrl() {
        String thumbUrl = this.photoLink;

        if (thumbUrl.contains("photos.storage.example")) {
            thumbUrl = thumbUrl.replace("https://photos.storage.example/",
                    "http://images.cdn.example/");
            thumbUrl += "?w=150&h=150";
            thumbUrl += "&fit=crop";
        }

        return thumbUrl;
    }

    public String getCustomDimenUrl(int height, int width) {
        String customUrl = this.photoLink;

        if (customUrl.contains("photos.storage.example")) {
            customUrl = customUrl.replace("https://photos.storage.example/",
                    "http://images.cdn.example/");
            // Height comes first in the parameters but width is written first in the query, so
            // getCustomDimenUrl(300, 200) appends "?w=200&h=300".
            customUrl += "?w=" + String.valueOf(width) + "&h=" + String.valueOf(height);


            // An orientation equal to "LEFT_RIGHT" (the name of that GradientDrawable constant)
            // fills the box on a black background; a null or any other orientation crops instead.
            if (orientation != null &&
                orientation.equals(GradientDrawable.Orientation.LEFT_RIGHT.name())) {
                customUrl += "&fit=fill&bg=000000";
            } else {
                customUrl += "&fit=crop";
            }
        }

        return customUrl;
    }

    /**
     * Rewrites the host only and adds no size parameters, so the image host serves the photo at
     * its own size.
     */
    public String getFullSizeUrl() {
        String customUrl = this.photoLink;
        if (customUrl.contains("photos.storage.example")) {
            customUrl = customUrl.replace("https://photos.storage.example/",
                    "http://images.cdn.example/");
        }

        return customUrl;
    }

    /**
     * Caption, IsActive, Location (with latitude and longitude), PhotoLink, Privacy and User are
     * required, and a missing one throws JSONException. objectId, LocalPath, Orientation, Place,
     * the dates and DropLikes are optional. DropId and Misc are not read.
     */
    public static Drop getFromJson(JSONObject obj) throws JSONException {
        Drop drop = new Drop();

        if (obj.has("objectId")) {
            drop.setObjectId(obj.getString("objectId"));
        }
        drop.setCaption(obj.getString("Caption"));
        drop.setActive(obj.getBoolean("IsActive"));
        JSONObject location = obj.getJSONObject("Location");
        // The provider string only labels the Location; only latitude and longitude are copied
        // into it.
        Location l = new Location("DropServer");
        l.setLatitude(location.getDouble("latitude"));
        l.setLongitude(location.getDouble("longitude"));
        drop.setLocation(l);
        if (obj.has("LocalPath")) {
            drop.setLocalPath(obj.getString("LocalPath"));
        }

        if (obj.has("Orientation")) {
            drop.setOrientation(obj.getString("Orientation"));
        }

        if (obj.has("Place")) {
            JSONObject placeObj = obj.getJSONObject("Place");
            drop.setPlace(placeObj);
        }

        drop.setPhotoLink(obj.getString("PhotoLink"));
        drop.setPrivacy(obj.getString("Privacy"));


        // Parsing uses the shared formatter, so its zone is set to GMT here before any date is
        // read.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The text must match the pattern exactly, including milliseconds and the trailing Z. Text
        // that fails to parse is printed and skipped, which leaves createdAt null; updatedAt is
        // handled the same way below.
        if (obj.has("createdAt")) {
            try {
                Date createdDate = dateFormat.parse(obj.getString("createdAt"));
                drop.setCreatedAt(createdDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }


        if (obj.has("updatedAt")) {
            try {
                drop.setUpdatedAt(dateFormat.parse(obj.getString("updatedAt")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        JSONObject userJson = obj.getJSONObject("User");
        User user = User.getFromJson(userJson);
        drop.setUser(user);
        // Starts a fresh list. Each like is parsed with the one-argument DropLike.getFromJson, so
        // it carries a user and an objectId but no Drop reference.
        drop.dropLikes = new ArrayList<DropLike>();
        if (obj.has("DropLikes")) {
            JSONArray dropLikesArr = obj.getJSONArray("DropLikes");
            for (int i = 0; i < dropLikesArr.length(); i++) {
                drop.dropLikes.add(DropLike.getFromJson(dropLikesArr.getJSONObject(i)));
            }
        }

        return drop;
    }

    /**
     * user, location and place are dereferenced, so all three must be non-null. With org.json,
     * putting a null value removes the key, so a null caption, misc and so on are simply left out.
     */
    public JSONObject toJsonObj() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("Caption", this.caption);
        obj.put("DropId", this.dropId);
        obj.put("IsActive", this.isActive);
        JSONObject userJson = this.user.toJsonObj();
        obj.put("User", userJson);

        JSONObject locationObj = new JSONObject();
        locationObj.put("latitude", this.location.getLatitude());
        locationObj.put("longitude", this.location.getLongitude());

        obj.put("Location", locationObj);
        obj.put("Misc", this.misc);
        obj.put("PhotoLink", this.photoLink);
        // LocalPath is written only when present, matching the optional read in getFromJson.
        if (this.localPath != null) {
            obj.put("LocalPath", this.localPath);
        }
        obj.put("Privacy", this.privacy);
        obj.put("Place", this.place.toJsonObj());
        obj.put("objectId", this.objectId);
        obj.put("Privacy", this.privacy);
        obj.put("Orientation", this.orientation);
        // Dates go through the same GMT formatter, so getFromJson can parse them back.
        if (this.createdAt != null)
            obj.put("createdAt", dateFormat.format(this.createdAt));
        if (this.updatedAt != null)
            obj.put("updatedAt", dateFormat.format(this.updatedAt));
        // The DropLikes key is always written; an empty list gives an empty array.
        JSONArray likes = new JSONArray();
        for (int i = 0; i < this.dropLikes.size(); i++) {
            DropLike dl = this.dropLikes.get(i);
            JSONObject dlObj = dl.toJsonObj();
            likes.put(dlObj);
        }
        obj.put("DropLikes", likes);

        return obj;
    }

    public String toJsonString() throws JSONException {
        JSONObject obj = this.toJsonObj();
        return obj.toString();
    }
}
