/*
 * Builds a rectangular gradient drawable whose fill, border and corner radius come from hex colour
 * strings and alpha values from 0 to 1.
 */
package com.alrefen.imcreader.renderer.objects;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class BackgroundDrawable extends GradientDrawable{
	
	public BackgroundDrawable() {
		setShape(GradientDrawable.RECTANGLE);
	}
	
	public void setBorder(int border, Float alpha, String colour){
		if (colour != null && border > 0 && alpha > 0){
			// Alpha is scaled to 0–255 and rounded: 0.5 becomes 127.5, which rounds to 128.
			alpha *= 255;
			int colours[] = returnRGBFromHex(colour);
			setStroke(border,Color.argb(Math.round(alpha), colours[0], colours[1], colours[2]));
		}
	}
	
	public void setCorners(Float radius){
		if (radius > 0f){
			setCornerRadius(radius);
		}
	}
	
	public void setBackground(Float alpha, String colour){
		if (colour != null && alpha > 0){
			alpha *= 255;
			int colours[] = returnRGBFromHex(colour);
			setColor(Color.argb(Math.round(alpha), colours[0], colours[1], colours[2]));
		}
	}

	/**
	 * Expects "#RRGGBB", optionally wrapped in quotes, which are stripped. For example, "#FF8000"
	 * gives {255, 128, 0}. A null string yields {0, 0, 0}, and a shorter string throws.
	 */
	public int[] returnRGBFromHex(String hexColour){
		int colours[] = new int[3];
		if (hexColour != null){
			colours[0] = Integer.valueOf(hexColour.replace("\"", "").toUpperCase().substring(1,3),16);
			colours[1] = Integer.valueOf(hexColour.replace("\"", "").toUpperCase().substring(3,5),16);
			colours[2] = Integer.valueOf(hexColour.replace("\"", "").toUpperCase().substring(5,7),16);
		}
		return colours;
		
	}
}
