/*
 * Shows a full-screen interface of interactive objects, laid out on a fixed 1024×768 or 768×1024
 * design that is scaled to fit the screen and centered. setupViewWithId clears any earlier load,
 * computes the scale, resizes the view, and starts a background task that reads the interface's
 * object JSON. Back on the UI thread the task adds each object as a child. Objects send event
 * actions to processEventAction, which fades single objects or tagged groups in or out or opens a
 * URI. cleanUp cancels a pending load and removes loaded objects.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CustomInterfaceView extends RelativeLayout implements ObjectDelegate {
    /**
     * Strong list of the objects from the last completed load; removeObjectsFromView detaches
     * anything only while this list has entries.
     */
    private ArrayList<InteractiveObject> nestedObjectList = new ArrayList<InteractiveObject>();
    /**
     * Soft references to the same objects, walked by removeObjectsFromView; they stay set while
     * nestedObjectList and the view hierarchy still hold the objects.
     */
    private ArrayList<SoftReference<InteractiveObject>> softObjectList = new ArrayList<SoftReference<InteractiveObject>>();

    private AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;

    /**
     * Design-to-screen factor, set with width and height by calculateViewDimensions and read by
     * adjustViewDimensions and addObjectsToView.
     */
    private float scale;
    private int width;
    private int height;
    private String interfaceId;

    public CustomInterfaceView(Context context) {
        super(context);
    }

    public CustomInterfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInterfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupViewWithId(String interfaceId) {
        // A null or empty id only clears the view. Otherwise cleanUp runs first, so an earlier
        // task cannot add objects after this load starts, and interfaceId is set before
        // addObjectsToView because the new task copies it when built.
        if (interfaceId != null && !interfaceId.isEmpty()) {
            cleanUp();
            this.interfaceId = interfaceId;
            calculateViewDimensions();
            adjustViewDimensions();
            addObjectsToView();
        } else {
            cleanUp();
        }
    }

    /**
     * Method for calculating width and height of the custom interface.
     */
    private void calculateViewDimensions() {
        if (SupportUtilities.isLandscape(getContext())) {
            width = 1024;
            height = 768;
        } else {
            width = 768;
            height = 1024;
        }

        float screenWidth = (float) SupportUtilities.isScreenWidth(getContext());
        // Fits width first, then falls back to height if the scaled height would overflow.
        // Example: a 1920×1080 landscape screen gives 1.875, scaled height 1440 > 1080, so scale
        // becomes 1080/768 = 1.40625; a 1080×1920 portrait screen keeps 1080/768 since 1440 fits.
        scale = screenWidth / (float) width;

        float scaledHeight = height * scale;

        if (scaledHeight > SupportUtilities.isScreenHeight(getContext())) {
            scale = (float) SupportUtilities.isScreenHeight(getContext()) / (float) height;
        }
    }

    /**
     * Method for adjusting interface width and height and centering it in the view.
     */
    private void adjustViewDimensions() {
        // Rounds to whole pixels, e.g. 1024 × 1.40625 = 1440 by 1080; these params replace any set
        // earlier, and the centering rule applies only inside a RelativeLayout parent.
        LayoutParams customInterfaceParams = new LayoutParams(Math.round(width * scale), Math.round(height * scale));
        customInterfaceParams.addRule(CENTER_IN_PARENT);
        this.setLayoutParams(customInterfaceParams);
    }

    /**
     * Cancel the running object loading task
     */
    public void cancelRunningTask() {
        if (loadObjectsTask != null) {
            // A finished task is just dropped; the field is nulled in every case.
            if (loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING) {
                loadObjectsTask.cancel(true);
            }
            loadObjectsTask = null;
        }
    }

    /**
     * Remove objects from custom interface view
     */
    public void removeObjectsFromView() {
        if (nestedObjectList != null && nestedObjectList.size() > 0) {
            if (softObjectList != null && softObjectList.size() > 0) {
                for (SoftReference<InteractiveObject> object : softObjectList) {
                    // Entries whose referent has been cleared are skipped.
                    if (object.get() != null) {
                        removeView(object.get());
                        object.get().removeObjects();
                        object.get().removeAllViews();
                        object.get().destroyDrawingCache();
                    }
                }
                softObjectList.clear();
            }
            nestedObjectList.clear();
        }
    }

    /**
     * Processing of custom interface objects events
     */
    @Override
    public void processEventAction(EventAction eventAction) {
        // Same mapping as the page views; unmatched types are ignored, and a null type throws
        // NullPointerException at the first equals.
        if (eventAction.getActionType().equals("showObject")) {
            showObject(eventAction);
        } else if (eventAction.getActionType().equals("hideObject")) {
            hideObject(eventAction);
        } else if (eventAction.getActionType().equals("showGroup")) {
            showGroup(eventAction);
        } else if (eventAction.getActionType().equals("hideGroup")) {
            hideGroup(eventAction);
        } else if (eventAction.getActionType().equals("showObjectHideGroup")) {
            // Hiding the group first lets the target object stay visible even if it belongs to
            // that group.
            hideGroup(eventAction);
            showObject(eventAction);
        } else if (eventAction.getActionType().equals("uriString")) {
            navigateAction(eventAction);
        }
    }

    /**
     * Start adding objects to the custom interface view
     */
    private void addObjectsToView() {
        PDFPatch patch = new PDFPatch();
        // Page and patch sizes are both the scaled interface size, and objectScale is the same
        // design-to-screen factor, so objects are placed against the view's own box.
        patch.pdfWidth = Math.round(width * scale);
        patch.pdfHeight = Math.round(height * scale);
        patch.patchWidth = Math.round(width * scale);
        patch.patchHeight = Math.round(height * scale);

        patch.objectScale = scale;

        // Runs on the shared thread pool rather than the default serial executor; the handle is
        // kept so cancelRunningTask can stop it.
        loadObjectsTask = new LoadObjectsTask(new SoftReference<CustomInterfaceView>(this), patch).executeOnExecutor(LoadObjectsTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Display an object with animation
     */
    private void showObject(EventAction eventAction) {
        // The found view must be an InteractiveObject or the cast throws; an unknown id does
        // nothing.
        SoftReference<InteractiveObject> objectRef = new SoftReference<InteractiveObject>((InteractiveObject) findViewById(eventAction.getObjectId()));
        if (objectRef.get() != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, objectRef.get().getVisibleAlpha());
            alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
            objectRef.get().showObject();
            objectRef.get().startAnimation(alphaAnimation);
        }
    }

    /**
     * Hide an object with animation
     */
    private void hideObject(EventAction eventAction) {
        SoftReference<InteractiveObject> objectRef = new SoftReference<InteractiveObject>((InteractiveObject) findViewById(eventAction.getObjectId()));
        if (objectRef.get() != null) {
            // Only a visible object fades out; the fade starts before hideObject marks it hidden.
            if (objectRef.get().isVisible()) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(objectRef.get().getVisibleAlpha(), 0);
                alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
                objectRef.get().startAnimation(alphaAnimation);
                objectRef.get().hideObject();
            }
        }
    }

    /**
     * Display group of objects with animation
     */
    private void showGroup(EventAction eventAction) {
        // Searches this view's own children; non-interactive or cleared entries are skipped, and
        // members are shown even if already visible.
        ArrayList<SoftReference<View>> groupObjects = SupportUtilities.findViewsByTag(this, eventAction.getGroupId());
        for (SoftReference<View> view : groupObjects) {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, ((InteractiveObject) view.get()).getVisibleAlpha());
                alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
                ((InteractiveObject) view.get()).showObject();
                view.get().startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Hide group of objects with animation
     */
    private void hideGroup(EventAction eventAction) {
        ArrayList<SoftReference<View>> groupObjects = SupportUtilities.findViewsByTag(this, eventAction.getGroupId());
        for (SoftReference<View> view : groupObjects) {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject) {
                // Members already hidden are skipped.
                if (((InteractiveObject) view.get()).isVisible()) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(((InteractiveObject) view.get()).getVisibleAlpha(), 0);
                    alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
                    ((InteractiveObject) view.get()).hideObject();
                    view.get().startAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Open url
     */
    private void navigateAction(EventAction eventAction) {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        URIHelper.getInstance().processURIStream(eventAction.getUriPath(), (Activity) getContext());
    }

    /**
     * Clean up resources
     */
    public void cleanUp() {
        // Cancelling before removal means a pending load cannot add objects afterwards, since a
        // cancelled AsyncTask never calls onPostExecute.
        cancelRunningTask();
        removeObjectsFromView();
    }

    /**
     * AsyncTask for loading objects from custom interface
     */
    private class LoadObjectsTask extends AsyncTask<Void, Void, ArrayList<InteractiveObject>> {
        /**
         * Soft reference to the outer view, handed to each loaded object as its click delegate.
         */
        private SoftReference<CustomInterfaceView> customInterface;
        private final String interfaceId = CustomInterfaceView.this.interfaceId;

        private PDFPatch patch;

        public LoadObjectsTask(SoftReference<CustomInterfaceView> customInterface, PDFPatch patch) {
            this.customInterface = customInterface;
            this.patch = patch;
        }

        @Override
        protected ArrayList<InteractiveObject> doInBackground(Void... params) {
            // Runs on a worker thread using the outer view's context; the result reaches
            // onPostExecute on the UI thread unless the task was cancelled.
            JsonHelper jsonHelper = new JsonHelper();

			// interfaceId is the task's own, taken when setupViewWithId started it.
			return jsonHelper.getObjects(getContext(), IssuePDF.getInstance().getObjectJsonPathForInterface(interfaceId), patch);
        }

        @Override
        protected void onPostExecute(ArrayList<InteractiveObject> objectList) {
            // Replaces the list rather than appending to it; setupViewWithId has already removed
            // the objects of an earlier load.
            nestedObjectList = objectList;
            // A null result adds nothing, and null entries in the list are skipped.
            if (nestedObjectList != null) {
                for (InteractiveObject object : nestedObjectList) {
                    if (object != null) {
                        SoftReference<InteractiveObject> objectRef = new SoftReference<InteractiveObject>(object);
                        softObjectList.add(objectRef);
                        // Each object is added as a child of the outer view and also kept in
                        // softObjectList for removal.
                        objectRef.get().addClickDelegate(customInterface.get());
                        addView(objectRef.get());
                    }
                }
            }
        }
    }
}
