/*
 * Replaces ViewPager's own horizontal dragging with a fake drag driven by a GestureDetector.
 * Interception starts once a batch of moves shows leftward travel past a fixed 10-pixel slop. From
 * then on onTouchEvent feeds every event to the detector, whose onScroll hands each step to
 * trackMotion. trackMotion jumps a whole page when a single step is large, and otherwise moves the
 * pages by the step through beginFakeDrag and fakeDragBy. mScrolling is shared by interception,
 * trackMotion and endFlingMotion, and interception clears it on up or cancel.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public class DropViewPager extends ViewPager implements GestureDetector.OnGestureListener {

    private static final String LOG_TAG = DropViewPager.class.getCanonicalName();
    private GestureDetector mGestureDetector;
    private FlingRunnable mFlingRunnable = new FlingRunnable();
    private boolean mScrolling = false;
    /**
     * A fixed value in raw pixels, not scaled by screen density.
     */
    private int mTouchSlop = 10;

    public DropViewPager(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
    }

    public DropViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, this);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log.d(LOG_TAG, "onInterceptTouchEvent");
        boolean shouldIntercept = false;
        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    // Without historical samples there is nothing to measure, so the move is not
                    // intercepted.
                    if(ev.getHistorySize() == 0) return false;
                    // Earliest minus latest historical x in this batch. It is positive when the
                    // finger moved left: 300 to 285 gives 15, which passes the slop. Rightward
                    // movement gives a negative value and is not intercepted here.
                    int xDiff = (int)(ev.getHistoricalX(0, 0) - ev.getHistoricalX(0, ev.getHistorySize() - 1));
                    Log.d(LOG_TAG, "xDiff: " + xDiff);
                    if (xDiff > mTouchSlop) {
                        mScrolling = true;
                        shouldIntercept = true;
                    }
                } else {
                    shouldIntercept = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrolling = false;
                break;
        }

        return shouldIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d(LOG_TAG, "onTouchEvent");

        mGestureDetector.onTouchEvent(ev);

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(LOG_TAG, "onScroll");

        // distanceX is the previous x minus the current x, so negating it gives motion in the
        // finger's direction: a 30-pixel move to the right becomes dx = +30.
        trackMotion(-distanceX);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(LOG_TAG, "onFling");

        return true;
    }

    private void trackMotion(float dx) {
        Log.d(LOG_TAG, "trackMotion: " + -dx);
        // The page-jump threshold is 10% of 90% of the view width, so on a 1080-pixel view a
        // single step must exceed 97.2 pixels.
        int width = (int) (getWidth() * .9);
        // Tolerance region, Will control how much motion will switch fragments
        if (Math.abs(dx) > (width * 0.1)) {
            // Positive dx (finger moving right) goes to the previous page and negative dx to the
            // next. Both stop at the ends, and an adapter must be set.
            if (dx > 0) {
                Log.d(LOG_TAG, "Shifting left XXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                if (this.getCurrentItem() > 0) {
                    this.setCurrentItem(this.getCurrentItem() - 1, true);
                }
            } else {
                Log.d(LOG_TAG, "Shift right XXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
                if (this.getCurrentItem() < this.getAdapter().getCount() - 1) {
                    this.setCurrentItem(this.getCurrentItem() + 1, true);
                }
            }
        }

        Log.d(LOG_TAG, "mScrolling: " + mScrolling);
        // The first step opens a fake drag and later steps continue it; endFlingMotion closes it.
        // Interception may already have set mScrolling, so the drag itself is asked.
        if (!this.isFakeDragging()) {
            this.beginFakeDrag();
            this.fakeDragBy(dx);
            mScrolling = true;
        } else {
            this.fakeDragBy(dx);
        }
    }


    private void endFlingMotion() {
        mScrolling = false;
        // Clears mScrolling and ends the fake drag so ViewPager can settle on a page.
        this.endFakeDrag();
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Drives a Scroller fling one posted frame at a time, feeding each change in x to trackMotion
     * and ending the fake drag once the scroller finishes.
     */
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(DropViewPager.this.getContext());
        }

        @Override
        public void run() {
            final Scroller scroller = mScroller;
            // getCurrX is read before computeScrollOffset advances it, so each run applies the
            // step computed on the previous run, and the first run gives delta 0.
            final int newX = scroller.getCurrX();
            boolean more = scroller.computeScrollOffset();
            final int delta = newX - mLastFlingX;

            trackMotion(delta);

            if (more) {
                mLastFlingX = newX;
                // Post this runnable to finish the animation
                DropViewPager.this.post(this);
            } else {
                endFling();
            }
        }

        public void startUsingVelocity(int initialVel) {
            // A zero velocity returns without starting or posting anything.
            if (initialVel == 0) return;

            // Remove any previous task to keep only the most recent fling
            DropViewPager.this.removeCallbacks(this);

            // Start Scroller with the most recent velocity
            mLastFlingX = initialVel < 0 ? Integer.MAX_VALUE : 0;
            // A negative velocity starts at Integer.MAX_VALUE so x can fall toward the minimum of
            // 0; a positive one starts at 0 and rises. mLastFlingX matches the start so the first
            // delta is 0.
            final int initialX = initialVel < 0 ? Integer.MAX_VALUE : 0;
            mScroller.fling(initialX, 0, initialVel,
                    0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

            // Now post this runnable so it can be called in the next Draw() cycle
            DropViewPager.this.post(this);

        }

        private void endFling() {
            mScroller.forceFinished(true);
            DropViewPager.this.endFlingMotion();
        }
    }
}
