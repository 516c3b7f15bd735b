package uk.co.dorvifen.fabricmobile.devapp.data.enums

/**
 * Who may open a superfeed object ("access"."accessibleBy").
 */
enum class AccessLevel {
    /**
     * These names are stored in the database, so renaming a value breaks rows already saved.
     */
    ALL, PURCHASERS, SUBSCRIBERS;

    companion object {
        /** The value named by an upper-cased feed string, or null for an unknown one. */
        fun fromString(value: String): AccessLevel? = values().firstOrNull { it.name == value }
    }
}
