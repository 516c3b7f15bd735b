/*
 * Groups a list of pages under an id and a stack id, with a flag for a left page, and carries them
 * as a Parcelable. Each Page nests inside it through Page.CREATOR. Stacks sort by id, and each
 * stack takes its landscape and portrait positions from its first page.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack data representation class
 */
public class Stack implements Comparable<Stack>, Parcelable {
	/**
	 * 1 marks a left page and 0 a right page, which is the same encoding writeToParcel uses for
	 * leftPage.
	 */
	public static int LEFT_PAGE = 1;
	public static int RIGHT_PAGE = 0;
	private Long id;
	@SerializedName("stackid")
	private Long stackId;
	@SerializedName("leftPage")
	private boolean leftPage;
	@SerializedName("pages")
	private List<Page> pages;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isLeftPage() {
		return leftPage;
	}

	public void setLeftPage(boolean leftPage) {
		this.leftPage = leftPage;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public Long getStackId() {
		return stackId;
	}

	public void setStackId(Long stackId) {
		this.stackId = stackId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// writeLong unboxes both ids, so they must be non-null before parceling.
		dest.writeLong(this.id);
		dest.writeLong(this.stackId);
		dest.writeByte((byte) (this.leftPage ? 1 : 0));
		dest.writeTypedList(this.pages);
	}

	public static final Parcelable.Creator<Stack> CREATOR = new Parcelable.Creator<Stack>() {
		public Stack createFromParcel(Parcel source) {
			return new Stack(source);
		}

		public Stack[] newArray(int size) {
			return new Stack[size];
		}
	};

	public Stack() {}

	public Stack(Parcel in) {
		this.id = in.readLong();
		this.stackId = in.readLong();
		this.leftPage = in.readByte() != 0;
		this.pages = new ArrayList<Page>();
		in.readTypedList(this.pages, Page.CREATOR);
	}

	@Override
	public int compareTo(Stack another) {
		// Sorts stacks by ascending id; for example, ids 3 and 7 give a negative result. A null id
		// throws a NullPointerException.
		return this.getId().compareTo(another.getId());
	}

	public int landscapePosition() {
		// Returns the first page's position, for example 4 if that page holds 4, and 0 for an
		// empty list. pages must be non-null.
		if (pages.size() > 0) {
			return pages.get(0).getLandscapePosition();
		} else {
			return 0;
		}
	}

	public int portraitPosition() {
		if (pages.size() > 0) {
			return pages.get(0).getPortraitPosition();
		} else {
			return 0;
		}
	}
}
