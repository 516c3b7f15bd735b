package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * The format of an article's content ("format").
 */
enum class ArticleContentType {
    /**
     * Kept in the articles table by name, a rename breaks reading back old rows.
     */
    HTML, PDF;

    companion object {
        /** The value named by an upper-cased feed string, or null for an unknown one. */
        fun fromString(value: String): ArticleContentType? = values().firstOrNull { it.name == value }
    }
}
