package com.alrefen.imcreader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An issue's identity is its issueId alone: equals and hashCode ignore every other field. Natural
 * ordering is by on-sale date instead, so two unequal issues can still compare as 0.
 */
public class Issue implements Comparable<Issue>, Parcelable
{
    // Possible values for orientation
    public static final int ISSUE_ORIENTATION_BOTH = 0;
    public static final int ISSUE_ORIENTATION_PORTRAIT = 1;
    public static final int ISSUE_ORIENTATION_LANDSCAPE = 2;

    public static final String SPLASH_IMAGE = "splash_image";

    // State row column names
    public static final String FIELD_NAME_ISSUE_ID = "issueid";
    public static final String FIELD_NAME_BILLING = "billingid";
    public static final String FIELD_NAME_ONSALE_DATE = "onsaledate";
    public static final String FIELD_NAME_PRICE_AMOUNT_MICRONS = "price_amount_micros";
    public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String FIELD_NAME_FREE = "free";
    public static final String FIELD_NAME_HIDE = "hidden";
    public static final String FIELD_FREE_TO_SUBSCRIBERS = "freetosubscribers";
    public static final String FIELD_NAME_BOUGHT = "issuebought";
    public static final String FIELD_NAME_IS_SPECIAL = "isspecialissue";
    public static final String FIELD_NAME_DOWNLOADING = "issuedownloading";
    public static final String FIELD_NAME_DOWNLOADED = "issuedownloaded";
    public static final String FIELD_NAME_DOWNLOAD_ID = "issuedownloadid";
    public static final String FIELD_LAST_MODIFIED = "lastmodified";

    public static final String FIELD_NAME_ISSUE_PACKAGE_ID = "issuePackageId";
    public static final String FIELD_NAME_ISSUE_COVER_ID = "issueCoverId";

    public static final String FIELD_NAME_ISSUE_LAST_PAGE_INDEX = "lastPageIndex";

    // Bundle keys
    public static final String BUNDLE_ISSUE_ID = "issueId";
    public static final String BUNDLE_DOWNLOAD_ID = "downloadId";
    public static final String BUNDLE_DOWNLOAD_FLAG = "downloadFlag";
    public static final String BUNDLE_ISSUE_ORIENTATION = "issueOrientation";
    public static final String IMAGE_CREATE_SUCCESS = "imageCreateSuccess";

    // JSON strings
    public static final String JSON_IS_FREE = "freeissue";
    public static final String JSON_ORIENTATION = "issueorientation";

    public static final String JSON_ANDROID_STREAMING_ISSUE = "hasstreamingissu";

    public static final String JSON_KINDLE_STREAMING_ISSUE = "hasstreamingissue";
    public static final String JSON_COVER_DOWNLOAD_PATH = "coverimage";
    public static final String JSON_ISSUE_ID = "issueid";
    public static final String JSON_BILLING_ID = "productid";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_HIDE_ISSUE = "hideissue";
    public static final String JSON_ON_SALE_DATE = "saledate";
    public static final String JSON_DOWNLOAD_PATH = "filedownload";
    public static final String JSON_FILE_PATH = "filepath";
    public static final String JSON_TITLE = "issuetitle";
    public static final String JSON_MODIFIED = "lastmodified";
    public static final String JSON_MIN_CLIENT_VERSION = "issueversion";
    public static final String JSON_BACKGROUND_COLOUR = "backgroundcolour";
    public static final String JSON_LOCAL_COVER = "localcoverpath";
    public static final String JSON_PINCH_ZOOM = "pinchzoom";
    public static final String JSON_STREAMING_PATH = "streamingurl";

    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
        public Issue createFromParcel(Parcel source) {
            return new Issue(source);
        }

        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    private Long issueId;

    /**
     * Billing ID of the issue
     */
    private String billingId;

    /**
     * Title of the Issue
     */
    private String title;

    /**
     * Description of the Issue
     */
    private String description;

    /**
     * On sale date of the issue
     */
    private Long onSaleDate;

    /**
     * price the issue is being sold at
     */
    private String issuePrice;

    /**
     * Boolean value of false if issue is for sale or true if it is free
     */
    private boolean freeIssue = true;

    /**
     * Boolean value of true if issue should be hidden or false if issue may be shown
     */
    private boolean hiddenIssue;

