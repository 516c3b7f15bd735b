/*
 * Composes bitmaps for page spreads and tiled rendering. It can join two pages side by side, pad a
 * lone first page to double width, and stitch a list into one horizontal or vertical strip. It
 * also splits a full image size into tile ImageParams. Composition methods draw their inputs onto
 * a new bitmap, except createPageOneBitmap, which returns its input for any page but 0.
 */
package com.alrefen.imcreader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alrefen.imcreader.data.ImageParams;

import java.util.ArrayList;
import java.util.List;

public class ImageHelper {

    /**
     * Orientation values for stitchBitmaps, where any value other than HORIZONTAL is treated as
     * vertical.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;


    /**
     * Combine two images into one spread
     * @param bitmapLeft
     * @param bitmapRight
     */
    public static Bitmap createSpreadBitmap(Bitmap bitmapLeft, Bitmap bitmapRight) {
        float xLeft = 0;
        float yLeft = 0;
        float xRight = 0;
        float yRight = 0;

        int spreadWidth, spreadHeight;
        if (bitmapLeft != null && bitmapRight != null) {
            spreadWidth = bitmapLeft.getWidth() + bitmapRight.getWidth();
            spreadHeight = bitmapLeft.getHeight() > bitmapRight.getHeight()?bitmapLeft.getHeight():bitmapRight.getHeight();
            xLeft = 0;
            yLeft = 0;
            xRight = bitmapLeft.getWidth();
            yRight = yLeft;
        } else {
            if (bitmapLeft != null) {
                spreadWidth = bitmapLeft.getWidth();
                spreadHeight = bitmapLeft.getHeight();
                xLeft = 0;
                yLeft = 0;
            } else {
                // A lone right page gets a double-width canvas with the empty left half left
                // transparent, so the page still sits on the right.
                spreadWidth = bitmapRight.getWidth() * 2;
                spreadHeight = bitmapRight.getHeight();
                xLeft = 0;
                yLeft = 0;
                xRight = bitmapRight.getWidth();
                yRight = yLeft;
            }
        }

        //We are combining the images into one long strip
        Bitmap bitmapSpread = Bitmap.createBitmap(spreadWidth, spreadHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapSpread);
        if (bitmapLeft != null) {
            canvas.drawBitmap(bitmapLeft, xLeft, yLeft, null);
        }

        if (bitmapRight != null) {
            canvas.drawBitmap(bitmapRight, xRight, yRight, null);
        }
        return bitmapSpread;
    }

    /**
     * For page 0 the canvas is twice as wide and the page is drawn at x = its width. Example:
     * 600x900 becomes 1200x900 with the left 600 columns transparent. This uses ARGB_4444, which
     * stores fewer bits per pixel than the spread's ARGB_8888.
     */
    public static Bitmap createPageOneBitmap(Bitmap bitmapOne, int page) {
        // For the first page, place it on the right half of a double-width bitmap
        if(page == 0) {
            Bitmap bitmapNew = Bitmap.createBitmap(bitmapOne.getWidth() * 2, bitmapOne.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmapNew);
            canvas.drawBitmap(bitmapOne, bitmapOne.getWidth(), 0f, null);
            return bitmapNew;
        } else {
            return bitmapOne;
        }

    }

    /**
     * Horizontal strips sum the widths and take the height from the first bitmap only; vertical
     * strips sum the heights and take the first bitmap's width. Bitmaps are drawn in list order,
     * each one offset by those before it, and parts larger than the first bitmap are clipped. The
     * list must hold at least one bitmap.
     */
    public static Bitmap stitchBitmaps(List<Bitmap> bitmaps, int orientation) {
        int totalBitmapWidth = 0;
        int totalBitmapHeight = 0;

        //Work out the size of the bitmap
        for (Bitmap bitmap : bitmaps) {
            if (orientation == HORIZONTAL) {
                totalBitmapWidth += bitmap.getWidth();
            } else {
                totalBitmapHeight += bitmap.getHeight();
            }
        }

        if (orientation == HORIZONTAL) {
            totalBitmapHeight = bitmaps.get(0).getHeight();
        } else {
            totalBitmapWidth = bitmaps.get(0).getWidth();
        }

        Bitmap spreadBitmap = Bitmap.createBitmap(totalBitmapWidth, totalBitmapHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(spreadBitmap);
        float x = 0;
        float y = 0;

        //Draw the bitmaps into the bitmap
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, x, y, null);

            if (orientation == HORIZONTAL) {
                x += bitmap.getWidth();
            } else {
                y += bitmap.getHeight();
            }

        }
        return spreadBitmap;
    }

    /**
     * Returns tiles in row-major order, with the counts rounded up so partial tiles are included.
     * Example: fullW 1000 and tileW 256 give ceil(3.906) = 4 columns at x 0, 256, 512 and 768, and
     * the last one is trimmed to 1000 - 768 = 232 wide.
     */
    public static List<ImageParams> splitImageIntoGrid(int fullW, int fullH, int tileW, int tileH){
        List<ImageParams> out = new ArrayList<ImageParams>();
        // How many squares?
        int xCount = (int)Math.ceil(fullW/(double)tileW);
        int yCount = (int)Math.ceil(fullH/(double)tileH);

        for(int yy = 0; yy < yCount; yy++) {
            for(int xx = 0; xx < xCount; xx++) {
                float x = xx * tileW;
                float y = yy * tileH;
                float width = tileW;
                // Only tiles on the right and bottom edges are trimmed; all the others keep the
                // full tile size.
                if(x + width > fullW) {
                    width = fullW - x;
                }
                float height = tileH;
                if(y + height > fullH) {
                    height = fullH - y;
                }
                ImageParams imageParams = new ImageParams(x, y, fullW, fullH, width, height);
                out.add(imageParams);
            }
        }
        return out;
    }

}
