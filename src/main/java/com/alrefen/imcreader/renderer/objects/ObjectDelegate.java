package com.alrefen.imcreader.renderer.objects;

/**
 * Runs the event actions (show or hide an object or a group, open a URI) that a page's objects
 * send when tapped or loaded.
 */
public interface ObjectDelegate {
    /**
     * Called once for each action that an object sends.
     */
    void processEventAction(EventAction eventAction);
}