    /**
     * Boolean value of true if issue is free to all subscribers or false if not
     */
    private boolean freeToSubscribers;

    /**
     * True if streaming issue
     */
    private boolean streamingIssue;

    /**
     * ID of the issue cover
     */
    private Long issueCoverId;

    /**
     * ID of the issue package
     */
    private Long issuePackageId;

    /**
     * Value to say if pinch zoom is enabled
     */
    private boolean pinchzoom;

    /**
     * Minimum client version for the issue
     */
    private String minClientVersion;

    /**
     * The issue background colour
     */
    private String backgroundColour;

    /**
     * The orientation of the issue
     */
    private int orientation;

    /**
     * Boolean value of true if issue belongs to user or false if not
     */
    private boolean issueBought;

    /**
     * Boolean value of true if issue is processing or false if not
     */
    private boolean processing;

    /**
     * Boolean value of true if issue is finished processing or false if not
     */
    private boolean processed;

    /**
     * Boolean value of true if issue images have been created
     */
    private boolean createdImages;

    /**
     * Boolean value of true if issue images are currently being created
     */
    private boolean creatingImages;

    /**
     * Boolean value of true if issue is currently being downloaded (and is not finished)
     */
    private boolean downloading;

    /**
     * Boolean value of true if issue has finished downloading or false if not
     */
    private boolean downloaded;

    /**
     * The downloadId used to track the download
     */
    private Long downloadId;

    /**
     * Value of last download progress as percentage
     */
    public int lastDownloadProgress = 0;

    /**
     * True if scrolling is enabled
     */
    private boolean scrollingEnabled;

    /**
     * True if the scrubber is enabled
     */
    private boolean scrubberEnabled;

    /**
     * True if navigation is enabled
     */
    private boolean navigationEnabled;

    /**
     * The current sections for the issue.
     */
    private List<Section> sections;

    /**
     * Custom interfaces of the issue
     */
    private HashMap<String, String> customInterfaces;

    /**
     * Last known version of the issue file.
     */
    private Long fileVersion;

    /**
     * Value for download pause (true pause, false resume).
     */
    private boolean downloadPaused;

    /**
     * Simple object to read and use within the manifest file
     */
    private JsonObject manifestJson;

    /**
     * List of all stacks in the issue (stored in many sections)
     */
    private List<Stack> stackList;

    /**
     * The last page that was viewed
     */
    private int lastPageIndex = -1;

    /**
     * The root directory issue is stored in
     */
    private String rootDirectory;

    /**
     * Issue price in a numerical format (micro amount)
     */
    private String priceAmountMicros;

    /**
     * Currency code of the issue price
     */
    private String priceCurrencyCode;

    /**
     * Date issue was last modified
     */
    private long lastModified;

    /**
     * True if issue is special
     */
    private boolean isSpecialIssue;

    public Issue()
    {
    }

    /**
     * Rebuilds an issue from writeToParcel output. Each read must match the type and position of
     * the corresponding write, or every later field shifts and reads garbage.
     */
    public Issue(Parcel in)
    {
        // Note that order to read in should be the same as order in writeToParcel
        this.rootDirectory = in.readString();
        this.issueId = in.readLong();
        this.billingId = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.onSaleDate = in.readLong();
        this.issuePrice = in.readString();
        this.freeIssue = in.readByte() != 0;
        this.hiddenIssue = in.readByte() != 0;
        this.streamingIssue = in.readByte() != 0;
        this.pinchzoom = in.readByte() != 0;
        this.freeToSubscribers = in.readByte() != 0;
        this.minClientVersion = in.readString();
        this.backgroundColour = in.readString();
        this.orientation = in.readInt();
        this.issueBought = in.readByte() != 0;
        this.processed = in.readByte() != 0;
        this.lastModified = in.readLong();
        this.processing = in.readByte() != 0;
        this.createdImages = in.readByte() != 0;
        this.creatingImages = in.readByte() != 0;
        this.downloaded = in.readByte() != 0;
        this.downloading = in.readByte() != 0;
        this.downloadId = in.readLong();
        if (this.downloadId == -1) {
            this.downloadId = null;
        }
        this.downloadPaused = in.readByte() != 0;
        this.issuePackageId = in.readLong();
        if (this.issuePackageId == -1) {
            this.issuePackageId = null;
        }
        this.issueCoverId = in.readLong();
        if (this.issueCoverId == -1) {
            this.issueCoverId = null;
        }

        this.lastPageIndex = in.readInt();
        this.priceAmountMicros = in.readString();
        this.priceCurrencyCode = in.readString();
        this.isSpecialIssue = in.readByte() != 0;

        this.sections = new ArrayList<>();
        in.readTypedList(this.sections, Section.CREATOR);

        // The map is read with the default class loader. This is enough here because the keys and
        // values are plain strings.
        this.customInterfaces = in.readHashMap(null);
        this.fileVersion = in.readLong();
        if (this.fileVersion == -1) {
            this.fileVersion = null;
        }
        this.scrubberEnabled = in.readByte() != 0;
        this.scrollingEnabled = in.readByte() != 0;
        this.navigationEnabled = in.readByte() != 0;

        this.stackList = new ArrayList<>();
        in.readTypedList(this.stackList, Stack.CREATOR);
        // An empty list is stored as null. The next createStackList call then rebuilds it from the
        // sections instead of treating it as already filled.
        if (this.stackList.size() == 0) {
            this.stackList = null;
        }
    }

