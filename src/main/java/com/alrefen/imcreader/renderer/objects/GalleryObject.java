/*
 * Shows a set of captioned images from the object's JSON. It either builds a white horizontal
 * strip of inflated gallery items, or, when the object is marked full-screen only, acts as a tap
 * target that opens the FullScreenGallery activity. setUpStandardProperties reads the flag and the
 * image map after the parent's setup and then calls setupView, so the strip is built only once
 * those fields hold their values. In full-screen mode the launch comes from onInterceptTouchEvent,
 * and the inherited hasTouched flag keeps it from starting again while that flag stays true.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;

public class GalleryObject extends InteractiveObject implements Serializable {

    /**
     * Map keyed by the indexes "0", "1" and so on, written as strings, with each entry holding an
     * image's path and captionText.
     */
    private JsonObject imagesJson;
    private boolean isFullScreen;
    /**
     * Number of entries in imagesJson; setupView reads the keys 0 to imageAmount - 1 in order.
     */
    private int imageAmount;
    private int width = 0;
    private int height = 0;

    public GalleryObject(Context context) {
        super(context);

    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        // Any nonzero integer turns on full-screen mode; a missing or JSON null key leaves it
        // false.
        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()) {
            isFullScreen = objectJson.get("fullScreenOnly").getAsInt() != 0;
        }
        // Without an images key imageAmount stays 0 and the strip is built with no items.
        if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull()) {
            imagesJson = objectJson.getAsJsonObject("images");
            imageAmount = imagesJson.entrySet().size();
        }
        setupView();
    }

    private void setupView() {
        if(!isFullScreen) {
            HorizontalScrollView hsv = new HorizontalScrollView(context);
            hsv.setBackgroundColor(Color.WHITE);
            this.addView(hsv);

            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout galleryLayout = new LinearLayout(context);
            // Items are added left to right in key order, e.g. imageAmount 3 reads keys "0", "1"
            // and "2".
            for (int i = 0; i < imageAmount; i++) {
                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.gallery_item, null, false);
                galleryLayout.addView(item);

                ImageView galleryImage = (ImageView) item.findViewById(R.id.galleryImage);
                JsonObject image = imagesJson.get(String.valueOf(i)).getAsJsonObject();
                // A slash is put before the stored path before double slashes are collapsed, so
                // "img/a.jpg" and "/img/a.jpg" both end up one separator after the download
                // directory; a file that cannot be decoded gives a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + image.get("path").getAsString()).replace("//", "/"));
                galleryImage.setImageBitmap(bitmap);
                galleryImage.setAdjustViewBounds(true);
                // toString gives the quoted JSON form, so the quotes are removed to get the bare
                // caption text.
                String captionText = image.get("captionText").toString().replace("\"", "");
                TextView tv = (TextView) item.findViewById(R.id.galleryText);
                tv.setText(captionText);
            }
            hsv.addView(galleryLayout);
        }
    }

    /**
     * Hands the full-screen activity the object's JSON text, its scale and the current issue id as
     * extras.
     */
    private void startFullScreenActivity() {
        Intent fullscreen = new Intent(this.getContext(), FullScreenGallery.class);
        fullscreen.putExtra("JSON_STRING", objectJson.toString());
        fullscreen.putExtra("OBJECT_SCALE", objectScale);
        fullscreen.putExtra("ISSUE_ID", IssuePDF.getInstance().getIssueId());
        getContext().startActivity(fullscreen);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isFullScreen && !hasTouched) {
            this.startFullScreenActivity();
            hasTouched = true;
        }
        return false;
    }
}
