/*
 * Supplies one PlaceFragment per place and packs the place's name, address, coordinates and drops
 * (as JSON strings) into that fragment's arguments. notifyDataSetChanged(int, int) records which
 * place page should refresh its drop pager. Because getItemPosition always returns POSITION_NONE,
 * every page is rebuilt through getItem, where that flag is handed over once and then cleared.
 * Reaching the last page asks FeedActivity for more drops.
 */
package com.soltenor.client;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

public class PlacePagerAdapter extends FragmentStatePagerAdapter {

    private List<Place> placeList;
    private LinkedHashMap<String, List<Drop>> placeDropMap;
    private FeedActivity feedActivity;
    /**
     * Position of the place page to flag on its next rebuild; -1 means none.
     */
    private int placeFragmentToUpdate = -1;
    /**
     * Drop page index sent along with that flag. It is not reset when the flag is consumed.
     */
    private int dropFragmentToUpdate = -1;

    private final static String LOG_TAG = PlacePagerAdapter.class.getCanonicalName();

    public PlacePagerAdapter(FeedActivity feedActivity,
                             FragmentManager fm,
                             List<Place> placeList,
                             LinkedHashMap<String, List<Drop>> placeDropMap) {
        super(fm);
        this.feedActivity = feedActivity;
        this.placeList = placeList;
        this.placeDropMap = placeDropMap;
    }

    @Override
    public Fragment getItem(int i) {
        Log.d(LOG_TAG, "Loading place: " + i);
        Fragment fragment = new PlaceFragment();

        Bundle args = new Bundle();
        args.putString("currentPlaceName", placeList.get(i).getTokenizedName());
        Location currentLocation = placeList.get(i).getLocation();
        args.putString("address", placeList.get(i).getAddress());
        args.putString("latitude", Double.toString(currentLocation.getLatitude()));
        args.putString("longitude", Double.toString(currentLocation.getLongitude()));

        // Drops are looked up by the place's object id; a place with no entry gets an empty list.
        List<Drop> drops = placeDropMap.get(placeList.get(i).getObjectId());

        args.putStringArrayList("dropList", convertDropsToStrings(drops));

        // Cleared after one use, so only the first rebuild of that position carries the flag.
        if (placeFragmentToUpdate == i){
            Log.d(LOG_TAG, "Telling place to notifyDataSetChanged");
            args.putBoolean(feedActivity.getResources().getString(R.string.need_datasetchange_notify),
                    true);
            args.putInt(feedActivity.getResources().getString(R.string.drop_fragment_to_update),
                    dropFragmentToUpdate);

            placeFragmentToUpdate = -1; // Revert to default state
        }

        fragment.setArguments(args);

        // Load more places if you're at the end
        if (placeList.size() - i < 2){
            Log.d(LOG_TAG, "Near the bottom. Loading more drops!!!!!!!!");
            feedActivity.loadMoreDrops(placeList.get(placeList.size() - 1).getObjectId());
        }

        return fragment;
    }

    private ArrayList<String> convertDropsToStrings(List<Drop> dropObjects){

        ArrayList<String> output = new ArrayList<String>();
        if (dropObjects != null){
            // A drop that fails to serialize is skipped, so the output can be shorter than the
            // input list.
            for (Drop drop: dropObjects){
                try {
                    output.add(drop.toJsonString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly, so the pager only picks up changes to it after
        // notifyDataSetChanged.
        return placeList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void notifyDataSetChanged(int placeFragmentToUpdate, int dropFragmentToUpdate){
        Log.d(LOG_TAG, "PlacePagerAdapter placeFragmentToUpdate " + placeFragmentToUpdate);
        Log.d(LOG_TAG, "PlacePagerAdapter dropFragmentToUpdate " + dropFragmentToUpdate);
        this.placeFragmentToUpdate = placeFragmentToUpdate;
        this.dropFragmentToUpdate = dropFragmentToUpdate;
        super.notifyDataSetChanged();
    }
}