    /**
     * Hashes only issueId so that it agrees with equals. A null id hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((issueId == null) ? 0 : issueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Issue other = (Issue) obj;
        if (issueId == null) {
            if (other.issueId != null)
                return false;
        } else if (!issueId.equals(other.issueId))
            return false;
        return true;
    }

    /**
     * Both issues must have an on-sale date. A null date on this issue throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Issue issue) {
        return this.getOnSaleDate().compareTo(issue.getOnSaleDate());
    }

    public JsonObject getManifestJson() {
        return manifestJson;
    }

    public void setManifestJson(JsonObject manifestJson) {
        this.manifestJson = manifestJson;
    }

    /**
     * Flag to say if the issue is special
     */
    public boolean isSpecialIssue() {
        return isSpecialIssue;
    }

    public void setIsSpecialIssue(boolean specialIssue) {
        isSpecialIssue = specialIssue;
    }

    /**
     * If the issue should use manifest file for content
     */
    public boolean isManifest() {
        // True only when at least one section is present. A null list or an empty list both mean
        // no manifest content.
        return sections != null && sections.size() > 0;
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        this.navigationEnabled = navigationEnabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public boolean isScrubberEnabled() {
        return scrubberEnabled;
    }

    public void setScrubberEnabled(boolean scrubberEnabled) {
        this.scrubberEnabled = scrubberEnabled;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String id) {
        this.billingId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOnSaleDate() {
        return onSaleDate;
    }

    public void setOnSaleDate(Long onSaleDate) {
        this.onSaleDate = onSaleDate;
    }

    public String getIssuePrice() {
        return issuePrice;
    }

    public void setIssuePrice(String issuePrice) {
        this.issuePrice = issuePrice;
    }

    public boolean isFreeIssue() {
        return freeIssue;
    }

    public void setFreeIssue(boolean isFree) {
        this.freeIssue = isFree;
    }
    
    public boolean isHiddenIssue() {
        return hiddenIssue;
    }

    public void setHiddenIssue(boolean isHidden) {
        this.hiddenIssue = isHidden;
    }

    public void setFreeToSubscribers(boolean isFree) {
        this.freeToSubscribers = isFree;
    }

    public boolean isFreeToSubscribers() {
        return this.freeToSubscribers;
    }
    
    public boolean isStreamingIssue() {
        return streamingIssue;
    }

    public void setStreamingIssue(boolean isStreaming) {
        this.streamingIssue = isStreaming;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isPinchzoom() {
        return pinchzoom;
    }

    public void setPinchzoom(boolean pinchzoom) {
        this.pinchzoom = pinchzoom;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }
    
    public String getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }
    
    public boolean isIssueBought() {
        return issueBought;
    }

    public void setIssueBought(boolean bought) {
        this.issueBought = bought;
    }
    
    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean hasCreatedImages() {
        return createdImages;
    }

    public void setCreatedImages(boolean createdImages) {
        this.createdImages = createdImages;
    }

    public boolean isCreatingImages() {
        return creatingImages;
    }

    public void setCreatingImages(boolean creatingImages) {
        this.creatingImages = creatingImages;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
    
    public boolean getDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public HashMap<String, String> getCustomInterfaces() {
        return customInterfaces;
    }

    public void setCustomInterfaces(HashMap<String, String> customInterfaces) {
        this.customInterfaces = customInterfaces;
    }

    public void setFileVersion(Long fileVersion) {
        this.fileVersion = fileVersion;
    }

    public boolean isDownloadPaused() {
        return downloadPaused;
    }

    public void setDownloadPaused(boolean downloadPaused) {
        this.downloadPaused = downloadPaused;
    }

    public Long getIssuePackageId() {
        return issuePackageId;
    }

    public void setIssuePackageId(Long issuePackageId) {
        this.issuePackageId = issuePackageId;
    }

    public Long getIssueCoverId() {
        return issueCoverId;
    }

    public void setIssueCoverId(Long issueCoverId) {
        this.issueCoverId = issueCoverId;
    }

    public int getLastPageIndex() { return lastPageIndex; }

    public void setLastPageIndex(int lastPageIndex) { this.lastPageIndex = lastPageIndex; }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * Add each stack of each section into the stack list.
     */
    public void populateStackList(){
        // Sections may be null, so check before iterating
        if (sections != null) {
            // Appends to whatever is already in stackList and never clears it first. Calling it on
            // a filled list adds every stack a second time. Null sections and null stacks are
            // skipped.
            int sectionSize = sections.size();
            for (int sectionIndex = 0; sectionIndex < sectionSize; sectionIndex++){
                Section section = this.getSections().get(sectionIndex);
                if (section != null){
                    int stackSize = section.getStacks().size();
                    for (int stackIndex = 0; stackIndex < stackSize; stackIndex++){
                        Stack stack = section.getStacks().get(stackIndex);
                        if (stack != null){
                            addStackToList(stack);
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a stack list if it doesn't already exist (still check stack list after
     * call to check anyway).
     */
    private void createStackList(){
        if (stackList == null){
            // The list must be assigned before populateStackList runs. populateStackList calls
            // addStackToList, which calls back into this method, and a still-null list would
            // recurse without end.
            this.stackList = new ArrayList<>();
            populateStackList();
        }
    }

    /**
     * Append new stack to the end of the stack list
     * @param newStack The new stack to add to the end of the stack list
     */
    public void appendStackToList(Stack newStack){
        addStackToList(newStack);
    }

    /**
     * Add new stack to end of the stack list
     * @param newStack the new stack to add
     */
    public void addStackToList(Stack newStack){
        createStackList();
        this.stackList.add(newStack);
    }

    /**
     * Insert a new stack into the stack list at the specified position.
     * @param position The position to insert the new stack
     * @param newStack The new stack to insert into the stack list
     */
    public void insertStackIntoList(int position, Stack newStack){
        createStackList();
        if (stackList != null) {
            // A position equal to the size, or any out-of-range position, appends to the end
            // instead of throwing.
            if (position >= 0 && position < stackList.size()) {
                stackList.add(position, newStack);
            } else {
                stackList.add(newStack);
            }
        }
    }

    /**
     * Remove the stack from the stack list at the position specified
     * @param position The position to remove the stack from in the stack list
     */
    public void removeStackFromList(int position){
        createStackList();
        // An out-of-range position is ignored silently.
        if (stackList != null && position >= 0 && position < stackList.size()) {
            stackList.remove(position);
        }
    }

    /**
     * Clear whole stack list
     */
    public void clearStackList(){
        // Leaves an empty list rather than null. Later accessors therefore do not rebuild it from
        // the sections.
        if (stackList != null){
            stackList.clear();
        }
    }

    /**
     * Retrieve the stack at the given position in the stack list
     * @param position The position to retrieve
     * @return The required stack, otherwise null
     */
    public Stack getStackAtPosition(int position){
        createStackList();
        if (stackList == null || position < 0 || position >= stackList.size()) {
            return null;
        } else {
            return stackList.get(position);
        }
    }

    /**
     * Retrieve the number of items in the stack list
     * @return The number of stacks in the stack list
     */
    public int getStackListSize(){
        // Does not build the list first, so this returns 0 until some other call has filled it,
        // even when the sections hold stacks.
        return stackList != null ? stackList.size() : 0;
    }

    /**
     * Get the current stack based on the given landscape position
     * @param landscapePosition The landscape position to use
     * @return The required stack
     */
    public Stack getStackGivenLandscapePosition(int landscapePosition) {
        return getStackGivenLandscapePosition(landscapePosition, false);
    }
    
    /**
     * Get the current stack based on the given landscape position
     * @param landscapePosition The landscape position to use
     * @param isLeftPage True if the stack must be a left page
     * @return The required stack, otherwise null
     */
    public Stack getStackGivenLandscapePosition(int landscapePosition, boolean isLeftPage) {
        // Returns the first match in list order. When isLeftPage is false, any stack at that
        // position qualifies.
        createStackList();
        Stack stack;
        for (Iterator<Stack> iterator = stackList.iterator(); iterator.hasNext();){
            stack = iterator.next();
            if (stack.landscapePosition() == landscapePosition){
                if (!isLeftPage || stack.isLeftPage()) {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * Get the current stack based on the given portrait position
     * @param portraitPosition The portrait position to use
     * @return The required stack, otherwise null
     */
    public Stack getStackGivenPortraitPosition(int portraitPosition) {
        // Returns the first stack in list order whose portrait position matches, or null if none
        // does.
        createStackList();
        Stack stack;
        for (Iterator<Stack> iterator = stackList.iterator(); iterator.hasNext();){
            stack = iterator.next();
            if (stack.portraitPosition() == portraitPosition){
                return stack;
            }
        }
        return null;
    }

    /**
     * Get the last progress of the download
     * @return The download percentage as integer
     */
    public int getLastDownloadProgress() {
        return lastDownloadProgress;
    }

    /**
     * Set download progress value
     * @param downloadProgress The percentage of download completion
     */
    public void setLastDownloadProgress(int downloadProgress) {
        this.lastDownloadProgress = downloadProgress;
    }

    /**
     * Get time issue was last modified
     * @return The last modified timestamp
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Set last modified timestamp of issue
     * @param lastModified The last modified timestamp
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor. Add or move fields in both
     * places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Note that order to write out should be the same as order in the Parcel constructor
        dest.writeString(rootDirectory);
        dest.writeLong(issueId);
        dest.writeString(billingId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(onSaleDate);
        dest.writeString(issuePrice);
        dest.writeByte((byte) (freeIssue ? 1 : 0));
        dest.writeByte((byte) (hiddenIssue ? 1 : 0));
        dest.writeByte((byte) (streamingIssue ? 1 : 0));
        dest.writeByte((byte) (pinchzoom ? 1 : 0));
        dest.writeByte((byte) (freeToSubscribers ? 1 : 0));
        dest.writeString(minClientVersion);
        dest.writeString(backgroundColour);
        dest.writeInt(orientation);
        dest.writeByte((byte) (issueBought ? 1 : 0));
        dest.writeByte((byte) (processed ? 1 : 0));
        dest.writeLong(lastModified);
        dest.writeByte((byte) (processing ? 1 : 0));
        dest.writeByte((byte) (createdImages ? 1 : 0));
        dest.writeByte((byte) (creatingImages ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (downloading ? 1 : 0));
        // Null ids are written as -1, because writeLong cannot carry null.
        dest.writeLong(downloadId != null ? downloadId : -1);
        dest.writeByte((byte) (downloadPaused ? 1 : 0));
        dest.writeLong(issuePackageId != null ? issuePackageId : -1);
        dest.writeLong(issueCoverId != null ? issueCoverId : -1);
        dest.writeInt(lastPageIndex);
        // A null price is written as an empty string, so it is read back as "" rather than null.
        dest.writeString(priceAmountMicros != null ? priceAmountMicros : "");
        dest.writeString(priceCurrencyCode != null ? priceCurrencyCode : "");
        dest.writeByte((byte) (isSpecialIssue ? 1 : 0));
        dest.writeTypedList(sections);
        dest.writeMap(customInterfaces);
        dest.writeLong(fileVersion != null ? fileVersion : -1);
        dest.writeByte((byte) (scrubberEnabled ? 1 : 0));
        dest.writeByte((byte) (scrollingEnabled ? 1 : 0));
        dest.writeByte((byte) (navigationEnabled ? 1 : 0));
        // An empty or null list is read back as null by the Parcel constructor.
        dest.writeTypedList(stackList);
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
}
