/*
 * Draws its children shifted by a stored offset and lets a one-finger drag move them vertically.
 * The touch listener turns consecutive move events into deltas, setMovingPosition clamps them into
 * mPositionY, and dispatchDraw applies the offset. The horizontal offset changes only through
 * setPosition.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PannableRelativeLayout extends RelativeLayout {

    public static final String TAG = "IMCR.PanRelLay";
    private float mPositionX = 0;
    private float mPositionY = 0;

    //Last touch coordinates, used to compute the move distance
    private float mPreviousX;
    private float mPreviousY;

    public PannableRelativeLayout(Context context) {
        super(context);
        setOnTouchListener(mTouchListener);
    }

    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            float eX = event.getX();
            float eY = event.getY();
            // A down event only arms CLICK; the first move turns it into DRAG, and moves keep
            // dragging until the up event or the second pointer lifts.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mode = CLICK;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == CLICK || mode == DRAG) {
                        float distanceX = eX - mPreviousX;
                        float distanceY = eY - mPreviousY;
                        setMovingPosition(distanceX, distanceY);
                        invalidate();

                        mode = DRAG;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_2_UP:
                    mode = NONE;
                    break;
            }
            // Stored after every event, including the down, so the first move measures from where
            // the finger landed.
            mPreviousX = eX;
            mPreviousY = eY;

            return true;
        }
    };

    public void setPosition(float x, float y) {
        mPositionX = x;
        mPositionY = y;
    }

    public void setMovingPosition(float distanceX, float distanceY) {
        Log.e(TAG, mPositionX + "XPOS");
        Log.e(TAG, mPositionY + "YPOS");


        // Dragging up continues while the bottom edge (offset plus measured height) is below the
        // top; for example, height 800 at offset -790 still moves.
        if (distanceY < 0 && mPositionY + getMeasuredHeight() > 0) {
            mPositionY += distanceY;
        }


        // Dragging down applies only while the offset is negative, and it clamps at zero; for
        // example, -30 plus 50 gives 20, which is reset to 0.
        if (distanceY > 0 && mPositionY < 0 && (mPositionY += distanceY) > 0) {
            mPositionY = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restore keep the shift from affecting anything drawn after the children.
        canvas.save();
        canvas.translate(0, 0);

        canvas.translate(mPositionX, mPositionY);


        super.dispatchDraw(canvas);
        canvas.restore();
    }

    final int NONE = 0;
    final int DRAG = 1;
    final int CLICK = 3;

    int mode = NONE;


    private float mNewDist;
    private float mOldDist;

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
