package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;

/**
 * Draws a page's high-quality image in the background and puts it in its HQImageView. A patch
 * with a known page size (pdfWidth) is drawn as that patch of the page; otherwise the whole page
 * is drawn to fit the patch size.
 */
public class LoadHQViewTask extends AsyncTask<PDFPatch, Void, Bitmap> {

    private final HQImageView hqImageView;

    public LoadHQViewTask(HQImageView hqImageView, int orientation, RelativeLayout underPage) {
        this.hqImageView = hqImageView;
    }

    @Override
    protected Bitmap doInBackground(PDFPatch... patches) {
        IssuePDF issuePDF = IssuePDF.getInstance();
        // The issue may have closed before this ran. Returning null then leaves the view's image
        // as it was.
        if (issuePDF == null || isCancelled()) {
            return null;
        }
        PDFPatch patch = patches[0];
        // When pdfWidth is 0 or less, the page size is not yet known.
        return patch.pdfWidth > 0 ? issuePDF.drawPage(patch) : issuePDF.drawPageToScale(patch);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // This is cleared even when nothing was drawn.
        hqImageView.isDrawing = false;
        // A bitmap is null when the issue had closed or the task was cancelled, and then the
        // current image is kept.
        if (bitmap != null) {
            hqImageView.setImageBitmap(bitmap);
            // cleanUp tells the page that its high-quality image is in place.
            hqImageView.cleanUp();
        }
    }
}
