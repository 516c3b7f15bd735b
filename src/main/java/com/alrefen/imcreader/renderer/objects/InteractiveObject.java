/*
 * Turns a JSON description of one page object into a positioned, styled view that can hold child
 * objects and run tap and load actions. initWithPatch stores the patch and its scale, then reads
 * objectJson into position, alpha, visibility, background fields and action JSON, builds content
 * children at once, installs the click listener and sizes the view. setObjectJson must be called
 * before initWithPatch, because the property and layout steps read objectJson without a null
 * check. Children from a referenced JSON file are built at init but attached only later by
 * addObjects, which also posts the onLoad actions once. removeAllViews tears children down
 * recursively and drops every reference the object holds.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class InteractiveObject extends ObjectView implements ViewTreeObserver.OnGlobalLayoutListener, Serializable {

    /**
     * Degrees per radian (180/π): JSON rotation is in radians and setRotation takes degrees, e.g.
     * 1.5708 × 57.29578 ≈ 90.
     */
    private static float RADIAN_CONVERSION = 57.29578f;
    protected  boolean hasTouched = false;
    protected JsonObject objectJson;
    protected JsonObject onTapActionJson;
    protected JsonObject onLoadActionJson;
    protected ObjectDelegate objectDelegate;

    protected ArrayList<InteractiveObject> contentObjectList;
    /**
     * The soft lists mirror the strong lists, and teardown walks the soft ones; the strong lists
     * keep their referents alive, so get() stays non-null while they are filled.
     */
    protected ArrayList<SoftReference<InteractiveObject>> softContentList = new ArrayList<SoftReference<InteractiveObject>>();
    protected ArrayList<InteractiveObject> nestedObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softNestedList = new ArrayList<SoftReference<InteractiveObject>>();
    protected String uriPath;
    protected String objectType;
    protected PDFPatch patch;
    protected float objectScale;
    protected boolean isActivated = true;
    protected boolean onLoadCalled = false;
    protected boolean addedNestedObjects = false;
    protected boolean userInteractionEnabled =  true;

    protected float layoutWidth = 0;
    protected float layoutHeight = 0;

    protected String friendlyName = "";

    protected int objectId;
    protected int objectGroupId;

    public InteractiveObject(Context c) {
        super(c);
        this.context = c;
    }

    public void setObjectJson(JsonObject json){
        this.objectJson = json;
    }

    public JsonObject getOnTapActionJson(){
        return this.onTapActionJson;
    }

    public JsonObject getOnLoadActionJson(){
        return this.onLoadActionJson;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        this.isActivated = activated;
    }

    public Context context;

    public void initWithPatch(PDFPatch input) {

        if (input != null) {
            this.patch = input;
            this.objectScale = input.objectScale;

            // Looper.prepare throws if the thread already has a looper, so it runs only when
            // myLooper() is null.
            if (Looper.myLooper() == null) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
            }
        }

        // Properties run first because they set the fields and actions that the later steps use;
        // setLayout needs objectScale and patch from above.
        setUpStandardProperties();
        addHandlers();
        setLayout();

    }

    public void setUpStandardProperties() {


        // objectId also becomes the view id, which addObjects uses with findViewById to avoid
        // adding a nested view twice.
        if (objectJson.get("objectId") != null && !objectJson.get("objectId").isJsonNull()){
            objectId = objectJson.get("objectId").getAsInt();
            setId(objectId);
        }

        if (objectJson.get("objectGroupId") != null && !objectJson.get("objectGroupId").isJsonNull()){
            objectGroupId = objectJson.get("objectGroupId").getAsInt();
            setTag( objectGroupId );
        } else{
            // Without a group id the field is 0 but no tag is set.
            objectGroupId = 0;
        }

        if (objectJson.get("type") != null && !objectJson.get("type").isJsonNull()) {
            objectType = objectJson.get("type").getAsString();
        }

        if (objectJson.get("rotation") != null && !objectJson.get("rotation").isJsonNull()) {
           setRotation(objectJson.get("rotation").getAsFloat() * RADIAN_CONVERSION);
        }

        if (objectJson.get("alpha") != null && !objectJson.get("alpha").isJsonNull()){
            setAlpha(objectJson.get("alpha").getAsFloat());
        } else {
            // A missing alpha makes the view fully transparent, and isVisible then reports false,
            // so addObjects skips such a view as a nested child.
            setAlpha(0);
        }

        if (objectJson.get("objectLeft") != null && !objectJson.get("objectLeft").isJsonNull()) {
            if (patch != null) {
                // X is the patch's page offset plus the scaled offset, e.g. originalLeft 100,
                // objectLeft 20, scale 1.5 gives 130. Without a patch X is not set at all.
                setX(patch.originalLeft + objectJson.get("objectLeft").getAsFloat() * objectScale);
            }
        }

        if (objectJson.get("objectTop") != null && !objectJson.get("objectTop").isJsonNull()){
            // Y gets no page offset; with a null patch objectScale stays 0, so Y becomes 0.
            setY(objectJson.get("objectTop").getAsFloat() * objectScale);
        }

        if (objectJson.get("backgroundColor") != null && !objectJson.get("backgroundColor").isJsonNull()){
            setObjectBackgroundColor(objectJson.get("backgroundColor").getAsString());
        }

        if (objectJson.get("backgroundAlpha") != null && !objectJson.get("backgroundAlpha").isJsonNull()){
            setBackgroundAlpha(objectJson.get("backgroundAlpha").getAsFloat());
        }

        if (objectJson.get("borderColor") != null && !objectJson.get("borderColor").isJsonNull()){
            setBorderColor(objectJson.get("borderColor").toString());
        }

        if (objectJson.get("borderWeight") != null && !objectJson.get("borderWeight").isJsonNull()){
            setBorderWeight(objectJson.get("borderWeight").getAsFloat() * objectScale);
        }

        if (objectJson.get("borderAlpha") != null && !objectJson.get("borderAlpha").isJsonNull()){
            setBorderAlpha(objectJson.get("borderAlpha").getAsFloat());
        }

        if (objectJson.get("cornerRadius") != null && !objectJson.get("cornerRadius").isJsonNull()){
            setCornerRadius(objectJson.get("cornerRadius").getAsFloat() * objectScale);
        }

        if (objectJson.get("friendlyName") != null && !objectJson.get("friendlyName").isJsonNull()){
            friendlyName = objectJson.get("friendlyName").getAsString();
        }


        if (objectJson.get("userInteractionEnabled") != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
            // Any non-zero integer enables interaction; 0 disables it.
            boolean value = ( objectJson.get("userInteractionEnabled").getAsInt() == 0 )? false : true;
            if(value == true) {
                enableInteraction();
            }else{
                disableInteraction();
            }
        }

        if (objectJson.get("hidden") != null && !objectJson.get("hidden").isJsonNull()) {
            // INVISIBLE keeps the view's layout space; any non-zero value hides it.
            int value = ( objectJson.get("hidden").getAsInt() == 0 )? View.VISIBLE : View.INVISIBLE;
            setVisibility(value);
        }

        // An empty onTap object leaves onTapActionJson null; a value that is not an object makes
        // getAsJsonObject throw.
        if (objectJson.get("onTap") != null && !objectJson.get("onTap").isJsonNull() && objectJson.get("onTap").getAsJsonObject().entrySet().size() > 0 ) {
            this.onTapActionJson = objectJson.get("onTap").getAsJsonObject();
        }

        if (objectJson.get("onLoad") != null && !objectJson.get("onLoad").isJsonNull() && objectJson.get("onLoad").getAsJsonObject().entrySet().size() > 0 ) {
            this.onLoadActionJson = objectJson.get("onLoad").getAsJsonObject();
        }

        // createContentObjects calls clonePatch, so this path needs a non-null patch.
        if (objectJson.get("contents") != null && !objectJson.get("contents").isJsonNull() && objectJson.get("contents").getAsJsonObject().entrySet().size() > 0) {
            createContentObjects();
        }

        // The value is a file path relative to the issue's download directory; an empty string
        // skips nested objects.
        if (objectJson.get("objectJson") != null && !objectJson.get("objectJson").isJsonNull() && !objectJson.get("objectJson").getAsString().equals( "" )  ) {
            createNestedObjects();
        }

        if (objectJson.get("uriString") != null && !objectJson.get("uriString").isJsonNull()){
            uriPath = objectJson.get("uriString").getAsString();
        }
    }


    public  void createContentObjects() {

        // Content children are laid out inside this view, so the clone drops the page offset that
        // setUpStandardProperties adds to X.
        PDFPatch patchClone = patch.clonePatch();
        patchClone.originalLeft = 0;

        JsonHelper helper = new JsonHelper();
        this.contentObjectList = helper.getObjects(this.getContext(), objectJson.get("contents").getAsJsonObject(), patchClone);

        if (contentObjectList != null && contentObjectList.size() > 0) {

            for (InteractiveObject i : contentObjectList) {
                SoftReference<InteractiveObject> interactiveObjectRef = new SoftReference<InteractiveObject>(i);

                // Children get the delegate held at this moment; addClickDelegate called later on
                // this object does not reach them.
                interactiveObjectRef.get().addClickDelegate(objectDelegate);

                softContentList.add(interactiveObjectRef);

                this.addView(interactiveObjectRef.get());

            }
        }
    }


    public  void createNestedObjects() {

        // The view stays invisible until showObject or setVisibility changes it, including when
        // the early returns below are taken.
        this.setVisibility(View.INVISIBLE);


        IssuePDF pdf = IssuePDF.getInstance();

        if (pdf.getIssueId() != null ) {

            // build IMC directory
            String imcFilePath = FileHelper.getDownloadDirectory(
                    pdf.getIssueId()
                            .toString(), false);

            // Only the appended part has its double slashes collapsed, e.g. name "/a/b.json" gives
            // "//a/b.json" and then "/a/b.json".
            imcFilePath = imcFilePath + ("/" + objectJson.get("objectJson").getAsString()).replace("//", "/");

            // A path without "json" anywhere in it ends nested creation with nothing built.
            if (!imcFilePath.contains("json"))
                return;


            if (patch != null) {

                PDFPatch patchClone = patch.clonePatch();
                // Nested objects are added inside this view too, so like contents they get no
                // page offset.
                patchClone.left = 0;
                patchClone.originalLeft = 0;

                JsonHelper helper = new JsonHelper();
                nestedObjectList = helper.getObjects(this.getContext(), imcFilePath, patchClone);

                if (nestedObjectList != null && nestedObjectList.size() > 0) {

                    for (InteractiveObject i : nestedObjectList) {
                        SoftReference<InteractiveObject> interactiveObjectRef = new SoftReference<InteractiveObject>(i);

                        interactiveObjectRef.get().addClickDelegate(objectDelegate);

                        // Nested views are only recorded here; addObjects attaches them during a
                        // later layout pass.
                        softNestedList.add(interactiveObjectRef);


                    }
                }
            }
        }

    }


    /**
     * The click listener is always installed; it reads the tap action when a click happens, so an
     * action set later still takes effect. Taps reach it only while interaction is enabled.
     */
    private void addHandlers(){

        JsonObject actionJson = null;

        if( userInteractionEnabled == true ){
            actionJson = this.getOnTapActionJson();
        }

        //click handler
        this.setOnClickListener(new customOnClick());
        // setOnClickListener makes the view clickable; an object without interaction lets taps through.
        this.setClickable(userInteractionEnabled);
    }


    public class  customOnClick implements OnClickListener{

        @Override
        public void onClick(View v) {
            // The action is read at tap time, so an onTap set after addHandlers still applies.
            JsonObject actionJson = getOnTapActionJson();

            if (actionJson != null && actionJson.entrySet().size() > 0) {
                Gson gson = new Gson();
                for (Map.Entry<String, JsonElement> entry : actionJson.entrySet()) {

                    // Each entry of the tap JSON is decoded as a separate EventAction and
                    // processed in entry order.
                    EventAction action = gson.fromJson(entry.getValue(), EventAction.class);
                    if (action != null && objectDelegate != null) {
                        objectDelegate.processEventAction(action);
                        invalidate();
                    }

                    // The view comes to front for each entry, even when no delegate is set.
                    bringToFront();

                }
            }

        }

    }


    /**
     * Only stores the delegate; existing children keep their own.
     */
    public void addClickDelegate(ObjectDelegate delegate) {
        objectDelegate = delegate;
    }

    public void enableInteraction(){
        this.userInteractionEnabled = true;
        this.setClickable( true );
    }

    public void disableInteraction(){
        this.userInteractionEnabled = false;
        this.setClickable( false );
    }

    public void resetView() {

    }


    public void hideObject(){
        this.setVisibility(View.INVISIBLE);
    }

    public void showObject(){
        this.setVisibility(View.VISIBLE);
        // Forcing a global-layout pass makes registered layout listeners run now, such as
        // ObjectView's one-time background setup.
        this.getViewTreeObserver().dispatchOnGlobalLayout();
    }


    /**
     * Content children are torn down with removeAllViews, which on an InteractiveObject also calls
     * removeObjects, so teardown reaches every level.
     */
    public  void removeObjects() {
        if (nestedObjectList != null && nestedObjectList.size() > 0 ) {
            if( softNestedList != null && softNestedList.size() > 0 ){
                for (SoftReference<InteractiveObject> i : softNestedList) {

                    if( i.get() != null ) {
                        i.get().removeObjects();
                        i.get().removeAllViews();
                        this.removeView(i.get());
                    }
                }

                softNestedList.clear();

            }

            // The soft lists are iterated only when the matching strong list is non-empty, so
            // clearing here also keeps a repeat call a no-op.
            nestedObjectList.clear();

        }

        if (  contentObjectList != null && contentObjectList.size() > 0) {
            if( softContentList != null && softContentList.size() > 0 ) {
                for (SoftReference<InteractiveObject> i : softContentList) {
                    if( i.get() != null ) {
                        i.get().removeAllViews();
                        this.removeView(i.get());
                    }
                }

                softContentList.clear();
            }
            contentObjectList.clear();

        }

        // Afterwards objectJson and both soft lists are null, so the object cannot be initialized
        // again; repeat calls are harmless because of the null checks above.
        nullObjects();

    }

    private void nullObjects(){

        objectDelegate = null;

        objectJson = null;

        patch = null;

        onTapActionJson = null;
        onLoadActionJson = null;

        if( contentObjectList != null ){
            contentObjectList.clear();
            contentObjectList = null;
        }

        if( softContentList != null ){
            softContentList.clear();
            softContentList = null;
        }

        if( nestedObjectList != null ){
            nestedObjectList.clear();
            nestedObjectList = null;
        }

        if( softNestedList != null ){
            softNestedList.clear();
            softNestedList = null;
        }

    }

    public void setLayout() {

        // Both width and height must be present; reading them through getAsString accepts numbers
        // or numeric strings.
        if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && !objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {

            layoutWidth = Float.valueOf(objectJson.get("objectWidth").getAsString()) * objectScale;
            layoutHeight = Float.valueOf(objectJson.get("objectHeight").getAsString()) * objectScale;

            if (patch != null) {

                // Each side is clamped separately, so aspect ratio is not kept, e.g. width 800
                // with maxWidth 600 gives factor 0.75 and width 600.
                if (patch.maxWidth > 0 && layoutWidth > patch.maxWidth) {
                    float factor = patch.maxWidth / layoutWidth;
                    layoutWidth = layoutWidth * factor;
                }

                if (patch.maxHeight > 0 && layoutHeight > patch.maxHeight) {
                    float factor = patch.maxHeight / layoutHeight;
                    layoutHeight = layoutHeight * factor;
                }

                // Layout params are set only when a patch exists; without one the view keeps
                // whatever params its parent gives it.
                LayoutParams lp = new LayoutParams(Math.round(layoutWidth), Math.round(layoutHeight));


                setLayoutParams(lp);

            }
        }

        //bring to front
        this.bringToFront();

    }

    /**
     * Returns the JSON alpha when it is positive, else 1, e.g. alpha 0 gives 1.
     */
    public Float getVisibleAlpha(){

        if( objectJson.get("alpha") != null && objectJson.get("alpha").getAsFloat() > 0	){

            return( objectJson.get("alpha").getAsFloat() );

        } else {
            return( 1f );

        }

    }



    public boolean isVisible(){

        // GONE and INVISIBLE both count as not visible, as does alpha 0.
        if ( this.getAlpha() > 0 && this.getVisibility() == View.VISIBLE){
            return true;
        }else{
            return false;
        }

    }


    /**
     * Runs on each global layout. Nested views are added on the first pass only, when they are
     * visible and no view with the same id is already present.
     */
    @SuppressWarnings("deprecation")
    private void addObjects(){

        // if nested views have not been added - add them
        if( addedNestedObjects == false	){

            // The flag is set only when the soft list is non-empty, so an object without nested
            // views checks again on every layout pass.
            if( softNestedList != null && softNestedList.size() > 0 ){

                for( SoftReference<InteractiveObject> i : softNestedList ){

                    // findViewById searches this view and its descendants, so an id already
                    // present anywhere below is not added again.
                    if( i.get() != null && i.get().isVisible() && this.findViewById( i.get().objectId ) == null ) {
                        this.addView(i.get());

                        i.get().addClickDelegate(objectDelegate);

                    }

                }

                addedNestedObjects = true;
            }
        }

        if( onLoadCalled == false ){

            JsonObject actionJson = this.getOnLoadActionJson();

            if(  actionJson != null && actionJson.entrySet().size() > 0 ){

                Gson gson = new Gson();
                for (Map.Entry<String, JsonElement> entry : actionJson.entrySet()) {

                    final EventAction action = gson.fromJson(entry.getValue(), EventAction.class);
                    if ( action != null && objectDelegate != null) {
                        // Run after this layout pass: showing an object dispatches a layout itself.
                        post(new Runnable() {
                            public void run() {
                                // The delegate is checked again because removeObjects may have
                                // cleared it before the posted runnable runs.
                                if (objectDelegate != null) {
                                    objectDelegate.processEventAction( action );
                                }
                            }
                        });
                    }

                }
            }

            // Set even when there is no onLoad action, so load actions run at most once per
            // object.
            onLoadCalled = true;

        }

    }



    /**
     * Runs the nested-view and onLoad step whenever this object is called as a global-layout
     * listener.
     */
    public void onGlobalLayout() {
        addObjects();
    }



    @Override
    public void removeAllViews() {


        // removeObjects runs first, while the child references still exist; the layout-level
        // removal and the super call then detach anything left.
        this.removeObjects();
        this.destroyDrawingCache();
        this.removeAllViewsInLayout();

        super.removeAllViews();

    }



}
