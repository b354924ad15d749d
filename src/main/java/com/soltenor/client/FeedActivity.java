/*
 * Shows a vertically paged feed of places, each with its own list of drops, and keeps that data in
 * the static collections placeList and placesDrops, which every method reads and changes. onCreate
 * loads the stored user, reads coordinates and an optional local drop from the intent, creates the
 * helpers and calls refreshFeed. refreshFeed clears the collections and sends the DropHelper
 * request that matches the current mode. The response arrives in a Handler callback:
 * buildPlaceListAndMapCallback fills the collections, may put the local drop first, and installs a
 * new PlacePagerAdapter, while addDropsToPlaceCallback appends later pages of drops to one place.
 * onActivityResult patches the collections after a drop is updated or deleted elsewhere, then
 * rebuilds the adapter.
 */
package com.soltenor.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.soltenor.client.model.Drop;
import com.soltenor.client.model.FeedMode;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.User;
import com.soltenor.client.query.DropHelper;
import com.soltenor.client.utils.HandlerMessageParser;
import com.soltenor.client.utils.LoginHelper;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.UserHelper;
import com.soltenor.client.utils.VerticalViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends FragmentActivity {
    private final static String LOG_TAG = FeedActivity.class.getCanonicalName();
    /**
     * Static reference to the latest instance, set in onCreate and setUp. The static callbacks use
     * it for toasts and for building the adapter.
     */
    private static FeedActivity mContext;
    private static DropHelper dropHelper;
    private static RequestPrefetcher prefetcher;
    /**
     * Drop handed over through the intent extra. parseIntent replaces it, onStop sets it to null,
     * and the list-building callback puts it at the front of its place's list.
     */
    private static Drop localDrop = new Drop();

    /**
     * Order of this list is the page order of the pager, and bumpPlaceInPlaceArray can move one
     * place to index 0.
     */
    private static List<Place> placeList = new ArrayList<>();
    /**
     * Keyed by place object id, with each value holding that place's drops. The adapter reads
     * these same list objects, so changing them in place changes what it shows.
     */
    private static LinkedHashMap<String, List<Drop>> placesDrops = new LinkedHashMap<>();

    private static VerticalViewPager verticalViewPager;
    private static PlacePagerAdapter placePagerAdapter;
    private static FragmentManager supportFragmentManager;
    /**
     * Stays false until a list build installs an adapter. While it is false, loadNextDropsForPlace
     * sends nothing.
     */
    private static boolean scrollingReady = false;

    private SharedPreferences preferences;
    private static User currentUser;
    /**
     * Set by dropAuthorClicked and read only by the BY_USER queries.
     */
    private static String userIdForFilter;
    /**
     * Static, so the chosen mode outlives a recreated activity. setUp sets WORLD_FEED only when
     * this is still null.
     */
    private static FeedMode mode;


    /**
     * Both are parsed from string extras and are null when an extra is missing or not a number.
     */
    private static Double mCurrentLatitude;
    private static Double mCurrentLongitude;
    private static ImageButton refreshFeedButton;
    private static ImageButton myFeedButton;
    private static ImageButton worldFeedButton;
    /**
     * Background of the refresh button. It starts when a request is sent and stops in the
     * callback.
     */
    private static AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;

        // The layout must be set before setUp, because setUp looks up the pager and buttons by id.
        setContentView(R.layout.feed_activity);
        // New lists for this instance; setUp runs again on every resume and keeps them.
        placeList = new ArrayList<>();
        placesDrops = new LinkedHashMap<>();

        setUp();

        // The stored user is read from the private preferences file named "text".
        preferences = getSharedPreferences("text", MODE_PRIVATE);
        currentUser = null;

        // Reset so that paging for a place waits until this instance has built its lists.
        scrollingReady = false;
        try {
            // Any exception while reading leaves currentUser null, which sends the user to the
            // splash screen below.
            currentUser = UserHelper.getUserFromPreferences(preferences);
        } catch (Exception e) {
            Log.d(LOG_TAG, "user does not exist");
        }
        // Without a stored user, the activity goes to the splash screen and finishes. dropHelper
        // and prefetcher are then not created by this instance.
        if (currentUser == null) {
            LoginHelper.sendToSplash(this);
            finish();
        } else {
            try {
                // A malformed drop JSON is only printed. localDrop then keeps whatever value it
                // held before.
                parseIntent(getIntent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both helpers must exist before refreshFeed, which uses them without a null check.
            prefetcher = new RequestPrefetcher(getApplicationContext());
            dropHelper = new DropHelper(this);
            // Only MY_FEED survives here. Any other mode, BY_USER included, goes through
            // getRecentDrops, which forces WORLD_FEED.
            if (mode == FeedMode.MY_FEED) {
                getDropsForUser();
            } else {
                getRecentDrops();
            }
        }
    }

    /**
     * Runs from onCreate and from every onResume, and rebinds the static view fields to this
     * instance's views.
     */
    private void setUp() {
        mContext = this;

        if (mode == null) {
            mode = FeedMode.WORLD_FEED;
        }
        verticalViewPager = (VerticalViewPager) findViewById(R.id.verticalviewpager);
        supportFragmentManager = getSupportFragmentManager();
        worldFeedButton = (ImageButton) findViewById(R.id.world_feed_button);
        myFeedButton = (ImageButton) findViewById(R.id.my_feed_button);
        refreshFeedButton = (ImageButton) findViewById(R.id.refresh_feed);
        // The drawable is set as the background first and then read back. The cast to
        // AnimationDrawable only works if that resource is an animation list.
        refreshFeedButton.setBackgroundResource(R.drawable.loading_animation);
        loadingAnimation = (AnimationDrawable) refreshFeedButton.getBackground();

    }

    /**
     * Forces world mode before reloading.
     */
    private void getRecentDrops() {
        mode = FeedMode.WORLD_FEED;
        refreshFeed();
    }

    /**
     * Keeps the current mode and reloads.
     */
    private void getDropsForUser() {
        refreshFeed();
    }

    /**
     * Builds the callback that turns a feed response into the place list and map.
     * handleProgressBar makes it stop the animation whether parsing succeeds or fails. When
     * addToList is true and at least one place loaded, it inserts the local drop and installs a
     * new adapter, and then currentPlacePosition, if not null, moves the pager to that page.
     * Returning false lets the Handler go on with its own handling.
     */
    private static Handler.Callback buildPlaceListAndMapCallback(final boolean addToList,
                                                                 final boolean handleProgressBar,
                                                                 final @Nullable Integer currentPlacePosition) {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (HandlerMessageParser.isMessageSuccessful(msg)) {
                    JSONArray parsedPlacesArr;
                    String response = (String)msg.obj;
                    try {
                        Log.d(LOG_TAG, "Populating placeList and placeMap");
                        // Two response shapes are accepted. An object whose "placeArray" holds the
                        // places goes to the array overload, and any other text goes to the string
                        // overload.
                        if (response.charAt(0) == '{') {
                            JSONObject jsonResponse = new JSONObject(response);
                            parsedPlacesArr = jsonResponse.getJSONArray("placeArray");
                            DropHelper.populatePlacesAndDropsFromCache(parsedPlacesArr, placeList, placesDrops);
                        } else {
                            DropHelper.populatePlacesAndDropsFromCache(response, placeList, placesDrops);
                        }
                        Log.d(LOG_TAG, "Loaded " + placeList.size() + " places");
                        String localDropPlaceId;

                        // When no places load, no adapter is installed. After refreshFeed the
                        // pager then keeps the null adapter it was given.
                        if (addToList && placeList.size() != 0) {
                            if (localDrop != null) {
                                Log.d(LOG_TAG, "LocalDrop exists");
                                // The local drop's place is matched against the loaded places by
                                // Google place id to get the object id used as the map key.
                                localDropPlaceId = getPlaceIdFromPlaceArray(localDrop.getPlace());
                                // The containsKey test runs before verifyLocalDropNotDuplicate,
                                // which reads that key's list without a null check.
                                if (localDropPlaceId != null && placesDrops.containsKey(localDropPlaceId) && verifyLocalDropNotDuplicate(localDropPlaceId)) {
                                    Log.d(LOG_TAG, "LocalDrop place exists");

                                    List<Drop> dropsAtPlace = placesDrops.get(localDropPlaceId);
                                    // The local drop goes in at index 0 of its place. put then
                                    // reuses the same list, and an existing key keeps its position
                                    // in the LinkedHashMap.
                                    dropsAtPlace.add(0, localDrop);
                                    placesDrops.put(localDropPlaceId, dropsAtPlace);
                                    // Moves that place to index 0 of placeList so it becomes the
                                    // first page.
                                    bumpPlaceInPlaceArray(localDropPlaceId);
                                } else {
                                    Log.d(LOG_TAG, "LocalDrop place not in cache");
                                }

                                Log.d(LOG_TAG, "First place will be" + placeList.get(0).getName());
                            }
                            // A new adapter is built over the same shared collections on every
                            // successful load.
                            placePagerAdapter = new PlacePagerAdapter(mContext, supportFragmentManager, placeList,
                                    placesDrops);
                            verticalViewPager.setAdapter(placePagerAdapter);
                            if (currentPlacePosition != null) {
                                verticalViewPager.setCurrentItem(currentPlacePosition);
                                Log.d(LOG_TAG, "Places: " + placeList.toString());
                            }
                            placePagerAdapter.notifyDataSetChanged();
                            // From now on, loadNextDropsForPlace may send per-place requests.
                            scrollingReady = true;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, "Error fetching feed", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } finally {
                        if (handleProgressBar) {
                            loadingAnimation.stop();
                        }
                    }
                } else {
                    // A failed message only shows a toast. The collections stay as refreshFeed
                    // left them.
                    Toast.makeText(mContext, "Error parsing feed", Toast.LENGTH_SHORT).show();
                    if (handleProgressBar) {
                        loadingAnimation.stop();
                    }
                }
                return false;

            }
        };
    }

    /**
     * Returns false as soon as a drop in the place's list has the same local path as localDrop,
     * and true otherwise. The caller must make sure the key exists.
     */
    private static boolean verifyLocalDropNotDuplicate(String localDropPlaceId) {
        List<Drop> curList = placesDrops.get(localDropPlaceId);
        boolean result = true;
        for (Drop d : curList) {
            if (d.getLocalPath().equals(localDrop.getLocalPath())) {
                return false;
            }
        }
        return result;
    }

    /**
     * Order: take the adapter off the pager, clear both collections, start the animation, drop the
     * prefetch cache, then send the request for the current mode. Button backgrounds mark the
     * active mode, and BY_USER darkens both buttons.
     */
    public static void refreshFeed() {
        Log.d(LOG_TAG, "Refreshing feed");
        // The adapter reads the shared lists, so it is taken off the pager before they are
        // emptied.
        verticalViewPager.setAdapter(null);
        placeList.clear();
        placesDrops.clear();
        loadingAnimation.start();
        // Each refresh starts with an empty prefetch cache.
        prefetcher.destroyCache();
        if (mode == FeedMode.MY_FEED) {
            // Every branch passes a null position, so the pager starts again at the first page.
            dropHelper.getCurrentUsersDrops(currentUser, buildPlaceListAndMapCallback(true, true, null));
            myFeedButton.setBackgroundResource(R.drawable.circle_blue_gradient);
            worldFeedButton.setBackgroundResource(R.drawable.circle_dark_gradient);
        } else if (mode == FeedMode.BY_USER) {
            dropHelper.getDropsByUserId(userIdForFilter, buildPlaceListAndMapCallback(true, true, null));
            myFeedButton.setBackgroundResource(R.drawable.circle_dark_gradient);
            worldFeedButton.setBackgroundResource(R.drawable.circle_dark_gradient);
        } else if (mode == FeedMode.WORLD_FEED) {
            dropHelper.getRecentDrops(currentUser, buildPlaceListAndMapCallback(true, true, null));
            myFeedButton.setBackgroundResource(R.drawable.circle_dark_gradient);
            worldFeedButton.setBackgroundResource(R.drawable.circle_blue_gradient);
        }
    }

    /**
     * Click handler for the refresh button. It reloads in the current mode.
     */
    public void refreshFeedClicked(View view) {
        refreshFeed();
    }

    /**
     * Opens the camera screen and leaves the feed as it is.
     */
    public void gotoCameraClicked(View view) {
        Intent intent = ImageCaptureActivity.createIntent(this);
        startActivity(intent);
    }

    /**
     * Switches to world mode and reloads.
     */
    public void worldFeedClicked(View view) {
        mode = FeedMode.WORLD_FEED;
        refreshFeed();
    }

    /**
     * Switches to the signed-in user's feed and reloads.
     */
    public void myFeedClicked(View view) {
        mode = FeedMode.MY_FEED;
        refreshFeed();
    }

    /**
     * Chooses the next mode from the tapped author and the current mode. The user's own id always
     * gives MY_FEED. Another id in WORLD_FEED gives BY_USER, and another id in MY_FEED or BY_USER
     * gives WORLD_FEED, so tapping an author a second time returns to the world feed.
     */
    public void toggleFeedByUser(String userId) {
        if (currentUser != null && currentUser.getObjectId().equals(userId)) {
            mode = FeedMode.MY_FEED;
            refreshFeed();
        } else if (mode == FeedMode.WORLD_FEED) {
            mode = FeedMode.BY_USER;
            refreshFeed();
        } else {
            mode = FeedMode.WORLD_FEED;
            refreshFeed();
        }
    }

    public void dropAuthorClicked(String userId) {
        // Stored before the mode changes, because refreshFeed reads it in BY_USER mode.
        userIdForFilter = userId;
        toggleFeedByUser(userIdForFilter);
    }

    public FeedMode getFeedMode() {
        return mode;
    }

    /**
     * Linear search by Google place id. It returns the object id of the first match, or null when
     * no loaded place matches.
     */
    private static String getPlaceIdFromPlaceArray(Place place) {
        String result = null;
        for (Place curPlace : placeList) {
            if (curPlace.getGoogPlaceId().equals(place.getGoogPlaceId())) {
                result = curPlace.getObjectId();
                break;
            }
        }
        return result;
    }


    /**
     * Moves each place with this object id to index 0. Example: [A,B,C] with B gives [B,A,C].
     * Removing index 1 and inserting at 0 leaves C at index 2, so the loop goes on correctly.
     */
    private static void bumpPlaceInPlaceArray(String placeId) {
        for (int i = 0; i < placeList.size(); i++) {
            Place place = placeList.get(i);
            if (place.getObjectId().equals(placeId)) {
                placeList.remove(i);
                placeList.add(0, place);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only rebinds views and helpers from the layout. It sends no request and keeps the loaded
        // lists.
        setUp();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
        // Cleared so that a later list build does not insert the same local drop again.
        localDrop = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Intent with no extras. The new activity then has null coordinates and no local drop.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FeedActivity.class);
        return intent;
    }

    private void parseIntent(Intent intent) throws JSONException {
        String extraKey = getString(R.string.local_drop_intent_extra);
        try {
            // A missing extra makes parseDouble throw on null. The catch turns that, or any bad
            // number, into null. Example: "12.5" gives 12.5.
            mCurrentLatitude = Double.parseDouble(intent.getStringExtra("myLat"));
        } catch (Exception e) {
            mCurrentLatitude = null;
        }

        try {
            mCurrentLongitude = Double.parseDouble(intent.getStringExtra("myLon"));
        } catch (Exception e) {
            mCurrentLongitude = null;
        }

        // The drop arrives as a JSON string under a key taken from string resources. Without it,
        // localDrop becomes null.
        if (intent.hasExtra(extraKey) && intent.getStringExtra(extraKey) != null) {
            String dropString = intent.getStringExtra(extraKey);
            JSONObject jsonObj = new JSONObject(dropString);
            Log.d(LOG_TAG, "jsonObj = " + jsonObj.toString());
            localDrop = Drop.getFromJson(jsonObj);
        } else {
            localDrop = null;
        }
    }

    /**
     * May return null, as set by parseIntent.
     */
    public Double getCurrentLatitude() {
        return mCurrentLatitude;
    }

    /**
     * May return null, as set by parseIntent.
     */
    public Double getCurrentLongitude() {
        return mCurrentLongitude;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only UPDATED_DROP_REQUEST with RESULT_OK is handled. The action extra selects "UPDATE"
        // or "DELETE".
        if (resultCode == RESULT_OK){
            if (requestCode == MyDropFragment.UPDATED_DROP_REQUEST) {
                String actionKey = getString(R.string.local_drop_intent_action);
                if (intent.hasExtra(actionKey) && intent.getStringExtra(actionKey) != null ) {
                    String action = intent.getStringExtra(actionKey);
                    if (action.equals("UPDATE")) {
                        Log.d(LOG_TAG, "Updated drop, redrawing");
                        String extraKey = getString(R.string.local_drop_intent_extra);
                        String extraPosition = getString(R.string.local_drop_intent_position);

                        if (intent.hasExtra(extraKey) && intent.getStringExtra(extraKey) != null) {
                            String dropString = intent.getStringExtra(extraKey);
                            // -1 means the caller sent no position, and the code then searches by
                            // object id.
                            int dropPosition = intent.getIntExtra(extraPosition, -1);
                            try {
                                JSONObject jsonObj = new JSONObject(dropString);
                                Drop drop = Drop.getFromJson(jsonObj);
                                List<Drop> curDrops = placesDrops.get(drop.getPlace().getObjectId());
                                Log.d(LOG_TAG, "dropPosition " + dropPosition);
                                Log.d(LOG_TAG, "dropPosition.getCaption " + drop.getCaption());
                                // The fallback replaces the first drop with the same object id. If
                                // none matches, dropPosition stays -1.
                                if (dropPosition == -1) {
                                    Log.d(LOG_TAG, "Could not get drop position for drop " + drop.getDropId());
                                    for (int i = 0; i < curDrops.size(); i++) {
                                        if (curDrops.get(i).getObjectId().equals(drop.getObjectId())) {
                                            curDrops.set(i, drop);
                                            dropPosition = i;
                                            break;
                                        }
                                    }
                                } else {
                                    curDrops.set(dropPosition, drop);
                                }

                                // Puts back the same list object that was just changed.
                                placesDrops.put(drop.getPlace().getObjectId(), curDrops);
                                // A drop not found in its place's list leaves dropPosition at -1.
                                if (dropPosition != -1) {
                                    Log.d(LOG_TAG, "dropPosition.getCaption in placesDrops " + placesDrops.get(drop.getPlace()
                                            .getObjectId()).get(dropPosition).getCaption());
                                }
                                // The pager is rebuilt with a new adapter instead of being
                                // notified. The current page is not set again.
                                placePagerAdapter = new PlacePagerAdapter(mContext, supportFragmentManager, placeList,
                                        placesDrops);
                                verticalViewPager.setAdapter(placePagerAdapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (action.equals("DELETE")) {
                        Log.d(LOG_TAG, "Deleted drop, redrawing");
                        String extraKey = getString(R.string.local_drop_intent_extra);
                        String extraPosition = getString(R.string.local_drop_intent_position);
                        if (intent.hasExtra(extraKey) && intent.getStringExtra(extraKey) != null) {
                            String dropString = intent.getStringExtra(extraKey);
                            // -1 means no position came with the result, so the drop is found by
                            // object id.
                            int dropPosition = intent.getIntExtra(extraPosition, -1);

                            try {
                                JSONObject jsonObj = new JSONObject(dropString);
                                Drop deletedDrop = Drop.getFromJson(jsonObj);
                                List<Drop> dropsAtPlace = placesDrops.get(deletedDrop.getPlace().getObjectId());
                                // When the deleted drop's place is not loaded, no list is changed
                                // and the adapter is only rebuilt.
                                if (dropsAtPlace != null) {
                                    if (dropPosition == -1) {
                                        Log.d(LOG_TAG, "Could not get drop position for drop " + deletedDrop.getDropId());
                                        for (int i = 0; i < dropsAtPlace.size(); i++) {
                                            if (dropsAtPlace.get(i).getObjectId().equals(deletedDrop.getObjectId())) {
                                                dropsAtPlace.remove(i);
                                                break;
                                            }
                                        }
                                    } else {
                                        // Removes by index. The passed position must match the
                                        // current list.
                                        dropsAtPlace.remove(dropPosition);
                                    }

                                }
                                // When a place loses its last drop, it is taken out of both
                                // collections. placeList.remove finds it by Place.equals.
                                if (dropsAtPlace != null && dropsAtPlace.isEmpty()) {

                                    placeList.remove(deletedDrop.getPlace());
                                    placesDrops.remove(deletedDrop.getPlace().getObjectId());
                                }
                                placePagerAdapter = new PlacePagerAdapter(mContext, supportFragmentManager, placeList,
                                        placesDrops);
                                verticalViewPager.setAdapter(placePagerAdapter);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the first drop in its place's list that is equal by Drop.equals. Because that list
     * is shared with the adapter, notifying is enough to redraw. The place must have a list in
     * placesDrops.
     */
    public void updateDropInHashMap(Drop drop, boolean refreshFeed) {
        List<Drop> existingList = placesDrops.get(drop.getPlace().getObjectId());
        for (int i = 0; i < existingList.size(); i++) {
            if (existingList.get(i).equals(drop)) {
                Log.d(LOG_TAG, "updateDropInAdapter found relevant drop");
                existingList.set(i, drop);
                break;
            }
        }
        if (refreshFeed) {
            placePagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The anchor date is the createdAt of the first drop at lastPlaceId, and the mode picks the
     * query. No request is sent when the place has no entry or no drops, and the animation stops.
     */
    public void loadMoreDrops(String lastPlaceId) {
        Log.d(LOG_TAG, "Loading more drops");
        loadingAnimation.start();
        // Page index of lastPlaceId, passed so the pager returns there after the rebuild. It is
        // null when the place is not loaded, and then the pager stays at the adapter's start.
        Integer positionOfLastPlace = getIndexOfPlace(lastPlaceId);
        List<Drop> curPlaceDrops = placesDrops.get(lastPlaceId);
        if (curPlaceDrops != null && curPlaceDrops.size() > 0) {
            // Here the anchor is the first drop at index 0, unlike loadNextDropsForPlace, which
            // uses the last drop.
            Date latestDate = placesDrops.get(lastPlaceId).get(0).getCreatedAt();
            if (mode == FeedMode.MY_FEED) {
                dropHelper.getCurrentUsersDropsByTime(currentUser, latestDate, buildPlaceListAndMapCallback(true, true,
                        positionOfLastPlace));
            } else if (mode == FeedMode.BY_USER) {
                dropHelper.getDropsByUserIdAfterTime(userIdForFilter, latestDate, buildPlaceListAndMapCallback(true, true,
                        positionOfLastPlace));
            } else {
                dropHelper.getRecentDropsByTime(currentUser, latestDate, buildPlaceListAndMapCallback(true, true,
                        positionOfLastPlace));
            }
        } else {
            loadingAnimation.stop();
        }
    }

    /**
     * Asks for more drops of one place after the createdAt of its last drop, using the query for
     * the current mode. Any exception is swallowed and nothing is sent. This covers an unknown
     * place (null list) and an empty list, where get(-1) throws.
     */
    public void loadNextDropsForPlace(Place place, DropCollectionPagerAdapter dropAdapterToUpdate){
        if (scrollingReady) {
            try {
                List<Drop> dropsForPlace = placesDrops.get(place.getObjectId());
                Drop lastDrop = dropsForPlace.get(dropsForPlace.size() - 1);
                Log.d(LOG_TAG, "lastDrop: " + lastDrop.getObjectId());
                Log.d(LOG_TAG, "lastDrop.getCreatedAt(): " + lastDrop.getCreatedAt());
                if (mode == FeedMode.MY_FEED) {
                    dropHelper.getUserDropsByPlaceIdAndTime(currentUser, place.getObjectId(), lastDrop.getCreatedAt(),
                            addDropsToPlaceCallback(true, dropAdapterToUpdate));
                } else if (mode == FeedMode.BY_USER) {
                    dropHelper.getDropsByUserIdAtPlaceAfterTime(userIdForFilter, lastDrop.getCreatedAt(), place.getObjectId(),
                            addDropsToPlaceCallback(true, dropAdapterToUpdate));
                } else {
                    dropHelper.getFriendsDropsByPlaceIdAndTime(currentUser, place.getObjectId(), lastDrop.getCreatedAt(),
                            addDropsToPlaceCallback(true, dropAdapterToUpdate));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The response is a JSON object keyed by place id, and each value is an array of drops. A place
     * id with no list in placesDrops is skipped. A drop is appended only if the list
     * does not already contain it by Drop.equals. The drop's upvote state is set before that
     * comparison.
     */
    private Handler.Callback addDropsToPlaceCallback(final boolean refreshUI,
                                                     final DropCollectionPagerAdapter dropAdapterToUpdate) {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.d(LOG_TAG, "msg: " + msg.obj);
                if (HandlerMessageParser.isMessageSuccessful(msg)) {
                    String response = (String)msg.obj;
                    try {
                        // Tracks whether the adapter needs a notify. A page made only of
                        // duplicates changes nothing.
                        boolean somethingAdded = false;
                        JSONObject placesObj = new JSONObject(response);
                        for (Iterator<String> placeItr = placesObj.keys(); placeItr.hasNext();) {
                            String placeId = placeItr.next();
                            List<Drop> currentDrops = placesDrops.get(placeId);
                            // A page that arrives after a refresh cleared its place is dropped.
                            if (currentDrops == null) {
                                continue;
                            }
                            JSONArray dropJsonArray = placesObj.getJSONArray(placeId);
                            for (int i = 0; i < dropJsonArray.length(); i++) {
                                Drop drop = Drop.getFromJson(dropJsonArray.getJSONObject(i));
                                // Needs a signed-in user. The upvote state is set before the
                                // contains check.
                                drop.setUserHasUpvoted(currentUser.getUsername());
                                if (!currentDrops.contains(drop)) {
                                    somethingAdded = true;
                                    currentDrops.add(drop);
                                    Log.d(LOG_TAG, "Added drop " + drop.getObjectId());
                                }
                            }
                            // Puts back the same list that was appended to.
                            placesDrops.put(placeId, currentDrops);
                        }
                        if (somethingAdded && refreshUI) {
                            placePagerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets the Handler go on with its own handling.
                return false;
            }
        };
    }

    public String getUserName() {
        // Null when no user was loaded.
        return currentUser != null ? currentUser.getUsername() : null;
    }

    /**
     * Returns the index of the first place with this object id, given as lastIndexOf of that
     * place. The two are the same unless Place.equals matches a later entry. Returns null when no
     * place matches.
     */
    private Integer getIndexOfPlace(String placeId) {
        for (int i = 0; i < placeList.size(); i++) {
            Place place = placeList.get(i);
            if (place.getObjectId().equals(placeId)) {
                return placeList.lastIndexOf(place);
            }
        }
        return null;

    }

}
