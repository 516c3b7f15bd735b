/*
 * Stores one app setting as a string key and a string value. The JSON_ constants name the keys
 * that the JSON request uses.
 */
package com.alrefen.imcreader.data;

/**
 * Preference representation class - container for a single
 * key/value setting of the app.
 */
public class Preference {
	
	// Key string constants for the JSON request
	public static final String JSON_TIMESTAMP_KEY = "timestamp";
	/**
	 * Each constant is the key string itself. The value stored under it in prefsValue is always a
	 * String, whatever it stands for.
	 */
	public static final String JSON_FILEPATH_KEY = "filepath";
	public static final String JSON_MORE_FROM_US_URL = "morefromus";
	public static final String JSON_INTERFACE_FEED_URL = "interfacefeed";
	public static final String JSON_SPLASH_SCREEN_IMAGE = "splashscreenimage";
	public static final String JSON_BANNER_COLOUR = "splashscreencolour";
	public static final String JSON_HIGH_RES_LOGO = "highreslogo";
	public static final String JSON_SMALL_LOGO = "tabbarimage";
	public static final String JSON_PRIMARY_COLOUR = "tabbuttoncolour";
	public static final String JSON_SECONDARY_COLOUR = "tabbuttonselectedcolour";
	public static final String JSON_LAST_MODIFIED = "lastmodified";
	public static final String JSON_SUBSCRIBE_PAGE_URL = "subscribepage";
    public static final String JSON_SHOPFRONT_BANNER = "issuespagebanner";



    /**
     * prefsId has a getter but no setter, so nothing in this class assigns it. It stays null for
     * an instance filled only through these setters.
     */
    private Long prefsId;
	private String prefsKey;
	private String prefsValue;


	public Long getPrefsId(){
		return this.prefsId;
	}

	public String getPrefsKey(){
		return this.prefsKey;
	}

	public void setPrefsKey(String key){
		this.prefsKey = key;
	}

	public String getPrefsValue(){
		return this.prefsValue;
	}

	public void setPrefsValue(String val){
		this.prefsValue = val;
	}



}
