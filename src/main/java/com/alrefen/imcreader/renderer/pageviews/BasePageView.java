/*
 * Builds one reader page from an inflated layout and manages the interactive objects drawn over
 * it. setPage supplies the page and position keys for every IssuePDF lookup. setupView then finds
 * the two overlay containers and sizes both to the page scaled to fit the screen.
 * showInteractiveLayer loads the page's objects from JSON into objectContainer once, and
 * hideInteractiveLayer removes them and resets the loaded flag so the next show reloads them.
 * Objects report taps through processEventAction, which fades single objects or tagged groups in
 * or out, or hands a URI to URIHelper.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.ClickDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Serves both as the click delegate of its objects and as the object delegate that receives their
 * event actions; a subclass can swap the layout by overriding getViewLayoutId.
 */
public class BasePageView implements ClickDelegate, ObjectDelegate {

    /**
     * Page and position are the two keys passed to every IssuePDF lookup in this class; until
     * setPage runs, both are 0.
     */
    public int page;
    public int position;
    protected View view;
    protected RelativeLayout interactiveContainer;
    protected RelativeLayout objectContainer;
    protected RendererActivity rendererActivity;

    protected boolean rotatePage = false;
    /**
     * Set by addObjects once it gets past the container check, even when the page has no objects,
     * and cleared only by removeObjects; it stops addObjects from adding the same objects twice.
     */
    protected boolean objectsLoaded = false;

    /**
     * The objects that addObjects put in objectContainer, for removeObjects to detach.
     */
    protected ArrayList<InteractiveObject> softObjectList = new ArrayList<InteractiveObject>();
    /**
     * The list JsonHelper returned for this page; removeObjects detaches objects only while this
     * list has entries.
     */
    protected ArrayList<InteractiveObject> nestedObjectList;

    /**
     * This class only cancels and releases this task.
     */
    protected AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;

    /**
     * Holds the constructor's page argument; the page field itself changes only through setPage.
     */
    protected int currentPage = 0;

    public BasePageView(Activity activity, LayoutInflater inflater, ViewGroup container, int page) {
        // Inflates without attaching to the container, so the caller decides where the view goes;
        // the layout id comes from getViewLayoutId, so a subclass override already applies here.
        view = inflater.inflate(getViewLayoutId(), container, false);
        view.setId(this.page);
        currentPage = page;
        // The hosting activity must be a RendererActivity, or this cast throws ClassCastException.
        rendererActivity = (RendererActivity) activity;
    }

    public View getView() {
        return view;
    }

    protected void setupView() {
        // setupView must run before addObjects or any show or hide method, since they all work
        // through objectContainer.
        interactiveContainer = (RelativeLayout) view.findViewById(R.id.interactiveContainer);
        objectContainer = (RelativeLayout) view.findViewById(R.id.objectContainer);

        setViewLayoutParameters();
    }

