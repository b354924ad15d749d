package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.SharingPermission;
import com.soltenor.client.query.DropHelper;
import com.soltenor.client.utils.BitmapUtils;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.RequestPrefetcher;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: parsing, naming, URLs, caching and errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String DROP = "{\"objectId\":\"d1\",\"Caption\":\"c\",\"IsActive\":true,"
            + "\"Location\":{\"latitude\":1.5,\"longitude\":2.5},\"PhotoLink\":\"http://h/p.jpg\",\"Privacy\":\"FRIENDS\","
            + "\"User\":{\"objectId\":\"u1\",\"username\":\"ann\"},\"Place\":{\"GoogPlaceId\":\"g\",\"Name\":\"N\"},"
            + "\"createdAt\":\"2026-01-02T03:04:05.678Z\",\"DropLikes\":[{\"objectId\":\"l1\",\"User\":{\"objectId\":\"u2\",\"username\":\"bob\"}}]}";

    @Test
    public void dropsReadFromJsonWriteBackTheSameFields() throws Exception {
        Drop drop = Drop.getFromJson(new JSONObject(DROP));
        assertEquals(1767323045678L, drop.getCreatedAt().getTime());
        drop.setUserHasUpvoted("bob");
        assertTrue(drop.userHasUpvoted());
        assertEquals("l1", drop.getUserLike().getObjectId());
        JSONObject again = drop.toJsonObj();
        assertEquals("2026-01-02T03:04:05.678Z", again.getString("createdAt"));
        assertEquals(SharingPermission.FRIENDS, Drop.getFromJson(again).getSharingPermission());
        try {
            Drop.getFromJson(new JSONObject(DROP).put("User", "x"));
            fail("a drop without its user is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void placeNamesAndPermissionLabelsAreShortenedAndMapped() {
        Place place = new Place();
        place.setName("Golden Gate Bridge Park, SF");
        assertEquals("Golden Gate Bridge", place.getTokenizedName());
        place.setName("Ferry Building, San Francisco");
        assertEquals("Ferry Building", place.getTokenizedName());
        place.setName("Supercalifragilistic Hall");
        assertEquals("Supercalifragilistic", place.getTokenizedName());
        assertEquals("FRIENDS", SharingPermission.getEnumString("  friends "));
        assertEquals("ONLY_ME", SharingPermission.getEnumString("Only Me"));
        assertEquals("ONLY_ME", SharingPermission.getEnumString("anything"));
    }

    @Test
    public void placePagesAreToldApartFromFeeds() {
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/connections/place/p1?dateAfter=5"));
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/place/p1?dateAfter=5"));
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/userId/u1?dateAfter=5&placeId=p1"));
        assertFalse(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/userId/u1?dateAfter=5"));
        assertFalse(DropHelper.isDropsAtPlaceUrl("http://h/drops/UserAndLocation?dateAfter=5"));
        assertTrue(DropHelper.isUserAndLocationUrl("http://h/drops/UserAndLocation?dateAfter=5"));
    }

    @Test
    public void cacheEntriesLastFiveMinutesAndLogoutKeepsReservedKeys() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        RequestPrefetcher prefetcher = new RequestPrefetcher(context);
        long now = new Date().getTime();
        prefetcher.setCache("fresh", (now - 60000) + "=[1]");
        prefetcher.setCache("stale", (now - 301000) + "=[1]");
        prefetcher.setCache("broken", "later=[1]");
        assertTrue(prefetcher.isValid("fresh"));
        assertFalse(prefetcher.isValid("stale"));
        assertFalse(prefetcher.isValid("broken"));
        assertNull(prefetcher.getCache("broken"));

        preferences.edit().putString("user", "{}").putString("lastWifiEnabledAlert", "7").commit();
        prefetcher.destroyCache();
        assertEquals("{}", preferences.getString("user", null));
        assertEquals("7", preferences.getString("lastWifiEnabledAlert", null));
        assertNull(prefetcher.getCache("fresh"));
    }

    @Test
    public void serverErrorsShowTheirTitle() throws Exception {
        VolleyError error = new VolleyError(new NetworkResponse("{\"status\":400,\"title\":\"Taken\"}".getBytes()));
        assertEquals("Taken", CustomVolleyErrorParser.getErrorText(error));
        try {
            CustomVolleyErrorParser.getErrorText(new VolleyError(new NetworkResponse("oops".getBytes())));
            fail("a body that is not JSON is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void photosAreSampledDownByPowersOfTwo() {
        assertEquals(4, BitmapUtils.calculateInSampleSize(3000, 4000, 640, 640));
        assertEquals(2, BitmapUtils.calculateInSampleSize(2000, 1500, 640, 640));
        assertEquals(1, BitmapUtils.calculateInSampleSize(600, 4000, 640, 640));
        assertEquals(1, BitmapUtils.calculateInSampleSize(3000, 4000, 0, 640));
    }
}
