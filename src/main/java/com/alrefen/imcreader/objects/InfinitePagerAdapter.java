package com.alrefen.imcreader.objects;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The adapter of an InfiniteViewPager: three pages around a current indicator (for instance a
 * date), which a subclass turns into a string and back and uses to fill each page.
 */
public abstract class InfinitePagerAdapter extends PagerAdapter {

    private Object currentIndicator;

    public InfinitePagerAdapter(Object initialIndicator) {
        currentIndicator = initialIndicator;
    }

    public Object getCurrentIndicator() {
        return currentIndicator;
    }

    public void setCurrentIndicator(Object indicator) {
        currentIndicator = indicator;
    }

    public abstract String getStringRepresentation(Object indicator);

    public abstract Object convertToIndicator(String representation);

    /** Empties the pages before they are filled again around a new indicator. */
    public abstract void reset();

    public abstract void fillPage(int position);

    @Override
    public int getCount() {
        // Always three pages, whatever the indicator: the current one and one on each side.
        return 3;
    }
}
