package com.alrefen.imcreader.renderer;

/**
 * A page that shows and hides its interactive layer (objects, high-quality image) as it comes on
 * and goes off screen.
 */
public interface ClickDelegate {
    /**
     * Called as the page comes on screen; hideInteractiveLayer undoes it as it leaves.
     */
    void showInteractiveLayer();

    void hideInteractiveLayer();
}
