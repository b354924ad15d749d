/*
 * Fragment whose view is only the inflated caption-input layout; passing false leaves attaching it
 * to the container to the fragment manager.
 */
package com.soltenor.client.deprecated;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltenor.client.R;

public class ImageCaptionInputFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_image_caption, container, false);
    }
}
