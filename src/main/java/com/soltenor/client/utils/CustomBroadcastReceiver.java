/*
 * Routes every Parse push notification to FeedActivity. The getActivity override ignores the
 * context and intent and always returns that class as the activity Parse opens.
 */
package com.soltenor.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.soltenor.client.FeedActivity;
import com.parse.ParsePushBroadcastReceiver;

public class CustomBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    public Class<? extends Activity> getActivity(Context context, Intent intent) {
        return FeedActivity.class;
    }
}
