/*
 * Holds one carousel entry (its kind, optional action, link and deep link, two file paths and a
 * timestamp), with string keys naming each field.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * Represents a carousel item
 */
data class CarouselItem(
  val carouselType: CarouselType,
  val action: String?,
  val link: String?,
  val filePath: String,
  val filePathMobile: String,
  val timestamp: Long,
  val adaptDeepLink: String?
) {
  enum class CarouselType {
    IMAGE, WEBPAGE
  }

  companion object {
    const val FIELD_CAROUSEL_TYPE = "carouselType"
    /**
     * The key for action is marketingAction, not the property's name.
     */
    const val FIELD_MARKETING_ACTION = "marketingAction"
    const val FIELD_LINK = "link"
    const val FIELD_FILE_PATH = "filePath"
    const val FIELD_FILE_PATH_MOBILE = "filePathMobile"
    const val FIELD_TIMESTAMP = "timestamp"
    const val FIELD_ADAPT_DEEP_LINK = "adaptDeepLink"
  }
}
