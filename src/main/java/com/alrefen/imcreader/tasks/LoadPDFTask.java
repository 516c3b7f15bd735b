/*
 * Builds a page bitmap off the UI thread from the file path given as the first argument and hands
 * it to a callback on the UI thread. A raster page (png, jpeg or jpg) is decoded straight from
 * disk with power-of-two downsampling, but only when the requested patch covers the whole image.
 * PDFs, and any request for part of an image, are rendered by the IssuePDF singleton. When nothing
 * can be produced the result is null and the callback is not called.
 */
package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;

public class LoadPDFTask extends AsyncTask<String, Void, Bitmap> {

    private BitmapCallbackInterface callback;
    private ImageParams imageParams;

    private int width;
    private int height;

    public LoadPDFTask(BitmapCallbackInterface callback, ImageParams imageParams) {
        this.callback = callback;
        this.imageParams = imageParams;
    }

    protected Bitmap doInBackground(String... args) {
        Bitmap bitmap = null;

        // Only the first argument is read; any further paths are ignored.
        final String pdfPath = args[0];

        if (pdfPath != null) {

            // A tile of a larger image is drawn as a patch, like a PDF's.
            boolean whole = imageParams.getPatchWidth() >= imageParams.getWidth() && imageParams.getPatchHeight() >= imageParams.getHeight();
            // The file type is judged by the path's ending and is case-sensitive, so "page.PNG"
            // does not match either branch.
            if (whole && (pdfPath.endsWith("png") || pdfPath.endsWith("jpeg") || pdfPath.endsWith("jpg"))) {
                bitmap = loadScaledPage(pdfPath, Math.round(imageParams.getWidth()), Math.round(imageParams.getWidth()));
            } else if ((pdfPath.endsWith("pdf") || !whole) && IssuePDF.getInstance() != null) {
                bitmap = IssuePDF.getInstance().drawPDFToScale(pdfPath, imageParams);
            }

        }
        return bitmap;
    }

    /**
     * Decodes in two passes: the first reads only the image size into options, and the second
     * decodes pixels with the sample size worked out from that size.
     */
    private Bitmap loadScaledPage(String pageFilepath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pageFilepath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pageFilepath, options);
    }

    /**
     * Example: a 2000x1600 image with 500x500 requested gives halves 1000x800, so 1 doubles to 2;
     * then 500 is not above 500, so 2 is returned and the decode is about 1000x800.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Null results are dropped, so the caller gets no signal when loading fails.
     */
    protected void onPostExecute(Bitmap bitmap) {

        if (bitmap != null) {
            callback.returnBitmap(bitmap, imageParams);
        }

    }

}
