/*
 * Pairs a last-checked time with a checksum, plus a constant naming each field.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class InterfaceFeed(val lastChecked : Long, val checksum : String) {
    companion object {
        const val FIELD_LAST_CHECKED = "lastChecked"
        const val FIELD_CHECKSUM = "checksum"
    }
}
