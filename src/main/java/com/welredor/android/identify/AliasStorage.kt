package com.welredor.android.identify

import arrow.core.Option

/**
 * Records alias changes locally; publishing them is done separately.
 */
internal interface AliasStorage {
    /** Links the provider's tag to an identity with its properties, or clears it (None). */
    fun associateIdentity(identity: Option<String>, tag: String, properties: Map<String, Any?> = emptyMap())
}
