/*
 * Starts a frame animation and posts a delayed task that stops it after duration milliseconds and
 * shows frame 0 again.
 */
package com.soltenor.client.utils;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Runs a frame animation for a while, then stops it on its first frame.
 */
public class AnimationRunners {

    public static void runAnimationForDuration(final AnimationDrawable animation, int duration) {
        animation.start();
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, usually the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animation.stop();
                animation.selectDrawable(0);
            }
        }, duration);
    }
}
