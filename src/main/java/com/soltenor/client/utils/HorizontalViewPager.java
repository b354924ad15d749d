/*
 * A ViewPager that takes mostly vertical drags away from its children and can be told to ignore
 * touch input or horizontal paging. Both touch methods record the down position and pointer id.
 * Interception compares later moves against that start and otherwise defers to ViewPager. The
 * three flags start true and change only through the setters.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.soltenor.client.ImageCaptureActivity;

public class HorizontalViewPager extends ViewPager {

	private static final String LOG_TAG = HorizontalViewPager.class.getCanonicalName();

	private static final int INVALID_POINTER = -1;
	private int mActivePointerId;
	private float mInitialMotionX;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;

	private int mTouchSlop;
	private int mMinFlingVelocity;
	private GestureDetectorCompat mDetector; 

	private static final int SWIPE_THRESHOLD     = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD  = 100;


	private boolean canSwitchFeeds;
	private boolean canScrollHorizontally;
	private boolean canAcceptTouchInput;

	public HorizontalViewPager(Context context) {
		super(context);
		setUp(context);
	}

	public HorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	private void setUp(Context context) {
		final ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		canSwitchFeeds = true; 
		canScrollHorizontally = true;
		canAcceptTouchInput = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With touch input turned off, interception falls through to ViewPager's own logic, while
		// onTouchEvent below returns false.
		if (canAcceptTouchInput) {
			final int action = ev.getAction();
			switch (action & MotionEventCompat.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE: {
				final int activePointerId = mActivePointerId;
				if (activePointerId == INVALID_POINTER) {
					// If we don't have a valid id, the touch down wasn't on us.
					break;
				}

				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
				// An index that doesn't match makes getX throw IllegalArgumentException, which is
				// caught below and declines interception.
				if(pointerIndex > ev.getPointerCount()) {
					break;
				}

				final float x;
				try {
					x = MotionEventCompat.getX(ev, pointerIndex);
				} catch (IllegalArgumentException e) {
					return false;
				}

				final float xDiff = Math.abs(x - mInitialMotionX);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final float yDiff = Math.abs(y - mInitialMotionY);

				// Intercepts only a mostly vertical move, one past the slop and more than twice
				// the horizontal travel. With slop 16, dy 40 and dx 15, 20 > 15 gives true; dx 25
				// would not.
				boolean res = (yDiff > mTouchSlop && 0.5F * yDiff > xDiff);
				if (res) {		
					return true;
				}
			} break;

			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();
				mInitialMotionX = x;
				mInitialMotionY = y;
				mLastMotionX = x;
				mLastMotionY = y;
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				canSwitchFeeds = true;
			} break;

			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_UP:
				canSwitchFeeds = true;
				mActivePointerId = INVALID_POINTER;
				// Up and cancel reset the pointer and return false directly, without passing
				// through ViewPager.
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canAcceptTouchInput) {
			final int action = event.getAction();
			switch (action & MotionEventCompat.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN: {
				final float x = event.getX();
				final float y = event.getY();
				mInitialMotionX = x;
				mInitialMotionY = y;
				mLastMotionX = x;
				mLastMotionY = y;
				mActivePointerId = MotionEventCompat.getPointerId(event, 0);
				canSwitchFeeds = true;

			} break;
			}

			// ViewPager sees touch events only while horizontal scrolling is allowed; otherwise
			// false is returned.
			if (canScrollHorizontally) {
				return super.onTouchEvent(event);
			}
		}

		return false;
	}

	public void setCanScrollHorizontally(boolean canScrollHorizontally) {
		this.canScrollHorizontally = canScrollHorizontally;
	}

	public void setCanSwitchFeeds(boolean canSwitchFeeds) {
		this.canSwitchFeeds = canSwitchFeeds;
	}


	public void setCanAcceptTouchInput(boolean canAcceptTouchInput) {
		this.canAcceptTouchInput = canAcceptTouchInput;
	}


	private void launchImageCaptureActivity() {
		Log.d(LOG_TAG, "Launching ImageCapture activity");

		Context context = getContext();
		Intent i = ImageCaptureActivity.createIntent(context);
		context.startActivity(i);
	}

}
