package com.alrefen.imcreader.callbacks;

import android.graphics.Bitmap;

import com.alrefen.imcreader.data.ImageParams;

/**
 * Receives a bitmap loaded in the background (LoadPDFTask) together with the part of the image it
 * shows.
 */
public interface BitmapCallbackInterface {
    /**
     * imageParams says which patch of the image the bitmap holds, so it can be placed.
     */
    void returnBitmap(Bitmap bitmap, ImageParams imageParams);
}
