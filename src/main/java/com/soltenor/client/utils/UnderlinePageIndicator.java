/*
 * Indicator view that listens to a ViewPager and draws a filled bar, one page wide, under the
 * current scroll position. The pager's scroll and selection callbacks update currentPage and
 * positionOffset and request a redraw, and are then passed on to an optional outside listener.
 * setViewPager has to come before setCurrentItem, which calls into the pager.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a line under the pager's current page: its width is the indicator's width divided by the
 * page count, and it follows the pages as they scroll.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the page at the bar's left edge; together with positionOffset it gives a fractional
     * position.
     */
    private int currentPage;
    /**
     * How far, from 0 up to 1, the pager has scrolled from currentPage toward the next page.
     */
    private float positionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#28ABE3"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a pager with an adapter is attached, and nothing is drawn for
        // zero pages, which also avoids dividing by zero below.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // For a width of 1080 and 3 pages, each bar is 360 wide; on page 1 scrolled halfway, left
        // is (1 + 0.5) * 360 = 540, so the bar covers 540 to 900.
        float pageWidth = (float) getWidth() / count;
        float left = (currentPage + positionOffset) * pageWidth;
        canvas.drawRect(left, 0, left + pageWidth, getHeight(), paint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Registers this view so that the pager's callbacks move the bar from then on.
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // Set here as well as through the pager's callbacks, so the bar is in place even before
        // any callback arrives.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one outside listener is kept; a later call replaces it, and it gets each callback
        // after the indicator has updated itself.
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly during a drag, so the bar slides along with the pages instead of
        // jumping.
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Clearing the offset snaps the bar fully under the selected page.
        positionOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
