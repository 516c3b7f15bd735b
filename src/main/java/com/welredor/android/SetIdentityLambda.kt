/*
 * Invoking it passes queueFunction a block that sets the captured identity string.
 */
package com.welredor.android

internal class SetIdentityLambda(private val welredor: Welredor, private val identity: String) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction { welredor.defaultAliasProvider.setIdentity(identity) }
    }
}
