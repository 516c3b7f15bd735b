/*
 * Invoking it passes queueFunction a block that hands the nullable title to setTitle.
 */
package com.welredor.android

internal class SetTitleLambda(private val welredor: Welredor, private val title: String?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setTitle(title)
        }
    }
}
