/*
 * A LinearLayout that stores border, corner and background settings through setters and turns them
 * into a BackgroundDrawable on its first global layout. The drawable is built only if border
 * alpha, background alpha or corner radius is positive, using the deprecated setter below Jelly
 * Bean. Setters must run before that first layout, since later values are never applied.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ObjectView extends LinearLayout {

    /**
     * The Float fields start at 0 so the comparisons in the listener have values to unbox before
     * any setter runs.
     */
    private Float cornerRadius = 0.0f;
    private Float borderWeight = 0.0f;
    private Float borderAlpha = 0.0f;
    private String borderColor;
    private String backgroundColor;
    private Float backgroundAlpha = 0.0f;
    private BackgroundDrawable backgroundDrawable;

    private Boolean backgroundSet = false;

    public ObjectView(Context c) {
        super(c);
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                if (!backgroundSet) {

                    // A positive border weight alone, with border alpha 0, produces no drawable.
                    if (borderAlpha > 0 || backgroundAlpha > 0 || cornerRadius > 0) {

                        backgroundDrawable = new BackgroundDrawable();
                        // intValue truncates the weight, e.g. 2.7 becomes 2.
                        backgroundDrawable.setBorder(borderWeight.intValue(), borderAlpha, borderColor);
                        backgroundDrawable.setCorners(cornerRadius);
                        backgroundDrawable.setBackground(backgroundAlpha, backgroundColor);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            setBackgroundDrawable(backgroundDrawable);
                        else
                            setBackground(backgroundDrawable);
                    }

                    // Marked done even when no drawable was built, so setter calls after the first
                    // layout change nothing visible.
                    backgroundSet = true;
                }

            }
        });
    }

    public void setCornerRadius(Float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWeight(Float borderWeight) {
        this.borderWeight = borderWeight;
    }

    public void setBorderAlpha(Float borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    public void setObjectBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundAlpha(Float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

}
