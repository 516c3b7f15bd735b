/*
 * Shows a high-detail render of one page region, drawn in the background by LoadHQViewTask.
 * renderPatches cancels any running task and starts a new one, cleanUp cancels and reports the
 * stored page position to the ImageDelegate, and destroy drops the image. Call init first to
 * supply the delegate, the background colour and the layout handed to the task.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.tasks.LoadHQViewTask;

public class HQImageView extends ImageView {

    public boolean isDrawing = false;
    private ImageDelegate imageDelegate;
    private AsyncTask<PDFPatch, Void, Bitmap> currentTask;
    private int position = 0;
    private String backgroundColor;
    private RelativeLayout underPage;

    public HQImageView(Context context) {
        super(context);
    }

    public HQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ImageDelegate imageDelegate, String backgroundColor, RelativeLayout underPage) {
        setClickable(false);
        setEnabled(false);
        this.imageDelegate = imageDelegate;
        this.backgroundColor = backgroundColor;
        this.underPage = underPage;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The background colour is shown only behind a real bitmap; clearing the image makes the
        // background transparent again.
        if (bm != null && backgroundColor != null) {
            setBackgroundColor(Color.parseColor(backgroundColor));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
        super.setImageBitmap(bm);
    }

    public void renderPatches(PDFPatch... patches) {
        isDrawing = true;
        cancelAllTasks();
        // At least one patch is required; the first one supplies the page position and orientation
        // for the whole batch.
        position = patches[0].position;
        currentTask = new LoadHQViewTask(this, patches[0].orientation, underPage).execute(patches);

    }

    public void clearPatch() {
        cancelAllTasks();
        invalidate();
        isDrawing = false;
    }

    public void cancelAllTasks() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    public void cleanUp() {
        cancelAllTasks();
        if (imageDelegate != null) {
            // Reports the position from the last renderPatches call, or 0 if none has run.
            imageDelegate.imageLoaded(position);
        }
    }

    public void destroy() {
        cancelAllTasks();
        setImageBitmap(null);
        setImageDrawable(null);
        destroyDrawingCache();
    }
}
