/*
 * ViewPager made vertical by two cooperating steps. A page transformer cancels each page's
 * horizontal slide and moves it vertically instead. Touch events are handed to the parent with
 * their coordinates swapped, so an up-and-down drag reads as a sideways one. Over-scroll glow is
 * turned off.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down: each page is moved back across and shifted down by the
 * scroll, and touches are handed to the pager with their x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // At position 1, one page to the right, a translation of -width cancels the
                // pager's own offset and a translation of height puts the page one screen below;
                // at 0 the page sits in place.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales y from height onto width and x from width onto height; on 1080 by 1920, a touch
        // at (300, 960) becomes (540, 533.3).
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Applying the mapping twice gives back the original point, so this second call restores
        // the real coordinates before the event goes on to the children.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
