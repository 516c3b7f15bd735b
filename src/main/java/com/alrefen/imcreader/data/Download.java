package com.alrefen.imcreader.data;

public class Download {

    /**
     * Key strings for a file's timestamp, size and path entries; no code in this class reads them.
     */
    public static final String JSON_FILE_TIMESTAMP = "timestamp";
    public static final String JSON_FILE_FILESIZE = "filesize";
    public static final String JSON_FILE_FILEPATH = "filepath";

    /**
     * The size of the response from the server
     */
    private String downloadSize;

    /**
     * The timestamp of the response from the server
     */
    private Long urlTimestamp;

    /**
     * Request path to download attachment
     */
    private String urlPath;

    /**
     * Time file downloaded
     */
    private Long downloadedTimestamp;

    /**
     * Path final downloaded file is saved as
     */
    private String downloadedPath;

    /**
     * Boxed, so this stays null until setDownloadId is called; callers that unbox getDownloadId
     * must check for null first.
     */
    private Long downloadId;

    /**
     * True if should download file
     */
    private boolean toDownload;

    public boolean isToDownload() {
        return toDownload;
    }

    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }

    public String getDownloadSize() {
        return downloadSize;
    }

    /**
     * The size is kept as a String, so any numeric use needs parsing by the caller.
     */
    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }

    public Long getUrlTimestamp() {
        return urlTimestamp;
    }

    public void setUrlTimestamp(Long urlTimestamp) {
        this.urlTimestamp = urlTimestamp;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public Long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }

    public void setDownloadedTimestamp(Long downloadedTimestamp) {
        this.downloadedTimestamp = downloadedTimestamp;
    }

    public String getDownloadedPath() {
        return downloadedPath;
    }

    public void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }
}
