/*
 * Holds one page as read from JSON and carries it between Android components as a Parcelable. Gson
 * fills the annotated fields from the keys named in @SerializedName. The getters and setters do no
 * checks, except that the custom interface identifier setter turns null into an empty string.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. Stack
 * rebuilds its list of pages through this class's CREATOR.
 */
package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.artifex.mupdfdemo.LinkInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Page data representation class
 */
public class Page implements Parcelable{
	/**
	 * These are the two values stored in pagingEnabled: 0 lets the viewer stop between pages, and
	 * 1 locks it to whole pages.
	 */
	public static final int PAGING_SMOOTH = 0;
	public static final int PAGING_PAGED  = 1;
    @SerializedName("pageId")
	private Long id;
    private String pageOrientation;
    private int pageOrder;
    @SerializedName("previewPath")
    private String previewPath;
    @SerializedName("thumbPath")
    private String thumbPath;
    @SerializedName("backgroundColor")
    private String backgroundColor;
    @SerializedName("backgroundSrc")
    private String backgroundPath;
    @SerializedName("backgroundType")
    private String backgroundType;
    @SerializedName("showCI")
    private String customInterfaceIdentifier;
    @SerializedName("objectPath")
    private String objectPath;
    @SerializedName("pagingEnabled")
    private int pagingEnabled;
    @SerializedName("width")
    private float width;
    @SerializedName("height")
    private float height;
    private int landscapePosition;
    private int portraitPosition;
    private List<LinkInfo> links;
    private boolean isInteractive;

    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

    public String getPageOrientation() {return pageOrientation;}

	public void setPageOrientation(String pageOrientation) {this.pageOrientation = pageOrientation;}

	public int getPageOrder() {
		return pageOrder;
	}

	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getBackgroundPath() {
		return backgroundPath;
	}

	public void setBackgroundPath(String backgroundPath) {
		this.backgroundPath = backgroundPath;
	}

	public String getBackgroundType() {
		return backgroundType;
	}

	public void setBackgroundType(String backgroundType) {
		this.backgroundType = backgroundType;
	}

    public String getCustomInterfaceIdentifier() {
        return customInterfaceIdentifier;
    }

    public void setCustomInterfaceIdentifier(String CI) {
        // A null argument is stored as an empty string, so after this setter runs the getter
        // returns "" rather than null. Gson writes the field directly by reflection and skips this
        // substitution, so a parsed page can still hold null here.
        if (CI != null) {
            this.customInterfaceIdentifier = CI;
        }
        else{
            this.customInterfaceIdentifier = "";
        }
    }

	public String getObjectPath() {
		return objectPath;
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	/**
	 * Returns the paging style the page should be displayed with. A value of
	 * 0 represents smooth scrolling, where the viewer is allowed to stop half
	 * way between pages. A value of 1 represents paged mode, where the value
	 * is locked to a single page.
	 * @return smooth scrolling <code>(0)</code> or paged <code>(1)</code>
	 */
	public int getPagingEnabled() {
		return pagingEnabled;
	}

	/**
	 * Sets the paging style that the page should be displayed with. A value of
	 * 0 sets smooth paging mode, where the viewer is allowed to stop half way
	 * between pages. A value of 1 sets paged mode, where the value is locked
	 * to a single page.
	 * @param paging	0=smooth scrolling, 1=paged
	 */
	public void setPagingEnabled(int paging) {
		this.pagingEnabled = paging;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getLandscapePosition() {
		return landscapePosition;
	}

	public void setLandscapePosition(int landscapePosition) {
		this.landscapePosition = landscapePosition;
	}

    public int getPortraitPosition() {
        return portraitPosition;
    }

	public void setPortraitPosition(int portraitPosition) {
		this.portraitPosition = portraitPosition;
	}

	/**
     * @return the links
     */
    public List<LinkInfo> getLinks() {
        return links;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(List<LinkInfo> links) {
        this.links = links;
    }


    public boolean isInteractive() {
        return this.isInteractive;
    }

    public void setIsInteractive(boolean interactive) {
        this.isInteractive = interactive;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeLong unboxes id, so id must be non-null before the page is parceled, or a
		// NullPointerException is thrown.
		dest.writeLong(this.id);
		dest.writeString(this.pageOrientation);
		dest.writeInt(this.pageOrder);
		dest.writeString(this.previewPath);
		dest.writeString(this.thumbPath);
		dest.writeString(this.backgroundColor);
		dest.writeString(this.backgroundPath);
		dest.writeString(this.backgroundType);
        dest.writeString(this.customInterfaceIdentifier);
		dest.writeString(this.objectPath);
		dest.writeInt(this.pagingEnabled);
		dest.writeFloat(this.width);
		dest.writeFloat(this.height);
        // The boolean is written as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        dest.writeByte((byte) (this.isInteractive ? 1 : 0));
        // Portrait is written before landscape, which is the reverse of the field order. The
        // constructor reads in this same order, so changing only one side would swap the two
        // positions.
        dest.writeInt(this.portraitPosition);
        dest.writeInt(this.landscapePosition);
		// Each LinkInfo is written by its own writeToParcel, and the constructor reads them back
		// with LinkInfo.CREATOR.
		dest.writeTypedList(this.links);
	}

	/**
	 * Parcelable requires this creator, and Stack also passes it to readTypedList to rebuild its
	 * pages.
	 */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel source) {
			return new Page(source);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	/**
	 * Every field stays at its Java default (null, zero or false) until setters or Gson fill it.
	 */
	public Page() {}

	/**
	 * Rebuilds a page from a Parcel written by writeToParcel. A Parcel holds no field names, so a
	 * read out of order would shift every later value into the wrong field.
	 */
	public Page(Parcel in) {
		this.id = in.readLong();
		this.pageOrientation = in.readString();
		this.pageOrder = in.readInt();
		this.previewPath = in.readString();
		this.thumbPath = in.readString();
		this.backgroundColor = in.readString();
		this.backgroundPath = in.readString();
		this.backgroundType = in.readString();
        this.customInterfaceIdentifier = in.readString();
		this.objectPath = in.readString();
		this.pagingEnabled = in.readInt();
		this.width = in.readFloat();
		this.height = in.readFloat();
        this.isInteractive = in.readByte() != 0;
        this.portraitPosition = in.readInt();
        this.landscapePosition = in.readInt();
		// readTypedList fills a list that is passed in, so a list must exist before the call.
		this.links = new ArrayList<LinkInfo>();
		in.readTypedList(this.links, LinkInfo.CREATOR);
	}
}
