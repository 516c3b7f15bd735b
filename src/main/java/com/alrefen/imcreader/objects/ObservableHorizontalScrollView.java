/*
 * Extends the horizontal scroll view to report each scroll offset change to one optional
 * ScrollViewListener, and to intercept touches for scrolling only while a single pointer is down,
 * leaving multi-pointer gestures to its children.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.alrefen.imcreader.renderer.ScrollViewListener;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Null until setScrollViewListener is called; while it is null, no callbacks are made.
     */
    private ScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // Runs after the superclass has updated its own state, passing this view with the new
            // and old offsets.
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Only intercept scrolling and dragging while a single pointer is down.
            if (ev.getPointerCount() == 1 && super.onInterceptTouchEvent(ev)) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the superclass's touch handling is logged and
            // treated as not intercepting, so the event stays with the child.
            e.printStackTrace();
            return false;
        }
    }


}
