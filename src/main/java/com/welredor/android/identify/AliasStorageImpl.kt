package com.welredor.android.identify

import arrow.core.Option
import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Keeps one alias per tag. A new identity waits to be published; new properties of a published
 * identity wait to be sent; a cleared identity waits to be unlinked on the server. Writes run in
 * call order on one background thread, so callers may be on the main thread.
 */
internal class AliasStorageImpl(
    private val aliasDao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : AliasStorage {

    /**
     * Returns at once. A failure goes to the error reporter, not to the caller.
     */
    override fun associateIdentity(identity: Option<String>, tag: String, properties: Map<String, Any?>) {
        Completable.fromAction { store(identity.orNull(), tag, properties) }
            .subscribeOn(Schedulers.single())
            .subscribeBy(onError = { errorReporter.report("Error storing alias '$tag'", it) })
    }

    private fun store(identity: String?, tag: String, properties: Map<String, Any?>) {
        val current = aliasDao.alias(tag)
        // A new or changed identity starts unpublished with an empty welredorId, and is stale only
        // if it has properties to send.
        val alias = when {
            // Clearing a tag that has no identity writes nothing.
            identity == null && current?.identity == null -> return
            // A cleared alias drops its properties and waits to be unlinked.
            identity == null -> current!!.copy(identity = null, properties = emptyMap(), published = false, stale = false)
            // For the same identity, unchanged properties write nothing; changed properties are
            // marked stale to be sent.
            current?.identity == identity ->
                if (current.properties == properties) return else current.copy(properties = properties, stale = true)
            else -> AliasEntity(tag, identity, properties, welredorId = "", published = false, stale = properties.isNotEmpty())
        }
        // REPLACE overwrites the tag's existing row.
        aliasDao.insertAliases(alias)
        logger.v("Alias stored: $alias")
    }
}
