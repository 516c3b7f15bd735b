/*
 * Shows a gallery's images full screen, one page each, in a ViewPager on black. onCreate parses
 * the "images" object from the JSON extra and resolves the issue's download folder once. The
 * inline adapter then inflates a page on demand for each position, looking up the entry keyed by
 * that position.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.FileHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A gallery object's images full screen, one a page with its caption, swiped through. Extras:
 * JSON_STRING (the gallery's JSON, "images" keyed "0", "1", ... with path and captionText) and
 * ISSUE_ID (the issue whose folder holds the images).
 */
public class FullScreenGallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every page reads from this one parsed object, so entries must have "path" and
        // "captionText" strings.
        final JsonObject images = JsonParser.parseString(getIntent().getStringExtra("JSON_STRING")).getAsJsonObject().getAsJsonObject("images");
        // A missing ISSUE_ID extra falls back to 0, and that id is used for the folder name.
        final String folder = FileHelper.getDownloadDirectory(String.valueOf(getIntent().getLongExtra("ISSUE_ID", 0)), false);

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is the number of entries, and instantiateItem looks up each one by
                // String.valueOf(position), so the keys must run "0" to count - 1 with no gaps.
                return images.entrySet().size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View item = LayoutInflater.from(FullScreenGallery.this).inflate(R.layout.gallery_item, container, false);
                JsonObject image = images.getAsJsonObject(String.valueOf(position));
                ((ImageView) item.findViewById(R.id.galleryImage)).setImageBitmap(BitmapFactory.decodeFile(folder + ("/" + image.get("path").getAsString()).replace("//", "/")));
                ((TextView) item.findViewById(R.id.galleryText)).setText(image.get("captionText").getAsString());
                // The page view is both added and returned as the item key, which is why
                // isViewFromObject compares by identity and destroyItem removes the key itself.
                // For the image path above, only the appended part has "//" collapsed: a path
                // "/img/a.jpg" becomes "/img/a.jpg", not "//img/a.jpg".
                container.addView(item);
                return item;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        setContentView(pager);
    }
}
