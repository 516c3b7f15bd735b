/*
 * Full-screen landscape camera screen that previews on a surface view and lays out capture and
 * camera-switch buttons described by JSON in the launching intent. On capture it stores a
 * thumbnail as a Base64 JPEG in a static field on RendererActivity, then closes. The surface
 * callbacks own the camera: it is opened when the surface is created, previewed when the surface
 * changes and released when it is destroyed. takePicture and switchCamera need an open camera. The
 * preview keeps a 1024×768 box, scaled to fit the screen.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback{
    // Surface variables 
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * True while the preview runs; surfaceChanged checks it before stopping the preview.
     */
    private boolean previewing = false;
    /**
     * Index of the open camera; switchCamera toggles it between 0 and 1.
     */
    private int currentCameraId = 0;
    /**
     * Factor from the 1024×768 design box to screen pixels; it is also passed to each button.
     */
    private float scale;
    private int screenWidth;
    private int screenHeight;
    
    public Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback(){
		@Override
		public void onShutter() {
		}
	};
	
	public Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	
	public Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback(){
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The thumbnail is 100 dp tall. On a density-2 screen that is 200 px, so a 4000×3000
			// photo becomes 266×200, keeping its aspect ratio.
			int height = (int) (100 * getBaseContext().getResources().getDisplayMetrics().density);
			double width = (double) (bitmap.getWidth() * height) / bitmap.getHeight();
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, height, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			// NO_WRAP keeps the string free of line breaks, which matters because CrossWalkObject
			// splices it into a JavaScript URL.
			RendererActivity.encodedBitmap = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	    	finish();
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		calculateViewDimensions();
        surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The surface is sized to the scaled design box rather than the whole screen.
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(screenWidth * scale), Math.round(screenHeight * scale)));
        setUpCustomButtons();
    }
	
	private void calculateViewDimensions(){
		//define boundaries for camera surface
		if (SupportUtilities.isLandscape(this)){
			this.screenWidth = 1024;
			this.screenHeight = 768;
		} 
		else {
			this.screenWidth = 768;
			this.screenHeight = 1024;
		}
		// Scale fits the width first and falls back to the height if the result would overflow. On
		// a 1280×720 screen, 1280/1024 = 1.25 gives a height of 960 px, which is too tall, so
		// scale becomes 720/768 = 0.9375.
		scale = (float)SupportUtilities.isScreenWidth(this) / (float)screenWidth;
		if ((this.screenHeight * scale) > SupportUtilities.isScreenHeight(this)){
			scale = (float)SupportUtilities.isScreenHeight(this) / (float)this.screenHeight;
		}
	}
    private void setUpCustomButtons(){
    	final String path = getIntent().getStringExtra("PATH");
		JsonParser parser = new JsonParser();
		// The JSON must be an array whose first element holds camera.landscape, an array of button
		// descriptions; any other shape throws here.
		JsonElement jsonElement = parser.parse(URIHelper.getInstance().decodeURIPath(getIntent().getStringExtra("OBJECTJSON")));
		int numberObjects = jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().size();
		for (int i = 0; i < jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().size(); i++) {
			JsonObject json = (JsonObject) jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().get(i);
			// Entries missing any of the seven required keys are skipped without notice.
			if (json.has("image") && json.has("bgColor") && json.has("x") && json.has("y") && json.has("width") && json.has("height") && json.has("action")){
				if (!json.get("action").getAsString().equals("toggleCamera") || Camera.getNumberOfCameras() > 1){
					//ensures if user only has one camera, the toggle buttonis not shown
					addButton(json, path);
				}
			}
		}
    }
    
    private void addButton(final JsonObject json, final String path){
		// Only these two actions produce a button, and each image path is resolved against the
		// PATH extra.
		if (json.get("action").getAsString().equals("toggleCamera") || json.get("action").getAsString().equals("takePicture")){
			CustomCameraButton button = new CustomCameraButton(this, path + "/" + json.get("image").getAsString(), json.get("bgColor").getAsString(), json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("width").getAsInt(), json.get("height").getAsInt(), json.get("action").getAsString(), scale);
			RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.cameraLayout);
			if (layout != null){
				layout.addView(button);
			}
		}
	}
    
    public void takePicture(){
    	// Clears any preview callback before capture; no raw callback is passed, and the JPEG
    	// callback finishes the activity.
    	camera.setPreviewCallback(null);
		camera.takePicture(myShutterCallback,
		null, myPictureCallback_JPG);
    }
    
    public void switchCamera(){
    	// With a single camera this does nothing; otherwise the open camera must be released
    	// before the other one can be opened.
    	if (Camera.getNumberOfCameras() > 1){    		
    		camera.stopPreview();
    		camera.release();
	    	camera = null;
	    	if (currentCameraId == 0){
	    		currentCameraId = 1;
	    	}
	    	else {
	    		currentCameraId = 0;
	    	}
	    	camera = android.hardware.Camera.open(currentCameraId);

	    	try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    

    /**
     * The preview is stopped before the holder is reattached and then restarted; if no camera is
     * open, nothing starts.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// If preview is currently, stop preview before making changes.
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
        
        // Try and set preview. 
        // If couldn't set preview then we stop there. 
        if (camera != null){
            try {
                  camera.setPreviewDisplay(surfaceHolder);
                  camera.startPreview();
                  previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Try to open camera when surface is created.
        camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set( "orientation", "landscape" );
        camera.setParameters(parameters);
    }


    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once we leave this screen close the camera.
        camera.stopPreview();
        camera.release();
        camera=null;
        previewing = false;
    }


}
