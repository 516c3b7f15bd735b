package com.welredor.android.thirdparty

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.db.AliasDao

/** Placeholder until third-party data is fetched: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class ThirdPartyDataProcessorImpl(
    configProvider: ConfigProvider,
    thirdPartyDataProvider: ThirdPartyDataProviderImpl,
    thirdPartDataEventProcessor: ThirdPartyDataEventProcessorImpl,
    aliasDao: AliasDao,
    logger: Logger
)
