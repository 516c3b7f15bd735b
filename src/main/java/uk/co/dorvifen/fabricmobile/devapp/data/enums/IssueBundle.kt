package uk.co.dorvifen.fabricmobile.devapp.data.enums

import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * The bundles of issues that the storefront's popups offer. alias is the bundle product's id in
 * the feed's inventory (the names that the marketing links use); title is its name in dialogs.
 */
enum class IssueBundle(val alias: String, val title: Int) {
    /**
     * title is a string resource id, so resolve it through a Context before showing it.
     */
    BACK_ISSUES("backissuebundle", R.string.issue_bundle_back_issues_title),
    SPECIALS("completeyourspecials", R.string.issue_bundle_specials_title)
}
