package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProvider

/** Placeholder until sessions are kept: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class SessionIdProviderImpl(
    repository: Repository,
    userIdProvider: UserIdProvider,
    configProvider: ConfigProvider,
    logger: Logger,
    generateSessionId: () -> String,
    clock: () -> Long
)
