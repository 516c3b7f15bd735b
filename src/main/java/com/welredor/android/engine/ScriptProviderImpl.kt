package com.welredor.android.engine

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.network.NetworkErrorHandler

/** Placeholder until the engine runs: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class ScriptProviderImpl(
    projectId: String,
    scriptApi: ScriptApi,
    scriptRepositoryAdapter: RepositoryAdapter<String>,
    configProvider: ConfigProvider,
    networkErrorHandler: NetworkErrorHandler
)
