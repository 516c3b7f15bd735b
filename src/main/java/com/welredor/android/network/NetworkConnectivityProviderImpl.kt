/*
 * Streams the device's network status as WIFI, MOBILE or NOT_CONNECTED from connectivity
 * broadcasts. Subscribing registers a receiver and emits the current status at once. Each later
 * broadcast re-reads the status on the single scheduler and pushes it through the same emitter.
 * Repeated values are dropped, and the latest status is shared and replayed to new subscribers
 * until the last one leaves, which unregisters the receiver.
 */
package com.welredor.android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class NetworkConnectivityProviderImpl(
    context: Context,
    private val errorReporter: ErrorReporter
) : NetworkConnectivityProvider {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * replay(1).refCount() makes all subscribers share one registered receiver, and observeOn(io)
     * delivers statuses off the single thread.
     */
    override val observable: Observable<NetworkConnectivityProvider.Status> = Observable
        .create<NetworkConnectivityProvider.Status> { emitter ->
            val broadcastReceiver = createBroadcastReceiver(emitter)

            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(broadcastReceiver, filter)

            // When the last subscriber leaves, the receiver is unregistered so the context no
            // longer holds it.
            emitter.setCancellable { context.unregisterReceiver(broadcastReceiver) }

            // Initial status so subscribers need not wait for a broadcast.
            if (!emitter.isDisposed) emitter.onNext(getCurrentStatus(connectivityManager))
        }
        .distinctUntilChanged()
        .subscribeOn(Schedulers.single())
        .replay(1)
        .refCount()
        .observeOn(Schedulers.io())

    private fun createBroadcastReceiver(
        emitter: ObservableEmitter<NetworkConnectivityProvider.Status>
    ) = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            try {
                // The status is read and emitted on the single scheduler, the same one the
                // subscription runs on, so onNext calls are serialized.
                Completable.fromCallable {
                    if (!emitter.isDisposed) emitter.onNext(getCurrentStatus(connectivityManager))
                }
                    .subscribeOn(Schedulers.single())
                    .subscribeBy(
                        onError = { errorReporter.report("Error emitting connectivity status", it) },
                        onComplete = {}
                    )
            } catch (t: Throwable) {
                errorReporter.report("Unhandled error when receiving connectivity", t)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getCurrentStatus(connectivityManager: ConnectivityManager) = connectivityManager
        .activeNetworkInfo
        .toOption()
        .map { networkInfo ->
            when (networkInfo.type) {
                // Any non-Wi-Fi network type, such as ethernet, counts as MOBILE.
                ConnectivityManager.TYPE_WIFI -> NetworkConnectivityProvider.Status.WIFI
                else -> NetworkConnectivityProvider.Status.MOBILE
            }
        }
        // No active network yields NOT_CONNECTED
        .getOrElse { NetworkConnectivityProvider.Status.NOT_CONNECTED }
}
