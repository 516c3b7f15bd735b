/*
 * Builds a new ErrorReporterImpl on each call. It is wired to Welredor's error storage, user id,
 * user agent, client context and logger, reads its config through a fresh ConfigProviderFactory,
 * and gets current wall-clock milliseconds as its time source.
 */
package com.welredor.android

import com.welredor.android.errorreporting.ErrorReporterImpl

internal class ErrorReporterFactory(private val welredor: Welredor) : () -> ErrorReporterImpl {
    override fun invoke(): ErrorReporterImpl {
        return ErrorReporterImpl(
            ErrorReporterConfigProvider(ConfigProviderFactory(welredor)),
            welredor.errorDao,
            welredor.userIdStorage,
            welredor.userAgentProvider,
            welredor.clientContextProvider,
            welredor.logger,
            { System.currentTimeMillis() }
        )
    }
}
