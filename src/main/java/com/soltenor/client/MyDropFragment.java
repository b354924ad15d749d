/*
 * Shows one drop belonging to the current user as a full page. The drop arrives as JSON in the
 * fragment arguments and is parsed in onCreateView; setUp and then populateDropData bind it to the
 * inflated views, and loadImage picks between a local file and a network fetch. The shared
 * showMetaData flag decides whether the author, time, caption and like overlay is shown, and
 * either setUserVisibleHint or setShowMetaData can set it. setUp must run before
 * showOrHideMetaData touches any view. The edit button sends the drop and its pager position to
 * the edit screen, whose result goes back to the hosting activity.
 */
package com.soltenor.client;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.soltenor.client.app.AppController;
import com.soltenor.client.app.CustomPhotoViewAttacher;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.FeedMode;
import com.soltenor.client.query.DropLikeHelper;
import com.soltenor.client.response.OnBitmapProcessed;
import com.soltenor.client.utils.BitmapWorkerTask;
import com.soltenor.client.utils.ImageDimensionHelper;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class MyDropFragment extends DropFragment {

    private View rootView;
    private Drop drop;
    private TextView mRelativeTime;
    private TextView time;
    private ImageView timeIcon;
    private TextView author;
    private View myAuthorPic;
    private TextView myAuthorWord;
    private TextView caption;
    private TextView likeCountView;
    private ImageView likeHeart;
    private TextView likesNames;
    private RelativeLayout dropLikesLayout;
    private RelativeLayout dropDetailLayout;
    /**
     * Stays false until the page is made visible. setUserVisibleHint may set it before the view
     * exists, and setUp then applies it.
     */
    private boolean showMetaData = false;
    /**
     * True only once a local path is present and points at an existing regular file; otherwise the
     * image is fetched over the network.
     */
    private boolean existsLocally = false;
    ValueAnimator transToBlackAnimation;

    private ImageLoader mImageLoader;

    private FeedActivity feedActivity;

    private PhotoView dropImage;

    private OnBitmapProcessed delegate;

    private ImageButton editButton;

    /**
     * Index of this drop in its pager, read from the arguments and sent with the drop to the edit
     * screen.
     */
    private int position;

    /**
     * Request code for the edit screen. The result is delivered to the hosting activity, because
     * editDrop starts the screen from there.
     */
    static final int UPDATED_DROP_REQUEST = 1;

    private final static String LOG_TAG = MyDropFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // The arguments must carry "drop" as a JSON string; "dropPosition" defaults to 0 when
        // absent.
        Bundle bundle = this.getArguments();
        position = bundle.getInt("dropPosition");
        String dropString = bundle.getString("drop");
        try {
            JSONObject jsonObj = new JSONObject(dropString);
            drop = Drop.getFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The drop stays null when the JSON fails to parse. The user is then sent to the capture
        // screen and no view is created, which also keeps setUp from dereferencing a null drop.
        if (drop == null){
            returnToImageCapture();
            return null;
        }

        rootView = inflater.inflate(
                R.layout.my_drop_fragment, container, false);
        // Runs from transparent to black, darkening the overlay's backgrounds.
        transToBlackAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK);

        // The cast requires that this fragment be hosted by FeedActivity.
        feedActivity = (FeedActivity) getActivity();

        // A no-op callback handed to BitmapWorkerTask; the processed attacher is ignored here.
        delegate = new OnBitmapProcessed() {
            @Override
            public void onBitmapProcessed(CustomPhotoViewAttacher mAttacher) {
            }
        };
        setUp();
        populateDropData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "on resume");
    }

    private void returnToImageCapture(){
        Intent intent = ImageCaptureActivity.createIntent(getActivity());
        startActivity(intent);
    }

    private void setUp() {
        mRelativeTime = (TextView) rootView.findViewById(R.id.my_drop_rel_time);
        time = (TextView) rootView.findViewById(R.id.my_drop_time);

        author = (TextView) rootView.findViewById(R.id.my_drop_author);
        author.setOnClickListener(new AuthorClickListener());
        // Outside the world feed the author name starts in the selected color, the same color that
        // a click on it applies.
        if (feedActivity.getFeedMode() != FeedMode.WORLD_FEED){
            author.setTextColor(Color.parseColor(getString(R.color.drop_user_selected)));
        }
        myAuthorWord = (TextView)rootView.findViewById(R.id.my_drop_author_pic_word);
        myAuthorPic = rootView.findViewById(R.id.my_drop_author_pic);
        caption = (TextView) rootView.findViewById(R.id.my_drop_caption);
        likeCountView = (TextView) rootView.findViewById(R.id.my_drop_likes);
        likeHeart = (ImageView) rootView.findViewById(R.id.my_like_heart);
        likesNames = (TextView) rootView.findViewById(R.id.my_drop_likes_names);
        dropLikesLayout = (RelativeLayout) rootView.findViewById(R.id.my_drop_likes_layout);
        dropDetailLayout = (RelativeLayout) rootView.findViewById(R.id.my_drop_detail_layout);

        if (drop.userHasUpvoted()){
            likeHeart.setImageResource(R.drawable.likes_close);
        } else {
            likeHeart.setImageResource(R.drawable.heart_open);
        }

        timeIcon = (ImageView) rootView.findViewById(R.id.icon_time);

        // Applies whatever showMetaData already holds, without animation. It must run after every
        // overlay view above has been found.
        showOrHideMetaData(true);


        // The loader comes from the app-wide AppController and is fetched at most once per
        // fragment instance.
        if (mImageLoader == null) {
            mImageLoader = AppController.getInstance().getImageLoader();
        }

        dropImage = (PhotoView)rootView.findViewById(R.id.my_drop_image);

        editButton = (ImageButton)rootView.findViewById(R.id.edit_drop_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDrop();
            }
        });

    }

    private void populateDropData(){

        String username = drop.getUser().getUsername();
        author.setText(username);

        // Initial shown in the author badge, e.g. "sam" gives "S". An empty username makes
        // substring throw, so a non-empty name is required.
        myAuthorWord.setText(username.substring(0, 1).toUpperCase());

        myAuthorPic.setBackground(UserGradientPicker.getInstance().getUserGradient(username));

        // The relative date-time string is split at commas, with the relative part expected first
        // and the clock time second. For example, "2 hours ago, 10:15 AM" gives "2 hours ago" and
        // "10:15 AM". A string without a comma has no index 1, and reading it throws.
        String[] timeSplit = DateUtils.getRelativeDateTimeString(this.getActivity(),
                drop.getCreatedAt().getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString().split(",");

        mRelativeTime.setText(timeSplit[0].trim());
        time.setText(timeSplit[1].trim());

        caption.setText(drop.getCaption());

        // With no likes, the count and names views keep whatever text the layout gives them.
        int likeCount = drop.getDropLikes().size();
        if (likeCount > 0){
            likeCountView.setText(Integer.toString(drop.getDropLikes().size()));
            String names = DropLikeHelper.getLikesNames(drop.getDropLikes());
            likesNames.setText(names);
        }

        // Only a stored orientation equal to the name LEFT_RIGHT switches the image to FIT_CENTER;
        // null or any other value keeps the layout's scale type.
        if (drop.getOrientation() != null &&
                drop.getOrientation().equals(GradientDrawable.Orientation.LEFT_RIGHT.name())) {
            dropImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The screen dimensions both size the local bitmap and request a matching server image;
        // loadImage reads the "height" and "width" keys.
        Map<String, Integer> dimens = ImageDimensionHelper.getDimensions(getActivity());
        loadImage(dimens);
    }

    private void loadImage(Map<String, Integer> dimens){
        // A missing or invalid local file falls through to the network load below, because
        // existsLocally is left false.
        if (drop.getLocalPath() != null) {
            existsLocally = true;
            File f = new File(drop.getLocalPath());
            if (f.exists() && !f.isDirectory()) {
                BitmapWorkerTask task = new BitmapWorkerTask(dropImage, dimens, true, delegate);
                task.execute(drop);
            } else {
                Log.d(LOG_TAG, "Local path for " + drop.getObjectId() + " invalid.");
                existsLocally = false;
            }
        }

        if (!existsLocally){
            // Requests a server image sized to the screen, passing height first and then width.
            mImageLoader.get(drop.getCustomDimenUrl(dimens.get("height"), dimens.get("width")),
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The page may have been swiped away and detached before the load
                            // failed.
                            if (MyDropFragment.this.getActivity() != null) {
                                Toast.makeText(MyDropFragment.this.getActivity(), "Error loading image",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley may call this at once with a null bitmap when nothing is
                            // cached, which clears the image until the network reply calls it
                            // again.
                            dropImage.setImageBitmap(response.getBitmap());
                        }
                    });
        }
    }

    @Override
    public void setShowMetaData(boolean show){
        // Unlike the visibility hint path, this toggle fades the overlay backgrounds to black when
        // showing.
        showMetaData = show;
        showOrHideMetaData(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView has run, only the flag is stored and setUp applies it later. Both
        // branches switch without animation.
        if (isVisibleToUser){
            showMetaData = true;
            if (rootView != null){
                showOrHideMetaData(true);
            }
        } else {
            showMetaData = false;
            if (rootView != null){
                showOrHideMetaData(true);
            }
        }
    }

    /**
     * With initial set, showing makes the overlay backgrounds transparent at once; without it,
     * showing fades them from transparent to black. Hiding uses INVISIBLE so the layout keeps its
     * space, and it resets the backgrounds to transparent.
     */
    private void showOrHideMetaData(boolean initial){
        if (showMetaData){
            author.setVisibility(View.VISIBLE);
            caption.setVisibility(View.VISIBLE);
            likeHeart.setVisibility(View.VISIBLE);
            likeCountView.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            timeIcon.setVisibility(View.VISIBLE);
            likesNames.setVisibility(View.VISIBLE);
            myAuthorPic.setVisibility(View.VISIBLE);
            myAuthorWord.setVisibility(View.VISIBLE);
            if (initial){
                dropDetailLayout.setBackgroundColor(Color.TRANSPARENT);
                dropLikesLayout.setBackgroundColor(Color.TRANSPARENT);
                caption.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Removing earlier listeners stops repeated shows from stacking several listeners
                // on the shared animator.
                transToBlackAnimation.removeAllUpdateListeners();
                transToBlackAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int curColor = (Integer) animator.getAnimatedValue();
                        dropDetailLayout.setBackgroundColor(curColor);
                        dropLikesLayout.setBackgroundColor(curColor);
                        caption.setBackgroundColor(curColor);

                    }
                });
                transToBlackAnimation.start();
            }

        } else {
            author.setVisibility(View.INVISIBLE);
            caption.setVisibility(View.INVISIBLE);
            likeHeart.setVisibility(View.INVISIBLE);
            likeCountView.setVisibility(View.INVISIBLE);
            time.setVisibility(View.INVISIBLE);
            timeIcon.setVisibility(View.INVISIBLE);
            likesNames.setVisibility(View.INVISIBLE);
            myAuthorPic.setVisibility(View.INVISIBLE);
            myAuthorWord.setVisibility(View.INVISIBLE);
            dropDetailLayout.setBackgroundColor(Color.TRANSPARENT);
            dropLikesLayout.setBackgroundColor(Color.TRANSPARENT);
            caption.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void editDrop(){
        // Only a drop with a non-empty server id can be edited. A drop still being saved has no id
        // yet, so the user is told to refresh instead.
        if (drop.getObjectId() != null && !drop.getObjectId().equals("")) {

            Intent intent = EditDropActivity.createIntent(getActivity());
            String dropString = null;
            try {
                // If serialization fails, the extra is put as null.
                dropString = drop.toJsonString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Add drop as intent extra
            intent.putExtra(getString(R.string.local_drop_intent_extra), dropString);
            intent.putExtra(getString(R.string.local_drop_intent_position), position);
            // Started from the activity, so onActivityResult fires there rather than in this
            // fragment.
            getActivity().startActivityForResult(intent, UPDATED_DROP_REQUEST);
        } else {
            Toast.makeText(getActivity(), "Drop is still saving, please refresh",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tapping the author marks the name as selected and passes the author's object id to
     * FeedActivity.dropAuthorClicked.
     */
    private class AuthorClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            author.setTextColor(Color.parseColor(getString(R.color.drop_user_selected)));
            feedActivity.dropAuthorClicked(drop.getUser().getObjectId());
        }
    }
}
