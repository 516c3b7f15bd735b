package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.db.EventDao

/** Placeholder until the engine runs: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class SegmentEventProcessorImpl(
    eventDao: EventDao,
    sessionIdProvider: SessionIdProviderImpl,
    clientContextProvider: ClientContextProvider,
    configProvider: ConfigProvider,
    logger: Logger
)
