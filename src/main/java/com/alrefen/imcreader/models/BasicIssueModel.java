/*
 * Holds one issue's title, ids, download type, URLs, page list and two JSON strings, and passes
 * them between Android components as a Parcelable. The Parcel constructor reads values in exactly
 * the order writeToParcel writes them, and pages travel through BasicPageModel.CREATOR. The
 * download bookkeeping fields (isDownloaded, downloadId, downloadIds, issueRootDirectoryPath) are
 * never written to the parcel, so they exist only in memory and are filled through setters after
 * construction.
 */
package com.alrefen.imcreader.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BasicIssueModel implements Parcelable {
    private static final String TAG = "Skel.BasIss";

    private String title;
    private String issueId;
    private String publicationId;
    private boolean isDownloaded;
    private IssueDownloadType downloadType;
    private String issueUrl;
    private String coverUrl;
    private long downloadId;
    /**
     * Null until the first addDownloadId call, so getDownloadIds returns null for an issue that
     * has never had an id added.
     */
    private List<Long> downloadIds;
    private String issueRootDirectoryPath;
    /**
     * Null until addPage or setPages is called; a null list written to a parcel also comes back
     * null, not empty.
     */
    private List<BasicPageModel> pages;

    private String issuesJsonRepresentation;
    private String manifestJson;

    public String getIssuesJsonRepresentation() {
        return issuesJsonRepresentation;
    }

    public void setIssuesJsonRepresentation(String issuesJsonRepresentation) {
        this.issuesJsonRepresentation = issuesJsonRepresentation;
    }

    public String getManifestJson() {
        return manifestJson;
    }

    public void setManifestJson(String manifestJson) {
        this.manifestJson = manifestJson;
    }

    public BasicIssueModel(String title, String issueId, String publicationId, IssueDownloadType downloadType, String issueUrl, String coverUrl) {
        this.title = title;
        this.issueId = issueId;
        this.publicationId = publicationId;
        this.downloadType = downloadType;
        this.issueUrl = issueUrl;
        this.coverUrl = coverUrl;
    }

    /**
     * Must read values in the same order writeToParcel writes them, or each field picks up its
     * neighbour's value.
     */
    public BasicIssueModel(Parcel in) {
        title = in.readString();
        issueId = in.readString();
        publicationId = in.readString();
        // The type arrives as the enum constant's name; a name matching none of the three cases
        // leaves downloadType null.
        String downloadType = in.readString();
        switch(downloadType){
            case "STREAMING":
                this.downloadType = BasicIssueModel.IssueDownloadType.STREAMING;
                break;
            case "SINGLE_DOWNLOAD":
                this.downloadType = BasicIssueModel.IssueDownloadType.SINGLE_DOWNLOAD;
                break;
            case "PRESSRUN":
                this.downloadType = BasicIssueModel.IssueDownloadType.PRESSRUN;
                break;
        }

        issueUrl = in.readString();
        coverUrl = in.readString();
        // Pages are rebuilt one by one through BasicPageModel.CREATOR, mirroring writeTypedList in
        // writeToParcel.
        pages = in.createTypedArrayList(BasicPageModel.CREATOR);
        issuesJsonRepresentation = in.readString();
        manifestJson = in.readString();

        Log.v(TAG, "BasicIssueModel created from parcel");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads back. Download state
        // and the root directory path are not written, so an unparceled copy has isDownloaded
        // false, downloadId 0 and the list and path null.
        dest.writeString(title);
        dest.writeString(issueId);
        dest.writeString(publicationId);
        // The enum does not override toString, so this writes the constant name, e.g. "PRESSRUN",
        // which the constructor's switch matches.
        dest.writeString(downloadType.toString());
        dest.writeString(issueUrl);
        dest.writeString(coverUrl);
        dest.writeTypedList(pages);
        dest.writeString(issuesJsonRepresentation);
        dest.writeString(manifestJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BasicIssueModel> CREATOR = new Creator<BasicIssueModel>() {
        @Override
        public BasicIssueModel createFromParcel(Parcel in) {
            return new BasicIssueModel(in);
        }

        @Override
        public BasicIssueModel[] newArray(int size) {
            return new BasicIssueModel[size];
        }
    };

    @Override
    public String toString(){
        // Only SINGLE_DOWNLOAD prints "DOWNLOAD"; PRESSRUN and a null type both print "STREAMING".
        return "Title: "+title+" Issue ID: "+issueId+" Type: "+(downloadType == IssueDownloadType.SINGLE_DOWNLOAD?"DOWNLOAD":"STREAMING");
    }
    
    /**
     * Creates the list on first use, so ids accumulate in call order and duplicates are kept.
     */
    public void addDownloadId(long id){
        if(downloadIds == null){
            downloadIds = new ArrayList<>();
        }
        
        downloadIds.add(id);
    }
    
    public List<Long> getDownloadIds(){
        return downloadIds;
    }

    public String getTitle() {
        return title;
    }

    public IssueDownloadType getDownloadType() {
        return downloadType;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public long getDownloadId() {
        return downloadId;
    }

    /**
     * A single id stored apart from downloadIds; setting it does not touch the list.
     */
    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getIssueRootDirectoryPath() {
        return issueRootDirectoryPath;
    }

    public void setIssueRootDirectoryPath(String issueRootDirectoryPath) {
        this.issueRootDirectoryPath = issueRootDirectoryPath;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.isDownloaded = downloaded;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public List<BasicPageModel> getPages() {
        return pages;
    }

    public void setPages(List<BasicPageModel> pages) {
        this.pages = pages;
    }

    /**
     * Creates the list lazily, so pages can be added one at a time without calling setPages first.
     */
    public void addPage(BasicPageModel pageModel){
        if(pages == null){
            pages = new ArrayList<>();
        }

        pages.add(pageModel);
    }

    public enum IssueDownloadType {
        STREAMING,
        SINGLE_DOWNLOAD,
        PRESSRUN
    }
}
