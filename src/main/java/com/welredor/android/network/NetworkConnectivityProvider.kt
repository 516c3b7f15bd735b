package com.welredor.android.network

import io.reactivex.Observable

internal interface NetworkConnectivityProvider {
    /** The current status at once, then each change. */
    val observable: Observable<Status>

    /**
     * Any status but NOT_CONNECTED counts as connected when a request waits to retry.
     */
    enum class Status { NOT_CONNECTED, WIFI, MOBILE }
}
