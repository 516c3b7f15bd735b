package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Section data representation class: a run of stacks in the manifest that share one landscape
 * layout, one stack a screen (single) or two stacks side by side (spread).
 */
public class Section implements Parcelable {
	/**
	 * Stored as the manifest's "orientation" number: 0 shows one stack a screen, 1 two.
	 */
	public static final int ORIENTATION_SINGLE = 0;
	public static final int ORIENTATION_SPREAD = 1;

	@SerializedName("orientation")
	private int orientation;
	@SerializedName("stacks")
	private List<Stack> stacks;

	public Section() {}

	/**
	 * Reads in the order writeToParcel writes: orientation first, then the stacks.
	 */
	public Section(Parcel in) {
		this.orientation = in.readInt();
		this.stacks = new ArrayList<Stack>();
		in.readTypedList(this.stacks, Stack.CREATOR);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public List<Stack> getStacks() {
		return stacks;
	}

	public void setStacks(List<Stack> stacks) {
		this.stacks = stacks;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Keep this order in step with the Parcel constructor, or unparcelled sections get wrong
	 * values.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.orientation);
		dest.writeTypedList(this.stacks);
	}

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel source) {
			return new Section(source);
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};
}
