/*
 * Invoking it gives queueFunction a block that passes the captured, possibly null referrer Uri to
 * setReferrer.
 */
package com.welredor.android

import android.net.Uri

internal class SetReferrerLambda(private val welredor: Welredor, private val referrer: Uri?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setReferrer(referrer)
        }
    }
}
