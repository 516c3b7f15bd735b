package com.artifex.mupdfdemo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the LinkInfo class of the MuPDF Android viewer, which is not served by any
 * package registry here. It holds one link on a page: its rectangle in page points from the top
 * left, and its target, another page of the document (0-based, -1 for none) or a URI. The reader
 * makes these from the PDF's link annotations (PDFCore) and from manifest pages.
 */
public class LinkInfo implements Parcelable {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int pageNumber;
    public final String uri;

    public LinkInfo(float left, float top, float right, float bottom, int pageNumber, String uri) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.pageNumber = pageNumber;
        this.uri = uri;
    }

    private LinkInfo(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeInt(pageNumber);
        dest.writeString(uri);
    }

    public static final Parcelable.Creator<LinkInfo> CREATOR = new Parcelable.Creator<LinkInfo>() {
        public LinkInfo createFromParcel(Parcel source) {
            return new LinkInfo(source);
        }

        public LinkInfo[] newArray(int size) {
            return new LinkInfo[size];
        }
    };
}
