/*
 * Drives FeedActivity under Robolectric against the server provided by ServerTest, checking which
 * places and drops each feed mode shows, paging, likes, editing and deleting through
 * EditDropActivity, unsaved local drops, map links and failure handling. Before each test,
 * setUpUsers clears FeedActivity's static mode, signs up three users, connects ann to bob and
 * stores ann, so every feed is ann's view. Most tests then post drops with postScene and open the
 * feed with openFeed. FeedActivity keeps its lists in static fields, so the helpers read placeList
 * and placesDrops by reflection. Because loads are asynchronous, the tests poll with waitFor
 * instead of asserting at once.
 */
package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltenor.client.model.Drop;
import com.soltenor.client.model.FeedMode;
import com.soltenor.client.model.Place;
import com.soltenor.client.utils.UserHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends ServerTest {
    /**
     * Users as returned by signUp; the tests read sessionToken and objectId from them.
     */
    private JSONObject ann, bob, carl;

    @Before
    public void setUpUsers() throws Exception {
        // Building a new activity does not reset a static field, so the mode is cleared here to
        // keep a mode chosen in an earlier test out of the next feed.
        ReflectionHelpers.setStaticField(FeedActivity.class, "mode", null);
        ann = signUp("ann", "+14155550001");
        bob = signUp("bob", "+14155550002");
        carl = signUp("carl", "+14155550003");
        // ann verifies bob's phone as a connection with her session token; this is why she later
        // sees bob's FRIENDS drop but not carl's.
        http("POST", "/user/connectionsBulk/verify", "connections="
                + java.net.URLEncoder.encode("[{\"phone\":\"+14155550002\"}]", "UTF-8"), ann.getString("sessionToken"));
        storeUser(ann);
    }

    /**
     * Posts in this order: carl's FRIENDS drop (carl is not connected to ann), ann's ONLY_ME drop,
     * then bob's FRIENDS and WORLD drops. The feed lists the newest place first, so this order
     * fixes the expected place order, with pl2 first and pl1 last.
     */
    private void postScene() throws Exception {
        postDrop(carl, "pl4", "carl for friends", "FRIENDS");
        postDrop(ann, "pl1", "ann private", "ONLY_ME");
        postDrop(bob, "pl3", "bob for friends", "FRIENDS");
        postDrop(bob, "pl2", "bob to all", "WORLD");
    }

    /**
     * The position is passed as string extras, and the given intent is changed in place. The wait
     * only ensures a non-empty first load, so callers that need the full list wait again for an
     * exact size.
     */
    private static FeedActivity openFeed(Intent intent) throws Exception {
        intent.putExtra("myLat", "37.7955").putExtra("myLon", "-122.3937");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        waitFor("the feed", () -> !places().isEmpty());
        return feed;
    }

    /**
     * This is the static list of places the feed currently holds, in display order.
     */
    private static List<Place> places() {
        return ReflectionHelpers.getStaticField(FeedActivity.class, "placeList");
    }

    /**
     * placesDrops maps a place id to its loaded drops. A missing id gives an empty list, so waits
     * can compare sizes before the place arrives.
     */
    private static List<Drop> dropsAt(String placeId) {
        LinkedHashMap<String, List<Drop>> map = ReflectionHelpers.getStaticField(FeedActivity.class, "placesDrops");
        return map.containsKey(placeId) ? map.get(placeId) : new ArrayList<Drop>();
    }

    private static List<String> placeNames() {
        List<String> names = new ArrayList<String>();
        for (Place place : places()) {
            names.add(place.getName());
        }
        return names;
    }

    /**
     * innerText joins the text of every view in the window, so a contains check finds a string
     * anywhere on screen, not on one page.
     */
    private static String screen(Activity activity) {
        return shadowOf(activity.getWindow().getDecorView()).innerText();
    }

    /** The shown view of the given id whose text is the given text. */
    private static View find(View view, int id, String text) {
        // The search is depth-first and returns the first match in child order. A null text
        // matches any view with the id. A given text assumes the view is a TextView.
        if (view.getId() == id && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The caption's parent serves as the drop's page, from which siblings such as the heart and
     * the likes count are found. If no caption matches, this throws NullPointerException.
     */
    private static View pageOf(Activity activity, int captionId, String caption) {
        return (View) find(activity.getWindow().getDecorView(), captionId, caption).getParent();
    }

    private static void showPlace(FeedActivity feed, int index) throws Exception {
        ((ViewPager) feed.findViewById(R.id.verticalviewpager)).setCurrentItem(index, false);
        // The page is filled in asynchronously, so the wait is for that place's tokenized name to
        // appear.
        waitFor("place " + index, () -> screen(feed).contains(places().get(index).getTokenizedName()));
    }

    @Test
    public void worldFeedShowsWhatTheUserMaySeeNewestPlaceFirst() throws Exception {
        // Of four drops, carl's FRIENDS drop is hidden from ann. ann's own ONLY_ME drop still
        // counts, which gives three places: pl2, pl3 and pl1, newest first.
        postScene();
        FeedActivity feed = openFeed(new Intent());
        waitFor("all places", () -> places().size() == 3);
        assertEquals("[Coit Tower, Union Square, Ferry Building]", placeNames().toString());
        String text = screen(feed);
        assertTrue(text.contains("bob to all") && text.contains("bob for friends"));
        assertFalse(text.contains("carl for friends"));
        // This is the first distance label in the view tree. Its value follows from the position
        // that openFeed passes in.
        assertEquals("1 miles", ((TextView) find(feed.getWindow().getDecorView(), R.id.place_current_image_distance, null)).getText().toString());
        View page = pageOf(feed, R.id.drop_caption, "bob to all");
        assertTrue(screen(feed).contains("bob"));
        assertTrue(((TextView) page.findViewById(R.id.drop_rel_time)).getText().length() > 0);
        ImageView image = (ImageView) page.findViewById(R.id.drop_image);
        // The image loads asynchronously. The width check requires that particular bitmap, not
        // just any drawable.
        waitFor("the image", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 64);

        // After a refresh, a newer WORLD drop at a fifth place must lead the list, which shows the
        // list is reloaded and not kept.
        postDrop(bob, "pl5", "bridge at dawn", "WORLD");
        feed.refreshFeedClicked(null);
        waitFor("the refreshed feed", () -> places().size() > 0 && places().get(0).getName().equals("Golden Gate Bridge"));
    }

    @Test
    public void feedModesFollowButtonsAndAuthors() throws Exception {
        postScene();
        FeedActivity feed = openFeed(new Intent());
        waitFor("all places", () -> places().size() == 3);
        find(feed.getWindow().getDecorView(), R.id.drop_author, "bob").performClick();
        // bob's drops lie at pl3 and pl2, so his feed has two places. Clicking his name a second
        // time switches back to the world feed.
        waitFor("bob's drops", () -> places().size() == 2 && feed.getFeedMode() == FeedMode.BY_USER);
        find(feed.getWindow().getDecorView(), R.id.drop_author, "bob").performClick();
        waitFor("the world feed", () -> places().size() == 3 && feed.getFeedMode() == FeedMode.WORLD_FEED);
        // Choosing ann's own id gives MY_FEED rather than BY_USER, with only the place of her
        // private drop.
        feed.dropAuthorClicked(ann.getString("objectId"));
        waitFor("my feed", () -> places().size() == 1 && feed.getFeedMode() == FeedMode.MY_FEED);
        assertEquals("Ferry Building", places().get(0).getName());
        feed.worldFeedClicked(null);
        waitFor("the world feed", () -> places().size() == 3);
        feed.myFeedClicked(null);
        waitFor("my feed", () -> places().size() == 1);
    }

    @Test
    public void pagingLoadsMorePlacesAndOlderDropsInEveryMode() throws Exception {
        // Each user posts five drops: three at pl1, then one at pl2 and one at pl3. bob posts
        // last, so the newest-first order is pl3, pl2, pl1.
        for (String placeId : new String[] {"pl1", "pl1", "pl1", "pl2", "pl3"}) {
            postDrop(ann, placeId, "ann at " + placeId, "ONLY_ME");
        }
        for (String placeId : new String[] {"pl1", "pl1", "pl1", "pl2", "pl3"}) {
            postDrop(bob, placeId, "bob at " + placeId, "WORLD");
        }
        FeedActivity feed = openFeed(new Intent());
        // In the world feed ann sees six drops at pl1 (her three ONLY_ME and bob's three WORLD),
        // yet four are expected loaded. Her own feed and bob's feed each hold exactly three at
        // pl1, and all three are expected.
        waitFor("world paging", () -> places().size() == 3 && dropsAt("pl1").size() == 4);
        assertEquals("[Union Square, Coit Tower, Ferry Building]", placeNames().toString());
        feed.myFeedClicked(null);
        waitFor("my paging", () -> places().size() == 3 && dropsAt("pl1").size() == 3);
        feed.worldFeedClicked(null);
        waitFor("the world feed", () -> places().size() == 3 && dropsAt("pl1").size() == 4);
        feed.dropAuthorClicked(bob.getString("objectId"));
        waitFor("bob's paging", () -> feed.getFeedMode() == FeedMode.BY_USER && places().size() == 3
                && dropsAt("pl1").size() == 3);
    }

    @Test
    public void likingFillsTheHeartAndUnlikingUndoesIt() throws Exception {
        postScene();
        Intent intent = new Intent().putExtra("myLat", "37.7955").putExtra("myLon", "-122.3937");
        ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class, intent).setup();
        FeedActivity feed = controller.get();
        waitFor("the feed", () -> screen(feed).contains("bob to all"));
        // The feed is left for another screen and comes back before the like.
        controller.pause().stop().restart().start().resume();
        View page = pageOf(feed, R.id.drop_caption, "bob to all");
        ImageView heart = (ImageView) page.findViewById(R.id.like_heart);
        TextView names = (TextView) page.findViewById(R.id.drop_likes_names);
        // The like is checked three ways: the names line shows ann, the heart switches to
        // likes_close, and the count shows 1. The server copy is then read back.
        heart.performClick();
        waitFor("the like", () -> names.getText().toString().equals("ann"));
        assertEquals(R.drawable.likes_close, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("1", ((TextView) page.findViewById(R.id.drop_likes)).getText().toString());
        String token = ann.getString("sessionToken");
        // Index 0 is bob's WORLD drop, the only drop that postScene puts at pl2.
        JSONArray likes = new JSONObject(http("GET", "/drops/connections/place/pl2", null, token))
                .getJSONArray("pl2").getJSONObject(0).getJSONArray("DropLikes");
        assertEquals("ann", likes.getJSONObject(0).getJSONObject("User").getString("username"));

        // Unliking restores heart_open and leaves the count empty rather than "0". The server then
        // holds no likes for the drop.
        heart.performClick();
        waitFor("the unlike", () -> names.getText().toString().isEmpty());
        assertEquals(R.drawable.heart_open, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) page.findViewById(R.id.drop_likes)).getText().toString());
        assertEquals(0, new JSONObject(http("GET", "/drops/connections/place/pl2", null, token))
                .getJSONArray("pl2").getJSONObject(0).getJSONArray("DropLikes").length());
    }

    /**
     * my_drop_caption appears only on the user's own drops. peek leaves the started intent queued,
     * so callers must consume it before the next openEdit, or peek returns the old request.
     */
    private EditDropActivity openEdit(FeedActivity feed, String caption) {
        pageOf(feed, R.id.my_drop_caption, caption).findViewById(R.id.edit_drop_button).performClick();
        Intent edit = shadowOf(feed).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditDropActivity.class, edit).setup().get();
    }

    /**
     * Consumes the queued request and delivers edit's result intent as RESULT_OK, the way the feed
     * would get it back.
     */
    private static void returnResult(FeedActivity feed, EditDropActivity edit) {
        Intent request = shadowOf(feed).getNextStartedActivityForResult().intent;
        shadowOf(feed).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    @Test
    public void ownDropsAreEditedAndDeleted() throws Exception {
        postScene();
        FeedActivity feed = openFeed(new Intent());
        waitFor("all places", () -> places().size() == 3);
        // Index 2 is pl1, the oldest place, which holds ann's private drop.
        showPlace(feed, 2);

        EditDropActivity edit = openEdit(feed, "ann private");
        // Saving without changes finishes the editor, and the result has no
        // local_drop_intent_action extra.
        edit.updateDrop(null);
        assertTrue(edit.isFinishing());
        assertFalse(shadowOf(edit).getResultIntent().hasExtra(feed.getString(R.string.local_drop_intent_action)));
        // Clears the request queued by openEdit so the next peek sees the new one.
        shadowOf(feed).getNextStartedActivityForResult();
        edit = openEdit(feed, "ann private");
        edit.onUndoButtonClick(null);
        assertTrue(edit.isFinishing());
        shadowOf(feed).getNextStartedActivityForResult();

        edit = openEdit(feed, "ann private");
        ((TextView) edit.findViewById(R.id.edit_drop_caption)).setText("ann in the fog");
        ((Spinner) edit.findViewById(R.id.edit_sharing_permission_spinner)).setSelection(1);
        // Spinner item 1 becomes FRIENDS, as the stored Privacy checked below shows.
        edit.updateDrop(null);
        EditDropActivity updating = edit;
        waitFor("the update", () -> updating.isFinishing());
        assertEquals("UPDATE", shadowOf(edit).getResultIntent().getStringExtra(feed.getString(R.string.local_drop_intent_action)));
        returnResult(feed, edit);
        // The pages may be rebuilt after the result, so the test shows the place again before
        // waiting for the new caption.
        showPlace(feed, 2);
        waitFor("the new caption", () -> screen(feed).contains("ann in the fog"));
        JSONObject stored = new JSONObject(http("GET", "/drops/user", null, ann.getString("sessionToken")))
                .getJSONObject("placeMap").getJSONArray("pl1").getJSONObject(0);
        assertEquals("ann in the fog", stored.getString("Caption"));
        assertEquals("FRIENDS", stored.getString("Privacy"));

        edit = openEdit(feed, "ann in the fog");
        // Deleting ann's only drop at pl1 removes that place, which leaves two places. The server
        // then returns "{}" for her drops.
        edit.deleteDrop(null);
        EditDropActivity deleting = edit;
        waitFor("the delete", () -> deleting.isFinishing());
        returnResult(feed, edit);
        assertEquals("[Coit Tower, Union Square]", placeNames().toString());
        assertFalse(screen(feed).contains("ann in the fog"));
        assertEquals("{}", http("GET", "/drops/user", null, ann.getString("sessionToken")));
    }

    @Test
    public void anUnsavedDropCannotBeEdited() throws Exception {
        postScene();
        // Removing objectId and adding LocalPath makes the copy passed as the local drop extra
        // look not yet uploaded. pl2 then holds three drops: bob's, the saved copy and the local
        // one, with the local one first.
        JSONObject local = postDrop(ann, "pl2", "still saving", "WORLD");
        local.remove("objectId");
        local.put("LocalPath", "/sdcard/unsaved.jpg");
        FeedActivity feed = openFeed(new Intent().putExtra(context().getString(R.string.local_drop_intent_extra), local.toString()));
        waitFor("the local drop", () -> screen(feed).contains("still saving") && dropsAt("pl2").size() == 3);
        assertEquals(null, dropsAt("pl2").get(0).getObjectId());
        pageOf(feed, R.id.my_drop_caption, "still saving").findViewById(R.id.edit_drop_button).performClick();
        // An edit on a drop with no objectId shows a toast instead of starting the editor.
        assertEquals("Drop is still saving, please refresh", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAPlaceOpensTheMap() throws Exception {
        postScene();
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // Registers an activity that handles ACTION_VIEW for geo URIs, so the feed finds a target
        // for the map intent.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(maps, geo);
        FeedActivity feed = openFeed(new Intent());
        find(feed.getWindow().getDecorView(), R.id.place_current_name, "Coit Tower").performClick();
        Intent map = shadowOf(feed).getNextStartedActivity();
        // The geo URI queries the place's address in percent-encoded form.
        assertEquals("geo:0,0?q=1%20Telegraph%20Hill%20Blvd%2C%20San%20Francisco%2C%20CA%2094133",
                map.getData().toString());
    }

    @Test
    public void aDropPageOutlivesFailedRequestsAndALostUser() throws Exception {
        for (String placeId : new String[] {"pl4", "pl1", "pl3", "pl2"}) {
            postDrop(bob, placeId, "bob at " + placeId, "WORLD");
        }
        Intent intent = new Intent().putExtra("myLat", "37.7955").putExtra("myLon", "-122.3937");
        ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class, intent).setup();
        FeedActivity feed = controller.get();
        // bob's four WORLD drops give four places, and pl2 comes first because it was posted last.
        waitFor("the feed", () -> places().size() == 4 && screen(feed).contains("bob at pl2"));
        // With the server stopped, the like request fails.
        server.stop();
        View page = pageOf(feed, R.id.drop_caption, "bob at pl2");
        ImageView heart = (ImageView) page.findViewById(R.id.like_heart);
        heart.performClick();
        // The count rises to 1 before the request ends, then falls back to empty and heart_open
        // once the failure comes back.
        assertEquals("1", ((TextView) page.findViewById(R.id.drop_likes)).getText().toString());
        waitFor("the like taken back", () -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.heart_open);
        assertEquals("", ((TextView) page.findViewById(R.id.drop_likes)).getText().toString());

        // Logged out elsewhere: the next page sends the user to the login screen.
        UserHelper.removeUserFromPreferences(context().getSharedPreferences("text", 0));
        ((ViewPager) feed.findViewById(R.id.verticalviewpager)).setCurrentItem(3, false);
        // pl4 was posted first, so it is the last of the four places.
        waitFor("the last place", () -> screen(feed).contains("bob at pl4"));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feed.isFinishing());
        // Its photo fails only once the page is gone.
        controller.pause().stop().destroy();
        // Running the main looper for a second lets pending image callbacks arrive after destroy.
        // The test passes only if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aPlacePageArrivingAfterAModeSwitchIsDropped() throws Exception {
        for (int i = 0; i < 5; i++) {
            postDrop(bob, "pl2", "bob " + i, "WORLD");
        }
        FeedActivity feed = openFeed(new Intent());
        // Five drops at pl2, with four expected loaded, show that more than one page has arrived.
        waitFor("two pages", () -> dropsAt("pl2").size() == 4);
        ((ViewPager) feed.findViewById(R.id.place_pager)).setCurrentItem(2, false);
        // Moving the drop pager asks for the next page of pl2. Switching to ann's feed, where she
        // has no drops, happens before that page returns.
        feed.myFeedClicked(null);
        // No event marks the late response, so the wait runs for a second of wall-clock time while
        // responses arrive.
        long until = System.currentTimeMillis() + 1000;
        waitFor("the late page", () -> System.currentTimeMillis() > until);
        // The late page must not be merged into the emptied lists.
        assertTrue(places().isEmpty() && dropsAt("pl2").isEmpty());
    }
}
