/*
 * A ViewPager whose swiping can be switched off at run time, while page changes made from code
 * keep working.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off (setPagingEnabled(false)); moving to a page from
 * code still works.
 */
public class TogglableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public TogglableViewPager(Context context) {
        super(context);
    }

    public TogglableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is off, both handlers return false without calling super, so the pager
        // neither takes touches from its children nor scrolls under a finger.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
