/*
 * Saves reported errors to the local database for later upload, within a per-period quota. report
 * skips HTTP exceptions and combines the first user id with the first configuration. It then asks
 * the DAO to count errors against the quota cutoff and inserts a new record only while under the
 * limit. Finally it drops records older than the cutoff. The chain is subscribed here and not
 * returned, so callers never see its failures, which are only logged.
 */
package com.welredor.android.errorreporting

import com.welredor.android.common.Logger
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import retrofit2.HttpException

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val clientContext: ClientContextProvider,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    companion object {
        /**
         * Messages longer than 10240 characters are truncated to this length.
         */
        private const val MAX_SIZE = 1024 * 10
    }

    override fun report(message: String, throwable: Throwable?) {
        // HTTP errors are not reported
        if (throwable is HttpException) return

        try {
            // firstOrError fails the chain if either source completes without emitting, and that
            // failure goes to onError below.
            Singles.zip(
                userIdProvider.userIdObservable().firstOrError(),
                configProvider.configuration.firstOrError()
            )
                .flatMapCompletable { (userId, config) ->
                    val cutoff = Date(currentTimeFunc() - config.errorQuotaPeriodInSeconds * 1000L)
                    dao.countErrors(cutoff)
                        .firstOrError()
                        .doOnSuccess {
                            // With a limit of 5 and a count of 5, the new error is discarded.
                            // dropErrors still runs in either case.
                            if (it < config.errorQuotaLimit) {
                                dao.reportError(
                                    ErrorEntity(
                                        time = Date(currentTimeFunc()),
                                        published = false,
                                        userId = userId,
                                        domain = clientContext.domain(),
                                        url = clientContext.url(),
                                        referrer = clientContext.referrer(),
                                        errorMessage = message.take(MAX_SIZE),
                                        stackTrace = throwable?.let { stackTraceToString(it) },
                                        additionalDetails = "Android SDK v1.1.0 (15)",
                                        userAgent = userAgentProvider.getUserAgent()
                                    )
                                )
                            }
                            // Ensure anything older than the quota period is cleared up
                            dao.dropErrors(cutoff)
                        }
                        .ignoreElement()
                }
                .subscribeBy(
                    onError = { error -> logger.e("Could not report error", error) },
                    onComplete = {}
                )
        }
        catch (t: Throwable) {
            // This only catches exceptions thrown while building or subscribing the chain. Later
            // failures go to onError above.
            logger.e("Unhandled exception starting reporting error", t)
        }
    }

    /**
     * printStackTrace writes the causes and suppressed exceptions as well, so the whole chain is
     * kept. Unlike the message, this text is not truncated.
     */
    private fun stackTraceToString(throwable: Throwable): String {
        val os = ByteArrayOutputStream()
        val ps = PrintStream(os)
        throwable.printStackTrace(ps)
        return os.toString("UTF-8")
    }
}
