package com.alrefen.imcreader.renderer;

/**
 * Told when the high-quality image of the page at position has been drawn.
 */
public interface ImageDelegate {
    /**
     * Called after the high-quality image is drawn, not when its loading starts.
     */
    void imageLoaded(int position);
}
