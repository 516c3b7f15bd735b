package com.welredor.android.common

import io.reactivex.Flowable

/**
 * Logs the message with each item that passes.
 */
internal fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.v("$message: $it") }
