/*
 * Invoking it gives queueFunction a block that passes the captured, possibly null url Uri to
 * setUrl.
 */
package com.welredor.android

import android.net.Uri

internal class SetUrlLambda(private val welredor: Welredor, private val url: Uri?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setUrl(url)
        }
    }
}
