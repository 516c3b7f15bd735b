package com.welredor.android

/**
 * An identity of the user under a tag of the app's choosing (e.g. "crm"), with its properties.
 */
data class Alias(
    val tag: String,
    val identity: String,
    val properties: Map<String, Any?> = emptyMap()
)
