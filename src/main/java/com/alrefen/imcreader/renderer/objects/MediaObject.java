package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.widget.TextView;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.lang.ref.SoftReference;

/**
 * An object that plays a media file: its source (path, a URL when isUrl, else a file in the
 * issue's folder), whether it loops, starts by itself (autoPlay) and shows the floating player
 * (showControls). The flags are JSON integers, nonzero meaning true.
 */
public class MediaObject extends InteractiveObject {
    public boolean loop;
    public boolean isUrl;
    public String path;
    protected boolean autoPlay;
    protected boolean showControls;

    public MediaObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        loop = flag("loop");
        isUrl = flag("isUrl");
        autoPlay = flag("autoPlay");
        showControls = flag("showControls");
        // If path is absent or JSON null, the field keeps its earlier value, which is null for a
        // new object.
        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            path = objectJson.get("path").getAsString();
            if (!isUrl) {
                // A slash is added and then any doubled slash is collapsed, so "a.mp3" and
                // "/a.mp3" both end as <dir>/a.mp3. The collapse only applies to the part that is
                // appended.
                path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + path).replace("//", "/");
            }
        }
    }

    /**
     * Absent, JSON null and 0 all read as false. A value that does not parse as an integer, such
     * as true, throws.
     */
    private boolean flag(String key) {
        return objectJson.get(key) != null && !objectJson.get(key).isJsonNull() && objectJson.get(key).getAsInt() != 0;
    }

    /** Shows an elapsed time in a text view, on the UI thread; nothing once the view is gone. */
    static class ChangeElapsedTime implements Runnable {
        private final String time;
        private final SoftReference<TextView> textView;

        ChangeElapsedTime(String time, SoftReference<TextView> textView) {
            this.time = time;
            this.textView = textView;
        }

        @Override
        public void run() {
            // The view may be gone by the time this runs. In that case the time is dropped.
            if (textView.get() != null) {
                textView.get().setText(time);
            }
        }
    }
}
