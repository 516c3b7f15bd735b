package com.welredor.android.identify

import arrow.core.Some
import com.welredor.android.Alias

/**
 * The aliases that the app sets itself (Builder.customAlias, Welredor.setIdentity(List)).
 */
internal class CustomAliasProvider(private val aliasStorage: AliasStorage) {
    /**
     * Each alias is stored on its own. Here an identity is always set, never cleared.
     */
    fun setAliases(aliases: List<Alias>) {
        aliases.forEach { aliasStorage.associateIdentity(Some(it.identity), it.tag, it.properties) }
    }
}
