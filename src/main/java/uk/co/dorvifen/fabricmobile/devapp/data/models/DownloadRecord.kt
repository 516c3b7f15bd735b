package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * One file to download for a content object. Records queued together share a batch, and
 * downloadId names the transfer that fetches the file.
 */
data class DownloadRecord(
    val id: String,
    val contentObjectId: String,
    val url: String,
    var downloadId: Long,
    val batch: Long,
    var status: DownloadRecordStatus
) {
    /**
     * Stored by name, QUEUED and DOWNLOADING count as remaining and DOWNLOADING as an active
     * download.
     */
    enum class DownloadRecordStatus {
        QUEUED, DOWNLOADING, DOWNLOADED, FAILED, CANCELLED
    }
}
