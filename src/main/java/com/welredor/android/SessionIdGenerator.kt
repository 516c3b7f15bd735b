/*
 * Returns a new random UUID string on every invocation.
 */
package com.welredor.android

import java.util.UUID

internal object SessionIdGenerator : () -> String {
    override fun invoke() = UUID.randomUUID().toString()
}
