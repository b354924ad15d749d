/*
 * Pins down, with fixed inputs and expected outputs, the rules the app's model and helper classes
 * apply to JSON, names, URLs, cached answers, server errors, photo sizes and touch input. Each
 * test builds its objects from literals, runs them in Robolectric's Android environment and
 * asserts on what comes back, so no test depends on another. The class extends ServerTest, so
 * every test starts the in-memory drop server on port 8080 and stops it afterwards. Only the cache
 * refetch test points a request at that server. The DROP constant is the one JSON drop the parsing
 * test reads, writes back and reads again.
 */
package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.SharingPermission;
import com.soltenor.client.query.DropHelper;
import com.soltenor.client.utils.BitmapUtils;
import com.soltenor.client.utils.BitmapWorkerTask;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.DropViewPager;
import com.soltenor.client.utils.ImageDimensionHelper;
import com.soltenor.client.utils.RequestPrefetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: parsing, naming, URLs, caching and errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ServerTest {
    /**
     * A drop shaped as the server sends it: nested User and Place objects, a Location with
     * latitude and longitude, a createdAt in UTC with milliseconds, and one like by a second user,
     * bob, so the like lookup has something to find.
     */
    private static final String DROP = "{\"objectId\":\"d1\",\"Caption\":\"c\",\"IsActive\":true,"
            + "\"Location\":{\"latitude\":1.5,\"longitude\":2.5},\"PhotoLink\":\"http://h/p.jpg\",\"Privacy\":\"FRIENDS\","
            + "\"User\":{\"objectId\":\"u1\",\"username\":\"ann\"},\"Place\":{\"GoogPlaceId\":\"g\",\"Name\":\"N\"},"
            + "\"createdAt\":\"2026-01-02T03:04:05.678Z\",\"DropLikes\":[{\"objectId\":\"l1\",\"User\":{\"objectId\":\"u2\",\"username\":\"bob\"}}]}";

    @Test
    public void dropsReadFromJsonWriteBackTheSameFields() throws Exception {
        Drop drop = Drop.getFromJson(new JSONObject(DROP));
        // 1767323045678 is the createdAt text read as UTC with its milliseconds kept, so parsing
        // must not apply the device's time zone.
        assertEquals(1767323045678L, drop.getCreatedAt().getTime());
        // bob is the username on the only like, so marking him as the upvoter must make the drop
        // find like l1 as the user's own.
        drop.setUserHasUpvoted("bob");
        assertTrue(drop.userHasUpvoted());
        assertEquals("l1", drop.getUserLike().getObjectId());
        JSONObject again = drop.toJsonObj();
        // Writing back must give the exact text read in, milliseconds and trailing Z included, so
        // a drop survives a round trip unchanged.
        assertEquals("2026-01-02T03:04:05.678Z", again.getString("createdAt"));
        // Privacy travels as the string FRIENDS and must map back to the enum after being written
        // out and read again.
        assertEquals(SharingPermission.FRIENDS, Drop.getFromJson(again).getSharingPermission());
        try {
            // A User that is a string instead of an object must make parsing throw JSONException
            // rather than yield a drop with no user.
            Drop.getFromJson(new JSONObject(DROP).put("User", "x"));
            fail("a drop without its user is refused");
        } catch (JSONException expected) {
        }

        // A drop from the no-argument constructor, given only a local path, must compare unequal
        // to a parsed drop without throwing.
        Drop unsaved = new Drop();
        unsaved.setLocalPath("/sdcard/a.jpg");
        assertFalse(drop.equals(unsaved));
        // The long constructor gets literal values, among them the text WORLD and two zero dates;
        // the check is only that a later setCaption reaches the JSON written out.
        Drop built = new Drop(drop.getUser(), "c", null, true, drop.getLocation(), null, "p", "WORLD", null, drop.getPlace(),
                "d2", new Date(0), new Date(0));
        built.setCaption("new");
        assertEquals("new", built.toJsonObj().getString("Caption"));
    }

    @Test
    public void placeNamesAndPermissionLabelsAreShortenedAndMapped() {
        Place place = new Place();
        place.setName("Golden Gate Bridge Park, SF");
        // The three names fix the shortening in these cases: text from the first comma on is
        // dropped, a four-word name keeps its first three words, and a two-word name with a long
        // first word keeps only that word.
        assertEquals("Golden Gate Bridge", place.getTokenizedName());
        place.setName("Ferry Building, San Francisco");
        assertEquals("Ferry Building", place.getTokenizedName());
        place.setName("Supercalifragilistic Hall");
        assertEquals("Supercalifragilistic", place.getTokenizedName());
        // Labels are trimmed, upper-cased and have their space turned into an underscore, as the
        // first two show; anything unrecognised falls back to ONLY_ME instead of failing.
        assertEquals("FRIENDS", SharingPermission.getEnumString("  friends "));
        assertEquals("ONLY_ME", SharingPermission.getEnumString("Only Me"));
        assertEquals("ONLY_ME", SharingPermission.getEnumString("anything"));
    }

    @Test
    public void placePagesAreToldApartFromFeeds() {
        // A URL counts as a place page when the place id sits in the path after connections or
        // user, or comes as a placeId query parameter; a user's drops without placeId, and the
        // UserAndLocation feed, do not.
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/connections/place/p1?dateAfter=5"));
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/place/p1?dateAfter=5"));
        assertTrue(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/userId/u1?dateAfter=5&placeId=p1"));
        assertFalse(DropHelper.isDropsAtPlaceUrl("http://h/drops/user/userId/u1?dateAfter=5"));
        assertFalse(DropHelper.isDropsAtPlaceUrl("http://h/drops/UserAndLocation?dateAfter=5"));
        // UserAndLocation has its own check, which must accept the very URL the place-page check
        // turned down.
        assertTrue(DropHelper.isUserAndLocationUrl("http://h/drops/UserAndLocation?dateAfter=5"));
    }

    @Test
    public void cacheEntriesLastFiveMinutesAndLogoutKeepsReservedKeys() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        RequestPrefetcher prefetcher = new RequestPrefetcher(context);
        // Cache values are the write time in milliseconds, an equals sign, then the JSON answer;
        // the test forges the time to age its entries.
        long now = new Date().getTime();
        prefetcher.setCache("fresh", (now - 60000) + "=[1]");
        prefetcher.setCache("stale", (now - 301000) + "=[1]");
        prefetcher.setCache("broken", "later=[1]");
        // 60 s old passes and 301 s old fails, so the limit lies between them, at the five minutes
        // the test name gives; a time that is not a number makes the entry invalid and getCache
        // return null rather than throw.
        assertTrue(prefetcher.isValid("fresh"));
        assertFalse(prefetcher.isValid("stale"));
        assertFalse(prefetcher.isValid("broken"));
        assertNull(prefetcher.getCache("broken"));

        // Both keys are written straight into the same text preferences file, so the test can
        // check that destroyCache leaves them while the cached answer under fresh, valid a moment
        // ago, is gone.
        preferences.edit().putString("user", "{}").putString("lastWifiEnabledAlert", "7").commit();
        prefetcher.destroyCache();
        assertEquals("{}", preferences.getString("user", null));
        assertEquals("7", preferences.getString("lastWifiEnabledAlert", null));
        assertNull(prefetcher.getCache("fresh"));
    }

    @Test
    public void aFreshEmptyCacheEntryIsFetchedAgain() throws Exception {
        RequestPrefetcher prefetcher = new RequestPrefetcher(RuntimeEnvironment.getApplication());
        String url = BASE + "/places/near";
        // The entry is fresh by its time but holds an empty array, the case the test name says
        // must be fetched again rather than answered from the cache.
        prefetcher.setCache(url, new Date().getTime() + "=[]");
        final boolean[] answered = {false};
        prefetcher.get(url, message -> answered[0] = true);
        // waitFor runs the main looper so an answer delivered there can arrive; the test fails
        // after ten seconds if the callback never runs.
        waitFor("the answer", () -> answered[0]);
    }

    @Test
    public void serverErrorsShowTheirTitle() throws Exception {
        // The body has the shape of DropServer's error replies, and the parser must pick out its
        // title.
        VolleyError error = new VolleyError(new NetworkResponse("{\"status\":400,\"title\":\"Taken\"}".getBytes()));
        assertEquals("Taken", CustomVolleyErrorParser.getErrorText(error));
        try {
            // A body that is not JSON is not handled inside the parser: the JSONException reaches
            // the caller.
            CustomVolleyErrorParser.getErrorText(new VolleyError(new NetworkResponse("oops".getBytes())));
            fail("a body that is not JSON is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void photosAreSampledDownByPowersOfTwo() throws Exception {
        // The expected values match halving while both halved sides stay at least 640: 3000x4000
        // gives 1500x2000, allowing 2, then 750x1000, allowing 4, then 375 stops it; 2000x1500
        // stops at 2 because 500 is too small; a 600 side gives 1 at once.
        assertEquals(4, BitmapUtils.calculateInSampleSize(3000, 4000, 640, 640));
        assertEquals(2, BitmapUtils.calculateInSampleSize(2000, 1500, 640, 640));
        assertEquals(1, BitmapUtils.calculateInSampleSize(600, 4000, 640, 640));
        // A zero target side must give 1 rather than any larger factor.
        assertEquals(1, BitmapUtils.calculateInSampleSize(3000, 4000, 0, 640));

        // A slightly portrait photo for a nearly square target is scaled without cropping.
        Bitmap photo = Bitmap.createBitmap(100, 110, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The task is built with null arguments, so decoding from a path must not depend on what
        // they would supply.
        Bitmap shown = new BitmapWorkerTask(null, null, false).decodeSampledBitmapFromFileSystem(file.getPath(), 105, 100);
        assertEquals(100, shown.getWidth());
        assertEquals(105, shown.getHeight());

        // The sizes come back in a map keyed by the strings height and width.
        Map<String, Integer> full = ImageDimensionHelper.getFullScreenDimensions(RuntimeEnvironment.getApplication());
        assertEquals(640, (int) full.get("height"));
        assertEquals(360, (int) full.get("width"));
    }

    @Test
    public void aDropPagerMadeInCodeTakesADrag() {
        // Built with only a context, as code builds it and layout inflation does not, so this
        // constructor must set up the drag handling as well.
        DropViewPager pager = new DropViewPager(RuntimeEnvironment.getApplication());
        // Two clickable pages, so a page is there to accept the down event and the pager has to
        // take the drag over from it.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                page.setClickable(true);
                container.addView(page);
                return page;
            }
        });
        // Attaching the pager to an activity and idling the main looper lets it lay out and create
        // its pages before any touch arrives.
        Robolectric.setupActivity(Activity.class).setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A leftward drag over a page passes the slop and is taken over.
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0);
        // addBatch moves the current point into the event's history, so after both calls the event
        // holds x 200 and 180 as history and 160 as its current point.
        move.addBatch(t + 15, 180, 100, 1, 1, 0);
        move.addBatch(t + 20, 160, 100, 1, 1, 0);
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        pager.dispatchTouchEvent(move);
        // This last move ends 80 px left of the down point at x 200.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 120, 100, 0));
        // The test counts the drag as taken over when the pager reports a fake drag under way.
        assertTrue(pager.isFakeDragging());
    }
}
