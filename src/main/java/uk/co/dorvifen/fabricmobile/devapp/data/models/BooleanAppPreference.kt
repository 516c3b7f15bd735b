package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * Little proxy class to store boolean values
 */
data class BooleanAppPreference(
  val key: String,
  val value: Boolean
) {
  companion object {
    const val FIELD_KEY = "key"
    const val FIELD_VALUE = "value"

    /**
     * Preference keys are stored strings; changing a value loses any flag already saved under the
     * old key.
     */
    const val PREF_HAS_SHOWN_DEFERRED_DEEP_LINK_OFFER = "hasShownDeferredDeepLinkOffer"
    const val PREF_DISMISSED_DOWNLOADED_ISSUES_INSTRUCTIONS = "hasDismissedDownloadedIssuesInstructions"
    /**
     * Flag set to true if the user has been notified that the connection was lost
     */
    const val PREF_LOST_CONNECTION_USER_NOTIFIED = "lostConnectionButUserHasBeenNotified"
    /**
     * Key that tracks the last noted subscription status
     */
    const val PREF_LAST_SUBSCRIPTION_STATUS = "lastSubscriptionStatus"

    /**
     * Keys are separate from FIELD_KEY and FIELD_VALUE, which name the columns holding each pair.
     */
    const val PREF_NOTIFIED_ABOUT_CLEARTEXT_BUG = "notifiedOfCleartextBug"
  }
}
