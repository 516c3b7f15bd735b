/*
 * Holds an article's id, content type and content URL, plus string keys for its fields.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.ArticleContentType

data class Article(
  val id: String,
  val articleContentType: ArticleContentType,
  val contentUrl: String
) {
  companion object {
    const val FIELD_ID = "id"
    /**
     * The key for articleContentType is articleFormat, not the property's name.
     */
    const val FIELD_ARTICLE_FORMAT = "articleFormat"
    const val FIELD_CONTENT_URL = "contentUrl"
  }
}
