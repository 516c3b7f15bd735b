/*
 * Uploads stored, unpublished error records whenever the device is online. publish watches
 * connectivity and starts doPublishErrors each time the device becomes connected. doPublishErrors
 * reads the unpublished records from the DAO and sends each one through publishError. A record is
 * marked reported after a successful upload or a 4xx reply, and any other failure leaves it for a
 * later pass.
 */
package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.HttpException

internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    internal fun publish(): Completable {
        return networkConnectivityProvider.observable
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable {
                when (it) {
                    true -> doPublishErrors()
                    // never keeps the stream open while offline, so the next reconnect can start a
                    // new pass.
                    false -> Completable.never()
                }
            }
    }

    private fun doPublishErrors(): Completable {
        return dao.unpublishedErrors()
            .doOnError {
                // A blob too big for the cursor window makes every read fail, so the table is
                // cleared. The error is then swallowed as an empty stream.
                if (it is SQLiteBlobTooBigException) {
                    dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext(Function { _: Throwable -> Flowable.empty<List<ErrorEntity>>() })
            .filter { it.isNotEmpty() } // So we don't log anything if there is nothing to publish
            .log(logger, "Attempting to publish errors")
            .flatMapCompletable { errors ->
                Observable.fromIterable(errors).flatMapCompletable { publishError(it) }
            }
    }

    private fun publishError(error: ErrorEntity): Completable {
        return api.reportError(error.toReportErrorBody())
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnError {
                // A 4xx reply means the server refused this body, so sending it again would not
                // help. Other errors leave the record unpublished.
                if (it is HttpException && it.code() in 400..499) {
                    dao.setReported(error.id)
                }
            }
            .doOnComplete { dao.setReported(error.id) }
            .onErrorComplete()
    }

    private fun ErrorEntity.toReportErrorBody(): ReportErrorBody {
        return ReportErrorBody(
            userId=userId,
            domain=domain,
            locationUrl=url,
            locationReferrer=referrer,
            message=errorMessage,
            stacktrace=stackTrace,
            platformDetails = additionalDetails,
            userAgentDetails = userAgent
        )
    }
}
