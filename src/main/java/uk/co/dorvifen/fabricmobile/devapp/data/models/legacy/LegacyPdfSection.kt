/*
 * Section keyed by issue and section id; its stack list starts empty and is ignored by equals.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

data class LegacyPdfSection(
    val issueId : Int,
    val sectionId : Int,
    val orientation: Int
) {

    val stacks: MutableList<LegacyPdfStack> = ArrayList()

}
