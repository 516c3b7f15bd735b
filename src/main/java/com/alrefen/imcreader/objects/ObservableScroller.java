/*
 * A vertical scroll view that reports each scroll offset change to an optional
 * OnScrollViewListener; touch interception is left entirely to the superclass.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScroller extends ScrollView {
    private OnScrollViewListener onScrollViewListener;

    public ObservableScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener runs before the superclass handles the change; with no listener set,
        // nothing is reported.
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollerChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollViewListener(OnScrollViewListener scrollViewListener) {
        this.onScrollViewListener = scrollViewListener;
    }

    /**
     * Receives the scroller plus the new and old left and top offsets.
     */
    public interface OnScrollViewListener {
        void onScrollerChanged(ObservableScroller v, int l, int t, int oldl, int oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
