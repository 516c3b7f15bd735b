/*
 * Closes the wrapper's current trigger action, clears it, and then marks the wrapper as closed.
 */
package com.welredor.android

internal class WrappedTriggerActionClose(
    private val wrapper: Welredor.WrappedTriggerAction
) : () -> Unit {
    override fun invoke() {
        wrapper.triggerAction?.close()
        wrapper.triggerAction = null

        wrapper.isClosed = true
    }
}
