package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * The kind of a superfeed object ("type": issue, section or article).
 */
enum class ContentObjectType {
    /**
     * These are stored by name as a content object's displayType, so renaming a value breaks rows
     * already saved.
     */
    ISSUE, SECTION, ARTICLE;

    companion object {
        /** The value named by an upper-cased feed string, or null for an unknown one. */
        fun fromString(value: String): ContentObjectType? = values().firstOrNull { it.name == value }
    }
}
