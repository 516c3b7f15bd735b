/*
 * Draws an image file from the issue's download directory at the object's scaled size, loading it
 * off the UI thread through LoadPDFTask and receiving the results in returnBitmap. When either
 * scaled side exceeds OPEN_GL_RESTRICTION, ImageHelper splits the image into a grid of tiles; each
 * tile is loaded by its own task and placed inside imageViewContainer at its own offset. Otherwise
 * a single task fills singleImageView. Setup, the callback and removeAllViews share width, height,
 * multipleImages and the two view fields, and the callback picks its branch with the same size
 * test as setup.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;
import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.tasks.LoadPDFTask;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;

public class ImageObject extends InteractiveObject implements BitmapCallbackInterface {

    /**
     * Largest side in pixels drawn by one view, also passed to ImageHelper as the tile size.
     */
    public final static int OPEN_GL_RESTRICTION = 1024;
    private static final String TAG = "IMCR.ImageOb";

    private RelativeLayout imageViewContainer = null;
    private ImageView singleImageView = null;
    /**
     * True once the tiled route is taken; removeAllViews uses it to choose which views to clear.
     */
    private boolean multipleImages = false;

    /**
     * Scaled pixel size of the object, set only when the JSON holds a backgroundPath and a
     * positive width and height; otherwise both stay 0 and nothing is loaded.
     */
    private int width = 0;
    private int height = 0;

    public ImageObject(Context context) {
        super(context);

        this.setClickable(false);
        this.setEnabled(false);
        this.setEnabled(false);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        // Needs a backgroundPath and a positive objectWidth and objectHeight; any missing, null or
        // non-positive value leaves the object empty.
        if (objectJson.get("backgroundPath") != null && !objectJson.get("backgroundPath").isJsonNull() && objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull() && objectJson.get("objectWidth").getAsInt() > 0 && objectJson.get("objectHeight") != null && !objectJson.get("objectHeight").isJsonNull() && objectJson.get("objectHeight").getAsInt() > 0) {
            // e.g. objectWidth 1500 at scale 0.8 gives 1200, above the 1024 limit, so that image
            // is tiled.
            width = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
            height = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

            // setLayout sizes this view from the JSON and the patch before loading starts, while
            // the loaded bitmaps are sized from width and height.
            this.setLayout();
            // Without a current issue no file path can be built, so the view stays sized but
            // empty.
            if (IssuePDF.getInstance() == null) {
                return;
            }
            String contextPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false);
            String path = contextPath + ("/" + objectJson.get("backgroundPath").getAsString()).replace("//", "/");
            if (FileHelper.fileExists(path) && width > 0 && height > 0) {
                // Settle on the best way to deal with image; either Load multiple images
                // or dump the image into one imageview. Android has a maximum recommended
                // image size of 1024 per side which will cause problems with opengl.
                if (width > OPEN_GL_RESTRICTION || height > OPEN_GL_RESTRICTION) {
                    this.multipleImages = true;

                    imageViewContainer = new RelativeLayout(getContext());
                    if (imageViewContainer != null) {
                        imageViewContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                        // Split the images up
                        for (ImageParams tileParams : ImageHelper.splitImageIntoGrid(width, height, OPEN_GL_RESTRICTION, OPEN_GL_RESTRICTION)) {
                            LoadPDFTask backgroundBmp = new LoadPDFTask(this, tileParams);
                            // Tiles load in parallel on the thread pool, so they can arrive in any
                            // order; each result carries its own offset, which places it
                            // correctly.
                            backgroundBmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                        }

                        // The container is added at once, and tiles appear in it as their tasks
                        // return.
                        this.addView(imageViewContainer);
                    }
                } else {
                    singleImageView = new ImageView(getContext());
                    if (singleImageView != null) {
                        // One task covers the whole area, starting at offset 0,0.
                        ImageParams imageParams = new ImageParams(0, 0, width, height);
                        LoadPDFTask backgroundBmp = new LoadPDFTask(this, imageParams);
                        backgroundBmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);

                        this.addView(singleImageView);
                    }
                }
            }
        }
    }

    @Override
    public void removeAllViews() {
        // Each tile's bitmap is detached before the container is emptied and dropped, and the flag
        // is reset so a later setup starts afresh.
        if (multipleImages) {
            if (imageViewContainer != null) {
                ImageView tileView = null;
                for (int i = 0; i < imageViewContainer.getChildCount(); i++) {
                    tileView = (ImageView) imageViewContainer.getChildAt(i);
                    tileView.destroyDrawingCache();
                    tileView.setImageBitmap(null);
                    tileView.invalidate();
                }
                imageViewContainer.destroyDrawingCache();
                imageViewContainer.removeAllViewsInLayout();
                imageViewContainer.removeAllViews();
                imageViewContainer = null;
            }

            multipleImages = false;
        } else {
            if (singleImageView != null) {
                singleImageView.destroyDrawingCache();
                singleImageView.setImageBitmap(null);
                singleImageView.invalidate();
                singleImageView = null;
            }
        }

        super.removeAllViews();
    }

    @Override
    public void setLayout() {
        JsonElement element = objectJson.get("objectWidth");
        if (!(element == null || objectJson.get("objectWidth") == null || objectJson.get("objectHeight") == null ||
                objectJson.get("objectWidth").isJsonNull() ||
                objectJson.get("objectHeight").isJsonNull())) {
            // Reading the values as strings and parsing them as floats accepts both integer and
            // decimal JSON numbers.
            float iwidth = Float.valueOf(objectJson.get("objectWidth").getAsString());
            float iheight = Float.valueOf(objectJson.get("objectHeight").getAsString());

            if (patch != null) {
                if (patch.maxWidth > 0 && iwidth > (patch.maxWidth / 2)) {
                    float scale = patch.maxWidth / iwidth;
                    iwidth *= scale;
                }

                if (patch.maxHeight > 0 && iheight > (patch.maxHeight / 2)) {
                    float scale = patch.maxHeight / iheight;
                    iheight *= scale;
                }

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Math.round(iwidth * objectScale), Math.round(iheight * objectScale));
                setLayoutParams(params);
            }
        }
    }

    @Override
    public void returnBitmap(Bitmap bitmap, ImageParams imageParams) {
        // A result with no bitmap or no params is dropped, which leaves that area blank.
        if (imageParams == null || bitmap == null)
            return;

        // Uses the same size test as setup, so the branch matches the view that setup created.
        if (width > OPEN_GL_RESTRICTION || height > OPEN_GL_RESTRICTION) {
            // Handle drawing the image
            if (imageViewContainer != null && bitmap != null) {
                ImageView nextImage = new ImageView(getContext());

                Log.d(TAG, "ObjectScale = " + objectScale);
                // Each tile is its own patch of the object, which width and height already scale.
                nextImage.setLayoutParams(new LinearLayout.LayoutParams(Math.round(imageParams.getPatchWidth()),
                        Math.round(imageParams.getPatchHeight())));
                nextImage.setMinimumWidth(Math.round(width));
                nextImage.setMinimumHeight(Math.round(height));
                // The offsets from ImageParams place the tile within the container.
                nextImage.setX(imageParams.getX());
                nextImage.setY(imageParams.getY());
                nextImage.setScaleType(ImageView.ScaleType.FIT_XY);
                nextImage.setImageBitmap(bitmap);

                imageViewContainer.addView(nextImage);
            }
        } else {
            // Handle drawing the image
            if (singleImageView != null && bitmap != null) {
                // The single view gets the full scaled size, and this object is raised above its
                // siblings so the image is not covered.
                singleImageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(width),
                        Math.round(height)));
                singleImageView.setImageBitmap(bitmap);

                this.bringToFront();
            }
        }


    }

    @Override
    public void showObject() {
        this.setVisibility(View.VISIBLE);
        this.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
