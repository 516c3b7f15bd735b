/*
 * Builds its whole screen in code inside onCreate. It parses the panorama JSON from the intent and
 * finds the image folder through the issue that IssuePDF currently holds. It fills a LinearLayout
 * inside a HorizontalScrollView and makes the scroll view the content. The first scroll waits
 * until after layout.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A panorama object full screen: its images (path/image_0.jpg ... image_<imageCount - 1>.jpg in
 * the open issue's folder) side by side at the screen's height, scrolled sideways, starting at
 * initialOffset. Extra: JSON_STRING, the panorama's JSON.
 */
public class FullScreenPanoramaObject extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsonObject json = JsonParser.parseString(getIntent().getStringExtra("JSON_STRING")).getAsJsonObject();
        // IssuePDF.getInstance() must already hold an issue here, and "path" is joined to the
        // download directory with a single "/".
        String folder = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false)
                + "/" + json.get("path").getAsString();

        final HorizontalScrollView scrollView = new HorizontalScrollView(this);
        LinearLayout strip = new LinearLayout(this);
        // imageCount is read again on every pass; zero or a negative count leaves the strip empty.
        for (int i = 0; i < json.get("imageCount").getAsInt(); i++) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // decodeFile returns null for a missing or unreadable file, which leaves that
            // ImageView blank rather than failing.
            image.setImageBitmap(BitmapFactory.decodeFile(folder + "/image_" + i + ".jpg"));
            // The MATCH_PARENT height together with adjustViewBounds makes each image's width
            // follow its own aspect ratio at the strip's height.
            strip.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        scrollView.addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(scrollView);

        final int offset = json.has("initialOffset") ? json.get("initialOffset").getAsInt() : 0;
        // Before layout the strip has no width, so scrollTo would clamp the offset to 0; posting
        // the scroll runs it after the first layout pass.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(offset, 0);
            }
        });
    }
}
