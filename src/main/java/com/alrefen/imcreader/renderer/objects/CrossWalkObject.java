/*
 * Hosts an HTML page from the downloaded issue folder in a WebView and exposes a JavaScript bridge
 * named Limpet to it. Setup resolves the JSON path under the issue's download directory, builds
 * the WebView on the UI thread only if the file exists, and shows it 1.5 seconds after loading,
 * passing any captured camera thumbnail into the page. Bridge methods let the page play or stop
 * sounds, open CameraActivity, read the screen size, show an alert, follow a URI and save a PNG
 * snapshot. Most of them move view work to the UI thread.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.BuildConfig;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CrossWalkObject extends InteractiveObject {
	private static final String TAG = "IMCR.CrossWalk";

	private String currentSource = "";
	private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Created on the UI thread in setUpStandardProperties; null until then.
	 */
	private WebView webView;
	/**
	 * Absolute .html path of the page; stays empty if the JSON lacks the path or either size.
	 */
	private String path = "";
	private boolean paused = false;
	private String rootDirectory;

	public CrossWalkObject(Context context) {
		super(context);
	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();
		
		if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull() && objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull() && objectJson.get("objectHeight") != null && !objectJson.get("objectHeight").isJsonNull()){
			// A path of "quiz/main.js" becomes the download directory plus "/quiz/main.html";
			// doubled slashes collapse, and every ".js" occurrence is replaced, not just a suffix.
			this.path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + objectJson.get("path").getAsString()).replace("//", "/").replace(".js", ".html");
			// Lets playSound resolve relative sound names against the page's folder.
			rootDirectory = new File(path).getParent();
			if (FileHelper.fileExists(path)){
				((Activity)getContext()).runOnUiThread(new Runnable() { 
					@Override 
					public void run() { 
						webView = new WebView(getContext());
						setupWebView(path);
						addView(new SoftReference<WebView>(webView).get());
					} 
				}); 
			}
		}
	}
	
	public void setupWebView(String indexPath){
		// This object and the WebView both take 90% of the JSON size times objectScale, so a width
		// of 400 at scale 1.5 gives 540 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(objectJson.get("objectWidth").getAsInt() * objectScale * 0.9f), Math.round(objectJson.get("objectHeight").getAsInt() * objectScale * 0.9f));
		setLayoutParams(params);
		((RendererActivity)getContext()).getViewPager().setPagingEnabled(true);
		webView.setLayoutParams(params);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Web content and its bridge can be inspected in debug builds only.
			webView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Scripts on file URLs may read other local files, but universal access to other
			// origins stays off.
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// The page calls these methods as Limpet.<method>; WebView runs them on a background
		// thread, not the UI thread.
		webView.addJavascriptInterface(new JavaScriptInterface(), "Limpet");
		webView.loadUrl("file://" + indexPath);
		//hide view on load 
		webView.setVisibility(View.INVISIBLE);
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
		    public boolean onConsoleMessage(ConsoleMessage cmsg) {
		        Log.d(TAG, "MyApplication" + cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId() );
		        return true;
		    }
		});
		
		//after a delay make the webview visible
		webView.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            if (webView != null){
					webView.setVisibility(View.VISIBLE);
					// A non-empty thumbnail that CameraActivity left in the static field is passed
					// as a quoted string to the page's pictureDataToScreen function.
					if (RendererActivity.encodedBitmap != null && !RendererActivity.encodedBitmap.equals("")){
						webView.loadUrl("javascript:pictureDataToScreen(\"" + RendererActivity.encodedBitmap + "\")");
					}
	            }
	        }
	    }, 1500);
	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void playSound(final String source) {
			// Calls from the main thread are ignored; bridge calls arrive on a background thread,
			// so they go through.
			if (Looper.myLooper() != Looper.getMainLooper()){
				String currentPath = "";
				if (!source.contains("file:///")){
					currentPath = rootDirectory;
				}
				//play the audio file using the sound manager
				SoundManager.getInstance().initialiseMediaPlayer(currentPath, source, false);
			}
		}

		@JavascriptInterface
		public void pauseSound() {
			//pauses currently playing media
			SoundManager.getInstance().stopPlaying();
		}

		@JavascriptInterface
		public void openCamera(final String cameraString) {
			if (Looper.myLooper() != Looper.getMainLooper()){
				((RendererActivity)getContext()).runOnUiThread(new Runnable() { 
					@Override 
					public void run() { 
						final Intent intent = new Intent(getContext(), CameraActivity.class);
						intent.putExtra("OBJECTJSON", URIHelper.getInstance().decodeURIPath(cameraString));
						// The camera screen resolves its button images against the page's folder,
						// formed by dropping "index.html" from the path.
						intent.putExtra("PATH", path.replace("index.html", ""));
						getContext().startActivity(intent);
					}
				});
			}
		}

		@JavascriptInterface
		public int getDeviceWidth(){
			return SupportUtilities.isScreenWidth(getContext());
		}

		@JavascriptInterface
		public int getDeviceHeight(){
			return SupportUtilities.isScreenHeight(getContext());
		}

		@JavascriptInterface
		public void alertWithMessage(final String message){
			if (Looper.myLooper() != Looper.getMainLooper()){
				// A dialog is built on the UI thread, not on the bridge's.
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle("Alert")
						.setMessage(message)
						.show();
					}
				});
			}
		}

		@JavascriptInterface
		public void parseUri(final String value){
			// URIs are ignored once RendererActivity.hasMovedPage is true.
			if (RendererActivity.hasMovedPage == false){
				// Pages move on the UI thread, not on the bridge's.
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						URIHelper.getInstance().processURIStream(value, ((RendererActivity)getContext()));
					}
				});
			}
		}
		@JavascriptInterface
		public void saveSnapshot(String data) {
			// Snapshots go to a public Snapshots folder and are named yyyyMMdd-HHmmss.png from the
			// current time, so two saves within the same second write the same file.
			String baseurl = Environment.getExternalStoragePublicDirectory("Snapshots")
					+ "/"
					+ new SimpleDateFormat("yyyyMMdd-HHmmss").format(System.currentTimeMillis())
					+ ".png";
			if (!Environment.getExternalStoragePublicDirectory("Snapshots").exists()) {
				try{
					Environment.getExternalStoragePublicDirectory("Snapshots").mkdir();
				}catch(SecurityException se){
					Log.v(TAG, "Can not create directory: " + Environment.getExternalStoragePublicDirectory("Snapshots"));
				}
			}
			try {
				if (data != null) {
					FileOutputStream fos = new FileOutputStream(baseurl);
					fos.write(
							android.util.Base64.decode(data.replace("data:image/png;base64,", ""), android.util.Base64.DEFAULT)
							);
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// The media scan runs in finally, so it is requested even when the write failed or
				// data was null.
				MediaScannerConnection.scanFile(getContext(),
						new String [] {baseurl},
						new String [] {"image/png"},
						null);
			}
		}
	}
	public void removeAllViews(){
		//intentionally leaves the child views attached
	}
}
