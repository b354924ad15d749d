/*
 * Shows one place page: its name, the user's distance from it in miles, and a horizontal pager of
 * that place's drops. onCreateView reads the place data from the arguments, setUp wires the views
 * and the child pager adapter, and populatePlaceData fills in the text. Tapping the pin or the
 * name opens a map app on the place. Drops are passed on as JSON strings and are not parsed here.
 */
package com.soltenor.client;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltenor.client.utils.HorizontalViewPager;
import com.soltenor.client.utils.UnderlinePageIndicator;

import java.util.List;
import java.util.Locale;

public class PlaceFragment extends Fragment {

    private FeedActivity feedActivity;
    private View rootView;
    private List<String> dropList;
    private String currentPlaceName;
    private String dropAddress;
    private ImageView dropPinIcon;
    private TextView currentPlace;
    private TextView distanceFromPlace;
    /**
     * Null when FeedActivity could not supply a location; no distance is shown then.
     */
    private Double currentUserLatitude;
    private Double currentUserLongitude;
    /**
     * Null when the argument coordinates are missing or unparsable; the map link then falls back
     * to the address.
     */
    private Double dropLatitude;
    private Double dropLongitude;

    private final static String LOG_TAG = PlaceFragment.class.getCanonicalName();

    DropCollectionPagerAdapter dropCollectionPagerAdapter;
    HorizontalViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        rootView = inflater.inflate(
                R.layout.fragment_place, container, false);
        Bundle bundle = getArguments();
        currentPlaceName = bundle.getString("currentPlaceName");
        dropList = bundle.getStringArrayList("dropList");
        dropAddress = bundle.getString("address");

        // parseDouble throws on a missing string as well as on a malformed one. In either case
        // both coordinates are set to null together, so neither is ever used alone.
        try{
            dropLatitude = Double.parseDouble(bundle.getString("latitude"));
            dropLongitude = Double.parseDouble(bundle.getString("longitude"));
        } catch (Exception e){
            dropLatitude = null;
            dropLongitude = null;
        }

        setUp();
        populatePlaceData(dropLatitude, dropLongitude);

        boolean needToNotifyDataSetChanged = bundle.getBoolean("needToNotifyDataSetChanged");
        Log.d(LOG_TAG, "needToNotifyDataSetChanged " + needToNotifyDataSetChanged);

        // When the flag is set, the newly created drop pager is told at once to refresh its pages.
        if (needToNotifyDataSetChanged){
            Log.d(LOG_TAG, "needToNotifyDataSetChanged is true");
            dropCollectionPagerAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    private void setUp() {
        feedActivity = (FeedActivity) getActivity();
        // get the current lat, long
        try{
            currentUserLatitude = feedActivity.getCurrentLatitude();
            currentUserLongitude = feedActivity.getCurrentLongitude();

        } catch (Exception e){
            e.printStackTrace();
        }

        dropPinIcon = (ImageView)rootView.findViewById(R.id.location_top_icon);
        currentPlace = (TextView)rootView.findViewById(R.id.place_current_name);
        dropPinIcon.setOnClickListener(new LocationClickListener());
        currentPlace.setOnClickListener(new LocationClickListener());
        distanceFromPlace = (TextView)rootView.findViewById(R.id.place_current_image_distance);

        // The drops are shown by a nested pager, so their fragments belong to this fragment's
        // child FragmentManager.
        dropCollectionPagerAdapter = new DropCollectionPagerAdapter(feedActivity,
                getChildFragmentManager(),
                feedActivity.getUserName(),
                dropList);
        viewPager = (HorizontalViewPager)rootView.findViewById(R.id.place_pager);
        viewPager.setAdapter(dropCollectionPagerAdapter);
        UnderlinePageIndicator mIndicator = (UnderlinePageIndicator)rootView.findViewById(R.id.place_pager_indicator);
        mIndicator.setViewPager(viewPager);
    }

    private void populatePlaceData(Double lat, Double lon){
        // set textview data
        currentPlace.setText(currentPlaceName);
        // Distance needs all four coordinates; if any of them is null, the field is cleared.
        if (currentUserLatitude != null && currentUserLongitude != null && lat != null && lon != null){
            Location currentLocation = new Location("");
            currentLocation.setLatitude(currentUserLatitude);
            currentLocation.setLongitude(currentUserLongitude);

            Location imageLocation = new Location("");
            imageLocation.setLatitude(lat);
            imageLocation.setLongitude(lon);

            // meters to miles
            long distanceInMiles = Math.round(currentLocation.distanceTo(imageLocation) * 0.000621371);
            String distance = Long.toString(distanceInMiles) + " miles";
            distanceFromPlace.setText(distance);
        } else {
            distanceFromPlace.setText("");
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * One instance each is attached to the pin icon and to the place name.
     */
    private class LocationClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            String searchUri;

            // More than two whitespace-separated words, or no coordinates, is taken as a full
            // address and searched as text. Otherwise the coordinates are sent with the place name
            // as a label, e.g. "geo:0,0?q=40.700000,-74.000000(Name)". Locale.ENGLISH keeps the
            // decimal point a dot.
            if (dropAddress.split("\\s+").length > 2 || dropLatitude == null){
                searchUri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(dropAddress));
            } else {
                searchUri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)",
                        dropLatitude,
                        dropLongitude,
                        Uri.encode(currentPlaceName));
            }
            Log.d(LOG_TAG, "Passing map intent: " + searchUri);
            intent.setData(Uri.parse(searchUri));
            // If no installed app can handle the geo URI, the tap does nothing instead of making
            // startActivity throw.
            if (intent.resolveActivity(feedActivity.getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }


}
