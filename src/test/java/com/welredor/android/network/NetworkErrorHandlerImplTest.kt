/*
 * Passes a Single that fails a set number of times through the handler's retryWhenConnected
 * transformer and checks what is retried, how long the retries wait, when they wait for a
 * connection and what gets reported. Connectivity starts at WIFI in a BehaviorSubject, the error
 * reporter records each throwable it receives, and retryBaseTimeInMS = 10 keeps the back-off waits
 * short.
 */
package com.welredor.android.network

import com.welredor.android.MoshiProvider
import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.network.NetworkConnectivityProvider.Status
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The retry rules that every request of the SDK goes through. */
@RunWith(RobolectricTestRunner::class)
class NetworkErrorHandlerImplTest {

    private val status = BehaviorSubject.createDefault(Status.WIFI)
    private val reported = mutableListOf<Throwable?>()
    private val handler = NetworkErrorHandlerImpl(
        object : NetworkConnectivityProvider {
            override val observable = status
        },
        MoshiProvider().adapter(RequestError::class.java),
        LoggerImpl,
        object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                reported += throwable
            }
        },
        retryBaseTimeInMS = 10
    )
    /**
     * Counts every subscription, retries included, because fromCallable runs its block again on
     * each resubscription.
     */
    private var attempts = 0

    /**
     * The first attempts throw errors[0], errors[1] and so on, and the attempt after the last
     * error answers.
     */
    private fun failing(vararg errors: Throwable) = Single.fromCallable {
        attempts++
        if (attempts <= errors.size) throw errors[attempts - 1]
        "answer"
    }.compose(handler.retryWhenConnected<String>())

    private fun httpError(code: Int) = HttpException(Response.error<String>(code, "{\"message\":\"no\"}".toResponseBody()))

    @Test
    fun networkAndServerErrorsAreRetriedWithBackOff() {
        val start = System.nanoTime()
        // Both IOException and HTTP 503 are retried: three failures and then one success make 4
        // attempts.
        assertEquals("answer", failing(IOException(), httpError(503), IOException()).blockingGet())
        assertEquals(4, attempts)
        // 10 + 20 + 40 ms
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 70)
    }

    @Test
    fun aNetworkErrorWaitsForTheConnection() {
        status.onNext(Status.NOT_CONNECTED)
        // With no connection, the retry after the IOException waits for the status to change
        // rather than for a timer.
        val result = failing(IOException()).test()
        Thread.sleep(200)
        assertEquals(1, attempts)
        status.onNext(Status.MOBILE)
        // Switching to MOBILE releases the wait, and the second attempt answers.
        result.awaitDone(5, TimeUnit.SECONDS).assertValue("answer")
    }

    @Test
    fun refusedRequestsAndOtherErrorsFailAtOnceAndOnlyOthersAreReported() {
        // A 404 fails on its first attempt, with no retry, and is not reported.
        failing(httpError(404)).test().awaitDone(5, TimeUnit.SECONDS).assertError(HttpException::class.java)
        assertEquals(1, attempts)
        val other = IllegalStateException("bad answer")
        // The IllegalStateException is not retried even though a second copy is queued, and of all
        // the failures in this test only it reaches the reporter.
        failing(other, other).test().awaitDone(5, TimeUnit.SECONDS).assertError(other)
        assertEquals(listOf<Throwable?>(other), reported)
    }

    @Test
    fun retriesStopAfterTheLast() {
        val errors = Array<Throwable>(6) { httpError(500) }
        // Six 500s use up the first try and five retries, and the last error passes through; a
        // seventh attempt would have answered.
        failing(*errors).test().awaitDone(10, TimeUnit.SECONDS).assertError(HttpException::class.java)
        assertEquals(6, attempts)
    }
}
