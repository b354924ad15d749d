/*
 * Turns a list of drop JSON strings into one swipeable page per drop for a ViewPager, opening the
 * viewer's own drops in MyDropFragment and all others in DropFragment. Each page gets the raw JSON
 * under "drop". Showing the last page asks FeedActivity for more drops of that place, at most once
 * per position. Pages are rebuilt on each data change, and the page width can be changed at run
 * time.
 */
package com.soltenor.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.soltenor.client.model.Drop;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DropCollectionPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = DropCollectionPagerAdapter.class.getCanonicalName();

    private String username;

    /**
     * Fraction of the ViewPager's width each page fills; 1 means one full-width page, returned for
     * every position.
     */
    private float pageWidth;

    private List<String> dropList;

    private FeedActivity feedActivity;

    /**
     * Positions that have already requested the next batch, so returning to the last page after
     * swiping away does not request it again.
     */
    private Set<Integer> positionsLoaded;

    public boolean isFullScreen;

    public DropCollectionPagerAdapter(FeedActivity feedActivity, FragmentManager fm, String username, List<String> dropList) {
        super(fm);
        isFullScreen = false;
        pageWidth = 1;
        this.feedActivity = feedActivity;
        this.username = username;
        this.dropList = dropList;
        positionsLoaded = new HashSet<Integer>();
    }

    @Override
    public Fragment getItem(int i) {
        Bundle bundle = new Bundle();
        bundle.putString("drop", dropList.get(i));

        Drop currentDrop = new Drop();
        try {
            JSONObject jsonObj = new JSONObject(dropList.get(i));
            currentDrop = Drop.getFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Fragment fragment;

        // The drop's author is compared with the username given to the constructor; only matching
        // drops also receive their list index as "dropPosition".
        if (currentDrop.getUser().getUsername().equals(username)) {
            fragment = new MyDropFragment();
            bundle.putInt("dropPosition", i);
        } else {
            fragment = new DropFragment();
        }

        fragment.setArguments(bundle);

        // near the end of the list, request the next page of drops once per position
        if (dropList.size() - i < 2 && !positionsLoaded.contains(i)) {
            feedActivity.loadNextDropsForPlace(currentDrop.getPlace(), this);
            positionsLoaded.add(i);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return dropList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    public float getWidth() {
        return pageWidth;
    }

    public void setWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    /**
     * POSITION_NONE makes the ViewPager treat every existing page as gone on notifyDataSetChanged,
     * so all pages are recreated from the current list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Refreshes every page as the no-argument version does; the position is only written to the
     * debug log.
     */
    public void notifyDataSetChanged(int dropFragmentToUpdate) {
        super.notifyDataSetChanged();
        Log.d(LOG_TAG, "drop update position is " + dropFragmentToUpdate);
    }
}
