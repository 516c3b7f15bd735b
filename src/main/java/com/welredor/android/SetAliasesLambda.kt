/*
 * Invoking it does not set the aliases directly: it passes queueFunction a block that calls
 * setAliases.
 */
package com.welredor.android

internal class SetAliasesLambda(private val welredor: Welredor, private val aliases: List<Alias>) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.customAliasesProvider.setAliases(aliases)
        }
    }
}
