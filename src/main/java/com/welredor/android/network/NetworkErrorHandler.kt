package com.welredor.android.network

import io.reactivex.SingleTransformer

/**
 * Apply it with compose() to a request's Single, as ThirdPartyDataProviderImpl does.
 */
internal interface NetworkErrorHandler {
    /** Retries a failed request once the network is there again, backing off between tries. */
    fun <T> retryWhenConnected(): SingleTransformer<T, T>
}
