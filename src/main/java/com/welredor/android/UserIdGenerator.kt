/*
 * Returns a newly generated random UUID string every time it is invoked.
 */
package com.welredor.android

import java.util.UUID

internal object UserIdGenerator : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
