package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * Who sees a superfeed object in the storefront ("access"."visibleTo").
 */
enum class VisibilityLevel {
    ALL, SUBSCRIBERS, NONE;

    /**
     * fromString is case-sensitive: "all" gives null and only "ALL" matches.
     */
    companion object {
        /** The value named by an upper-cased feed string, or null for an unknown one. */
        fun fromString(value: String): VisibilityLevel? = values().firstOrNull { it.name == value }
    }
}
