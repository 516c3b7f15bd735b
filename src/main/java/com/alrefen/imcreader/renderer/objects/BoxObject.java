/*
 * An interactive object that adds only InteractiveObject's click listener, attached after the
 * standard properties are set. Its removal methods delegate to the parent.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;

import java.io.Serializable;

public class BoxObject extends InteractiveObject implements Serializable {

	public BoxObject(Context context) {
		super(context);
	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();
		setOnClickListener(new InteractiveObject.customOnClick());
	}
	public void removeAllViews(){
		super.removeAllViews();
	}
	
	public void removeObjects(){
		super.removeObjects();
	}

}
