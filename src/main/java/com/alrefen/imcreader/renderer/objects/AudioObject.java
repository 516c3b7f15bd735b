/*
 * Reads optional artist and track strings from the object's JSON, then starts audio as the
 * autoplay and controls flags direct. With controls it hands itself to the activity's floating
 * player, and without them it plays inline, looping when the loop flag is set. Touches repeat that
 * choice without checking autoplay.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

public class AudioObject extends MediaObject {
	public String fileArtist;
	public String fileTrack;
	public int currentPosition = 0;

	public AudioObject(Context context) {
		super(context);
	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();
		
		if (objectJson.get("artist") != null && !objectJson.get("artist").isJsonNull()){
			this.fileArtist = objectJson.get("artist").getAsString();
		}
		if (objectJson.get("track") != null && !objectJson.get("track").isJsonNull()){
			this.fileTrack = objectJson.get("track").getAsString(); 
		}
		
		setupView();
	}
	
	public void setupView() {

		// Looper.prepare throws if the thread already has a looper, so it runs only when there is
		// none.
		if (Looper.myLooper() == null){
			Looper.myLooper();
			Looper.prepare();
		}
		if (autoPlay && showControls){
			//show floating player and start playing
			((RendererActivity)getContext()).startOverlayAudioPlayer(this);
		}
		else if (!showControls && autoPlay){
			playAudio();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (showControls){
			((RendererActivity)getContext()).startOverlayAudioPlayer(this);
		}
		else {
			this.playAudio();
		}
		// Returning false lets the touch still reach the child views.
		return false;
	}
	
	private void playAudio(){
		if (loop){
			((RendererActivity)getContext()).playInlineAudioWithLoop(path, isUrl);
		} else {
			((RendererActivity)getContext()).playInlineAudio(path, isUrl);
		}
	}
	
	public void removeAllViews(){
		((RendererActivity)getContext()).stopInlineAudio();
		super.removeAllViews();
	}
}
