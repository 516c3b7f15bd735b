package com.welredor.android.thirdparty

import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao

/** Placeholder until third-party data is fetched: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class ThirdPartyDataEventProcessorImpl(
    eventDao: EventDao,
    sessionIdProvider: SessionIdProviderImpl,
    clientContextProvider: ClientContextProvider,
    configProvider: ConfigProvider,
    errorReporter: ErrorReporter
)
