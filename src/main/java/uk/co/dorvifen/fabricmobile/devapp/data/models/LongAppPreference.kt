/*
 * Stores one named Long setting; constants give the keys for download progress and download total,
 * and the names of both fields.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class LongAppPreference(
        val key : String,
        val value : Long
) {
    companion object {
        const val PREF_LAST_DOWNLOAD_PROGRESS = "activeDownloadProgress"
        const val PREF_LAST_DOWNLOAD_TOTAL = "activeDownloadTotal"

        const val FIELD_KEY = "key"
        const val FIELD_VALUE = "value"
    }
}
