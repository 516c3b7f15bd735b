/*
 * A ViewPager that accepts only an InfinitePagerAdapter and works with it through the adapter's
 * current indicator object. Setting the adapter moves to item 0 and installs a page listener that
 * records the selected position; setCurrentIndicator resets the adapter and refills its three
 * pages around a new indicator. Saved state wraps the pager's own state in a Bundle together with
 * the indicator as a string, which restore converts back before restoring the pager. The pager
 * intercepts every touch, swipes only while paging is enabled, and keeps a fixed offscreen page
 * limit.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {
    private static final String TAG = "InfiniteViewPager";
    /**
     * Starts at 1 and is overwritten with the selected position each time onPageSelected fires.
     */
    private int mCurrPosition = 1;
    private OnInfinitePageChangeListener mListener;
    private boolean isPagingEnabled = true;



    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Without an adapter there is no indicator to save, so the plain pager state is returned
        // and restore will pass it straight to super.
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
        if (adapter == null) {
            Log.d(TAG, " onSaveInstanceState adapter == null");
            return super.onSaveInstanceState();
        }
        Bundle bundle = new Bundle();
        // The keys "super_state" and "adapter_state" must match the ones onRestoreInstanceState
        // reads.
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        bundle.putString("adapter_state", adapter.getStringRepresentation(adapter.getCurrentIndicator()));
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
        if (adapter == null) {
            super.onRestoreInstanceState(state);
            return;
        }
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The indicator is restored into the adapter before the pager's own state is restored.
            adapter.setCurrentIndicator(adapter.convertToIndicator(bundle.getString("adapter_state")));
            super.onRestoreInstanceState(bundle.getParcelable("super_state"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true claims every gesture from its first event, so child pages never receive
        // touches and all input reaches onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isPagingEnabled){
            return super.onTouchEvent(ev);
        }
        // Declining the event while paging is disabled means no swipe starts.
        return false;
    }

    public void setPagingEnabled(boolean isPagingEnabled){
        this.isPagingEnabled = isPagingEnabled;
    }

    private void initInfiniteViewPager() {
        setCurrentItem(0);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrPosition = position;
                if (mListener != null && getAdapter() != null) {
                    InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public final void setCurrentItem(final int item) {
        super.setCurrentItem(item);
    }

    public final void setCurrentIndicator(Object newIndicator) {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        InfinitePagerAdapter infinitePagerAdapter = (InfinitePagerAdapter) adapter;
        // A new indicator of a different class from the current one is ignored without any change.
        if (infinitePagerAdapter.getCurrentIndicator().getClass() != newIndicator.getClass()) {
            return;
        }

        infinitePagerAdapter.reset();
        infinitePagerAdapter.setCurrentIndicator(newIndicator);
        // Refills the three positions 0, 1 and 2 around the new indicator.
        for (int i = 0; i < 3; i++) {
            infinitePagerAdapter.fillPage(i);
        }
    }

    @Override
    public final void setOffscreenPageLimit(int limit) {
        // Only the current value passes; with the ViewPager default of 1, calling
        // setOffscreenPageLimit(2) throws.
        if (limit != getOffscreenPageLimit()) {
            throw new RuntimeException("OffscreenPageLimit cannot be changed.");
        }

        super.setOffscreenPageLimit(limit);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null also fails this check, so the pager's adapter is left unchanged and an exception is
        // thrown.
        if (!(adapter instanceof InfinitePagerAdapter)) {
            throw new IllegalArgumentException("Adapter should be an instance of InfinitePagerAdapter.");
        }

        super.setAdapter(adapter);
        // Runs after super.setAdapter so that moving to item 0 works against the new adapter.
        initInfiniteViewPager();
    }

    public static interface OnInfinitePageChangeListener {
    }

    public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
        this.mListener = listener;
    }
}