    protected void setViewLayoutParameters() {
        if (rendererActivity != null) {
            int width = SupportUtilities.isScreenWidth(rendererActivity);
            int height = SupportUtilities.isScreenHeight(rendererActivity);

            float patchWidth = IssuePDF.getInstance().getWidth(page, position);
            float patchHeight = IssuePDF.getInstance().getHeight(page, position);

            // Fits the page inside the screen with one scale for both axes. Example: a 1080×1920
            // screen and a 612×792 page give 1.765 and 2.424; the smaller, 1.765, makes 1080 ×
            // 1397.6, cast below to 1397.
            float widthScale = (float) width / patchWidth;
            float heightScale = (float) height / patchHeight;

            float commonScale = Math.min(widthScale, heightScale);

            patchWidth = patchWidth * commonScale;
            patchHeight = patchHeight * commonScale;

            // A zero page dimension becomes 0 or NaN after scaling, and a zero screen size gives
            // 0; both fail this test, leaving the layout sizes untouched.
            if (patchWidth > 0 && patchHeight > 0) {
                if (interactiveContainer != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) interactiveContainer.getLayoutParams();

                    if (layoutParams != null) {
                        layoutParams.width = (int) patchWidth;
                        layoutParams.height = (int) patchHeight;
                        interactiveContainer.setLayoutParams(layoutParams);
                    }
                }

                if (objectContainer != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();

                    if (layoutParams != null) {
                        layoutParams.width = (int) patchWidth;
                        layoutParams.height = (int) patchHeight;
                        objectContainer.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    public void cancelRunningTask() {
        if (loadObjectsTask != null) {
            // Only running or pending tasks are cancelled, with interruption allowed; a finished
            // task is just dropped, and the field is nulled in every case, so a second call does
            // nothing.
            if (loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING) {
                loadObjectsTask.cancel(true);
            }
            loadObjectsTask = null;
        }
    }

    public void removeObjects() {
        // Nothing is detached unless nestedObjectList has entries; objectsLoaded is cleared below
        // in every case, so the next addObjects call loads again.
        if (nestedObjectList != null && nestedObjectList.size() > 0) {
            if (softObjectList != null && softObjectList.size() > 0) {
                for (InteractiveObject object : softObjectList) {
                    if (object != null) {
                        if (objectContainer != null) {
                            objectContainer.removeView(object);
                        }
                        // Each object is detached first, then emptied, including its own nested
                        // objects.
                        object.removeObjects();
                        object.removeAllViews();
                        object.destroyDrawingCache();
                    }
                }
                softObjectList.clear();
            }
            nestedObjectList.clear();
        }
        objectsLoaded = false;
    }

    public void cleanUp() {
        if (objectContainer != null) {
            // removeObjects runs only while objectContainer is still set; afterwards all three
            // references are null, getView returns null and addObjects returns early.
            removeObjects();
            objectContainer.invalidate();
            objectContainer.destroyDrawingCache();
            objectContainer.removeAllViewsInLayout();
            objectContainer.removeAllViews();
            objectContainer = null;
        }

        if (interactiveContainer != null) {
            interactiveContainer.invalidate();
            interactiveContainer.destroyDrawingCache();
            interactiveContainer.removeAllViewsInLayout();
            interactiveContainer.removeAllViews();
            interactiveContainer = null;
        }

        if (view != null) {
            view.clearFocus();
            view.destroyDrawingCache();
            view = null;
        }
        // Requests a garbage collection after the references are dropped; the runtime may ignore
        // it.
        System.gc();
    }

    protected int getViewLayoutId() {
        return R.layout.single_page_fragment;
    }

    @Override
    public void processEventAction(EventAction eventAction) {
        // Action types not listed have no effect; a null action type throws NullPointerException,
        // as any switch on a null String does.
        switch (eventAction.getActionType()) {
            case "showObject":
                showObject(eventAction);
                break;
            case "hideObject":
                hideObject(eventAction);
                break;
            case "showGroup":
                showGroup(eventAction);
                break;
            case "hideGroup":
                hideGroup(eventAction);
                break;
            case "showObjectHideGroup":
                // The group is hidden first, so if the target object belongs to that group, the
                // show that follows leaves it visible.
                hideGroup(eventAction);
                showObject(eventAction);
                break;
            case "uriString":
                navigateAction(eventAction);
                break;
        }
    }

    public void addObjects(PDFPatch patch) {
        if (!objectsLoaded) {
            if (objectContainer == null) {
                // Returns before objectsLoaded is set, so a call made before setupView can be
                // repeated once the container exists.
                return;
            }

            objectsLoaded = true;

            // Objects load only for manifest issues whose page has objects; otherwise the flag
            // stays set and nothing is added.
            if (IssuePDF.getInstance().getIssue().isManifest() && IssuePDF.getInstance().hasObjects(page, position)) {
                patch.position = position;
                if (patch != null) {
                    if (objectContainer != null) {
                        // Example: a container laid out 1080 px wide over a page 612 units wide
                        // gives 1080 / 612 ≈ 1.765, times patch.scale; the container's current
                        // laid-out width is used.
                        patch.objectScale = ((float) objectContainer.getWidth() / (float) IssuePDF.getInstance().getWidth(page, position)) * patch.scale;
                    }
                }

                JsonHelper jsonHelper = new JsonHelper();
                nestedObjectList = jsonHelper.getObjects(rendererActivity, IssuePDF.getInstance().getObjectJsonPathForPage(page, position), patch);

                if (nestedObjectList != null) {
                    // Each non-null object gets this view as its click delegate, joins the
                    // container, and is recorded in softObjectList so removeObjects can detach it.
                    for (InteractiveObject object : nestedObjectList) {
                        if (object != null) {
                            object.addClickDelegate(this);
                            objectContainer.addView(object);
                            softObjectList.add(object);
                        }
                    }
                }
            }
        }
    }

    protected void showObject(EventAction eventAction) {
        // The view found by id must be an InteractiveObject or the cast throws; an unknown id
        // gives null and nothing happens. objectContainer must still be set.
        SoftReference<InteractiveObject> objectRef = new SoftReference<InteractiveObject>((InteractiveObject) objectContainer.findViewById(eventAction.getObjectId()));
        if (objectRef.get() != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, objectRef.get().getVisibleAlpha());
            // Durations are in seconds: 0.5 becomes a 500 ms fade from 0 up to the object's
            // visible alpha.
            alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
            objectRef.get().showObject();
            objectRef.get().startAnimation(alphaAnimation);
        }
    }

    protected void hideObject(EventAction eventAction) {
        SoftReference<InteractiveObject> objectRef = new SoftReference<InteractiveObject>((InteractiveObject) objectContainer.findViewById(eventAction.getObjectId()));
        // Only a visible object is faded out; the fade starts before hideObject marks it hidden.
        if (objectRef.get() != null && objectRef.get().isVisible()) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(objectRef.get().getVisibleAlpha(), 0);
            alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
            objectRef.get().startAnimation(alphaAnimation);
            objectRef.get().hideObject();
            for (int i = 0; i < objectRef.get().getChildCount(); i++) {
            }
        }
    }

    protected void showGroup(EventAction eventAction) {
        // Tagged views that are not InteractiveObject, or whose reference is cleared, are skipped;
        // members are shown whether or not they were already visible.
        ArrayList<SoftReference<View>> groupObjects = SupportUtilities.findViewsByTag(objectContainer, eventAction.getGroupId());
        for (SoftReference<View> view : groupObjects) {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, ((InteractiveObject) view.get()).getVisibleAlpha());
                alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
                ((InteractiveObject) view.get()).showObject();
                view.get().startAnimation(alphaAnimation);
            }
        }
    }

