/*
 * Creates a trigger action through func and stores it in the wrapper, but only while the wrapper
 * is not closed.
 */
package com.welredor.android

internal class WrappedTriggerActionInvoke(
    private val wrapper: Welredor.WrappedTriggerAction,
    private val func: () -> TriggerAction?
) : () -> Unit {
    override fun invoke() {
        if (!wrapper.isClosed) {
            wrapper.triggerAction = func.invoke()
        }
    }
}
