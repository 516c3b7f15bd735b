/*
 * Holds one legacy PDF page: its issue, section, stack and page ids and its orientation, plus
 * nullable sources, paths, size and portrait and landscape ids that are set after construction.
 * Only the constructor values count in equals, hashCode and copy.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

data class LegacyPdfPage(
    val issueId : Int,
    val sectionId : Int,
    val stackId: Int,
    val pageId : Int,
    val orientation: PageOrientation
) {

    var backgroundSource: String? = null
    var objectSource: String? = null
    var thumbPath: String? = null
    var previewPath: String? = null
    var width : Double? = null
    var height : Double? = null
    var portraitId : Int? = null
    var landscapeId : Int? = null


    enum class PageOrientation (val orientation : String) {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape"),
        UNKNOWN("unknown")
    }
}
