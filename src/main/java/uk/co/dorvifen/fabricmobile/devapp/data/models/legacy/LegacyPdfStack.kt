/*
 * Stack keyed by issue, section and stack id plus a side; its page list starts empty and is
 * ignored by equals.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

data class LegacyPdfStack(
    val issueId : Int,
    val sectionId : Int,
    val stackId : Int,
    val stackSide : StackSide
) {

    enum class StackSide {
        LEFT, RIGHT, UNKNOWN
    }

    val pages: MutableList<LegacyPdfPage> = ArrayList()

}
