/*
 * Subclass of Volley's NetworkImageView that adds nothing; its only constructor passes the context
 * and attributes to the parent so it can be inflated from XML.
 */
package com.soltenor.client.deprecated;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The full-screen drop image: a Volley network image view.
 */
public class TouchCustomNetworkImageView extends NetworkImageView {

    public TouchCustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
