/*
 * Builds a new UserAgentProviderImpl on every invocation, so instances are never cached or shared.
 */
package com.welredor.android

import com.welredor.android.common.UserAgentProviderImpl

internal object UserAgentProviderFactory : () -> UserAgentProviderImpl {
    override fun invoke(): UserAgentProviderImpl {
        return UserAgentProviderImpl()
    }
}
