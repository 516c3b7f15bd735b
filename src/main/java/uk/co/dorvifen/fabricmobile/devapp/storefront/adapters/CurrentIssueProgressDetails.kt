/*
 * Holds an issue's download progress and total, and derives a percentage rounded down.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

class CurrentIssueProgressDetails(
    var issueId: String,
    var progress: Int,
    var total: Int
) {

    val progressPercentage: Int get() {
        return Math.floor(100.0 / total * progress).toInt()
    }
}
