package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.widget.TextView;

import java.lang.ref.SoftReference;

/**
 * An object that plays a media file: its source (path, a URL when isUrl), whether it loops, starts
 * by itself (autoPlay) and shows the floating player (showControls).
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
            if (textView.get() != null) {
                textView.get().setText(time);
            }
        }
    }
}
