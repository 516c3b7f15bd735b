package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Defines the panorama object. This is essentially a horizontal scroll view of a linear layout
 * with images in it. In full screen mode, tapping the object opens the full screen panorama.
 */
public class PanoramaObject extends InteractiveObject implements Serializable  {

    /**
     * These fields are read from the object's JSON. Missing or null keys leave them at their Java
     * defaults.
     */
    private int imageCount;
    private int initialOffset;
    private String path;
    private boolean fullScreen;

    private int angle;
    private int viewAngleHorizontal;

    String[] imagePaths;

    public PanoramaObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // Set up summary of variables
        if (objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull()) {
            imageCount = objectJson.get("imageCount").getAsInt();
        }

        if (objectJson.get("initialOffset") != null && !objectJson.get("initialOffset").isJsonNull()) {
            initialOffset = objectJson.get("initialOffset").getAsInt();
        }

        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            path = objectJson.get("path").getAsString();
        }

        if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
            // Any non-zero integer means full screen.
            fullScreen = (objectJson.get("fullScreen").getAsInt() != 0);
        }

        if (objectJson.get("viewAngleHorizontal") != null && !objectJson.get("viewAngleHorizontal").isJsonNull()) {
            // The JSON key viewAngleHorizontal is stored in angle.
            this.angle = objectJson.get("viewAngleHorizontal").getAsInt();
        }

        // Set up the array list
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();

        // Load the panorama images on the current thread
        new Runnable() {

            @Override
            public void run() {
                // The Runnable is called with run() directly, so every image is decoded on the
                // calling thread before layout. With imageCount 3, this loads image_0.jpg to
                // image_2.jpg.
                for (int i = 0; i < imageCount; i++) {
                    // Builds the issue download directory plus "/" path plus "/image_<i>.jpg".
                    String path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + "/" + PanoramaObject.this.path
                            + "/image_" + String.valueOf(i) + ".jpg";

                    Bitmap decode = BitmapFactory.decodeFile(path);
                    // An image that is missing or cannot be decoded is left out.
                    if (decode != null) {
                        Bitmap copy = Bitmap.createBitmap(decode);

                        bitmaps.add(copy);
                    }
                }
            }
        }.run();

        if(!fullScreen) {

            // Defines the view for the recycled view
            RecyclerView view = new RecyclerView(getContext());

            // Add the scroll view at the proper sizes
            int scrollWidth = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
            int scrollHeight = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

            // Declare the scroll view
            final HorizontalScrollView fragmentScrollView = new HorizontalScrollView(getContext());

            // Declare the layout and size it properly
            LinearLayout fragmentLayout = new LinearLayout(getContext());
            fragmentLayout.setBackgroundColor(Color.RED);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(scrollWidth, scrollHeight);
            fragmentLayout.setLayoutParams(layoutParams);
            fragmentScrollView.addView(fragmentLayout);

            // Add the scroll view items to the layout
            for (int i = 0; i < bitmaps.size(); i++) {

                ImageView panorama = new ImageView(getContext());

                panorama.setImageBitmap(bitmaps.get(i));
                // Each image fills the layout and is stretched with FIT_XY.
                panorama.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                panorama.setScaleType(ImageView.ScaleType.FIT_XY);
                panorama.setAdjustViewBounds(true);
                fragmentLayout.addView(panorama);
            }

            // Scroll it to the right position once laid out; before that its content has no
            // width and the offset would be clamped to 0.
            fragmentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    fragmentScrollView.scrollTo(initialOffset, 0);
                }
            });

            // Add it to the view
            addView(fragmentScrollView);

        } else {

            // In full screen mode no images are shown inline. A full-size transparent layout only
            // catches taps.
            RelativeLayout relativeLayout = new RelativeLayout(context);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            relativeLayout.setLayoutParams(layoutParams);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFullScreenActivity();
                }
            });

            addView(relativeLayout);

        }
    }

    // Starts the full screen panorama activity
    private void startFullScreenActivity() {
        // The full object JSON is passed as a string under "JSON_STRING" for the full screen
        // activity to rebuild from.
        Intent intent = new Intent(getContext(), FullScreenPanoramaObject.class);
        intent.putExtra("JSON_STRING", objectJson.toString());
        getContext().startActivity(intent);
    }

    /**
     * Clears the objects and drawing cache before removing the child views.
     */
    @Override
    public void removeAllViews() {
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops parent views from intercepting touches, so horizontal drags reach the scroll view
        // instead of paging the parent.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.dispatchTouchEvent(ev);
    }
}