    protected void hideGroup(EventAction eventAction) {
        ArrayList<SoftReference<View>> groupObjects = SupportUtilities.findViewsByTag(objectContainer, eventAction.getGroupId());
        for (SoftReference<View> view : groupObjects) {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject) {
                // Unlike showGroup, members already hidden are skipped, so they get no fade.
                if (((InteractiveObject) view.get()).isVisible()) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(((InteractiveObject) view.get()).getVisibleAlpha(), 0);
                    alphaAnimation.setDuration((long) (eventAction.getTransitionDuration() * 1000));
                    ((InteractiveObject) view.get()).hideObject();
                    view.get().startAnimation(alphaAnimation);
                }
            }
        }
    }

    protected void navigateAction(EventAction eventAction) {
        URIHelper.getInstance().processURIStream(eventAction.getUriPath(), rendererActivity);
    }

    @Override
    public void showInteractiveLayer() {
        // While rotatePage is set, neither show nor hide touches the objects.
        if (!rotatePage) {
            // A fresh patch per show; addObjects fills in its position and objectScale.
            PDFPatch patch = new PDFPatch();
            addObjects(patch);
        }
    }

    @Override
    public void hideInteractiveLayer() {
        if (!rotatePage) {
            cancelRunningTask();
            removeObjects();
        }
    }

    public void setPage(int page, int scaledPosition) {
        this.page = page;
        this.position = scaledPosition;
    }
}
