package com.welredor.android.identify

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.errorreporting.ErrorReporter

/**
 * Base class for supplying an alias (identity) which the SDK associates with events.
 *
 * @param tag A tag identifying the alias provider, used when storing the alias and when reporting errors
 */
abstract class AliasProvider(internal val tag: String) {
    /**
     * Starts as Fetching. Only Set counts as an identity, and Unset differs from Fetching because
     * it clears the association in storage.
     */
    private var identity: Identity = Identity.Fetching
    private var aliasStorage: AliasStorage? = null
    private var errorReporter: ErrorReporter? = null

    internal fun getIdentity(): Option<String> =
        identity.let { if (it is Identity.Set) Some(it.identity) else None }

    internal fun register(aliasStorage: AliasStorage?, errorReporter: ErrorReporter?) {
        this.aliasStorage = aliasStorage
        this.errorReporter = errorReporter

        // Replays the current state to newly registered storage, so an alias set or cleared before
        // registration still reaches it.
        when (val i = identity) {
            is Identity.Set -> aliasStorage?.associateIdentity(Some(i.identity), tag, i.properties)
            Identity.Unset -> aliasStorage?.associateIdentity(None, tag)
            Identity.Fetching -> {
                // Nothing to associate until an identity is known
            }
        }
    }

    /**
     * Reports an error to the error reporter
     */
    protected fun reportError(throwable: Throwable) {
        // Includes the identity state, so a Set identity's value and properties appear in the
        // message.
        errorReporter?.report("Error in alias provider '$tag', identity: $identity", throwable)
    }

    /**
     * Clears the alias of this provider.
     */
    protected fun clearAlias() {
        // State changes before storage is touched, so a later register repeats the same
        // association.
        identity = Identity.Unset
        aliasStorage?.associateIdentity(None, tag)
    }

    /**
     * Sets the alias of this provider.
     * @param identity The alias for future events.
     * @param properties The properties of the identity
     */
    @JvmOverloads
    protected fun setAlias(identity: String, properties: Map<String, Any?> = emptyMap()) {
        this.identity = Identity.Set(identity, properties)
        aliasStorage?.associateIdentity(Some(identity), tag, properties)
    }

    internal fun hasIdentity(): Boolean = identity is Identity.Set

    sealed class Identity {
        object Fetching : Identity()
        object Unset : Identity()
        data class Set(val identity: String, val properties: Map<String, Any?> = emptyMap()) : Identity()
    }
}
