/*
 * Holds one action aimed at an object: either a URI to open or an action with transition settings.
 * Gson fills it from the JSON keys action, transition and uriString, and the other fields match
 * their names.
 */
package com.alrefen.imcreader.renderer.objects;

import com.google.gson.annotations.SerializedName;

public class EventAction{
	private int objectId;
	private int groupId;
	@SerializedName("action")
	private String actionType;
	@SerializedName("transition")
	private String transitionType;
	private Integer transitionDelay;
	private Float transitionDuration;
	@SerializedName("uriString")
	private String uriPath;
	
	public EventAction(int objectId, String uriPath){
		this.objectId = objectId;
		this.uriPath = uriPath;
	}
	
	public EventAction(int objectId, String action, String transitionType, int transitionDelay, Float transitionLength){
		this.objectId = objectId;
		this.actionType = action;
		this.transitionType = transitionType;
		this.transitionDelay = transitionDelay;
		this.transitionDuration = transitionLength;
	}
	
	public int getObjectId(){
		return objectId;
	}
	
	/**
	 * Only deserialisation sets groupId; both constructors leave it 0.
	 */
	public int getGroupId(){
		return groupId;
	}
	
	/**
	 * Never returns null: a missing action yields "".
	 */
	public String getActionType(){
		if (actionType != null){
			return actionType;
		}
		else {
			return "";
		}
	}
	
	public Float getTransitionDuration(){
		return transitionDuration;
	}
	
	/**
	 * Unboxing needs transitionDelay set; the URI constructor leaves it null, so the call then
	 * throws NullPointerException.
	 */
	public int getTransitionDelay(){
		return transitionDelay;
	}
	
	public String getTransitionType(){
		return transitionType;
	}
	
	public String getUriPath(){
		return uriPath;
	}
	
	public void setUriPath(String uriString){
		uriPath = uriString;
	}
}
