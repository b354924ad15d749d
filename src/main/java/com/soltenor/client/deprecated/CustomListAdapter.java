/*
 * Adapter that turns a list of Drop objects into grid cells of network images, loading each
 * thumbnail through the application's shared image loader. The list is held by reference, not
 * copied, so changes to it show once the adapter is notified. Each cell's tag is set to its drop's
 * JSON string, so a click handler can read the drop from the cell it receives.
 */
package com.soltenor.client.deprecated;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;

import java.util.List;

import org.json.JSONException;

/**
 * Grid cells of drop thumbnails. Each cell carries its drop as JSON in its tag, so a tap can hand
 * the drop on.
 */
public class CustomListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Drop> dropItems;

    public CustomListAdapter(Activity activity, List<Drop> dropItems) {
        this.activity = activity;
        this.dropItems = dropItems;
    }

    @Override
    public int getCount() {
        return dropItems.size();
    }

    @Override
    public Object getItem(int location) {
        return dropItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is given; the grid_item layout's root must be a
        // NetworkImageView for the cast below to hold.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
        }
        NetworkImageView thumbnail = (NetworkImageView) convertView;
        Drop drop = dropItems.get(position);
        thumbnail.setImageUrl(drop.getThumbnailUrl(), AppController.getInstance().getImageLoader());
        try {
            // If serialising the drop throws, the error is printed and the cell is still returned
            // with its thumbnail.
            thumbnail.setTag(drop.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thumbnail;
    }
}
