/*
 * Models one issue whose identity rests on id and publishDate alone, while download state, flags,
 * purchase data and legacy PDF details are mutable fields set after construction. Two nested enums
 * type the PDF format and the download lifecycle. Companion helpers turn case-insensitive strings
 * into those enums, and constants give a string name for each field.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.io.File

/**
 * Only the two constructor values take part in equals, hashCode, toString and copy, so two issues
 * with the same id and date compare equal whatever their status or flags.
 */
data class Issue(
        val id : String,
        val publishDate : Long
        )  {
    var issueDescription : String? = null
    /**
     * Null until set, although the string helper below never returns null: it maps a missing
     * string to REMOVED instead.
     */
    var downloadStatus : DownloadStatus? = null
    var special : Boolean = false
    var free : Boolean = false
    var hidden : Boolean = false
    var productSku : String? = null
    var owned = false

    var screenshotUrls : List<String>? = null
    var legacyManifestFile: File? = null
    var legacyIssueId: String? = null
    var lastOpenedPage: Int? = null
    /**
     * Defaults to NONE, which is also what any unrecognised format string maps to.
     */
    var legacyType: PdfFormat = PdfFormat.NONE
    var legacyUrl : String? = null
    var legacyRootDirectory: File? = null

    enum class PdfFormat {
        STREAMING, NON_STREAMING, PDF_ONLY, NONE
    }

    /**
     * Each constant's lowercased name maps back to it through getStatusFromString, with
     * NOT_DOWNLOADED reached only through the else branch.
     */
    enum class DownloadStatus {
        NOT_DOWNLOADED,
        PREPARING,
        QUEUED,
        DOWNLOADING,
        CANCELLING,
        CANCELLED,
        UNZIPPING,
        DOWNLOADED,
        UPDATE_NEEDED,
        FAILED,
        REMOVED,
        PREPARING_UPDATE,
        QUEUED_UPDATE,
        CANCELLING_UPDATE,
        DOWNLOADING_UPDATE,
        UNZIPPING_UPDATE,
        FAILED_UPDATE
    }

    companion object {
        const val FIELD_SCREENSHOT_URLS = "screenshotUrls"
        const val FIELD_LEGACY_URL = "legacyUrl"
        const val FIELD_DOWNLOAD_STATUS = "downloadStatus"
        const val FIELD_PUBLISH_DATE = "publishDate"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_SPECIAL = "special"
        const val FIELD_FREE = "free"
        const val FIELD_HIDDEN = "hidden"
        const val FIELD_OWNED = "owned"
        const val FIELD_PRODUCT_SKU = "productSku"
        const val FIELD_ID = "id"
        // Legacy fields
        const val FIELD_LEGACY_ROOT = "legacyRoot"
        const val FIELD_LEGACY_MANIFEST = "legacyManifest"
        const val FIELD_LEGACY_ID = "legacyIssueId"
        const val FIELD_LAST_OPENED_PAGE = "lastOpenedPage"
        const val FIELD_PDF_VERSION = "legacyType"

        /**
         * Matching ignores case, so "Non_Streaming" gives NON_STREAMING, and an empty or unknown
         * string gives NONE rather than failing.
         */
        fun getPdfFormatFromString(format : String) : PdfFormat {
            val type = format.toLowerCase()
            return when(type){
                "streaming" ->  PdfFormat.STREAMING
                "non_streaming" ->  PdfFormat.NON_STREAMING
                "pdf_only" ->  PdfFormat.PDF_ONLY
                else -> {
                    PdfFormat.NONE
                }
            }
        }
        /**
         * A null input yields REMOVED, not NOT_DOWNLOADED. For example, "Downloading" lowercases
         * to "downloading" and returns DOWNLOADING, while "paused" falls to NOT_DOWNLOADED.
         */
        fun getStatusFromString(format : String?) : Issue.DownloadStatus {
            if(format == null){
                return Issue.DownloadStatus.REMOVED
            }
            // There is no "not_downloaded" branch, so that string falls through to NOT_DOWNLOADED.
            val currStatus = format.toLowerCase()
            return when(currStatus){
                "preparing" -> Issue.DownloadStatus.PREPARING
                "queued" -> Issue.DownloadStatus.QUEUED
                "downloading" -> Issue.DownloadStatus.DOWNLOADING
                "cancelling" -> Issue.DownloadStatus.CANCELLING
                "cancelled" -> Issue.DownloadStatus.CANCELLED
                "unzipping" -> Issue.DownloadStatus.UNZIPPING
                "downloaded" -> Issue.DownloadStatus.DOWNLOADED
                "update_needed" -> Issue.DownloadStatus.UPDATE_NEEDED
                "failed" -> Issue.DownloadStatus.FAILED
                "removed" -> Issue.DownloadStatus.REMOVED
                "preparing_update" -> Issue.DownloadStatus.PREPARING_UPDATE
                "queued_update" -> Issue.DownloadStatus.QUEUED_UPDATE
                "cancelling_update" -> Issue.DownloadStatus.CANCELLING_UPDATE
                "downloading_update" -> Issue.DownloadStatus.DOWNLOADING_UPDATE
                "unzipping_update" -> Issue.DownloadStatus.UNZIPPING_UPDATE
                "failed_update" -> Issue.DownloadStatus.FAILED_UPDATE
                else -> Issue.DownloadStatus.NOT_DOWNLOADED
            }
        }
    }

}
