/*
 * Holds one footer entry: an optional action, link and deep link, two file paths and a timestamp,
 * with a constant naming each property; the action's constant reads "marketingAction".
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class FooterItem (
    val action : String?,
    val link : String?,
    val filePath : String,
    val filePathMobile : String,
    val timestamp : Long,
    val adaptDeepLink : String?
) {
    companion object {
        const val FIELD_MARKETING_ACTION = "marketingAction"
        const val FIELD_LINK = "link"
        const val FIELD_FILE_PATH = "filePath"
        const val FIELD_FILE_PATH_MOBILE = "filePathMobile"
        const val FIELD_TIMESTAMP = "timestamp"
        const val FIELD_ADAPT_DEEP_LINK = "adaptDeepLink"
    }
}
