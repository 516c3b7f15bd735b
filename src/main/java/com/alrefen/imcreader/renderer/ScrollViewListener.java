package com.alrefen.imcreader.renderer;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

/**
 * Told of each scroll of an ObservableHorizontalScrollView.
 */
public interface ScrollViewListener {
    /**
     * x and y are the new scroll offsets, oldx and oldy the ones before.
     */
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
