/*
 * Transparent view that strokes a green rectangle outline, four pixels wide, while a touch is set.
 * Callers pass the flag and the rectangle together through setHaveTouch. The outline then appears
 * or goes away on the view's next draw.
 */
package com.soltenor.client.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the camera preview that draws the tap-to-focus square while a touch is
 * set.
 */
public class DrawingView extends View {
    private boolean haveTouch = false;
    private Rect touchArea;
    private Paint paint;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    /**
     * Only stores the flag and the rectangle; it does not invalidate, so the caller must ask for a
     * redraw before the change shows.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        this.haveTouch = haveTouch;
        this.touchArea = touchArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // touchArea is read only while haveTouch is true, so it may be null while the flag is
        // false.
        if (haveTouch) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
