package com.alrefen.imcreader.callbacks;

/**
 * Told on the UI thread when CreateManifestTask has filled the issue; pageCount is the number of
 * screens for the current orientation.
 */
public interface CreateManifestCallback {
    /**
     * pageCount counts screens, not pages: two stacks side by side make one screen.
     */
    void finishedCreatingManifest(int pageCount);
}
