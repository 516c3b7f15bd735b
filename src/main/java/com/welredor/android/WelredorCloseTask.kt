/*
 * Clears Welredor's disposables on the IO scheduler and logs any error. The close subscription is
 * itself added to that same set, so clearing it also disposes this subscription, and add's Boolean
 * result is returned.
 */
package com.welredor.android

import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class WelredorCloseTask(private val welredor: Welredor) : () -> Boolean {
    override fun invoke(): Boolean =
        welredor.disposables.add(
            Completable
                .fromCallable { welredor.disposables.clear() }
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { e ->
                    welredor.logger.e("Error closing welredor", e)
                })
        )
}
