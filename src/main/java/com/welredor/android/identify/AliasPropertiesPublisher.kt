/*
 * Reads aliases whose properties are marked stale from the DAO, sends each alias's properties to
 * the identify API, and records successful sends back in the DAO. publish() turns each non-empty
 * list into a stream of single aliases and hands it to processAliasTransformer. That transformer
 * turns every API outcome into a Try, so one failed request does not end the stream. The
 * Completable discards those results and completes only when the DAO stream completes, while
 * errors from the DAO stream itself still propagate.
 */
package com.welredor.android.identify

import arrow.core.Try

import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.squareup.moshi.JsonAdapter

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer

import java.io.IOException

/**
 * Holds no mutable state of its own; whether an alias still needs publishing is tracked only
 * through the AliasDao.
 */
internal class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    /**
     * Publishes the properties of all aliases whose properties are stale
     */
    internal fun publish(): Completable = dao
            .stalePropertyAliases()
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish alias properties")
            .flatMap { aliases ->
                Flowable.fromIterable(aliases)
                    .compose(processAliasTransformer)
            }
            .ignoreElements()

    /**
     * Maps each alias to one setProperties request. flatMap subscribes to each request without
     * waiting for earlier ones, so requests may overlap and results may arrive in any order.
     * onErrorReturn turns a failed request into a Try.Failure element instead of an error signal,
     * so the remaining aliases are still published.
     */
    private val processAliasTransformer =
        FlowableTransformer<AliasEntity, Try<SetPropertiesResponse>> { upstream ->
            upstream
                .flatMap { alias ->
                    api
                        .setProperties(alias.welredorId, SetPropertiesBody(alias.properties))
                        .map { Try.just(it) }
                        .onErrorReturn { Try.raise(it.mapToWelredorException(errorAdapter)) }
                        .doOnSuccess { result ->
                            when (result) {
                                is Try.Failure -> {
                                    // The exception has already been mapped to a Welredor
                                    // exception via the error adapter, so reporting sees the API's
                                    // error body.
                                    val ex = result.exception
                                    // IO errors are not reported
                                    if (ex !is IOException) {
                                        // The alias is interpolated through its toString. Because
                                        // setPropertiesPublished is skipped on failure, the alias
                                        // keeps its stale properties.
                                        errorReporter.report("Unable to publish alias properties: $alias", ex)
                                    }
                                }
                                is Try.Success -> {
                                    // The properties are no longer stale once they publish
                                    // successfully, unless newer ones were stored meanwhile.
                                    dao.setPropertiesPublished(alias.tag, alias.properties)
                                    // Logged at verbose level only after the DAO update has been
                                    // issued.
                                    logger.v("Alias properties published: ${result.value}")
                                }
                            }
                        }
                        .toFlowable()
                }
        }
}
