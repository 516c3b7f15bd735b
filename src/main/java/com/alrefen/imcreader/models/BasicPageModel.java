/*
 * Describes one page of an issue: its id, its page number inside the background source, whether
 * that background is a PDF, and the paths of its download package and background source. As a
 * Parcelable it carries the page id, source page, background type name, package path and source
 * path. downloadId and backgroundSourceFile are not written, so a page rebuilt from a parcel has
 * both null.
 */
package com.alrefen.imcreader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class BasicPageModel implements Parcelable {
    private int pageId;
    /**
     * Boxed so that a page with no download id assigned yields null rather than 0.
     */
    private Long downloadId;
    private int sourcePage;
    private BackgroundType backgroundType;
    private String downloadPackagePath;
    private File backgroundSourceFile;
    private String backgroundSourcePath;

    public enum BackgroundType {
        PDF,
        OTHER
    }

    public BasicPageModel(int pageId, int sourcePage, BackgroundType backgroundType, String backgroundSourcePath) {
        this.pageId = pageId;
        this.sourcePage = sourcePage;
        this.backgroundType = backgroundType;
        this.backgroundSourcePath = backgroundSourcePath;
    }

    /**
     * Reads in the same order writeToParcel writes. Any type name other than "PDF" becomes OTHER,
     * so a page written as OTHER reads back as OTHER.
     */
    protected BasicPageModel(Parcel in) {
        pageId = in.readInt();
        sourcePage = in.readInt();
        String bgType = in.readString();
        switch(bgType){
            case "PDF":
                setBackgroundType(BackgroundType.PDF);
                break;
            default:
                setBackgroundType(BackgroundType.OTHER);

                break;
        }
        setDownloadPackagePath(in.readString());
        setBackgroundSourcePath(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageId);
        dest.writeInt(sourcePage);
        // Writes the enum constant name, "PDF" or "OTHER", which the Parcel constructor compares
        // against.
        dest.writeString(backgroundType.toString());
        dest.writeString(downloadPackagePath);
        dest.writeString(backgroundSourcePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BasicPageModel> CREATOR = new Creator<BasicPageModel>() {
        @Override
        public BasicPageModel createFromParcel(Parcel in) {
            return new BasicPageModel(in);
        }

        @Override
        public BasicPageModel[] newArray(int size) {
            return new BasicPageModel[size];
        }
    };

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public int getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(int sourcePage) {
        this.sourcePage = sourcePage;
    }

    public File getBackgroundSourceFile() {
        return backgroundSourceFile;
    }

    public void setBackgroundSourceFile(File backgroundSourceFile) {
        this.backgroundSourceFile = backgroundSourceFile;
    }

    public String getBackgroundSourcePath() {
        return backgroundSourcePath;
    }

    public void setBackgroundSourcePath(String backgroundSourcePath) {
        this.backgroundSourcePath = backgroundSourcePath;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadPackagePath(String downloadPackagePath) {
        this.downloadPackagePath = downloadPackagePath;
    }

    public String getDownloadPackagePath() {
        return downloadPackagePath;
    }
}
