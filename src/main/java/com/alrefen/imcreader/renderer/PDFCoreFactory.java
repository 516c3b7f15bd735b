package com.alrefen.imcreader.renderer;

import android.util.Log;

import java.io.IOException;

/**
 * Opens page files for IssuePDF. The engine name that callers give ("mupdf") is kept for them;
 * every file is opened with the one engine here, PDFCore over pdfbox-android.
 */
public class PDFCoreFactory {

    private static final String TAG = "IMCR.PDFCore";

    /** Returns null when the path is empty or the file cannot be opened. */
    public static PDFCore getPDFCore(String engine, String path) {
        // Callers must check for null: an empty path and a file that fails to open both end here.
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return new PDFCore(path);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open " + path, e);
            return null;
        }
    }
}
