/*
 * Turns a failed Single into a retry schedule: retryWhenConnected numbers each error from 1 and
 * passes it to retryAfter, whose Flowable either emits once, causing a resubscription, or errors,
 * ending the request with that error.
 */
package com.welredor.android.network

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.Logger
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import java.io.IOException
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/**
 * A network failure waits for a connection, a server error (5xx) does not; both are then retried
 * after retryBaseTimeInMS, doubled on each try, up to MAX_RETRIES times. A request that the
 * server refuses (4xx) fails at once; any other failure is reported and fails.
 */
internal class NetworkErrorHandlerImpl(
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val retryBaseTimeInMS: Long
) : NetworkErrorHandler {

    /**
     * retryWhen resubscribes upstream on each emission of the returned Flowable; concatMap handles
     * one numbered error at a time, so waits never overlap.
     */
    override fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { upstream ->
        upstream.retryWhen { errors ->
            errors.zipWith(Flowable.range(1, Int.MAX_VALUE)) { error, attempt -> error to attempt }
                .concatMap { (error, attempt) -> retryAfter(error, attempt) }
        }
    }

    private fun retryAfter(error: Throwable, attempt: Int): Flowable<Long> {
        // The base is shifted left by attempt minus one: with a 500 ms base, attempt 1 waits 500
        // ms and attempt 4 waits 4000 ms.
        val delay = retryBaseTimeInMS shl (attempt - 1).coerceAtMost(MAX_SHIFT)
        return when {
            // Checked first, so a sixth failure of any kind is passed on without being logged or
            // reported.
            attempt > MAX_RETRIES -> Flowable.error(error)
            error is IOException -> {
                logger.d("Network error, retry $attempt once connected", error)
                // Takes the first status other than NOT_CONNECTED, possibly the current one, then
                // waits the delay; if the stream ends first, firstOrError fails and the request
                // fails with it.
                networkConnectivityProvider.observable
                    .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                    .firstOrError()
                    .toFlowable()
                    .flatMap { Flowable.timer(delay, TimeUnit.MILLISECONDS) }
            }
            error is HttpException && error.code() >= 500 -> {
                logger.d("Server error ${error.code()}, retry $attempt", error)
                Flowable.timer(delay, TimeUnit.MILLISECONDS)
            }
            error is HttpException -> {
                logger.w("Request refused: ${error.mapToWelredorException(errorAdapter).message}")
                Flowable.error(error)
            }
            else -> {
                errorReporter.report("Unexpected error in network request", error)
                Flowable.error(error)
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 5
        private const val MAX_SHIFT = 10
    }
}
