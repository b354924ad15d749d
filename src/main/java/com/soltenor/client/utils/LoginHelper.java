/*
 * Sends the user to the splash screen by starting its activity from the given context.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.content.Intent;

import com.soltenor.client.SplashScreenActivity;

public class LoginHelper {
    public static void sendToSplash(Context context) {
        Intent i = SplashScreenActivity.createIntent(context);
        context.startActivity(i);
    } 
}
