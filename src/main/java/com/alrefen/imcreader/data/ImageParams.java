package com.alrefen.imcreader.data;

/**
 * One part of an image to draw: its offset (x, y) and size (patchWidth x patchHeight) inside the
 * whole image scaled to width x height. With four values the part is the whole image.
 */
public class ImageParams {
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final float patchWidth;
    private final float patchHeight;

    /**
     * The patch is the whole image: width 2000 and height 1000 give a 2000 x 1000 patch.
     */
    public ImageParams(float x, float y, float width, float height) {
        this(x, y, width, height, width, height);
    }

    /**
     * x and y are offsets inside the scaled whole image, not inside the patch.
     */
    public ImageParams(float x, float y, float width, float height, float patchWidth, float patchHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.patchWidth = patchWidth;
        this.patchHeight = patchHeight;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getPatchWidth() {
        return patchWidth;
    }

    public float getPatchHeight() {
        return patchHeight;
    }
}
