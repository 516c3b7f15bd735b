package com.welredor.android.identify

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetAliasBody
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Links each new alias to the user on the server, which answers with the profile (welredorId)
 * that the alias belongs to; unlinks each cleared alias. One alias at a time, in order.
 */
internal class AliasPublisher(
    private val identifyApi: IdentifyApi,
    aliasProviders: List<AliasProvider>,
    private val userIdProvider: UserIdProvider,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val aliasDao: AliasDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * Each list of unpublished aliases is handled in full before the next one. Empty lists are
     * skipped, and the user id is read once per list.
     */
    internal fun publish(): Completable = aliasDao
        .unpublishedAliases()
        .filter { it.isNotEmpty() }
        .log(logger, "Attempting to publish aliases")
        .concatMapCompletable { aliases ->
            userIdProvider.userIdObservable().firstOrError().flatMapCompletable { userId ->
                Observable.fromIterable(aliases).concatMapCompletable { publishAlias(userId, it) }
            }
        }

    /**
     * Waits for connectivity through the handler. An error is logged and dropped, so the following
     * aliases are still sent.
     */
    private fun publishAlias(userId: String, alias: AliasEntity): Completable =
        identifyApi.setAlias(userId, SetAliasBody(alias.tag, alias.identity))
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { response ->
                if (alias.identity == null) {
                    // The delete matches only a row that is still cleared, so an identity set
                    // meanwhile is kept.
                    aliasDao.deleteClearedAlias(alias.tag)
                } else {
                    // Marks the alias published only while the tag still holds this identity, and
                    // stores the server's profile id.
                    aliasDao.setPublished(alias.tag, alias.identity, response.welredorId)
                }
                // The profile id is logged for both linking and unlinking.
                logger.v("Alias published: ${alias.tag} -> ${response.welredorId}")
            }
            .ignoreElement()
            // The alias stays unpublished and is tried again when the aliases next change
            .doOnError { logger.e("Unable to publish alias '${alias.tag}'", it.mapToWelredorException(errorAdapter)) }
            .onErrorComplete()
}
