/*
 * Shows one drop as a page: its photo, author initial and name, relative and clock time, caption
 * and likes, all parsed from the "drop" JSON argument. onCreateView parses the drop, inflates the
 * layout, then setUp binds views and loads the signed-in user before populateDropData fills them
 * and starts the image load. Tapping the heart likes or unlikes: the heart and count change at
 * once, the request goes through DropLikeHelper, the reply resets the like list and count, and an
 * error puts the old state back. A successful reply also updates FeedActivity's map and the
 * prefetcher's cached JSON for the drop's place. The metadata overlay is shown or hidden through
 * setUserVisibleHint and setShowMetaData.
 */
package com.soltenor.client;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.DropLike;
import com.soltenor.client.model.FeedMode;
import com.soltenor.client.model.User;
import com.soltenor.client.query.DropLikeHelper;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.ImageDimensionHelper;
import com.soltenor.client.utils.LoginHelper;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.UserHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class DropFragment extends Fragment {

    private static final String LOG_TAG = DropFragment.class.getCanonicalName();

    private DropLikeHelper dropLikeHelper;

    /**
     * Set on a heart tap and cleared in every success and error callback; while it is set, further
     * taps are ignored, so at most one like request is pending.
     */
    private boolean processing = false;

    private Drop drop;
    private DropLike dropLike;
    private User currentUser;

    private View rootView;

    private PhotoView dropImage;
    private TextView time, caption, likeCountView, likesNames, mRelativeTime;
    private TextView author, authorWord;
    private View authorPic;
    private RelativeLayout dropLikesLayout, dropDetailLayout;
    private ImageView likeHeart, timeIcon;
    /**
     * Count shown on screen; changed by one as soon as the heart is tapped, then reset to the like
     * list's size when the server answers.
     */
    private int likeCount;
    FeedActivity feedActivity;

    /**
     * Fades the metadata backgrounds from transparent to black when setShowMetaData turns the
     * overlay on.
     */
    ValueAnimator transToBlackAnimation;

    private RequestPrefetcher prefetcher;

    private SharedPreferences preferences;

    /**
     * Overlay visibility read by showOrHideMetaData; setUserVisibleHint can set it before the view
     * exists, and setUp then applies it.
     */
    private boolean showMetaData = false;

    private ImageLoader mImageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        super.onCreate(savedInstanceState);
        String dropString = getArguments().getString("drop");

        try {
            JSONObject jsonObj = new JSONObject(dropString);
            drop = Drop.getFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing or unparseable drop leaves no page to show, so the user is sent to image
        // capture and no view is returned.
        if (drop == null) {
            returnToImageCapture();
            return null;
        }

        // Must be assigned before setUp, which reads the feed mode and later callbacks report back
        // to this activity.
        feedActivity = (FeedActivity) getActivity();

        rootView = inflater.inflate(R.layout.drop_fragment, container, false);

        transToBlackAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK);

        setUp();
        populateDropData();
        // These are only used from heart taps and their callbacks, so creating them after the view
        // is filled is early enough.
        prefetcher = new RequestPrefetcher(getActivity().getApplicationContext());
        dropLikeHelper = new DropLikeHelper(getActivity());

        return rootView;
    }

    private void setUp() {

        mRelativeTime = (TextView) rootView.findViewById(R.id.drop_rel_time);
        time = (TextView) rootView.findViewById(R.id.drop_time);

        author = (TextView) rootView.findViewById(R.id.drop_author);
        author.setOnClickListener(new AuthorClickListener());
        // Outside the world feed the author name starts in the selected colour, the same colour a
        // tap on it gives.
        if (feedActivity.getFeedMode() != FeedMode.WORLD_FEED) {
            author.setTextColor(Color.parseColor(getString(R.color.drop_user_selected)));
        }
        authorWord = (TextView) rootView.findViewById(R.id.drop_author_pic_word);
        authorPic = rootView.findViewById(R.id.drop_author_pic);

        caption = (TextView) rootView.findViewById(R.id.drop_caption);
        likeHeart = (ImageView) rootView.findViewById(R.id.like_heart);

        timeIcon = (ImageView) rootView.findViewById(R.id.icon_time);

        likeCountView = (TextView) rootView.findViewById(R.id.drop_likes);
        likesNames = (TextView) rootView.findViewById(R.id.drop_likes_names);

        dropLikesLayout = (RelativeLayout) rootView.findViewById(R.id.drop_likes_layout);
        dropDetailLayout = (RelativeLayout) rootView.findViewById(R.id.drop_detail_layout);

        // Applies the current flag without the fade, so a page that is not yet visible starts with
        // its overlay hidden.
        showOrHideMetaData(true);

        if (mImageLoader == null) {
            mImageLoader = AppController.getInstance().getImageLoader();
        }

        dropImage = (PhotoView) rootView.findViewById(R.id.drop_image);

        likeHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processing) {
                    processing = true;
                    handleVote();
                }
            }
        });

        // With no stored user, or one that fails to load, the activity is closed and the user sent
        // to the splash screen.
        preferences = getActivity().getSharedPreferences("text", Context.MODE_PRIVATE);

        currentUser = null;
        try {
            currentUser = UserHelper.getUserFromPreferences(preferences);

        } catch (Exception e) {
            Log.d(LOG_TAG, "user does not exist");
        }

        if (currentUser == null) {
            LoginHelper.sendToSplash(getActivity());
            getActivity().finish();
            return;
        }

        // The upvoted flag is worked out from the current username before the count and the user's
        // own like are read from the drop.
        drop.setUserHasUpvoted(currentUser.getUsername());
        likeCount = drop.getDropLikes().size();
        dropLike = drop.getUserLike();
    }

    private void populateDropData() {
        String username = drop.getUser().getUsername();
        author.setText(username);
        // The avatar shows the first letter in upper case, so "alex" shows "A".
        authorWord.setText(username.substring(0,1).toUpperCase());
        authorPic.setBackground(UserGradientPicker.getInstance().getUserGradient(username));
        // The relative string has the form "2 hours ago, 10:30 AM"; splitting on the comma gives
        // "2 hours ago" for the relative field and "10:30 AM" for the time field.
        String[] timeSplit = DateUtils.getRelativeDateTimeString(getActivity(), drop.getCreatedAt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString().split(",");
        mRelativeTime.setText(timeSplit[0].trim());
        time.setText(timeSplit[1].trim());
        caption.setText(drop.getCaption());
        // When the orientation string equals LEFT_RIGHT, the photo is scaled to fit wholly inside
        // the view; otherwise the layout's scale type stays.
        if (drop.getOrientation() != null && drop.getOrientation().equals(GradientDrawable.Orientation.LEFT_RIGHT.name())) {
            dropImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (drop.userHasUpvoted()) {
            likeHeart.setImageResource(R.drawable.likes_close);
        } else {
            likeHeart.setImageResource(R.drawable.heart_open);
        }

        // With no likes, the count and names keep the layout's defaults.
        if (likeCount > 0) {
            likeCountView.setText(Integer.toString(likeCount));
            likesNames.setText(DropLikeHelper.getLikesNames(drop.getDropLikes()));
        }

        Map<String,Integer> dimens = ImageDimensionHelper.getDimensions(getActivity());

        loadImage(dimens);

    }

    private void loadImage(Map<String,Integer> dimens) {
        // The image URL is built for the height and width the helper returned, so the server sends
        // a size that suits the screen.
        mImageLoader.get(drop.getCustomDimenUrl(dimens
                .get("height"), dimens.get("width")), new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The page may have been swiped away and detached before the load failed.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Error loading image", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    // Volley first calls this with isImmediate true, with a null bitmap when
                    // nothing is cached, and again once the image arrives.
                    dropImage.setImageBitmap(response.getBitmap());
                    }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView rootView is null, so only the flag is stored and setUp applies it
        // later.
        if (isVisibleToUser) {
            showMetaData = true;
            if (rootView != null) {
                showOrHideMetaData(true);
            }
        } else {
            showMetaData = false;
            if (rootView != null) {
                showOrHideMetaData(true);
                Log.d(LOG_TAG, "author: " + author.getText().toString() + " time: " + time.getText().toString());
            }
        }
    }

    /**
     * Needs the views bound; turning the overlay on this way fades the backgrounds to black, while
     * turning it off is immediate.
     */
    public void setShowMetaData(boolean show) {
        showMetaData = show;
        showOrHideMetaData(false);
    }

    private void showOrHideMetaData(boolean initial) {
        if (showMetaData) {
            author.setVisibility(View.VISIBLE);
            caption.setVisibility(View.VISIBLE);
            likeHeart.setVisibility(View.VISIBLE);
            likeCountView.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            timeIcon.setVisibility(View.VISIBLE);
            likesNames.setVisibility(View.VISIBLE);
            authorPic.setVisibility(View.VISIBLE);
            authorWord.setVisibility(View.VISIBLE);
            mRelativeTime.setVisibility(View.VISIBLE);

            if (initial) {
                dropDetailLayout.setBackgroundColor(Color.TRANSPARENT);
                dropLikesLayout.setBackgroundColor(Color.TRANSPARENT);
                caption.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Clears the listener from any earlier fade so repeated calls do not stack
                // listeners on the same animator.
                transToBlackAnimation.removeAllUpdateListeners();
                transToBlackAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // ArgbEvaluator yields a packed ARGB colour between transparent and black.
                        int curColor = (Integer) animator.getAnimatedValue();
                        dropDetailLayout.setBackgroundColor(curColor);
                        dropLikesLayout.setBackgroundColor(curColor);
                        caption.setBackgroundColor(curColor);
                    }
                });
                transToBlackAnimation.start();
            }
        } else {
            // INVISIBLE keeps each view's space in the layout, so the photo and layout do not move
            // when the overlay hides.
            author.setVisibility(View.INVISIBLE);
            caption.setVisibility(View.INVISIBLE);
            likeHeart.setVisibility(View.INVISIBLE);
            likeCountView.setVisibility(View.INVISIBLE);
            time.setVisibility(View.INVISIBLE);
            timeIcon.setVisibility(View.INVISIBLE);
            likesNames.setVisibility(View.INVISIBLE);
            authorPic.setVisibility(View.INVISIBLE);
            authorWord.setVisibility(View.INVISIBLE);
            mRelativeTime.setVisibility(View.INVISIBLE);
            dropDetailLayout.setBackgroundColor(Color.TRANSPARENT);
            dropLikesLayout.setBackgroundColor(Color.TRANSPARENT);
            caption.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void handleVote() {
        if(drop.userHasUpvoted()) {
            undoUpvote();
        } else {
            upvote();
        }
    }

    /**
     * The heart and count change before the request is sent: a count of 3 shows 4 at once.
     */
    private void upvote() {
        drop.setUserHasUpvoted(true);
        likeHeart.setImageResource(R.drawable.likes_close);
        likeCount++;
        likeCountView.setText(Integer.toString(likeCount));

        // An existing like object is reused; otherwise one is built from this drop and the current
        // user.
        if (dropLike == null) {
            dropLike = new DropLike(drop, currentUser);
        }

        dropLikeHelper.addDropLike(currentUser,
                dropLike,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String response){
                        // Cleared before parsing so the heart works again even if the reply cannot
                        // be read.
                        processing = false;
                        try {
                            // The like returned by the server replaces the local one, so a later
                            // unlike sends the server's object.
                            DropLike dl = DropLike.getFromJson(new JSONObject(response), true);
                            dropLike = dl;
                            List<DropLike> dls = drop.getDropLikes();
                            dls.add(dl);
                            drop.setDropLikes(dls);
                            // The count is reset to the real list size: a list of 3 plus the new
                            // like gives 4.
                            likeCount = drop.getDropLikes().size();
                            likesNames.setText(DropLikeHelper.getLikesNames(drop.getDropLikes()));
                            drop.setUserHasUpvoted(currentUser.getUsername());
                            // Feed map and place cache are both updated so the like stays when the
                            // drop is shown again.
                            feedActivity.updateDropInHashMap(drop, false);
                            syncDropLikeToDropCache();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError verror) {

                processing = false;

                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);

                String errorMessage = e.getMessage() == null ? "Like add failed!" : e.getMessage();
                Log.d(LOG_TAG, errorMessage);
                // The like did not happen, so the heart and count go back.
                drop.setUserHasUpvoted(false);
                likeHeart.setImageResource(R.drawable.heart_open);
                likeCount--;
                likeCountView.setText(likeCount == 0 ? "" : Integer.toString(likeCount));

            }
        }

    );
}

    /**
     * Reads the cached JSON array for the drop's place, puts the drop's current JSON in place of
     * each entry with the same objectId, and writes the array back; with no match the cache is
     * written back unchanged. A cache that is not a JSON array throws JSONException, which both
     * callers catch.
     */
    protected void syncDropLikeToDropCache() throws JSONException {
        String placeId = drop.getPlace().getObjectId();
        String dropCacheForPlace = prefetcher.getCache(placeId);
        JSONArray dropJsonArray = new JSONArray(dropCacheForPlace);

        for (int i = 0; i < dropJsonArray.length(); i++) {
            JSONObject dropObj = dropJsonArray.getJSONObject(i);
            if (drop.getObjectId().equals(dropObj.getString("objectId"))) {
                dropJsonArray.put(i, drop.toJsonObj());
            }
        }

        prefetcher.setCache(placeId, dropJsonArray.toString());
    }

    /**
     * Change before the request is sent: a count of 1 becomes 0 and shows blank.
     */
    private void undoUpvote() {
        drop.setUserHasUpvoted(false);
        likeHeart.setImageResource(R.drawable.heart_open);
        likeCount--;
        if (likeCount == 0) {
            likeCountView.setText("");
        } else {
            likeCountView.setText(Integer.toString(likeCount));
        }
        dropLikeHelper.deleteDropLike(currentUser, dropLike,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String response){
                        processing = false;
                        try {
                            // Cleared before the reply is parsed, so the next upvote builds a new
                            // like object.
                            dropLike = null;
                            drop.setUserLike(null);
                            JSONObject obj = new JSONObject(response);
                            // Only the objectId of the deleted like is read from the reply; the
                            // first list entry with that id is removed.
                            DropLike dl = new DropLike();
                            dl.setObjectId(obj.getString("objectId"));
                            List<DropLike> dls = drop.getDropLikes();

                            for (int i = 0; i < dls.size(); i++) {
                                if (dls.get(i).getObjectId().equals(dl.getObjectId())) {
                                    dls.remove(i);
                                    break;
                                }
                            }

                            drop.setDropLikes(dls);
                            likeCount = drop.getDropLikes().size();
                            likesNames.setText(DropLikeHelper.getLikesNames(drop.getDropLikes()));
                            // The upvoted flag is worked out again from the updated list.
                            drop.setUserHasUpvoted(currentUser.getUsername());
                            feedActivity.updateDropInHashMap(drop, false);
                            syncDropLikeToDropCache();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError verror) {

                processing = false;

                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);

                String errorMessage = e.getMessage() == null ? "Like delete failed!" : e.getMessage();
                Log.d(LOG_TAG, errorMessage);
                // The like is still there, so the heart and count come back.
                drop.setUserHasUpvoted(true);
                likeHeart.setImageResource(R.drawable.likes_close);
                likeCount++;
                likeCountView.setText(Integer.toString(likeCount));

            }
        }

    );
}

    private void returnToImageCapture() {
        // Starts image capture on top of the current activity; this fragment does not finish it.
        Intent intent = ImageCaptureActivity.createIntent(getActivity());
        startActivity(intent);
    }

    /**
     * Colours the author name as selected and passes the author's objectId to FeedActivity.
     */
    private class AuthorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            author.setTextColor(Color.parseColor(getString(R.color.drop_user_selected)));
            feedActivity.dropAuthorClicked(drop.getUser().getObjectId());
        }
    }

}
