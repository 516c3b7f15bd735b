/*
 * A page object that navigates when touched: a short tap either opens a URL or goes to a page
 * through the hosting RendererActivity, depending on the object's type. It reads stack order, page
 * order and URL after the shared properties and always enables interaction. dispatchTouchEvent
 * recognizes the tap itself, tracking the down point and dropping the gesture on a second pointer
 * or on movement past the tolerance. The view's context must be a RendererActivity for the cast on
 * release.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

import java.io.Serializable;

public class NavigationObject extends InteractiveObject  implements Serializable{

    private int stackOrder,pageOrder;
    private String url;
    private Point gestureStart;
    /**
     * Tolerance in pixels, compared with the Manhattan distance from the down point.
     */
    private int gestureDistanceTolerance = 50;

    public NavigationObject(Context c) {
        super(c);
    }

    public void setUpStandardProperties() {

        super.setUpStandardProperties();


        //stack order
        if (objectJson.get( "stackorder" ) != null && !objectJson.get("stackorder").isJsonNull()){
            stackOrder = objectJson.get("stackorder").getAsInt();
        }

        //page order
        if (objectJson.get( "pageorder" ) != null && !objectJson.get("pageorder").isJsonNull()){
            pageOrder = objectJson.get("pageorder").getAsInt();
        }

        //url
        if (objectJson.get("url") != null && !objectJson.get("url").isJsonNull()){
            url = objectJson.get("url").getAsString();
        }


        // Runs after the superclass has read userInteractionEnabled, so a JSON value of 0 has no
        // effect here.
        this.enableInteraction();
    }

    @Override
    public void removeAllViews() {

        this.removeObjects();
        this.destroyDrawingCache();
        this.removeAllViewsInLayout();


        super.removeAllViews();

    }

    @Override
    public  void removeObjects() {

        super.removeObjects();
        this.url = null;


    }


    //touch event handlers
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean handled = false;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                gestureStart = new Point(Math.round(event.getX()),Math.round(event.getY()));
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the tap for the rest of the gesture.
                gestureStart = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if(gestureStart != null && !eventIsClose(event)){
                    // Once moved past tolerance the tap stays cancelled, even if the finger
                    // returns near the start.
                    gestureStart = null;
                }
                break;

            case MotionEvent.ACTION_UP:

                if(eventIsClose(event)){ //gesture ends
                    // gestureStart is not cleared here; the next ACTION_DOWN replaces it.
                    handled = true; //consume the event

                    // objectType must have come from the JSON "type" field, since equals is called
                    // on it directly.
                    if(objectType.equals("hyperlink")){
                        ((RendererActivity)this.getContext()).goToLink(url);
                    }
                    if(objectType.equals("navigation")){
                        ((RendererActivity)this.getContext()).goToPage(stackOrder - 1);
                    }
                }

                break;

        }

        // A handled release is not passed to super, so children never see that ACTION_UP.
        return (handled) || (super.dispatchTouchEvent(event));
    }

    private boolean eventIsClose(MotionEvent event){

        boolean close = false;

        if ( gestureStart == null ){
            close = false;
        } else {

            // Manhattan distance, e.g. start (100,100) and now (130,115) gives 30+15=45, which
            // counts as close; (130,125) gives 55, which does not.
            if(
                    (
                            Math.abs(Math.round(event.getX()) - gestureStart.x) + Math.abs(Math.round(event.getY()) - gestureStart.y)
                    ) < gestureDistanceTolerance
                    ){
                close = true;
            }

        }

        return close;
    }

}
