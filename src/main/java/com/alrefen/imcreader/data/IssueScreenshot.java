/*
 * Plain record linking a screenshot id to an issue id and a file id, with an int imageDelta.
 * Accessors copy values straight in and out, so the three Long ids stay null until set and
 * imageDelta starts at 0.
 */
package com.alrefen.imcreader.data;

public class IssueScreenshot
{
    /**
     * Key string for a screenshots entry; this class never reads it.
     */
    public static final String JSON_ISSUE_SCREENSHOTS = "issuescreenshots";
    
    private Long screenshotID;
    private Long issueID;
    private int imageDelta;
    private Long fileId;
    
    public Long getScreenshotID() {
        return screenshotID;
    }
    
    public void setScreenshotID(Long screenshotID) {
        this.screenshotID = screenshotID;
    }
    
    public Long getIssueID() {
        return issueID;
    }
    
    public void setIssueID(Long issueID) {
        this.issueID = issueID;
    }
    
    public int getImageDelta() {
        return imageDelta;
    }
    
    public void setImageDelta(int imageDelta) {
        this.imageDelta = imageDelta;
    }
    
    public Long getFileId() {
        return fileId;
    }
    
    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
