package com.alrefen.imcreader.renderer.objects;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A button of the camera overlay: its image (a file of the widget) on its background colour, at
 * x, y with width x height in the overlay's 1024 x 768 units times scale. A tap runs its action:
 * "takePicture" or "toggleCamera".
 */
public class CustomCameraButton extends ImageView implements View.OnClickListener {

    private final CameraActivity cameraActivity;
    private final String action;

    public CustomCameraButton(CameraActivity cameraActivity, String imagePath, String bgColor, int x, int y, int width, int height, String action, float scale) {
        super(cameraActivity);
        this.cameraActivity = cameraActivity;
        this.action = action;
        // Sizes are in overlay units: a width of 200 at scale 0.75 gives 150 pixels.
        setLayoutParams(new RelativeLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale)));
        setX(x * scale);
        setY(y * scale);
        // Color.parseColor throws IllegalArgumentException on a colour it cannot read.
        setBackgroundColor(Color.parseColor(bgColor));
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(BitmapFactory.decodeFile(imagePath));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other action leaves the tap without effect.
        if (action.equals("takePicture")) {
            cameraActivity.takePicture();
        } else if (action.equals("toggleCamera")) {
            cameraActivity.switchCamera();
        }
    }
}
